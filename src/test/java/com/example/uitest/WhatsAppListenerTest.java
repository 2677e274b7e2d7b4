package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WhatsAppListenerTest extends AppTest {

    /** WhatsApp posts a notification with this title and text, and these summary lines if any. */
    static void post(NotificationListenerService listener, String title, CharSequence text, CharSequence... lines) {
        Notification notification = new Notification();
        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        if (lines.length > 0) {
            notification.extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, lines);
        }
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private Application app;
    private WhatsAppListener listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("whatsapp_normal_mode_reading_prefs", true)
                .putBoolean("whatsapp_normal_mode_group_reading_prefs", true).commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Robolectric.setupContentProvider(TableProvider.class, "com.android.contacts").contact(1, "Ruth", "050-222 2222", Phone.TYPE_MOBILE);
        listener = Robolectric.buildService(WhatsAppListener.class).create().get();
    }

    /** Starts ReadSmsService as the app asked and lets it read all that is queued. */
    private List<String> readAloud() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ReadSmsService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(ReadSmsService.class, start).create().startCommand(0, 1);
        ttsReady();
        idle();
        return spoken();
    }

    @Test
    public void groupAndPrivateMessagesAreReadWithWhomToAnswer() {
        post(listener, "Family", "Dan: hi");
        assertEquals("Dan from Family", ReadSmsService.lastPhoneNumber);
        post(listener, "Ruth", "hello");
        assertEquals("0502222222", ReadSmsService.lastPhoneNumber);
        post(listener, "+1 555-0100", "are you there?");
        assertEquals("15550100", ReadSmsService.lastPhoneNumber);

        assertEquals(Arrays.asList("WhatsApp message from Dan from Family:  hi", "WhatsApp message from Ruth: hello",
                "WhatsApp message from +1 555-0100: are you there?"), readAloud());
    }

    @Test
    public void repeatsAndMediaAreNotRead() {
        post(listener, "Ruth", "hello");
        post(listener, "Ruth", "hello");
        post(listener, "Ruth", "\uD83D\uDCF7 Photo");
        post(listener, "Ruth", "bye");

        assertEquals(Arrays.asList("WhatsApp message from Ruth: hello", "WhatsApp message from Ruth: bye"), readAloud());
    }

    @Test
    public void styledTextAndNewestSummaryLineAreRead() {
        post(listener, "Ruth", new SpannableString("see you"));
        post(listener, "Ruth", "2 new messages", "hello", new SpannableString("Dan @ Family: hi"));
        post(listener, "Ruth", "3 new messages", "hello", "mail a@b.com");

        assertEquals(Arrays.asList("WhatsApp message from Ruth: see you", "WhatsApp message from Dan from Family:  hi",
                "WhatsApp message from Ruth: mail a@b.com"), readAloud());
    }
}
