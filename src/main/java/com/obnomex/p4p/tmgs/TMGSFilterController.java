/*
 * Connects the three filter bar buttons to dialogs that each produce a new TMGSFilter. The dates
 * button opens a start picker and then an end picker, bounded by the provider's limits and the
 * optional range limit in days. The issues button opens a multi-choice list of groups, and the
 * options button a single choice of list type. Every accepted change builds from the current
 * filter, stores it, updates the dates label and notifies the listener. setFilter() must be called
 * before any button does anything.
 */
package com.obnomex.p4p.tmgs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnomex.p4p.model.Publication;

import de.berlinerzeitung.areader.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The filter bar of a list (layout p4p_tmgs_filter_bar, which the root must contain): the dates
 * button picks the start and end day, the issues button the pdf groups, the options button
 * whether all accessible issues or only those on the device are listed. Each change makes a new
 * filter and hands it to the listener. The delete button of the bar belongs to the host.
 */
public class TMGSFilterController implements View.OnClickListener {

    public interface FiltersChangedListener {
        void onFiltersChanged(TMGSFilter filter);

        /** The fragment the bar lives in; its context shows the dialogs. */
        Fragment getFragment();

        void hideKeyboard();
    }

    /**
     * Maps the options dialog's item index to a filter type: 0 means accessible, 1 means on
     * device. Bookmarks are not offered here.
     */
    private static final int[] TYPES = {TMGSFilter.TYPE_ACCESSIBLE, TMGSFilter.TYPE_ON_DEVICE};

    private final FiltersChangedListener listener;
    private final View datesBtn;
    private final View issuesBtn;
    private final View optionsBtn;
    private TMGSFilterDataProvider provider;
    /**
     * Null until setFilter(); clicks are ignored until then.
     */
    private TMGSFilter current;

    public TMGSFilterController(ViewGroup root, FiltersChangedListener listener) {
        this.listener = listener;
        datesBtn = root.findViewById(R.id.tmgsFilterBtnDates);
        issuesBtn = root.findViewById(R.id.tmgsFilterBtnIssues);
        optionsBtn = root.findViewById(R.id.tmgsFilterBtnOptions);
        datesBtn.setOnClickListener(this);
        issuesBtn.setOnClickListener(this);
        optionsBtn.setOnClickListener(this);
    }

    public void setTMGSFilterControllerDataProvider(TMGSFilterDataProvider provider) {
        this.provider = provider;
    }

    public TMGSFilter getCurrentFilter() {
        return current;
    }

    /** Shows the filter; with notify the listener gets it as a change. */
    public void setFilter(TMGSFilter filter, boolean notify) {
        current = filter;
        showDates();
        // A null filter is stored, and the dates label keeps its text, but the listener is never
        // called with it.
        if (notify && filter != null) {
            listener.onFiltersChanged(filter);
        }
    }

    private void changed(TMGSFilter filter) {
        setFilter(filter, true);
    }

    private void showDates() {
        // Shown only when both dates are set, as two-digit day, month and year.
        if (datesBtn instanceof TextView && current != null && current.getStartDate() != null
                && current.getEndDate() != null) {
            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yy", Locale.GERMANY);
            ((TextView) datesBtn).setText(datesBtn.getContext().getString(R.string.p4p_tmgs_filter_dates_format,
                    f.format(current.getStartDate()), f.format(current.getEndDate())));
        }
    }

    @Override
    public void onClick(View v) {
        Context context = listener.getFragment().getContext();
        // Clicks before a filter is set, or after the fragment has lost its context, do nothing.
        if (current == null || context == null) {
            return;
        }
        listener.hideKeyboard();
        if (v == datesBtn) {
            pickStartDate(context);
        } else if (v == issuesBtn) {
            pickGroups(context);
        } else if (v == optionsBtn) {
            pickType(context);
        }
    }

    private Date minDate() {
        // The provider's limits win; otherwise the filter's min date and the end of today are
        // used.
        Date d = provider != null ? provider.getMinDate() : null;
        return d != null ? d : current.getMinDate();
    }

    private Date maxDate() {
        Date d = provider != null ? provider.getMaxDate() : null;
        return d != null ? d : TMGSFilter.endOfDay(new Date(), 0);
    }

    /** The longest range in days, 0 for none. */
    private int rangeLimitDays() {
        // A missing provider or parameter, or text that is not a number, throws and gives 0;
        // negative values also become 0. Example: " 90 " gives 90.
        try {
            return Math.max(0, Integer.parseInt(provider.getDateRangeLimitParam().trim()));
        } catch (Exception e) {
            return 0;
        }
    }

