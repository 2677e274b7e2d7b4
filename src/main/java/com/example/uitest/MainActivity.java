/*
 * Turns a spoken phrase into an action. A button or launch intent calls listen, the recognizer's
 * result comes back through CommandListener to heard, and heard routes it by the current Listening
 * mode: to dispatch, which matches a leading command word, or to answering a call or sending a
 * dictated message. Commands mostly end by adding a fragment over the root layout, sending an SMS
 * or starting another app. The fields currentName, currentPhones, currentPhoto and currentState
 * carry a found contact from findContact into the fragment callbacks. Static members keep one
 * shared speech engine, which queues speech until it is ready, plus flags read by services and
 * receivers.
 */
package com.example.uitest;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.Fragment;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.view.View;

import com.example.uitest.enums.ExampleOptions;
import com.example.uitest.enums.ExampleOptionsLoc;
import com.example.uitest.fragments.CallFragment;
import com.example.uitest.fragments.CallInProgressFragment;
import com.example.uitest.fragments.ContactSelectionListFragment;
import com.example.uitest.fragments.DetailedSearchFragment;
import com.example.uitest.fragments.ExampleFragment;
import com.example.uitest.fragments.InfoFragment;
import com.example.uitest.fragments.LoadingFragment;
import com.example.uitest.fragments.MessageFragment;
import com.example.uitest.fragments.MusicFragment;
import com.example.uitest.fragments.NavigationFragment;
import com.example.uitest.fragments.NewsFragment;
import com.example.uitest.fragments.PhoneSelectionFragment;
import com.example.uitest.fragments.RecordingFragment;
import com.example.uitest.fragments.SearchFragment;
import com.example.uitest.fragments.TakePictureFragment;
import com.example.uitest.fragments.TranslationFragment;
import com.example.uitest.fragments.VideoRecordFragment;
import com.nuance.nmdp.speechkit.SpeechKit;

import jarvis.android.tools.jarvis_app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: example pages, the record and info buttons, and the voice commands they lead
 * to. Also holds the speech engine and the flags that the services and receivers share.
 */
