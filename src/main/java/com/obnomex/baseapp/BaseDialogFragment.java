/*
 * Base dialog fragment that draws without a frame, exposes the hosting MainActivity and the device
 * type from MMApp, and on tablets dismisses itself when cancelled. On each resume it makes outside
 * touches cancel the dialog and, if any gravity, offset or size override is set, applies those to
 * the dialog window. Integer.MIN_VALUE in an override field means "not set" and keeps the window's
 * own value.
 */
package com.obnomex.baseapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.obnomex.p4p.P4PDialogFragment;

public class BaseDialogFragment extends P4PDialogFragment
{
    /**
     * The cast throws ClassCastException if the host activity is not a MainActivity.
     */
    public MainActivity getMainActivity() { return (MainActivity) getActivity(); }
    /**
     * Returns false by default; LoginFragment overrides it to return true while boarding.
     */
    public boolean handleBackPressed() { return false; }
    public boolean isSmartphone() { return MMApp.get().isSmartphone(); }
    public boolean isTablet() { return MMApp.get().isTablet(); }

    /**
     * Integer.MIN_VALUE marks each of these fields as unset.
     */
    private int gravityX = Integer.MIN_VALUE;
    private int gravityY = Integer.MIN_VALUE;
    private int gravity = Integer.MIN_VALUE;

    private int widthOverride = Integer.MIN_VALUE;
    private int heightOverride = Integer.MIN_VALUE;

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // On tablets a cancel also removes the fragment, not just the dialog.
        if(isTablet()) dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme for the frameless style; subclasses may call setStyle
        // again after this.
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog fragmentDialog = getDialog();
        if(fragmentDialog != null)
        {
            fragmentDialog.setCanceledOnTouchOutside(true);

            // When all five fields are unset the window is left untouched.
            if(gravityX != Integer.MIN_VALUE || gravityY != Integer.MIN_VALUE || gravity != Integer.MIN_VALUE || widthOverride != Integer.MIN_VALUE || heightOverride != Integer.MIN_VALUE)
            {
                Window lWindow = getDialog().getWindow();
                // Without an explicit gravity, x and y act as offsets from the top-left corner;
                // for example only gravityX = 20 gives gravity TOP|LEFT and x = 20.
                lWindow.setGravity(gravity == Integer.MIN_VALUE ? Gravity.TOP | Gravity.LEFT : gravity);

                WindowManager.LayoutParams lParams = lWindow.getAttributes();
                lParams.x = gravityX == Integer.MIN_VALUE ? lParams.x : gravityX;
                lParams.y = gravityY == Integer.MIN_VALUE ? lParams.y : gravityY;

                lParams.width = widthOverride == Integer.MIN_VALUE ? lParams.width : widthOverride;
                lParams.height = heightOverride == Integer.MIN_VALUE ? lParams.height : heightOverride;

                // Changes to the LayoutParams copy only take effect once written back here.
                lWindow.setAttributes(lParams);
            }
        }
    }
}
