/*
 * Builds implicit intents that pass text to other apps, either through the system chooser or to a
 * mailto address.
 */
package com.obnomex.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

/**
 * Hands text to other apps.
 */
public class ShareUtil {

    /** Lets the user pick an app to share the text with. */
    public static void shareText(Activity activity, String subject, String body) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, body);
        // The chooser shows the subject as its title and lets the user pick a target each time.
        activity.startActivity(Intent.createChooser(send, subject));
    }

    /**
     * Opens a mail app with subject and HTML body, addressed to recipient (none when null).
     * Throws ActivityNotFoundException when there is no mail app.
     */
    public static void sendEmail(Activity activity, String subject, String htmlBody, String recipient) {
        // With a null recipient the URI is just "mailto:", so the mail app opens with no address
        // filled in.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (recipient == null ? "" : recipient)));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody, Html.FROM_HTML_MODE_LEGACY));
        activity.startActivity(mail);
    }
}
