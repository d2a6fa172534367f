/*
 * Checks that ShareUtil.sendEmail starts an ACTION_SENDTO intent with "mailto:" data, so only mail
 * apps answer, carrying the given subject and the HTML body turned into plain text.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShareUtilTest {

    @Test
    public void emailGoesToAMailAppWithSubjectAndPlainBody() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The br tag in the body has to come out as a newline; the last argument is null.
        ShareUtil.sendEmail(activity, "Artikel", "Titel<br/>Text", null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:", sent.getDataString());
        assertEquals("Artikel", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // EXTRA_TEXT is read as a CharSequence and compared as a String, with <br/> turned into
        // \n.
        assertEquals("Titel\nText", sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }
}
