/*
 * Pauses the audio player when the system reports that audio output is becoming noisy, such as
 * headphones being unplugged; the player is held only weakly, so this receiver does not keep it
 * alive.
 */
package com.obnomex.audio.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

public class PlayerBecomingNoisyReceiver extends BroadcastReceiver
{
    /**
     * Shared filter to pass when registering this receiver; it matches only the becoming-noisy
     * action.
     */
    public static IntentFilter becomingNoisyFilter =  new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    protected WeakReference<AudioPlayer> playerRef;
    
    public PlayerBecomingNoisyReceiver(AudioPlayer player)
    {
        playerRef = new WeakReference<>(player);
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
        {
            // pause playback
            AudioPlayer player = playerRef.get();
            // The reference is empty if the player was null or has since been collected, and then
            // the broadcast is ignored.
            if(player != null)
            {
                player.pause();
            }
        }
    }
}