public class MainActivity extends BaseActivity implements CallFragment.OnCallFragment,
		ContactSelectionListFragment.OnContactListClicked, ExampleFragment.OnExampleFragment,
		RecordingFragment.OnRecordingScreenPressed {

	/**
	 * Fragments keep the state by ordinal.
	 */
	public enum State {
		STATE_CALL, STATE_MESSAGE, STATE_WHATSAPP
	}

	public static boolean showAd = true;
	public static boolean show_exit_ad = true;
	public static int numOfAdDisplayAcions = 0;
	public static boolean googleTTS = true;
	public static boolean nuance = false;
	public static boolean nuance_sandbox = false;
	public static SpeechKit _speechKit = null;
	public static boolean isReactingtoIncomingSMS = false;
	public static boolean messagesShouldRead = true;
	public static boolean shouldTurnSpeakerOn = false;
	public static boolean manulayCancelVoiceCommadActivation = false;
	public static boolean isScreenOff = false;
	public static boolean showTranslateit = false;
	/**
	 * Overwritten on every textToSpeach call: the stream is always music, and the level is that
	 * stream's volume just before speaking.
	 */
	public static int oldStreamType = AudioManager.STREAM_MUSIC;
	public static int oldVolumeLevel = 0;

	/**
	 * What the next recognized phrase is for.
	 */
	private enum Listening {
		COMMAND, MESSAGE, ANSWER, REPLY
	}

	/**
	 * One engine for the whole process, made on the first textToSpeach call.
	 */
	private static TextToSpeech tts;
	/**
	 * False until onInit reports success; until then every request waits in pendingSpeech.
	 */
	private static boolean ttsReady = false;
	/**
	 * Makes utterance ids unique: "utterance1", "utterance2" and so on.
	 */
	private static int utteranceCount = 0;
	private static final ArrayList<Runnable> pendingSpeech = new ArrayList<>();
	/**
	 * Maps an utterance id to {onDone, onStart}; told removes the entry once the utterance is done
	 * or fails.
	 */
	private static final HashMap<String, Object[]> utteranceListeners = new HashMap<>();

	private SpeechRecognizer recognizer;
	/**
	 * Set by listen and read by heard, so a result is routed by the mode of the most recent listen
	 * call.
	 */
	private Listening listening = Listening.COMMAND;
	private RecordingFragment recordingFragment;
	private LoadingFragment loadingFragment;
	private SettingsContentObserver settingsContentObserver;
	/**
	 * Always within the page count, because showExample wraps it.
	 */
	private int examplePage = 0;

	/**
	 * currentState tells the call and selection screens whether the found contact is to be called,
	 * sent an SMS or sent a WhatsApp message.
	 */
	private State currentState = State.STATE_CALL;
	private String currentName;
	private HashMap<String, String> currentPhones;
	private String currentPhoto;
	/**
	 * Set by recordMessage and used when the MESSAGE result arrives.
	 */
	private String messageNumber;
	private boolean replyByWhatsApp;
	/**
	 * The caller's name may be missing; then the in-progress screen shows the number.
	 */
	private String callerName;
	private String callerNumber;

	/**
	 * Finishes this activity on the app's kill broadcast; registered in onCreate and unregistered
	 * in onDestroy.
	 */
	private BroadcastReceiver killReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Starts on the first example page.
		showExample(0);

		findViewById(R.id.record_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listen(Listening.COMMAND);
			}
		});
		findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSupportFragmentManager().beginTransaction().add(R.id.root_layout, new InfoFragment()).commit();
			}
		});

		registerReceiver(killReceiver, new IntentFilter("jarvis.android.tools.jarvis_app.kill"));
		settingsContentObserver = new SettingsContentObserver(this, new Handler());
		getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver);

		// Only the launching intent is handled here; later intents arrive through onNewIntent.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes later getIntent calls return this intent instead of the first one.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * A quick launch listens for a command at once, an incoming call for answer or cancel, and a
	 * reply to a message read aloud for the reply's text.
	 */
	private void handleIntent(Intent intent) {
		// Checked in this order, so an intent carrying several flags takes the first match; an
		// intent with none only shows the screen.
		if (intent.getBooleanExtra("isPhone", false)) {
			callerName = intent.getStringExtra("contact");
			callerNumber = intent.getStringExtra("phone");
			listen(Listening.ANSWER);
		} else if (intent.getBooleanExtra("isReply", false)) {
			replyByWhatsApp = intent.getBooleanExtra("isWhatsApp", false);
			listen(Listening.REPLY);
		} else if (intent.getBooleanExtra("quickLaunck", false)) {
			listen(Listening.COMMAND);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();
		// Voice activation is off while this screen is in front; onPause may start it again.
		stopService(new Intent(this, VoiceActivateService.class));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
		// A call placed from the app pauses this screen; voice activation stays off for it.
		if (manulayCancelVoiceCommadActivation) {
			// The flag is used once and then cleared, so the next pause starts activation as
			// usual.
			manulayCancelVoiceCommadActivation = false;
		} else {
			SettingsUtil.checkAndStartVoiceActivation(this);
			SettingsUtil.checkAndStartBluetoothActivation(this);
		}
	}

	@Override
	protected void onDestroy() {
		MyApplication.activityDestroyed();
		unregisterReceiver(killReceiver);
		getContentResolver().unregisterContentObserver(settingsContentObserver);
		// The recognizer exists only once listen has run.
		if (recognizer != null) {
			recognizer.destroy();
		}
		super.onDestroy();
	}

	// ---------------------------------------------------------------- example pages

	private void showExample(int page) {
		// Under "iw" the page count is taken from ExampleOptions, otherwise from
		// ExampleOptionsLoc.
		int count = Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.values().length : ExampleOptionsLoc.values().length;
		// Adding count before the modulo wraps both ways: with 5 pages, page -1 becomes 4 and page
		// 5 becomes 0.
		examplePage = (page + count) % count;
		getSupportFragmentManager().beginTransaction().replace(R.id.example_container, ExampleFragment.newInstance(examplePage)).commit();
	}

	@Override
	public void onLeftViewPressed() {
		showExample(examplePage - 1);
	}

	@Override
	public void onRightViewPressed() {
		showExample(examplePage + 1);
	}

	// ---------------------------------------------------------------- listening

	private void listen(Listening what) {
		// Sets the mode first so the coming result is routed by it. Removes a loading screen left
		// from an earlier attempt, adds the recording screen only if none is showing, and makes
		// the recognizer once, then reuses it.
		listening = what;
		removeFragment(loadingFragment);
		if (recordingFragment == null) {
			recordingFragment = new RecordingFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.root_layout, recordingFragment).commit();
		}
		if (recognizer == null) {
			recognizer = SpeechRecognizer.createSpeechRecognizer(this);
			recognizer.setRecognitionListener(new CommandListener());
		}
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
		// Listens in the current default language, which LocalUtils.setLocale may have changed.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
		recognizer.startListening(intent);
	}

	private void removeFragment(Fragment fragment) {
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}

	private void stopListening() {
		removeFragment(recordingFragment);
		removeFragment(loadingFragment);
		// Nulled so that the next listen adds a new recording screen.
		recordingFragment = null;
		loadingFragment = null;
	}

	@Override
	public void onFinnishRecordingPressed() {
		// Ends the recording early; the result still comes through onResults.
		recognizer.stopListening();
	}

	@Override
	public void onCancelRecordingPressed() {
		// After cancel the recognizer sends no result, so heard is called here with null. A
		// COMMAND then closes silently, while ANSWER, MESSAGE and REPLY still run: the call is
		// left ringing, and the message is reported as cancelled.
		recognizer.cancel();
		stopListening();
		heard(null, false);
	}

	@Override
	public void onRecordAgainPressed() {
		listen(Listening.COMMAND);
	}

	class CommandListener implements RecognitionListener {
		public void onReadyForSpeech(Bundle params) {
		}

		public void onBeginningOfSpeech() {
		}

		public void onRmsChanged(float rmsdB) {
		}

		public void onBufferReceived(byte[] buffer) {
		}

		public void onEndOfSpeech() {
			// Swaps the recording screen for a loading screen while the recognizer works on the
			// audio.
			removeFragment(recordingFragment);
			recordingFragment = null;
			loadingFragment = new LoadingFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.root_layout, loadingFragment).commit();
		}

		public void onError(int error) {
			// Any recognizer error counts as nothing heard, and a command shows the no-result
			// message.
			stopListening();
			heard(null, true);
		}

		public void onResults(Bundle results) {
			stopListening();
			ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// Only the top-ranked hypothesis is used; a missing or empty list counts as nothing
			// heard.
			heard(list == null || list.isEmpty() ? null : list.get(0), true);
		}

		public void onPartialResults(Bundle partialResults) {
		}

		public void onEvent(int eventType, Bundle params) {
		}
	}

	/**
	 * The top result, or null when nothing was heard or listening was cancelled (then say is
	 * false).
	 */
	private void heard(String phrase, boolean say) {
		// In MESSAGE mode, whether WhatsApp is used depends on the state the contact was found
		// under.
		switch (listening) {
			case ANSWER:
				answerCall(phrase);
				break;
			case MESSAGE:
				sendMessage(phrase, messageNumber, currentState == State.STATE_WHATSAPP);
				break;
			case REPLY:
				// Replies to the last number ReadSmsService kept, then tells it the response is
				// over, whether or not anything was sent.
				sendMessage(phrase, ReadSmsService.lastPhoneNumber, replyByWhatsApp);
				ReadSmsService.finnishedResponse(this);
				break;
			default:
				if (phrase != null) {
					dispatch(phrase.trim());
				} else if (say) {
					showMessage(getString(R.string.no_speech_result), null);
				}
		}
	}

	private void showMessage(String message, String details) {
		showFragment(MessageFragment.newInstance(message, details, true, false));
	}

	private void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().add(R.id.root_layout, fragment).commit();
	}

	private boolean isCancel(String phrase) {
		// The phrase is trimmed and lowercased before the lookup, so only lowercase array entries
		// can match; null counts as a cancel.
		return phrase == null || Arrays.asList(getResources().getStringArray(R.array.cancel_command)).contains(phrase.trim().toLowerCase());
	}

	// ---------------------------------------------------------------- commands

	/**
	 * The text after the command word at the start of the phrase, or null when the phrase does not
	 * start with it. Under "iw" the command word may join the next word, as its prefixes do.
	 */
	private String after(String phrase, int commandId) {
		// For the command "call": "Call mom" gives "mom", "call" alone gives "", and "caller"
		// gives null; under "iw" the prefix match makes "caller" give "er".
		String command = getString(commandId).toLowerCase();
		String lower = phrase.toLowerCase();
		if (lower.equals(command)) {
			return "";
		}
		if (lower.startsWith(command + " ") || Locale.getDefault().getLanguage().equals("iw") && lower.startsWith(command)) {
			return phrase.substring(command.length()).trim();
		}
		return null;
	}

	/**
	 * Commands are tried in this order and the first match wins, so a phrase beginning with two
	 * command words goes to the earlier one. The rest passed on may be empty.
	 */
	private void dispatch(String phrase) {
		String rest;
		if ((rest = after(phrase, R.string.call)) != null) {
			findContact(rest, State.STATE_CALL);
		} else if ((rest = after(phrase, R.string.message)) != null) {
			findContact(rest, State.STATE_MESSAGE);
		} else if ((rest = after(phrase, R.string.whatsapp)) != null) {
			findContact(rest, State.STATE_WHATSAPP);
		} else if ((rest = after(phrase, R.string.navigate)) != null) {
			showFragment(NavigationFragment.newInstance(rest, SettingsUtil.getNavigationPrefs(this)));
		} else if ((rest = after(phrase, R.string.search)) != null) {
			search(rest);
		} else if ((rest = after(phrase, R.string.play)) != null) {
			play(rest);
		} else if (after(phrase, R.string.news) != null) {
			showFragment(NewsFragment.newInstance());
		} else if ((rest = after(phrase, R.string.translate)) != null) {
			translate(rest);
		} else if (after(phrase, R.string.camera_photo) != null) {
			showFragment(new TakePictureFragment());
		} else if (after(phrase, R.string.camera_video) != null) {
			showFragment(new VideoRecordFragment());
		} else if ((rest = after(phrase, R.string.reminder)) != null) {
			// A reminder uses its whole text both to find the time and as the alarm's message; an
			// alarm gets no message.
			setAlarm(rest, rest);
		} else if ((rest = after(phrase, R.string.alarm)) != null) {
			setAlarm(rest, null);
		} else {
			showMessage(getString(R.string.unknown_command), phrase);
		}
	}

	/**
	 * Looks the name up among the contacts' phone numbers and opens the screen that fits what is
	 * found.
	 */
	private void findContact(String name, State state) {
		// Stored first, so the number-picker and call callbacks later see the same state.
		currentState = state;
		// Display name maps to number and its type label, in query order. Contacts with the same
		// display name are merged, and a number repeated under one name is kept once.
		LinkedHashMap<String, HashMap<String, String>> contacts = new LinkedHashMap<>();
		HashMap<String, String> photos = new HashMap<>();
		// A bare command word names no one.
		Cursor cursor = name.isEmpty() ? null : getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL,
						ContactsContract.CommonDataKinds.Phone.PHOTO_URI},
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?", new String[]{"%" + name + "%"}, null);
		// The cursor is null for an empty name, and also when the query returns none.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String contactName = cursor.getString(0);
				if (!contacts.containsKey(contactName)) {
					contacts.put(contactName, new LinkedHashMap<String, String>());
					// The photo is taken from the first row of each name.
					photos.put(contactName, cursor.getString(4));
				}
				// getTypeLabel gives the localized label for the number type, or the row's own
				// label for a custom type.
				String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), cursor.getInt(2), cursor.getString(3)).toString();
				contacts.get(contactName).put(cursor.getString(1), label);
			}
			cursor.close();
		}

		if (contacts.isEmpty()) {
			showMessage(getString(R.string.no_contact_found), name);
			return;
		}
		// One name matched: a number saved in preferences under the trimmed name wins; otherwise a
		// single number goes straight to the call screen, and several numbers open the number
		// picker.
		if (contacts.size() == 1) {
			currentName = contacts.keySet().iterator().next();
			currentPhones = contacts.get(currentName);
			currentPhoto = photos.get(currentName);
			String saved = PreferenceManager.getDefaultSharedPreferences(this).getString(currentName.trim(), null);
			if (currentPhones.size() == 1 || saved != null) {
				String number = saved != null ? saved : currentPhones.keySet().iterator().next();
				showFragment(CallFragment.newInstance(currentName, number, currentPhoto, state));
			} else {
				onChangeNumberPressed();
			}
			return;
		}

		// Several names: the first number, in query order, that is in the favourites set opens the
		// call screen at once; otherwise every name, number and photo goes to the selection list.
		Set<String> favourites = PreferenceManager.getDefaultSharedPreferences(this).getStringSet("favourites_contacts", null);
		ArrayList<String> list = new ArrayList<>();
		for (Map.Entry<String, HashMap<String, String>> contact : contacts.entrySet()) {
			for (String number : contact.getValue().keySet()) {
				if (favourites != null && favourites.contains(number.trim())) {
					currentName = contact.getKey();
					currentPhones = contact.getValue();
					currentPhoto = photos.get(currentName);
					showFragment(CallFragment.newInstance(currentName, number, currentPhoto, state));
					return;
				}
				list.add(contact.getKey());
				list.add(number);
				// The list is flat triples of name, number and photo URI; a missing photo is
				// stored as the string "null".
				list.add(photos.get(contact.getKey()) == null ? "null" : photos.get(contact.getKey()));
			}
		}
		showFragment(ContactSelectionListFragment.newInstance(list, state));
	}

	@Override
	public void onChangeNumberPressed() {
		// Shows the contact findContact kept last, with that contact's state.
		showFragment(PhoneSelectionFragment.newInstance(currentPhones, currentName, currentPhoto, currentState));
	}

	@Override
	public void onCancelCallPressed() {
		// CallFragment has removed itself; the main screen stays as it was.
	}

	@Override
	public void recordMessage(String number) {
		// Kept until the dictated text reaches heard in MESSAGE mode.
		messageNumber = number;
		listen(Listening.MESSAGE);
	}

	/**
	 * Sends the dictated text by SMS, or opens WhatsApp with it; a cancel word sends nothing.
	 */
	private void sendMessage(String text, String number, boolean whatsApp) {
		if (isCancel(text)) {
			showMessage(getString(R.string.message_cancelled), null);
			return;
		}
		// A "number" made only of digits, spaces, brackets, plus and minus counts as a phone
		// number; any other text, such as a title, takes the first branch.
		if (whatsApp && !number.matches("[\\d\\s()+-]+")) {
			// A group's title: the chat is picked in WhatsApp.
			startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setPackage("com.whatsapp"));
		} else if (whatsApp) {
			// The link takes the international form; a local number gets the SIM's country code.
			String international = PhoneNumberUtils.formatNumberToE164(number,
					PreferenceManager.getDefaultSharedPreferences(this).getString("iso", "").toUpperCase(Locale.ENGLISH));
			// The link takes digits only: "+1 (555) 010-9999" becomes "15550109999". When
			// formatNumberToE164 cannot format the number it returns null, and the raw number is
			// used.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone="
					+ (international != null ? international : number).replaceAll("[^\\d]", "") + "&text=" + Uri.encode(text)));
			intent.setPackage("com.whatsapp");
			startActivity(intent);
		} else {
			SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
			// Raises the static flag in BlutoothPressService that an SMS went out.
			BlutoothPressService.smsSent = true;
		}
		// Shown for all three paths, with the text itself as the details.
		showMessage(getString(R.string.message_sent), text);
	}

	/**
	 * Answers the ringing call on an answer word; otherwise it keeps ringing. Either way the ring
	 * volume muted for the announcement comes back.
	 */
	private void answerCall(String phrase) {
		// Only an exact answer word, after trimming and lowercasing, takes the call; null or any
		// other phrase leaves it ringing.
		if (phrase != null && Arrays.asList(getResources().getStringArray(R.array.answer_command)).contains(phrase.trim().toLowerCase())) {
			((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
			showFragment(CallInProgressFragment.newInstance(callerName != null ? callerName : callerNumber));
		}
		// The ring volume is restored only when a value of zero or more was saved; a negative
		// value skips it.
		if (IncomingCall.lastRingVolume >= 0) {
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_RING, IncomingCall.lastRingVolume, 0);
		}
	}

	private void search(String query) {
		List<Address> addresses = null;
		// A geocoder I/O failure is swallowed and treated like no match, which opens the plain
		// search screen.
		try {
			addresses = new Geocoder(this, Locale.getDefault()).getFromLocationName(query, 1);
		} catch (IOException e) {
		}
		if (addresses == null || addresses.isEmpty()) {
			showFragment(SearchFragment.newInstance(query));
			return;
		}
		Address address = addresses.get(0);
		HashMap<String, Object> result = new HashMap<>();
		result.put("query", query);
		result.put("name", address.getFeatureName() != null ? address.getFeatureName() : query);
		// getMaxAddressLineIndex is -1 when the address has no lines, and then the address is
		// empty.
		result.put("address", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "");
		result.put("phone", address.getPhone() != null ? address.getPhone() : "");
		result.put("longitue", address.getLongitude());
		result.put("latitude", address.getLatitude());
		showFragment(DetailedSearchFragment.newInstance(result, SettingsUtil.getNavigationPrefs(this)));
	}

	/**
	 * Device audio whose artist, album or title matches plays on the device; else the first web
	 * video found for the name.
	 */
	private void play(String name) {
		ArrayList<String> uris = new ArrayList<>();
		ArrayList<String> titles = new ArrayList<>();
		// Matches artist, album or title with SQL LIKE, so "beat" also finds any title containing
		// it.
		String like = "%" + name + "%";
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
				MediaStore.Audio.Media.ARTIST + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ? OR "
						+ MediaStore.Audio.Media.TITLE + " LIKE ?", new String[]{like, like, like}, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString());
				titles.add(cursor.getString(1));
			}
			cursor.close();
		}
		if (!uris.isEmpty()) {
			// After the list's last track the stored track is past its end: the list starts again.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// With 3 matches, a stored track of 3 or more means the last run passed the list's
			// end, so it is reset to 0.
			boolean ended = preferences.getInt("track", 0) >= uris.size();
			if (ended) {
				preferences.edit().putInt("track", 0).commit();
			}
			// Counts as already playing only when the player service is running and the name last
			// played, kept in this activity's own preferences rather than the default ones, equals
			// this name.
			boolean playing = !ended && isMyServiceRunning(this, MusicPlayingService.class)
					&& name.equals(getPreferences(MODE_PRIVATE).getString("currentPlayingMusic", null));
			showFragment(MusicFragment.newInstance(uris, titles, name, null, null, false, playing));
			return;
		}
		// The web is asked only when no device audio matched.
		String videoId = findVideo(name);
		if (videoId != null) {
			showFragment(MusicFragment.newInstance(null, null, name, null, videoId, true, false));
		} else {
			showMessage(getString(R.string.no_music_found), name);
		}
	}

	/**
	 * The first video id the video search API gives for the query, or null.
	 */
	private String findVideo(String query) {
		final String url = SettingsUtil.getWebApiAddress(this) + "/youtube/v3/search?part=snippet&type=video&maxResults=1&key=YOUR_API_KEY&q="
				+ Uri.encode(query);
		// A one-slot array carries the result out of the anonymous thread.
		final String[] videoId = new String[1];
		Thread thread = new Thread() {
			@Override
			public void run() {
				AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
				try {
					// Reads items[0].id.videoId from the JSON reply; an empty items array leaves
					// the result null.
					JSONArray items = new JSONObject(EntityUtils.toString(client.execute(new HttpGet(url)).getEntity(), "UTF-8")).getJSONArray("items");
					if (items.length() > 0) {
						videoId[0] = items.getJSONObject(0).getJSONObject("id").getString("videoId");
					}
				} catch (IOException e) {
					// Network and parse failures are only logged, and the result stays null.
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					client.close();
				}
			}
		};
		// The request runs on its own thread, because Android refuses network calls on the main
		// thread, but join makes the caller wait until it ends.
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return videoId[0];
	}

	/**
	 * "<text> <to> <language>" (under "iw" the to word joins the language): the language is one of
	 * R.array.languages, in English or the app's language, and Locale gives its codes.
	 */
	private void translate(String rest) {
		// With "to" as the to word, "good morning to french" is split at the last " to " into
		// "good morning" and "french"; under "iw" no space follows the to word.
		String to = " " + getString(R.string.translate_to) + (Locale.getDefault().getLanguage().equals("iw") ? "" : " ");
		int split = rest.toLowerCase().lastIndexOf(to);
		// With no separator, the whole rest is reported as the unknown language.
		String language = split < 0 ? rest : rest.substring(split + to.length()).trim();
		for (String known : getResources().getStringArray(R.array.languages)) {
			// split is tested inside the loop, so a phrase with no separator never matches a
			// language.
			if (split >= 0 && known.equalsIgnoreCase(language)) {
				for (Locale locale : Locale.getAvailableLocales()) {
					// Only language-only locales, with an empty country, are tried; the English or
					// default-locale display name may match, and the first locale that does wins.
					if (locale.getCountry().isEmpty() && (locale.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(known)
							|| locale.getDisplayLanguage().equalsIgnoreCase(known))) {
						// Passes the text before the separator and both codes of the language, for
						// example "fra" and "fr".
						showFragment(TranslationFragment.newInstance(rest.substring(0, split).trim(), locale.getISO3Language(), locale.getLanguage()));
						return;
					}
				}
			}
		}
		showMessage(getString(R.string.unknown_language), language);
	}

	/**
	 * Hands the first time said as digits ("7", "7:30") to the platform's alarm clock, with the
	 * message for a reminder; with no time the message screen says so.
	 */
	private void setAlarm(String rest, String message) {
		// Takes the first one- or two-digit number, optionally followed by ":mm". "at 7:30" gives
		// 7:30 and "at 7" gives 7:00, while "730" reads as hour 73, since only two digits are
		// taken.
		Matcher time = Pattern.compile("(\\d{1,2})(?::(\\d{2}))?").matcher(rest);
		if (!time.find()) {
			showMessage(getString(R.string.no_time_found), rest);
			return;
		}
		Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, Integer.parseInt(time.group(1)))
				.putExtra(AlarmClock.EXTRA_MINUTES, time.group(2) == null ? 0 : Integer.parseInt(time.group(2)));
		if (message != null) {
			intent.putExtra(AlarmClock.EXTRA_MESSAGE, message);
		}
		startActivity(intent);
	}

	// ---------------------------------------------------------------- shared calls

	/**
	 * Speaks the text through the shared platform engine, on the music stream, whose type and
	 * volume are kept in oldStreamType and oldVolumeLevel. onDone and onStart are told when they
	 * are OnGoogleTtsFinished and OnGoogleTtsStart; either may be null.
	 */
	public static void textToSpeach(final String text, Context context, final Object onDone, final Object onStart, Object x) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Always the music stream; its current volume is saved on every call.
		oldStreamType = AudioManager.STREAM_MUSIC;
		oldVolumeLevel = am.getStreamVolume(oldStreamType);
		// Made once with the application context, so the engine outlives this activity and is
		// shared by every caller.
		if (tts == null) {
			ttsReady = false;
			tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						ttsReady = true;
						// Requests made before init are run in order once it succeeds.
						for (Runnable speech : pendingSpeech) {
							speech.run();
						}
						pendingSpeech.clear();
					}
				}
			});
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
					// Progress callbacks come on the engine's own thread; told moves them to the
					// main thread.
					told(utteranceId, 1);
				}

				@Override
				public void onDone(String utteranceId) {
					told(utteranceId, 0);
				}

				@Override
				public void onError(String utteranceId) {
					told(utteranceId, 0);
				}
			});
		}
		Runnable speech = new Runnable() {
			@Override
			public void run() {
				// The id is assigned when the request actually runs, so queued requests get theirs
				// after init.
				String utteranceId = "utterance" + (++utteranceCount);
				// onDone is stored first and onStart second, matching told's which values 0 and 1.
				utteranceListeners.put(utteranceId, new Object[]{onDone, onStart});
				HashMap<String, String> params = new HashMap<>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
				params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(oldStreamType));
				// QUEUE_FLUSH drops anything still being spoken, so the newest text always wins.
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
			}
		};
		if (ttsReady) {
			speech.run();
		} else {
			pendingSpeech.add(speech);
		}
	}

	/**
	 * Calls the start (which 1) or done (which 0) listener of an utterance on the main thread.
	 */
	private static void told(String utteranceId, final int which) {
		// Start only reads the entry while done removes it, so a start after done finds nothing;
		// an error is treated as done.
		final Object[] listeners = which == 0 ? utteranceListeners.remove(utteranceId) : utteranceListeners.get(utteranceId);
		if (listeners == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Listeners of other types, or null ones, are skipped.
				if (which == 1 && listeners[1] instanceof OnGoogleTtsStart) {
					((OnGoogleTtsStart) listeners[1]).onStart();
				} else if (which == 0 && listeners[0] instanceof OnGoogleTtsFinished) {
					((OnGoogleTtsFinished) listeners[0]).onSpeakDone();
				}
			}
		});
	}

	public static void stopTTS(Context context) {
		// Stops current and queued speech but keeps the engine for reuse.
		if (tts != null) {
			tts.stop();
		}
	}

	public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches by class name against every running service the platform reports.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static String setSongsToString(ArrayList<String> songs) {
		// Stores the list as a JSON array string that getSongs reads back; null stays null.
		return songs == null ? null : new JSONArray(songs).toString();
	}

	public static ArrayList<String> getSongs(String songs) {
		ArrayList<String> list = new ArrayList<>();
		// Null gives an empty list; malformed text is logged, and the list keeps only the items
		// read before the error.
		if (songs != null) {
			try {
				JSONArray array = new JSONArray(songs);
				for (int i = 0; i < array.length(); i++) {
					list.add(array.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
}
