/*
 * Shows a short toast saying whether the music stream volume went down or up each time the
 * observed content changes. The constructor records the starting volume, and onChange compares the
 * current volume with it. The stored value is updated only when the two differ.
 */
package com.example.uitest;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.widget.Toast;

public class SettingsContentObserver extends ContentObserver
{
    int previousVolume;
    Context context;

    public SettingsContentObserver( Context c, Handler handler )
    {
        super( handler );
        context = c;

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean deliverSelfNotifications()
    {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange( boolean selfChange )
    {
        super.onChange( selfChange );

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        // A positive delta means the volume dropped; for example, 7 to 5 gives 2. A delta of zero,
        // such as after a change that left the music volume alone, shows nothing and keeps the
        // stored value.
        int delta=previousVolume-currentVolume;

        if(delta>0)
        {
            Toast.makeText(context, "volume down", Toast.LENGTH_SHORT).show();
            previousVolume=currentVolume;
        }
        else if(delta<0)
        {
            Toast.makeText(context,"volume up",Toast.LENGTH_SHORT).show();
            previousVolume=currentVolume;
        }
    }
}
