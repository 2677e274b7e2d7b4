/*
 * Reads incoming WhatsApp notifications aloud by handing a sentence to ReadSmsService.
 * onNotificationPosted pulls the title and text from the notification extras, or from the
 * RemoteViews actions by reflection when that fails, and decides whether the message came from a
 * group. It then rewrites title and text into a sender/body pair, drops media placeholders, missed
 * calls and same-day repeats, and applies the reading, driving, ringer and volume settings. Only
 * after all checks pass does it stop music and the voice service, resolve a phone number through
 * the contacts provider, and queue the message. The notifications list and day field persist
 * between posts to detect repeats.
 */
package com.example.uitest;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import jarvis.android.tools.jarvis_app.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WhatsAppListener extends NotificationListenerService {

    /**
     * The text view of the platform's notification layout. Its id is internal to the platform, so
     * no public name stands for it.
     */
    private static final int NOTIFICATION_TEXT_ID = 0x01020046;

    /**
     * Keys (title plus text, spaces removed) of messages already accepted today; looked up before
     * each new message is read.
     */
    private ArrayList<String> notifications;

    /**
     * Day of month on which the notifications list was started; a different value on a later post
     * clears the list.
     */
    private int day;
    @Override
    public void onCreate() {
        super.onCreate();
        LocalUtils.updateConfig(this);
        notifications = new ArrayList<>();
        // Seeds the day so the first message of the service's life is checked against the empty
        // list instead of triggering a reset.
        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        if(sbn.getNotification() != null) {
            // Only notifications whose package name equals "com.whatsapp", ignoring case, are
            // handled; all others fall through untouched.
            if (sbn.getPackageName().equalsIgnoreCase("com.whatsapp")) {
                TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                // Nothing is read while a call is ringing or active.
                if (telManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    // A true "manual_shut_down" preference silences the listener entirely, before
                    // any parsing.
                    boolean manualShutDown = prefs.getBoolean("manual_shut_down", false);

                    if (manualShutDown)
                        return;

                    String text = null;
                    String title = null;
                    CharSequence[] textLines = null;
                    String uniqueID;
                    try {
                        // The "" defaults mean a missing title or text becomes an empty string, so
                        // on this path both are non-null afterwards.
                        text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT,"").toString();
                        title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE,"").toString();
                        // EXTRA_TEXT_LINES is present for notifications that bundle several
                        // messages; it may be null.
                        textLines = sbn.getNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                    } catch (Throwable e) {
                        // Fall back to reading the texts out of the notification's RemoteViews actions
                        RemoteViews views = sbn.getNotification().contentView;
                        // The fallback reads the private "mActions" list of the content view and,
                        // for each action, its value, type and viewId fields.
                        Class secretClass = views.getClass();

                        try {
                            Map<Integer, String> viewTexts = new HashMap<Integer, String>();

                            Field outerFields[] = secretClass.getDeclaredFields();
                            for (int i = 0; i < outerFields.length; i++) {
                                if (!outerFields[i].getName().equals("mActions"))
                                    continue;

                                outerFields[i].setAccessible(true);

                                ArrayList<Object> actions = (ArrayList<Object>) outerFields[i]
                                        .get(views);
                                for (Object action : actions) {
                                    Field innerFields[] = action.getClass().getDeclaredFields();

                                    Object value = null;
                                    Integer type = null;
                                    Integer viewId = null;

                                    for (Field field : innerFields) {
                                        field.setAccessible(true);

                                        if (field.getName().equals("value")) {
                                            value = field.get(action);
                                        } else if (field.getName().equals("type")) {
                                            type = field.getInt(action);
                                        } else if (field.getName().equals("viewId")) {
                                            viewId = field.getInt(action);
                                        }
                                    }

                                    // Only actions whose type is 9 or 10 have their value stored,
                                    // keyed by the id of the view they target.
                                    if (type == 9 || type == 10) {
                                        viewTexts.put(viewId, value.toString());
                                    }
                                }

                                // Title and text are taken from the collected values for the title
                                // view and the text view; either stays null if no matching action
                                // was found.
                                title = viewTexts.get(android.R.id.title);
                                text = viewTexts.get(NOTIFICATION_TEXT_ID);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            Toast.makeText(this, this.getString(R.string.whatsapp_cant_read_please_reinstal), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Without both strings there is nothing to parse, so the user is told and
                        // the post is dropped.
                        if (title == null || text == null) {
                            Toast.makeText(this, this.getString(R.string.whatsapp_cant_read_please_reinstal), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    boolean groupMessage = false;

                    // A title of "whatsapp" marks a summary notification and is never treated as a
                    // group; otherwise a colon in the text or last line, or an "@" in the title,
                    // marks a group message.
                    if(!title.equalsIgnoreCase("whatsapp")) {
                        if (text.contains(":"))
                            groupMessage = true;
                        else if (title.contains("@"))
                            groupMessage = true;
                        else if (textLines != null && textLines[textLines.length - 1].toString().contains(":"))
                            groupMessage = true;
                    }
                    // Rewrites title into the sender description and text into the bare message
                    // body; single messages with neither text lines nor group markers keep their
                    // strings as they are.
                    if(textLines!=null || groupMessage) {
                        if (textLines != null)
                            text = textLines[textLines.length - 1].toString();
                        if (title.contains("@"))
                            title = title.replace("@ ", getString(R.string.whatsapp_from) + (Locale.getDefault().getLanguage().equals("iw") ? "" : " "));
                        else if (text.contains("@") && text.contains(":")) {
                            // For text "Dana @ Family: hi" the title becomes "Dana <from> Family"
                            // after cutting at the first colon, and the text becomes " hi".
                            title = text.replace("@ ", getString(R.string.whatsapp_from) + (Locale.getDefault().getLanguage().equals("iw") ? "" : " "));
                            title = title.substring(0, title.indexOf(":"));
                            text = text.substring(text.indexOf(":") + 1, text.length());
                            groupMessage = true;
                        } else if (text.contains(":")) {
                            if(groupMessage) {
                                // For title "Family" and text "Dana: hi" this yields title "Dana
                                // <from> Family" and text " hi".
                                title = text.substring(0, text.indexOf(":")) + " " + getString(R.string.whatsapp_from) +
                                        (Locale.getDefault().getLanguage().equals("iw") ? "" : " ") + title;
                                text = text.substring(text.indexOf(":") + 1, text.length());
                            }
                            else {
                                // Not a group: the part before the first colon is the sender and
                                // the rest is the body.
                                title = text.substring(0, text.indexOf(":"));
                                text = text.substring(text.indexOf(":") + 1, text.length());
                            }
                        }
                    }
                    // The text is reduced to lower-case letters only, so "📷 Photo" becomes
                    // "photo"; a match against the whatsapp_files list means a media placeholder,
                    // and nothing is read.
                    if (Arrays.asList(getResources().getStringArray(R.array.whatsapp_files)).contains(text.trim().toLowerCase().replaceAll("\\P{L}+", ""))) {

                    } else if (!text.replaceAll("\\P{L}+", "").equals("") && (title == null || !title.contains(this.getString(R.string.whatsapp_missed_call)))) {

                        Calendar calendar = Calendar.getInstance();
                        int changeDay = calendar.get(Calendar.DAY_OF_MONTH);

                        // Repeats are only checked while the day of month is unchanged; on a new
                        // day the list is replaced and this message goes on without the repeat
                        // check.
                        if(day==changeDay && notifications != null) {
                            uniqueID = title + text;
                            // Removing spaces makes "Dana: hi" and "Dana:hi" count as the same
                            // message.
                            uniqueID = uniqueID.replace(" ", "");

                            if(notifications.contains(uniqueID)) {
                                return; // dont allow repeated messages
                            }
                            else
                                notifications.add(uniqueID);
                        }
                        else {
                            day = changeDay;
                            notifications = new ArrayList<>(); // new day, reset the arraylist
                        }

                        // The private-message preference NEVER blocks every message, group ones
                        // included; the group preference can block only group messages.
                        if(SettingsUtil.getWhatsAppReadingPrefs(this) == SettingsUtil.ReadingPref.NEVER)
                            return;
                        if (groupMessage) {
                            if (SettingsUtil.getWhatsAppGroupReadingPrefs(this) == SettingsUtil.ReadingPref.NEVER)
                                return;
                        }
                        // DRIVING means the message is read only when the device is judged to be
                        // in a vehicle, unless the user has switched driving mode on by hand.
                        if ((!groupMessage && SettingsUtil.getWhatsAppReadingPrefs(this) == SettingsUtil.ReadingPref.DRIVING) ||
                                (groupMessage && SettingsUtil.getWhatsAppGroupReadingPrefs(this) == SettingsUtil.ReadingPref.DRIVING)) {

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                            boolean manual_driving_mode = preferences.getBoolean("driving_mode", false);
                            if(!manual_driving_mode) {

                                if (SettingsUtil.getDrivingPrefs(this) == SettingsUtil.DrivingPref.BLUETOOTH) {

                                    // With the Bluetooth driving rule, at least one device must be
                                    // listed as connected.
                                    if(ReceiverBlue.connectedDevices.size() == 0) {  // only if connected to bluetooth
                                       return;
                                    }
                                    FlurryAgent.logEvent("whatsapp_recieved_while_driving_bluetooth");
                                }
                                else if (SettingsUtil.getDrivingPrefs(this) == SettingsUtil.DrivingPref.NONE) {
                                    return;
                                } else {

                                    LocationManager mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                                    Location lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                    long diffSeconds = 0;
                                    if (lastLocation != null) {
                                        diffSeconds = (System.currentTimeMillis() - lastLocation.getTime()) / 1000;

                                        // Speed is in metres per second; a fix slower than 5 m/s
                                        // or older than 240 seconds (for example one taken 300
                                        // seconds ago) means the message is dropped.
                                        if (lastLocation.getSpeed() < 5 || diffSeconds > 240) { // > 240 seconds - too much time has passed, better not to allow it
                                            return;
                                        }
                                        FlurryAgent.logEvent("whatsapp_recieved_while_driving_gps");
                                    }
                                    // Reached with a stale fix only when lastLocation is null,
                                    // since old fixes already returned above; the user is told to
                                    // turn on location and the message is dropped.
                                    if (lastLocation == null || (lastLocation != null && (System.currentTimeMillis() - lastLocation.getTime()) / 1000 > 240)) {

                                        // Toasts are posted through mHandler, so they run on the
                                        // looper of the thread that created the service.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(WhatsAppListener.this, WhatsAppListener.this.getString(R.string.whatspp_while_driving_location_services), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                        }
                        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Silent or vibrate mode, or a music volume below 3, shows a toast instead
                        // of reading; the repeat key is already stored, so the same message will
                        // not be offered again today.
                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {

                            mHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(WhatsAppListener.this, WhatsAppListener.this.getString(R.string.whatsapp_cant_read_silence_mode), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else if (currentVolume < 3) {

                            mHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(WhatsAppListener.this, WhatsAppListener.this.getString(R.string.whatsapp_reda_low_volume), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {


                            Intent music_stop_intent = new Intent();
                            music_stop_intent.setAction("jarvis.android.tools.jarvis_app.stopmusic");
                            // Music playback and the voice-activation service are stopped before
                            // speaking so they do not compete with the spoken message.
                            this.sendBroadcast(music_stop_intent);

                            Intent intent = new Intent(this, VoiceActivateService.class);
                            this.stopService(intent);

                            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                            // With the screen off, the flag is set for MainActivity and, if an
                            // activity is visible, a kill broadcast is sent to it.
                            if (!powerManager.isScreenOn()) {
                                MainActivity.isScreenOff = true;
                                if(MyApplication.isActivityVisible()) {
                                    Intent mi = new Intent();
                                    mi.setAction("jarvis.android.tools.jarvis_app.kill");
                                    sendBroadcast(mi);
                                }
                            }
                            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager.isMusicActive()) {
                                // Asks any player listening for the music-service command to
                                // pause.
                                Intent intent2 = new Intent("com.android.music.musicservicecommand");
                                intent2.putExtra("command", "pause");
                                this.sendBroadcast(intent2);
                            }
                            String outName;

                            // A group has no single number, so its sender description is stored as
                            // is.
                            if(groupMessage)
                                outName = title;
                            else {
                                outName = getContactNumberFromName(title, this.getContentResolver());
                                outName = outName == null ? title : outName;
                                // Keeps only digits and dots, so a found number "+1 555-0100"
                                // becomes "15550100"; a title with no contact match becomes its
                                // own digits, often an empty string.
                                outName = outName.replaceAll("[^\\d.]", "");
                            }
                            // The sender number is left in a static field of ReadSmsService for
                            // later use by that class.
                            ReadSmsService.lastPhoneNumber = outName;

                            String output = this.getString(R.string.whataspp_message_recieved) + " " + title + ": " + text;
                            // The "WAAP" prefix goes in front of the localized sentence, which
                            // reads as "<received> <title>: <text>".
                            ReadSmsService.queueMessage("WAAP" + output, this);
                            FlurryAgent.logEvent("Whatsapp message heard");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {


    }
    /**
     * Created when the service object is built, so it is bound to the looper of the thread that
     * instantiates the service.
     */
    final Handler mHandler = new Handler();


    private String getContactNameFromNumber(String number, ContentResolver cr) {

        String name;

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        Cursor cursor = null;
        try {
            cursor = cr.query(uri, projection, null, null, null);

            if (cursor.isAfterLast())
                return number;
            cursor.moveToFirst();
            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            name = cursor.getString(nameFieldColumnIndex);

            try {
                name = name.replace("\n", " ");
                name = name.replaceAll("[^\\p{L}\\s]", " ");
            } catch (Exception e) {
            }
        } finally {
            cursor.close();
        }
        return name;
    }

    /**
     * Returns a phone number for the first contact whose display name equals name exactly, or null
     * when no contact matches or none has a phone row. For each matching contact its phone rows
     * are scanned and the first acceptable number ends both loops. With the "iw" language a number
     * of ten or more characters is accepted only if, after spaces and dashes are removed, it
     * contains one of the listed digit sequences; shorter ones are skipped. Other languages accept
     * the first row of TYPE_MOBILE, also with spaces and dashes removed.
     */
    private String getContactNumberFromName(String name, ContentResolver cur) {
        String phoneNo = null;
        Cursor pCur;
        // The name is passed as a selection argument, so it must match DISPLAY_NAME exactly,
        // character for character.
        Cursor cursor = cur.query(ContactsContract.Contacts.CONTENT_URI, null, "DISPLAY_NAME = ?", new String[]{name}, null);
        while (cursor.moveToNext()) {
            // Once a number is found, later contacts with the same name are not queried.
            if (phoneNo != null)
                break;
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // Phone rows are tied to the contact through CONTACT_ID, which is taken from the
            // contact's _ID.
            pCur = cur.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
            while (pCur.moveToNext()) {
                if (phoneNo != null)
                    break;
                String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                //Check if phone number is mobile
                if (Locale.getDefault().getLanguage().equals("iw") && number != null && number.length() >= 10) {
                    number = number.replace(" ", "").replace("-", "");
                    if(!number.contains("050") && !number.contains("052") && !number.contains("053") && !number.contains("054") && !number.contains("055") && !number.contains("056") && !number.contains("057") && !number.contains("058") &&
                            !number.contains("97250") && !number.contains("97252") && !number.contains("97253") && !number.contains("97254") && !number.contains("97255") &&
                            !number.contains("97256") && !number.contains("97257") && !number.contains("97258")) {
                        continue;
                    }
                    phoneNo = number;
                } else {
                    if (Locale.getDefault().getLanguage().equals("iw") || number == null)
                        continue;
                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        number = number.replace(" ", "").replace("-", "");
                        phoneNo = number;
                    }
                }
            }
            // If no row passed the checks, the contact's first phone number is returned unchanged,
            // spaces and dashes included; the caller strips them later.
            if (phoneNo == null) {
                //if we didn't get anything, take what we have
                if (pCur.moveToFirst()) {
                    phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
            }
            pCur.close();
        }
        cursor.close();
        return phoneNo;
    }
}
