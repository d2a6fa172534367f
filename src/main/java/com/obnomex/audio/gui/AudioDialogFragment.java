/*
 * Adds no members to P4PDialogFragment; the audio dialogs in this package extend it.
 */
package com.obnomex.audio.gui;

import com.obnomex.p4p.P4PDialogFragment;

public class AudioDialogFragment extends P4PDialogFragment {

}
