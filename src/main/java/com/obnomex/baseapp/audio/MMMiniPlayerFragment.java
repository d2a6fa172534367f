/*
 * Subclass of BaseMiniPlayerFragment with no added members or overrides.
 */
package com.obnomex.baseapp.audio;

import com.obnomex.audio.gui.BaseMiniPlayerFragment;

public class MMMiniPlayerFragment extends BaseMiniPlayerFragment {
}
