package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities, on the androidx AppCompatActivity.
 */
public abstract class P4PActivityBase extends AppCompatActivity {
}
