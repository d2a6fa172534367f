/*
 * Entry screen of the test app. On first creation it places ArchiveFragment as the whole content
 * of the activity; everything else comes from P4PActivity.
 */
package com.obnomex.pdftest;

import android.os.Bundle;

import com.obnomex.p4p.P4PActivity;

/**
 * Test screen of the reader: shows the issue archive (ArchiveFragment), from which issues are
 * downloaded and opened in the reader with chosen zoom settings.
 */
public class PdfTestActivity extends P4PActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ArchiveFragment())
                    .commit();
        }
    }

    /** Open to the archive screen, which asks for the dialog when the app must be updated. */
    @Override
    public void launchForcedUpdateDialog(String title, String message, String url) {
        super.launchForcedUpdateDialog(title, message, url);
    }
}
