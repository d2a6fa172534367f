/*
 * Asks the user to rate the app once they have used it long enough, with usage tracked across
 * launches in the "spPopRatingManager" preferences. onAppStart records the session start. It shows
 * the start dialog when "spNeedToShow" is set and the accumulated "spTimeFromStart" exceeds
 * startThresholdMs; otherwise it shows the reminder when "spNeedToRemind" is set and
 * "spTimeToRemind" exceeds remindThresholdMs. onAppPause adds the elapsed session time to each
 * counter whose flag is still set. Each dialog's listener updates those flags and may open another
 * dialog, and the static dialogShowing flag stops onAppStart from opening a dialog while one is
 * marked as shown.
 */
package com.obnomex.baseapp.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.P4PActivity;

import de.berlinerzeitung.areader.R;

/**
 * Zobrazuje dialogy pre hodnotenie aplikacie po urcitom case pouzivania.
 */
public enum RatingManager{

	/**
	 * The single instance; a recreated RatingDialog reaches its listeners through it.
	 */
	INSTANCE;

	/**
	 * Minimalny cas pouzivania pred prvym dialogom v milisekundach.
	 */
	private static int startThresholdMs = 10 * 60 * 1000;

	/**
	 * Minimalny cas pouzivania pred pripomenutim v milisekundach.
	 */
	private static int remindThresholdMs = 10 * 60 * 1000;
	/**
	 * Set whenever a dialog is shown, and cleared by each listener and by onAppPause, which lets
	 * the next onAppStart show a dialog again.
	 */
	private static boolean dialogShowing = false;

	private FragmentManager fragmentManager;
	private MainActivity activity;
	private SharedPreferences prefs;
	/**
	 * Set only in onAppStart; onAppPause measures the session from it, so each pause has to follow
	 * a start.
	 */
	private long startTime;
	private long pauseTime;

