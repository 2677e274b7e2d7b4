/*
 * Shows one translation on screen. It fetches the translation of the argument text over HTTP,
 * displays the original and translated text, and reads the result aloud. A fixed set of target
 * language codes is spoken by the SpeechKit vocalizer and every other code by the platform
 * TextToSpeech engine. The field translationResult is filled by a background request thread and
 * then read by the views and by the repeat, copy and share buttons. The repeat button is disabled
 * while speech plays and re-enabled by the speech callbacks; onPause stops the platform engine and
 * onDestroy cancels the vocalizer.
 */
package com.example.uitest.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.uitest.Constants;
import com.example.uitest.MainActivity;
import com.example.uitest.SettingsUtil;
import com.flurry.android.FlurryAgent;
import com.nuance.nmdp.speechkit.SpeechError;
import com.nuance.nmdp.speechkit.SpeechKit;
import com.nuance.nmdp.speechkit.Vocalizer;

import jarvis.android.tools.jarvis_app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationFragment extends Fragment implements TextToSpeech.OnInitListener{

    /**
     * Platform speech engine, rebuilt on each repeat press for non-vocalizer languages and set to
     * null when initialization fails.
     */
    private TextToSpeech tts = null;
    ImageButton repeatVoiceTranslationBtn;
    /**
     * Null until the request thread sets it, then replaced in onCreateView by its decoded plain
     * text, or by an empty string when nothing arrived.
     */
    String translationResult = null;
    public Vocalizer translationVocalizer = null;
    /**
     * Target language code from the arguments; it is the request's target, picks the speech engine
     * and becomes the Locale used in onInit.
     */
    String googleCode = null;

    /**
     * Packs the three values into the fragment's arguments under the keys that onCreateView reads
     * back, so they are restored when the framework recreates the fragment.
     */
    public static TranslationFragment newInstance(String text, String languageVoiceCode, String languageGoogleCode) {

        TranslationFragment f = new TranslationFragment();

        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("voice_code", languageVoiceCode);
        args.putString("google_code", languageGoogleCode);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final String text = getArguments().getString("text");
        final String voiceCode = getArguments().getString("voice_code");

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_translate, container, false);
        googleCode = getArguments().getString("google_code");

        // The request runs on its own thread because Android rejects network calls on the main
        // thread; the join below makes onCreateView wait until it ends.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Source is the device's default language and target is googleCode; Uri.encode
                // keeps the query intact, so "good morning" is sent as "good%20morning".
                String tempString = SettingsUtil.getWebApiAddress(getActivity()) + "/language/translate/v2?key=YOUR_API_KEY&q="+
                        Uri.encode(text)+"&source="+Locale.getDefault().getLanguage()+"&target="+googleCode;
                HttpGet request = new HttpGet(tempString);
                AndroidHttpClient client = AndroidHttpClient.newInstance("Android");


                try {
                    HttpResponse response = client.execute(request);

                    HttpEntity jsonentity = response.getEntity();
                    InputStream in = jsonentity.getContent();
                    // Each line read gets a newline appended; the JSON parser ignores that
                    // whitespace.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line+ "\n");
                    }

                    String result = sb.toString();

                    // Expects {"data":{"translations":[{"translatedText":...}]}} and keeps only
                    // the first translation; a missing key or empty array throws JSONException,
                    // leaving translationResult null.
                    JSONObject jsonobj = new JSONObject(result);
                    JSONObject data = jsonobj.getJSONObject("data");
                    JSONArray trans = data.getJSONArray("translations");
                    JSONObject firstTranslation = trans.getJSONObject(0);
                    translationResult = firstTranslation.getString("translatedText");


                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                }  catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finally
                {
                    // The client is closed on success and after any caught failure alike.
                    client.close();
                }
            }
        };
        try {
            thread.start();
            // If interrupted, the stack trace is logged and the view is built with whatever result
            // exists, possibly none.
            thread.join();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }


        // The service returns text with HTML entities; fromHtml turns them into plain characters,
        // e.g. "&#39;" becomes an apostrophe. A failed request leaves no result, shown as empty.
        translationResult = Html.fromHtml(translationResult != null ? translationResult : "").toString();

        TextView translatedTextView = (TextView) rootView.findViewById(R.id.translated_text);
        translatedTextView.setText(translationResult);
        TextView originalTextView = (TextView) rootView.findViewById(R.id.original_text);
        originalTextView.setText(text);


        // Locale.getLanguage reports Hebrew as "iw". For Hebrew, the translation uses the bold
        // Alef font and the original uses the regular one.
        if (Locale.getDefault().getLanguage().equals("iw"))
        {
            Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
            Typeface myTypefaceReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");

            translatedTextView.setTypeface(myTypeface);
            originalTextView.setTypeface(myTypefaceReg);
        }

        repeatVoiceTranslationBtn = (ImageButton) rootView.findViewById(R.id.repeat_voice_translation);
        repeatVoiceTranslationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // These languages are spoken by the Nuance vocalizer, the rest by the platform TTS engine
                if ((googleCode.equals("ar")) || (googleCode.equals("iw")) || googleCode.equals("el") || googleCode.equals("ro")
                        || googleCode.equals("ca") || googleCode.equals("sk") || googleCode.equals("da") || googleCode.equals("fi")
                        || googleCode.equals("cs"))
                {

                    // The vocalizer is created further down in onCreateView, so it exists before
                    // the view can receive a press.
                    translationVocalizer.speakString(translationResult, getActivity().getApplicationContext());
                }
                else {

                    // The engine of the previous press is released before the new one is built.
                    if (tts != null)
                        tts.shutdown();
                    // The engine reports back asynchronously through onInit, which does the actual
                    // speaking.
                    tts = new TextToSpeech(getActivity(), TranslationFragment.this);
                }

                FlurryAgent.logEvent("translation_repeat_pressed");
            }});

        // The SpeechKit instance is a static on MainActivity, so it is initialized and connected
        // once and then shared by later fragments. The sandbox flag picks the server and
        // application key.
        if (MainActivity._speechKit == null) {
            if (MainActivity.nuance_sandbox)
                MainActivity._speechKit = SpeechKit.initialize(getActivity().getApplicationContext(),
                        "NMDPTRIAL_APP_ID", "sandbox.nmdp.nuancemobility.net", 443,
                        false, Constants.SpeechKitApplicationKey_sandbox);
            else
                MainActivity._speechKit = SpeechKit.initialize(getActivity().getApplicationContext(),
                        "NMDPPRODUCTION_APP_ID", "ayq.nmdp.nuancemobility.net", 443, false,
                        Constants.SpeechKitApplicationKey);
            MainActivity._speechKit.connect();
        }

        // A new vocalizer is made for each view with the argument voice code. Its callbacks post
        // to the UI thread because they touch the button. Speech start shows the pressed image and
        // disables the button; speech end restores both.
        translationVocalizer = MainActivity._speechKit.createVocalizerWithLanguage(voiceCode, new Vocalizer.Listener() {


            @Override
            public void onSpeakingBegin(Vocalizer vocalizer, String s, Object o) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        repeatVoiceTranslationBtn.setImageDrawable(getResources().getDrawable(R.drawable.translatio_play_pressed));
                        repeatVoiceTranslationBtn.setEnabled(false);
                    }
                });

            }

            @Override
            public void onSpeakingDone(Vocalizer vocalizer, String s, SpeechError speechError, Object o) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        repeatVoiceTranslationBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.translation_play));
                        repeatVoiceTranslationBtn.setEnabled(true);
                    }
                });

            }
        }, null);

        // Speaks the result once when the view opens. The code list here must match the one in the
        // repeat handler, or the first playback and the repeats would use different engines.
        try {
            if ((googleCode.equals("ar")) || (googleCode.equals("iw")) || googleCode.equals("el") || googleCode.equals("ro")
            || googleCode.equals("ca") || googleCode.equals("sk") || googleCode.equals("da") || googleCode.equals("fi")
            || googleCode.equals("cs"))
            {

                translationVocalizer.speakString(translationResult, getActivity().getApplicationContext());
                // The Nuance logo is shown only when the vocalizer speaks.
                rootView.findViewById(R.id.nuance_logo).setVisibility(View.VISIBLE);
            }
            else {

                tts = new TextToSpeech(getActivity(), TranslationFragment.this);
            }
        }
        catch(Exception e)
        {
            // Any exception while starting speech leaves the button enabled with the normal play
            // image, so the user can try again.
            repeatVoiceTranslationBtn.setImageDrawable(getResources().getDrawable(R.drawable.translation_play));
            repeatVoiceTranslationBtn.setEnabled(true);
        }

        ImageView disableRecImageView = (ImageView) rootView.findViewById(R.id.imageView2);
        // An empty listener makes the image clickable, so taps on it are consumed instead of
        // reaching views behind it.
        disableRecImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ImageButton cancelRecordingButton = (ImageButton) rootView.findViewById(R.id.cancel_recording_button);
        cancelRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the Nuance flag is off, the stream volume saved in MainActivity is
                // restored; flag 0 means no volume UI is shown. The fragment then stops speech and
                // removes itself.
                if(!MainActivity.nuance)
                {
                    AudioManager mAudioManager = (AudioManager) getActivity()
                            .getSystemService(Context.AUDIO_SERVICE);
                    mAudioManager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
                }

                MainActivity.stopTTS(getActivity());

                getActivity().getSupportFragmentManager().beginTransaction().remove(TranslationFragment.this)
                        .commit();

            }});

        ImageButton copyTranslationButton = (ImageButton) rootView.findViewById(R.id.copy_translation);
        copyTranslationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Below Honeycomb only the android.text clipboard exists; from Honeycomb on, the
                // text goes in as labelled ClipData.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    ClipboardManager clipboard = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(translationResult);
                }
                else
                {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText(getString(R.string.translation_result), translationResult);
                    clipboard.setPrimaryClip(clip);
                }

                Toast.makeText(getActivity() , getString(R.string.translation_result_copied), Toast.LENGTH_LONG).show();
                FlurryAgent.logEvent("translation_copy_pressed");
            }});

        ImageButton shareTranslationButton = (ImageButton) rootView.findViewById(R.id.share_translation);
        shareTranslationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // A fixed suffix is appended to every shared translation.
                String textToShare = translationResult+" (jarvis voice translations)";
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

                Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.translation_share_with));
                startActivity(chooserIntent);
                FlurryAgent.logEvent("translation_share_pressed");
            }});

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts every resume of this fragment in the shared MainActivity counter.
        MainActivity.numOfAdDisplayAcions++;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops and shuts down the engine; any exception from either call is only logged, so
        // pausing never fails.
        if (tts != null) {
                try
                {
                    tts.stop();
                    tts.shutdown();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The vocalizer is cancelled and released only when the Nuance flag is set and SpeechKit
        // exists.
        if(MainActivity.nuance)
        {

            if(MainActivity._speechKit!=null)
            {

                if(translationVocalizer!=null)
                {
                    translationVocalizer.cancel();
                    translationVocalizer = null;
                }

            }
        }
    }

    @Override
    public void onInit(int status) {

        // Speaks only when the language check returns exactly LANG_AVAILABLE. Any other result,
        // such as missing data or a country-level result, shows the not-supported toast.
        if (status == TextToSpeech.SUCCESS) {
            if (tts.isLanguageAvailable(new Locale(googleCode)) == TextToSpeech.LANG_AVAILABLE) {
                // Speech rate 0.8 and pitch 0.9 are slightly below the engine's normal value of
                // 1.0.
                tts.setSpeechRate(0.8f);
                tts.setPitch(0.9f);
                tts.setLanguage(new Locale(googleCode));


                // UtteranceProgressListener exists from API 15 on. Older devices use the completed
                // listener. Both paths end in onSpeakDone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onDone(String utteranceId) {


                            onSpeakDone();
                        }

                        @Override
                        public void onError(String utteranceId) {
                        }

                        @Override
                        public void onStart(String utteranceId) {
                        }
                    });
                } else {
                    tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                        @Override
                        public void onUtteranceCompleted(String utteranceId) {


                            onSpeakDone();
                        }
                    });
                }

                // The platform reports completion only for utterances that carry an utterance ID,
                // so this ID is what lets the done callbacks fire.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");

                // The button stays disabled from here until onSpeakDone; QUEUE_FLUSH discards
                // anything the engine still had queued.
                repeatVoiceTranslationBtn.setImageDrawable(getResources().getDrawable(R.drawable.translatio_play_pressed));
                repeatVoiceTranslationBtn.setEnabled(false);
                tts.speak(translationResult, TextToSpeech.QUEUE_FLUSH, params);

            } else {
                Toast.makeText(getActivity(), getString(R.string.langauge_not_supported), Toast.LENGTH_SHORT).show();
            }

        } else {
            // Clearing the field stops onPause and the next repeat press from calling into a
            // failed engine.
            tts = null;
            Toast.makeText(getActivity(), "Failed to initialize TTS engine.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called on the engine's callback thread, so it posts to the UI thread to restore the play
     * image and re-enable the button.
     */
    public void onSpeakDone()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                repeatVoiceTranslationBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.translation_play));
                repeatVoiceTranslationBtn.setEnabled(true);
            }
        });
    }
}
