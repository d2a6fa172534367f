/*
 * Full-screen player that binds to MMMediaBrowserService as its media service.
 */
package com.obnomex.baseapp.audio;

import com.obnomex.audio.gui.FullPlayerActivity;
import com.obnomex.audio.media.BaseMediaBrowserService;

public class MMFullPlayerActivity extends FullPlayerActivity {

    @Override
    protected Class<? extends BaseMediaBrowserService> getMediaServiceClass() {
        return MMMediaBrowserService.class;
    }
}