	private final DialogInterface.OnClickListener startDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			dialogShowing = false;
			switch(which) {
			// Yes opens the rating reminder at once; spNeedToShow stays set here and is cleared
			// only by the reminder's own buttons.
			case DialogInterface.BUTTON_POSITIVE:
				dismissDialog(dialog);
				showRemindDialog();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dismissDialog(dialog);
				showCancelDialog();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				if(prefs != null) {
					final var edit = prefs.edit();
					edit.putBoolean("spNeedToShow", false);
					edit.commit();
				}
				break;
			}
		}
	};

	private final DialogInterface.OnClickListener remindDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// Every button clears the reminder first; only the neutral branch below sets it again,
			// so rating or refusing ends reminders for good.
			if(prefs != null) {
				final var edit = prefs.edit();
				edit.putBoolean("spNeedToRemind", false);
				edit.commit();
			}
			dialogShowing = false;
			switch(which) {
			// Rating and refusing both clear spNeedToShow, after which onAppStart no longer offers
			// the start dialog and onAppPause stops adding to spTimeFromStart.
			case DialogInterface.BUTTON_POSITIVE:
				dismissDialog(dialog);
				openPlayStore();
				if(prefs != null) {
					final var edit = prefs.edit();
					edit.putBoolean("spNeedToShow", false);
					edit.commit();
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dismissDialog(dialog);
				if(prefs != null) {
					final var edit = prefs.edit();
					edit.putBoolean("spNeedToShow", false);
					edit.commit();
				}
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				if(prefs != null) {
					final var edit = prefs.edit();
					edit.putBoolean("spNeedToRemind", true);
					// Resetting the counter to 0 means another full remindThresholdMs of usage
					// must pass before the reminder shows again. The start dialog is done, so
					// onAppStart takes the reminder branch from now on.
					edit.putLong("spTimeToRemind", 0);
					edit.putBoolean("spNeedToShow", false);
					edit.commit();
				}
				dismissDialog(dialog);
				break;
			}
		}
	};

	private final DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			dialogShowing = false;
			// Whichever button is pressed, the start dialog is not offered again.
			if(prefs != null) {
				final var edit = prefs.edit();
				edit.putBoolean("spNeedToShow", false);
				edit.commit();
			}
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				dismissDialog(dialog);
				sendFeedbackEmail();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dismissDialog(dialog);
				break;
			}
		}
	};

	private void dismissDialog(final DialogInterface dialog) {
		if(dialog != null) {
			dialog.dismiss();
		}
	}

	/**
     * Spusti sa priamo pri starte.
     */
    public void onAppStart(final MainActivity act) {
        startTime = System.currentTimeMillis();
        this.activity = act;
        this.fragmentManager = activity.getSupportFragmentManager();
        // Show "wanna rate this app" alert if necessary
        var start = true;
        // Preferences are fetched again on each start from the activity passed in.
        prefs = act.getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            start = prefs.getBoolean("spNeedToShow", true);
        }
        long timeFromStart = 0;
        if((prefs != null) && start) {
            timeFromStart = prefs.getLong("spTimeFromStart", 0);
        }
        // The comparison is strictly greater: with the default 600000 ms and four-minute sessions,
        // spTimeFromStart reaches 240000, 480000 and 720000 after the first three pauses, so the
        // dialog first appears on the fourth start.
        if(!dialogShowing && start && timeFromStart > startThresholdMs) {
            if((activity != null) && (fragmentManager != null)) {
                final var res = activity.getResources();
                final var dialog = RatingDialog.newInstance(startDialogListener);
                dialog.setMessage(res.getString(R.string.ratingDialog1Title));
                dialog.setPositiveLabel(res.getString(R.string.ratingDialogYes));
                dialog.setNegativeLabel(res.getString(R.string.ratingDialogNO));
                dialog.setDialogCancelable(false);
                dialog.show(fragmentManager, "startDialog");
                dialogShowing = true;
            }
        } else { // Show reminder if necessary
            // The reminder is considered only when the start dialog was not shown in this call.
            var remind = false;
            if(prefs != null) {
                remind = prefs.getBoolean("spNeedToRemind", false);
            }
            long toTime = 0;
            if((prefs != null) && remind) {
                toTime = prefs.getLong("spTimeToRemind", 0);
            }
            if(!dialogShowing && remind && toTime > remindThresholdMs) {
                showRemindDialog();
            }
        }
    }

	/**
	 * Also reached straight from the start dialog's Yes button without any threshold check; it
	 * needs activity and fragmentManager from onAppStart and shows nothing before that.
	 */
	private void showRemindDialog() {
		if((activity != null) && (fragmentManager != null)) {
			final var res = activity.getResources();
			final var dialog = RatingDialog.newInstance(remindDialogListener);
			dialog.setTitle(res.getString(R.string.ratingDialog2Title));
			dialog.setMessage(res.getString(R.string.ratingDialog2Msg));
			dialog.setPositiveLabel(res.getString(R.string.ratingDialogRateBtnLabel));
			dialog.setNeutralLabel(res.getString(R.string.ratingDialogRemindBtnLabel));
			dialog.setNegativeLabel(res.getString(R.string.ratingDialogNoBtnLabel));
			dialog.setDialogCancelable(false);
			dialog.show(fragmentManager, "ratingDialog");
			dialogShowing = true;
		}
	}

	private void showCancelDialog() {
		if((activity != null) && (fragmentManager != null)) {
			final var res = activity.getResources();
			final var dialog = RatingDialog.newInstance(cancelDialogListener);
			dialog.setMessage(res.getString(R.string.ratingDialog3Title));
			dialog.setPositiveLabel(res.getString(R.string.ratingDialogYes));
			dialog.setNegativeLabel(res.getString(R.string.ratingDialogNO));
			dialog.setDialogCancelable(false);
			dialog.show(fragmentManager, "cancelDialog");
			dialogShowing = true;
		}
	}

	/**
	 * Otvori stranku aplikacie v Google Play.
	 */
	private void openPlayStore() {
		try {
			// Tries the store app's market: URI first and falls back to the web page when no
			// activity handles it; the outer catch also swallows a failing fallback, so the dialog
			// flow continues either way.
			final var uri = Uri.parse("market://details?id=" + activity.getPackageName());
			final var intnt = new Intent(Intent.ACTION_VIEW, uri);
			// FLAG_ACTIVITY_NO_HISTORY keeps the store screen out of the back stack once the user
			// leaves it.
			intnt.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			try {
				activity.startActivity(intnt);
			} catch(final ActivityNotFoundException e) {
				activity.startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
			}
		} catch(final Exception e) {
		}
	}

	private void sendFeedbackEmail() {
		if(activity != null) {
			try {
				// Any exception from opening the feedback mail is swallowed.
				activity.launchFeedbackEmail();
			} catch(final Exception e) {
			}
		}
	}

	/**
	 * Pripocita cas aktualnej session k ulozenym casom.
	 * @param activity aktivita pre pristup k preferenciam
	 */
	public void onAppPause(final P4PActivity activity) {
		// Save current timestamp for later use
		if(dialogShowing) {
			// Clearing the flag means a dialog left unanswered when the app pauses does not block
			// the next onAppStart.
			dialogShowing = false;
		}
		pauseTime = System.currentTimeMillis();
		final var currentSessionDuration = pauseTime - startTime;
		var start = true;
		prefs = activity.getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			start = prefs.getBoolean("spNeedToShow", true);
		}
		if((prefs != null) && start) {
			final var timeFromStart = prefs.getLong("spTimeFromStart", 0);
			final var edit = prefs.edit();
			// Example: a stored 480000 plus a five-minute session of 300000 ms saves 780000.
			edit.putLong("spTimeFromStart", (timeFromStart + currentSessionDuration));
			edit.commit();
		}
		var remind = false;
		if(prefs != null) {
			remind = prefs.getBoolean("spNeedToRemind", false);
		}
		// This counter grows only while a reminder is pending, starting from 0 after the neutral
		// reminder button is pressed.
		if((prefs != null) && remind) {
			final var toTime = prefs.getLong("spTimeToRemind", 0);
			final var edit = prefs.edit();
			edit.putLong("spTimeToRemind", (toTime + currentSessionDuration));
			edit.commit();
		}
	}

	public void setThresholdMinutes(final String minutes) {
		if(minutes == null) {
			return;
		}
		// Sets both thresholds to the same value, so "5" gives 5 * 60 * 1000 = 300000 ms. A string
		// that is not an integer makes Integer.parseInt throw NumberFormatException. The fields
		// are static, so the change holds for the whole process.
		remindThresholdMs = (startThresholdMs = Integer.parseInt(minutes) * 60 * 1000);
	}

	/**
	 * DialogFragment with an optional title, an optional message and up to three buttons, all
	 * sharing one listener that tells them apart by the which argument. Its texts are set through
	 * the setters before show and survive recreation through onSaveInstanceState.
	 */
	public static class RatingDialog extends DialogFragment{

		private DialogInterface.OnClickListener clickListener;
		private boolean cancelable = true;
		private String title = null;
		private String message = null;
		private String positiveLabel = null;
		private String neutralLabel = null;
		private String negativeLabel = null;

		public static RatingDialog newInstance(DialogInterface.OnClickListener listener) {
			final var inst = new RatingDialog();
			// The listener is kept in a field rather than in the fragment arguments, so after
			// recreation it comes back only through the tag mapping in onCreate.
			inst.clickListener = listener;
			return inst;
		}

		/**
		 * A dialog the framework recreates (e.g. on rotation) gets its texts back from the saved
		 * state, and its listener from the tag the manager showed it under.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if(savedInstanceState != null) {
				cancelable = savedInstanceState.getBoolean("cancelable", true);
				title = savedInstanceState.getString("title");
				message = savedInstanceState.getString("message");
				positiveLabel = savedInstanceState.getString("positiveLabel");
				neutralLabel = savedInstanceState.getString("neutralLabel");
				negativeLabel = savedInstanceState.getString("negativeLabel");
				if("startDialog".equals(getTag())) {
					clickListener = INSTANCE.startDialogListener;
				} else if("ratingDialog".equals(getTag())) {
					clickListener = INSTANCE.remindDialogListener;
				} else if("cancelDialog".equals(getTag())) {
					clickListener = INSTANCE.cancelDialogListener;
				}
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putBoolean("cancelable", cancelable);
			outState.putString("title", title);
			outState.putString("message", message);
			outState.putString("positiveLabel", positiveLabel);
			outState.putString("neutralLabel", neutralLabel);
			outState.putString("negativeLabel", negativeLabel);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final var builder = new AlertDialog.Builder(getActivity());
			// A button is added only when its label was set, so the start and cancel dialogs have
			// no neutral button.
			if(positiveLabel != null) {
				builder.setPositiveButton(positiveLabel, clickListener);
			}
			if(negativeLabel != null) {
				builder.setNegativeButton(negativeLabel, clickListener);
			}
			if(neutralLabel != null) {
				builder.setNeutralButton(neutralLabel, clickListener);
			}
			if(message != null) {
				builder.setMessage(message);
			}
			if(title != null) {
				builder.setTitle(title);
			}
			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();
			// Cancelability is applied to the Dialog each time the fragment starts, after the
			// Dialog has been created; with false, neither the back key nor a touch outside closes
			// it, so only a button can end it.
			getDialog().setCancelable(cancelable);
		}

		public void setDialogCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setNegativeLabel(String label) {
			this.negativeLabel = label;
		}

		public void setNeutralLabel(String label) {
			this.neutralLabel = label;
		}

		public void setPositiveLabel(String label) {
			this.positiveLabel = label;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}
}
