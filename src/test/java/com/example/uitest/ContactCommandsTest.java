/*
 * Robolectric tests for the contact commands. They cover call, message and the messaging-app
 * command, the contact and number pickers, favourites, Hebrew phrasing and answering an incoming
 * call. Contacts live in a TableProvider registered under the contacts authority. Spoken input is
 * delivered as results on the activity's own recognizer, and the main looper is then stepped one
 * task at a time so each new CallFragment's Timer is stopped before its thread can tick.
 * Countdowns then run by hand, so results do not depend on wall-clock time.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.example.uitest.fragments.CallFragment;
import com.example.uitest.fragments.CallInProgressFragment;
import com.example.uitest.fragments.ContactSelectionListFragment;
import com.example.uitest.fragments.MessageFragment;
import com.example.uitest.fragments.PhoneSelectionFragment;

import jarvis.android.tools.jarvis_app.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

public class ContactCommandsTest extends AppTest {

    /** Robolectric's TelecomManager forgets acceptRingingCall; this one counts it. */
    @Implements(TelecomManager.class)
    public static class CountingTelecom extends ShadowTelecomManager {
        /**
         * Static so the shadow and the test share one count; the test that uses it resets it
         * first.
         */
        static int accepted;

        @Implementation
        @Override
        protected void acceptRingingCall() {
            accepted++;
        }
    }

    private TableProvider contacts;
    private MainActivity main;
    /**
     * The CallFragment whose Timer is already stopped, so stopTimer does not act on it twice.
     */
    private CallFragment stopped;

    @Before
    public void setUp() {
        // Registered before the activity is built, so lookups made during setup already see it.
        contacts = Robolectric.setupContentProvider(TableProvider.class, "com.android.contacts");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The record button, then the phrase as heard. */
    private void command(String phrase) {
        main.findViewById(R.id.record_button).performClick();
        idle();
        say(phrase);
    }

    /** The recognizer's results for what the activity listens for. */
    private void say(String phrase) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        // Uses the activity's recognizer field, not the latest recognizer, so the results reach
        // whatever it is listening with now.
        shadowOf((SpeechRecognizer) ReflectionHelpers.getField(main, "recognizer")).triggerOnResults(results);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // One task at a time, checking after each one for a new CallFragment, so a fragment
        // created by any task is caught before later tasks run.
        while (!looper.isIdle()) {
            looper.runOneTask();
            stopTimer(shown(CallFragment.class));
        }
    }

    /** Stops a new CallFragment's own countdown thread before any tick of it runs. */
    private void stopTimer(CallFragment call) {
        // Null when there is no added CallFragment or it was already handled; only a new
        // fragment's Timer is read.
        Timer timer = call == null || call == stopped ? null : ReflectionHelpers.<Timer>getField(call, "timer");
        if (timer != null) {
            timer.cancel();
            // Waits 50 ms so a tick the Timer thread was already posting can land, then drops
            // message 1 so that tick never runs.
            LockSupport.parkNanos(50_000_000L);
            call.timerHandler.removeMessages(1);
            stopped = call;
        }
    }

    private <T extends Fragment> T shown(Class<T> type) {
        T found = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Only added fragments count, so a removed screen reads as null, and the last match
            // wins.
            found = type.isInstance(fragment) && fragment.isAdded() ? type.cast(fragment) : found;
        }
        return found;
    }

    /** Runs the CallFragment's countdown tick by tick. */
    private void countDown(CallFragment call) {
        // Starts from the number on screen, 7 for a fresh call, and sends that many ticks.
        for (int left = Integer.parseInt(text(call, R.id.progress)); left > 0; left--) {
            call.timerHandler.handleMessage(Message.obtain());
        }
        idle();
    }

    /** Taps the list row that shows the text. */
    private void clickRow(ListFragment list, String text) {
        ListView view = list.getListView();
        // Builds the row views so the text can be found among them.
        shadowOf(view).populateItems();
        shadowOf(view).performItemClick(shadowOf(view).findIndexOfItemContainingText(text));
        idle();
    }

    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void callOneContactCountsDownThenCalls() {
        contacts.contact(0, "Dan Cohen", "050-1112233", Phone.TYPE_MOBILE);
        command("call dan");
        CallFragment call = shown(CallFragment.class);
        assertEquals("Dan Cohen", text(call, R.id.contact_name));
        assertEquals("050-1112233", text(call, R.id.contact_phone));
        assertEquals("7", text(call, R.id.progress));

        countDown(call);
        Intent intent = started();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:050-1112233", intent.getDataString());
        // After the call starts, the screen has been removed.
        assertNull(shown(CallFragment.class));
    }

    @Test
    public void severalContactsListThenFavouriteGoesStraightToCall() {
        contacts.contact(0, "Dan Cohen", "050-1112233", Phone.TYPE_MOBILE);
        contacts.contact(0, "Dana Levi", "052-4445566", Phone.TYPE_MOBILE);
        command("call dan");
        ContactSelectionListFragment list = shown(ContactSelectionListFragment.class);
        // Both names start with the spoken word, so both are listed.
        assertEquals(2, list.getListView().getCount());

        clickRow(list, "052-4445566");
        assertEquals("tel:052-4445566", started().getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getStringSet("favourites_contacts", null).contains("052-4445566"));

        // The second time, the favourite wins over the other match and goes straight to the call
        // screen.
        command("call dan");
        CallFragment call = shown(CallFragment.class);
        assertEquals("Dana Levi", text(call, R.id.contact_name));
        assertEquals("052-4445566", text(call, R.id.contact_phone));
    }

    @Test
    public void favouriteAddedToStoredOnesIsWritten() throws Exception {
        contacts.contact(0, "Dan Cohen", "050-1112233", Phone.TYPE_MOBILE);
        contacts.contact(0, "Dana Levi", "052-4445566", Phone.TYPE_MOBILE);
        // A set is already stored, so the tap must write a larger set; the file on disk is read to
        // show the change was persisted, not just held in memory.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putStringSet("favourites_contacts", Collections.singleton("03-7778899")).commit();
        command("call dan");
        clickRow(shown(ContactSelectionListFragment.class), "052-4445566");
        File stored = new File(main.getDataDir(), "shared_prefs/" + main.getPackageName() + "_preferences.xml");
        assertTrue(new String(Files.readAllBytes(stored.toPath())).contains("052-4445566"));
    }

    @Test
    public void severalNumbersPickOneThenItIsUsed() {
        contacts.contact(0, "Ron Mor ", "03-7778899", Phone.TYPE_WORK);
        contacts.contact(0, "Ron Mor ", "054-1234567", Phone.TYPE_MOBILE);
        command("call ron");
        PhoneSelectionFragment phones = shown(PhoneSelectionFragment.class);
        assertEquals("Ron Mor ", text(phones, R.id.contact_name));
        assertEquals(2, phones.getListView().getCount());

        clickRow(phones, "054-1234567");
        assertEquals("tel:054-1234567", started().getDataString());
        // The preference key is the name without its trailing space, while the screen above showed
        // the name untrimmed.
        assertEquals("054-1234567", PreferenceManager.getDefaultSharedPreferences(main).getString("Ron Mor", null));

        // With the stored choice, the second command skips the picker.
        command("call ron");
        assertEquals("054-1234567", text(shown(CallFragment.class), R.id.contact_phone));
    }

    @Test
    public void messageIsDictatedAfterCountdownAndSentByText() {
        contacts.contact(0, "Dan Cohen", "050-1112233", Phone.TYPE_MOBILE);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        command("message dan");
        // After the countdown the app listens for the text to send, and the next say delivers it.
        countDown(shown(CallFragment.class));
        say("see you soon");
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("050-1112233", sent.getDestinationAddress());
        assertEquals("see you soon", sent.getText());
        assertEquals(main.getString(R.string.message_sent), text(shown(MessageFragment.class), R.id.message_text));

        sms.clearLastSentTextMessageParams();
        command("message dan");
        countDown(shown(CallFragment.class));
        // cancel as the dictated text sends nothing.
        say("cancel");
        assertNull(sms.getLastSentTextMessageParams());
        assertEquals(main.getString(R.string.message_cancelled), text(shown(MessageFragment.class), R.id.message_text));
    }

    @Test
    public void whatsAppOpensWithDictatedTextForTheNumberInInternationalForm() {
        contacts.contact(0, "Dan Cohen", "052-444 5566", Phone.TYPE_MOBILE);
        // The il country code turns 052-444 5566 into 972524445566: prefix 972, leading 0 dropped,
        // dash and space removed.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("iso", "il").commit();
        command("whatsapp dan");
        countDown(shown(CallFragment.class));
        say("see you soon");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.whatsapp", intent.getPackage());
        // Spaces in the dictated text are encoded as %20.
        assertEquals("https://api.whatsapp.com/send?phone=972524445566&text=see%20you%20soon", intent.getDataString());
    }

    @Test
    public void whatsAppReplyToAGroupIsPickedInWhatsApp() {
        // A group title as recipient makes the reply a plain-text share to the app, not a link to
        // a number.
        ReadSmsService.lastPhoneNumber = "Dan from Family";
        // The isReply and isWhatsApp extras as ReadSmsService sets them, so the activity listens
        // for the reply at once.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("isReply", true).putExtra("isWhatsApp", true)).setup().get();
        say("on my way");
        Intent intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals("on my way", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "iw")
    public void hebrewCallPhraseJoinsTheNameAndTheSpokenPrefix() {
        contacts.contact(0, "דנה לוי", "052-4445566", Phone.TYPE_MOBILE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        command("התקשר לדנה");
        Intent listening = shadowOf((SpeechRecognizer) ReflectionHelpers.getField(main, "recognizer")).getLastRecognizerIntent();
        // The recognizer is asked for he, even though the resource qualifier is iw.
        assertEquals("he", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("דנה לוי", text(shown(CallFragment.class), R.id.contact_name));
        ttsReady();
        // Only the call prompt is spoken, built from the full contact name.
        assertEquals(Arrays.asList("מתקשר לדנה לוי"), spoken());
    }

    @Test
    @Config(shadows = CountingTelecom.class)
    public void answerWordAcceptsRingingCallOthersLeaveItAndRingVolumeReturns() {
        CountingTelecom.accepted = 0;
        AudioManager audio = (AudioManager) main.getSystemService(AudioManager.class);
        Intent ringing = new Intent(main, MainActivity.class).putExtra("isPhone", true)
                .putExtra("phone", "050-1112233").putExtra("contact", "Dan Cohen");
        // The saved ring volume the app must restore after the phrase, whichever phrase it is.
        IncomingCall.lastRingVolume = 5;

        // Ring muted before each build, so reading 5 afterwards proves the restore happened.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        main = Robolectric.buildActivity(MainActivity.class, ringing).setup().get();
        say("answer");
        assertEquals(1, CountingTelecom.accepted);
        assertEquals("In a call with Dan Cohen", text(shown(CallInProgressFragment.class), R.id.call_name_in_progress));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        main = Robolectric.buildActivity(MainActivity.class, ringing).setup().get();
        say("cancel");
        // cancel leaves the count at 1: no second accept.
        assertEquals(1, CountingTelecom.accepted);
        assertNull(shown(CallInProgressFragment.class));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void answeredCallHangUpThatFailsKeepsTheScreenAndCallEndShowsFinished() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(main, MainActivity.class)
                .putExtra("isPhone", true).putExtra("contact", "Dan Cohen")).setup().get();
        say("answer");
        // This platform's telephony has no hidden end-call method.
        shown(CallInProgressFragment.class).getView().findViewById(R.id.hangup_call_button).performClick();
        idle();
        // The hang-up fails, so no message screen replaces the call screen.
        assertNull(shown(MessageFragment.class));

        // Robolectric's phone is idle, so the call is seen ended a second in (the app's clock is real).
        Thread.sleep(1000);
        // The sleep covers the app's wall-clock check and waitMs the looper's delayed posts; both
        // are needed.
        waitMs(1100);
        assertEquals(main.getString(R.string.call_finished), text(shown(MessageFragment.class), R.id.message_text));
        assertFalse(main.isFinishing());
        // The activity finishes within 3000 ms after the finished message shows.
        waitMs(3000);
        assertTrue(main.isFinishing());
    }

    @Test
    public void noMatchingContactSaysSo() {
        contacts.contact(0, "Dan Cohen", "050-1112233", Phone.TYPE_MOBILE);
        command("call nobody");
        MessageFragment message = shown(MessageFragment.class);
        assertEquals("No contact found", text(message, R.id.message_text));
        // The unmatched words after the command show as the detail text.
        assertEquals("nobody", text(message, R.id.detail_message_text));

        // A bare command word names no one, not even a favourite.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putStringSet("favourites_contacts", Collections.singleton("050-1112233")).commit();
        command("call");
        assertNull(shown(CallFragment.class));
        // The detail is empty because no name followed the command.
        assertEquals("", text(shown(MessageFragment.class), R.id.detail_message_text));
    }
}
