package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import de.berlinerzeitung.areader.R;

/** Redeeming a coupon code in the settings: only codes of 8 characters or more reach the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AccountTestApp.class)
public class SettingsCouponTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // the audio player's media service is not run here
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(MediaBrowserService.SERVICE_INTERFACE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void redeem(String code) {
        View screen = LayoutInflater.from(activity).inflate(R.layout.sett_redeem_coupon, null);
        EditText edit = screen.findViewById(R.id.couponRedeemAboCodeEdit);
        edit.setText(code);
        activity.getSettingsFragment().redeemCoupon(edit);
    }

    private String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void codeShorterThanEightCharactersIsRefusedWithoutARequest() {
        redeem("ABCDEFG");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.gutschein_code_failed_too_short), latestDialogMessage());
        assertTrue(AccountTestApp.couponCodes.isEmpty());
    }

    @Test
    public void codeOfEightCharactersIsAskedForAndAnUnknownOneRefused() throws Exception {
        String refused = activity.getString(R.string.gutschein_code_failed);

        redeem("ABCDEFGH");
        for (int i = 0; i < 500 && !refused.equals(latestDialogMessage()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Collections.singletonList("ABCDEFGH"), AccountTestApp.couponCodes);
        assertEquals(refused, latestDialogMessage());
    }
}
