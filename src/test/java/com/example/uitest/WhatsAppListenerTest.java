package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WhatsAppListenerTest extends AppTest {

    /** In-memory contacts, one row per number; serves the contacts, phones and phone-lookup queries. */
    public static class Contacts extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE c (_id INTEGER, contact_id INTEGER, display_name TEXT, data1 TEXT, data2 INTEGER)");
            return true;
        }

        public Contacts add(int id, String name, String number) {
            db.execSQL("INSERT INTO c VALUES (?, ?, ?, ?, ?)", new Object[]{id, id, name, number, Phone.TYPE_MOBILE});
            return this;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getPathSegments().get(0).equals("phone_lookup")) {
                selection = "data1 = ?";
                args = new String[]{uri.getLastPathSegment()};
            }
            return db.query("c", projection, selection, args, null, null, sort);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** WhatsApp posts a notification with this title and text. */
    static void post(NotificationListenerService listener, String title, String text) {
        Notification notification = new Notification();
        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putString(Notification.EXTRA_TEXT, text);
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
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts").add(1, "Ruth", "050-222 2222");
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
}
