/*
 * Checks that SplashScreen runs its loading animation, then opens MainActivity and finishes
 * itself, and that a MainActivity built from that intent shows its main container. The wait loop
 * sleeps in real time and runs the main looper in 100 ms steps, for up to 8 s, until a started
 * activity appears.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import jarvis.android.tools.jarvis_app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SplashScreenTest extends AppTest {

    @Test
    public void splashAnimatesThenOpensMainActivity() throws Exception {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        idle();
        ImageView animation = splash.get().findViewById(R.id.loading_animation);
        // The loading image's drawable is cast to AnimationDrawable, and it must already be
        // running after setup.
        assertTrue(((AnimationDrawable) animation.getDrawable()).isRunning());

        Intent next = null;
        for (int waited = 0; next == null && waited < 8000; waited += 100) {
            Thread.sleep(100);
            idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Null here means the splash opened nothing within 8 s.
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertNotNull(Robolectric.buildActivity(MainActivity.class, next).setup().get().findViewById(R.id.example_container));
    }
}