    private void pickStartDate(final Context context) {
        Date min = minDate();
        final Date max = maxDate();
        Date start = current.getStartDate() != null ? current.getStartDate() : min;
        showDatePicker(context, R.string.p4p_tmgs_filter_start, start, min, max, new DateListener() {
            @Override
            public void onDate(Date chosen) {
                // Works out the end picker's starting value and upper bound. Example: with limit 7
                // and start day S, endMax is the last millisecond of S+7 unless the overall max is
                // earlier. A stored end after that is pulled back to it, and an end before S is
                // moved up to S.
                Date end = current.getEndDate() != null ? current.getEndDate() : max;
                Date endMax = max;
                int limit = rangeLimitDays();
                if (limit > 0) {
                    Date limited = TMGSFilter.endOfDay(chosen, limit);
                    if (limited.before(endMax)) {
                        endMax = limited;
                    }
                }
                if (end.after(endMax)) {
                    end = endMax;
                }
                if (end.before(chosen)) {
                    end = chosen;
                }
                // The start is applied only once the end is picked too; cancelling the end picker
                // keeps the old filter.
                pickEndDate(context, chosen, end, endMax);
            }
        });
    }

    private void pickEndDate(Context context, final Date start, Date end, Date max) {
        showDatePicker(context, R.string.p4p_tmgs_filter_end, end, start, max, new DateListener() {
            @Override
            public void onDate(Date chosen) {
                // The start is set to midnight and the end to the last millisecond of its day, so
                // accepts() covers both days fully.
                changed(new TMGSFilter.Builder(current)
                        .setStartDate(TMGSFilter.startOfDay(start))
                        .setEndDate(TMGSFilter.endOfDay(chosen, 0))
                        .build());
            }
        });
    }

    private interface DateListener {
        void onDate(Date chosen);
    }

    private void showDatePicker(Context context, int title, Date shown, Date min, Date max, final DateListener l) {
        Calendar c = Calendar.getInstance();
        c.setTime(shown);
        DatePickerDialog dlg = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar chosen = Calendar.getInstance();
                // clear() drops the current time, so the chosen day arrives as midnight in the
                // default time zone. The month is zero-based, as DatePicker reports it.
                chosen.clear();
                chosen.set(year, month, day);
                l.onDate(chosen.getTime());
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        if (min != null) {
            // The minimum is moved back to midnight so the min day itself stays selectable.
            dlg.getDatePicker().setMinDate(TMGSFilter.startOfDay(min).getTime());
        }
        if (max != null) {
            dlg.getDatePicker().setMaxDate(max.getTime());
        }
        dlg.setTitle(title);
        dlg.show();
    }

    private void pickGroups(Context context) {
        // Groups come from the provider when one is set, else from the filter. Null entries are
        // dropped so the indexes of names, checked and groups line up.
        List<Publication> offered = provider != null ? provider.getRegionGroups() : current.getRegionGroups();
        final List<Publication> groups = new ArrayList<>();
        if (offered != null) {
            for (Publication group : offered) {
                if (group != null) {
                    groups.add(group);
                }
            }
        }
        String[] names = new String[groups.size()];
        final boolean[] checked = new boolean[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            names[i] = groups.get(i).getTitle();
            // The ticks follow the current choice; chosen ids that are no longer offered are
            // dropped on OK.
            checked[i] = current.getRegionIds().contains(groups.get(i).getId());
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.p4p_tmgs_filter_issues)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The ticks stay in this array until OK, so Cancel leaves the filter
                        // untouched.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Integer> ids = new ArrayList<>();
                        for (int i = 0; i < groups.size(); i++) {
                            if (checked[i]) {
                                ids.add(groups.get(i).getId());
                            }
                        }
                        // The new filter also keeps the offered groups, so later dialogs without a
                        // provider show the same list. An empty choice is allowed.
                        changed(new TMGSFilter.Builder(current).setRegionGroups(groups).setSelectedIds(ids).build());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void pickType(Context context) {
        String[] names = {context.getString(R.string.p4p_tmgs_options_accessible),
                context.getString(R.string.p4p_tmgs_options_on_device)};
        // Any type other than on-device, bookmarks included, is shown as the first item.
        int selected = current.getType() == TMGSFilter.TYPE_ON_DEVICE ? 1 : 0;
        new AlertDialog.Builder(context)
                .setTitle(R.string.p4p_tmgs_filter_options)
                .setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Picking an item applies it at once; picking the already selected one
                        // still notifies the listener.
                        changed(new TMGSFilter.Builder(current).setType(TYPES[which]).build());
                    }
                })
                .show();
    }
}
