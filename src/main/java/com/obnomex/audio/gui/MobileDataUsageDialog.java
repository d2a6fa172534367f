/*
 * Offers a cancel or continue choice before playback: Continue starts playback of the article id
 * stored in the arguments, and Cancel just closes. A resource flag decides whether the dialog is a
 * fully expanded bottom sheet or the parent class's dialog. A checkbox lets the user turn the hint
 * off. The choice is written to MobileDataHint each time the dialog pauses, and each resume marks
 * the hint as shown.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obnomex.audio.content.datahint.MobileDataHint;

import de.berlinerzeitung.areader.R;

public class MobileDataUsageDialog extends AudioDialogFragment implements View.OnClickListener {

    protected BottomSheetBehavior behavior;

    private View rootView;
    private View cancelButton;
    private View continueButton;
    private AppCompatCheckBox showHintCheckbox;

    private MobileDataHint preferences;

    @Override
    public void onClick(View v) {
        // Both buttons end in dismiss(); clicks from any other view return early and leave the
        // dialog open.
        if (v == cancelButton) {
            // do nothing!
        } else if (v == continueButton) {
            if (getArguments() != null) {
                String articleId = getArguments().getString("bundlePlayerMobileDataUsageArticleId");
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());

                if (controller != null && articleId != null) {
                    // The whole argument bundle doubles as the extras, so the session receives
                    // every argument key along with the media id.
                    controller.getTransportControls().playFromMediaId(articleId, getArguments());
                }
            }
        } else {
            return;
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new MobileDataHint(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final boolean showFromBottom = getResources().getBoolean(R.bool.p4p_audio_mobileDataUsage_showFromBottom);
        Dialog dialog;

        // The p4p_audio_mobileDataUsage_showFromBottom resource picks a BottomSheetDialog over the
        // parent class's dialog.
        if (showFromBottom) {
            dialog = new BottomSheetDialog(getContext(), getTheme());
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }

        if (showFromBottom) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    BottomSheetDialog d = (BottomSheetDialog) dialog;
                    FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                    behavior = BottomSheetBehavior.from(bottomSheet);

                    // The sheet opens fully expanded, skips the collapsed step and cannot be
                    // hidden by dragging down.
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    behavior.setSkipCollapsed(true);
                    behavior.setHideable(false);
                }
            });
        }

        // Returning false leaves every key, including back, to the dialog's default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.p4p_audio_fragment_mobile_data_usage, container, false);
        cancelButton = rootView.findViewById(R.id.p4p_audio_mobileDataUsage_CancelButton);
        cancelButton.setOnClickListener(this);
        continueButton = rootView.findViewById(R.id.p4p_audio_mobileDataUsage_ContinueButton);
        continueButton.setOnClickListener(this);
        showHintCheckbox = rootView.findViewById(R.id.p4p_audio_mobileDataUsage_ShowHintCheckbox);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The stored flag is the inverse of the checkbox, so a ticked box disables the hint.
        preferences.setHintEnabled(! showHintCheckbox.isChecked());
    }

    @Override
    public void onResume() {
        super.onResume();
        preferences.markHintShown();
    }

}
