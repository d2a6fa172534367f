/*
 * Hosts the full-screen player. It sets the layout, adds a FullPlayerFragment under the tag
 * "fullPlayer", and forwards create, start, resume, stop and destroy to AudioPlayerHelper.
 * Subclasses supply the media browser service class that is passed to
 * AudioPlayerHelper.initialize.
 */
package com.obnomex.audio.gui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.audio.AudioPlayerHelper;
import com.obnomex.audio.media.BaseMediaBrowserService;

import de.berlinerzeitung.areader.R;

public abstract class FullPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p4p_audio_activity_full_player);

        FullPlayerFragment fragment = new FullPlayerFragment();
        AudioPlayerHelper.initialize(this, savedInstanceState, getMediaServiceClass(), null, null);

        // After recreation the fragment manager restores the tagged fragment, so adding again
        // would stack a second player; in that case the instance built above is discarded.
        if (getSupportFragmentManager().findFragmentByTag("fullPlayer") == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.p4p_audio_fullPlayerContainer, fragment, "fullPlayer");
            transaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Release runs before super.onDestroy and pairs with initialize in onCreate.
        AudioPlayerHelper.release(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AudioPlayerHelper.resume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AudioPlayerHelper.start(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioPlayerHelper.stop(this);
    }

    protected abstract Class<? extends BaseMediaBrowserService> getMediaServiceClass();
}
