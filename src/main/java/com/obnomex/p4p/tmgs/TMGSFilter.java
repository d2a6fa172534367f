/*
 * Describes a list filter with immutable lists and dates. The Builder collects the offered groups,
 * chosen ids, dates and type, prepare() fills in defaults, and build() copies everything into a
 * new filter. accepts() applies the chosen ids and the date range to one issue. startOfDay() and
 * endOfDay() are the day-boundary helpers that the filter controller also uses, so that ranges
 * cover whole days.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What a list of the module shows: the issues of the selected pdf groups (region ids) dated from
 * the start to the end date, both days included, and of which kind (type): all accessible
 * issues (1), the bookmarks (2) or the issues on the device (3). Immutable; made by the Builder.
 */
public class TMGSFilter {

    public static final int TYPE_ACCESSIBLE = 1;
    public static final int TYPE_BOOKMARKS = 2;
    public static final int TYPE_ON_DEVICE = 3;

    private final List<Publication> regionGroups;
    private final List<Integer> regionIds;
    private final Date minDate;
    private final Date startDate;
    private final Date endDate;
    private final int type;

    private TMGSFilter(Builder b) {
        // Copies into unmodifiable lists, so later Builder changes and callers of the getters
        // can't alter a built filter. The ids keep the Builder's insertion order.
        regionGroups = Collections.unmodifiableList(new ArrayList<>(b.regionGroups));
        regionIds = Collections.unmodifiableList(new ArrayList<>(b.selectedIds));
        minDate = b.minDate;
        // An unset start falls back to the min date; when both are null, the start stays open.
        startDate = b.startDate != null ? b.startDate : b.minDate;
        endDate = b.endDate;
        type = b.type;
    }

    /** The groups the user can choose from. */
    public List<Publication> getRegionGroups() {
        return regionGroups;
    }

    /** The ids of the chosen groups. */
    public List<Integer> getRegionIds() {
        return regionIds;
    }

    /** The earliest date the user can choose; null when open. */
    public Date getMinDate() {
        return minDate;
    }

    /** null when open. */
    public Date getStartDate() {
        return startDate;
    }

    /** null when open. */
    public Date getEndDate() {
        return endDate;
    }

    public int getType() {
        return type;
    }

    public boolean isBookmarksOnly() {
        return type == TYPE_BOOKMARKS;
    }

    /** True when the issue belongs to a chosen group and is dated within the range. */
    public boolean accepts(Issue issue) {
        if (issue == null || !regionIds.contains(issue.getPublicationId())) {
            return false;
        }
        Date date = issue.getDate();
        // The start is widened to midnight of its day, but the end is used as it is. So the end
        // must already be the last millisecond of a day for that day to be included, as
        // endOfDay(d, 0) gives. Example: a start of D 14:30 still accepts an issue dated D 09:00.
        return (startDate == null || !date.before(startOfDay(startDate)))
                && (endDate == null || !date.after(endDate));
    }

    /**
     * Uses the device's default time zone. Example: D 14:30:12.345 becomes D 00:00:00.000.
     */
    static Date startOfDay(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The last millisecond of the day, days later. */
    static Date endOfDay(Date d, int days) {
        // Example: endOfDay(d, 2) takes midnight of d, adds 3 days and subtracts 1 ms. That gives
        // 23:59:59.999 on the day two days after d; days 0 gives the end of d itself.
        Calendar c = Calendar.getInstance();
        c.setTime(startOfDay(d));
        c.add(Calendar.DAY_OF_MONTH, days + 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    public static class Builder {

        private final List<Publication> regionGroups = new ArrayList<>();
        /**
         * A LinkedHashSet keeps the ids unique and in the order they were chosen.
         */
        private final Set<Integer> selectedIds = new LinkedHashSet<>();
        private boolean selectAll;
        private Date minDate;
        private Date startDate;
        private Date endDate;
        private int type = TYPE_ACCESSIBLE;

        public Builder() {
        }

        /** Starts from an existing filter, to change parts of it. */
        public Builder(TMGSFilter filter) {
            regionGroups.addAll(filter.regionGroups);
            selectedIds.addAll(filter.regionIds);
            minDate = filter.minDate;
            startDate = filter.startDate;
            endDate = filter.endDate;
            type = filter.type;
        }

        public Builder setStartDate(Date date) {
            startDate = date;
            return this;
        }

        public Builder setEndDate(Date date) {
            endDate = date;
            return this;
        }

        /** The groups to choose from; a null list offers none. */
        public Builder setRegionGroups(List<Publication> groups) {
            // Null entries are dropped, so the filter and the groups dialog never see null groups.
            regionGroups.clear();
            if (groups != null) {
                for (Publication group : groups) {
                    if (group != null) {
                        regionGroups.add(group);
                    }
                }
            }
            return this;
        }

        /** Chooses the group or takes it out of the choice; null is ignored. */
        public Builder setPdfGroup(Publication group, boolean selected) {
            if (group != null) {
                if (selected) {
                    selectedIds.add(group.getId());
                } else {
                    selectedIds.remove(group.getId());
                }
            }
            return this;
        }

        public Builder setSelectedIds(List<Integer> ids) {
            selectedIds.clear();
            // Replaces the whole choice; repeated ids collapse into one.
            selectedIds.addAll(ids);
            return this;
        }

        /** With true, prepare() chooses every group offered. */
        public Builder setSelectAll(boolean all) {
            selectAll = all;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        /**
         * Fills in what was left open: every offered group when select-all is on, and as end date
         * the latest search date of the app (see TmgsAppCallback.getMaxSearchDate).
         */
        public Builder prepare() {
            // Select-all adds to the ids already chosen and removes none.
            if (selectAll) {
                for (Publication group : regionGroups) {
                    selectedIds.add(group.getId());
                }
            }
            if (endDate == null) {
                TMGSManager m = TMGSManager.get();
                // Falls back to the last millisecond of today when TMGSManager.init has not run,
                // when there is no callback, or when the callback has no date.
                endDate = m != null && m.getAppCallback() != null ? m.getAppCallback().getMaxSearchDate() : null;
                if (endDate == null) {
                    endDate = endOfDay(new Date(), 0);
                }
            }
            return this;
        }

        /** The earliest date; also the start date while none is set. */
        public Builder minDate(Date date) {
            minDate = date;
            return this;
        }

        /** Offers and chooses these groups. */
        public Builder pdfGroups(List<Publication> groups) {
            setRegionGroups(groups);
            // Unlike setRegionGroups, this also replaces the choice with every offered non-null
            // group.
            selectedIds.clear();
            for (Publication group : regionGroups) {
                selectedIds.add(group.getId());
            }
            return this;
        }

        public Builder bookmarksOnly() {
            type = TYPE_BOOKMARKS;
            return this;
        }

        public TMGSFilter build() {
            return new TMGSFilter(this);
        }
    }
}
