/*
 * Records one video from the camera after a spoken prompt and a spoken countdown. Camera and
 * recorder are set up as soon as the preview surface exists. A change of the surface schedules the
 * prompt, and when the prompt ends a one-second timer drives videoTimerHandler. That handler
 * starts the recorder when the count on screen reaches zero, then shows the save and cancel
 * buttons, a blinking dot and a chronometer. Save stops the recording and hands the file to the
 * media scanner, and cancel deletes it. Losing the surface or pausing tears everything down and
 * removes the fragment.
 */
package com.example.uitest.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.uitest.MainActivity;
import com.example.uitest.OnGoogleTtsFinished;

import jarvis.android.tools.jarvis_app.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The preview surface's callbacks drive the whole lifecycle: camera setup, start of the prompt and
 * teardown.
 */
public class VideoRecordFragment extends Fragment implements SurfaceHolder.Callback{

    SurfaceHolder holder;
    private Camera mCamera;
    private Camera.Parameters parameters;
    /**
     * Created once per view in onCreateView and released in surfaceDestroyed; the save and cancel
     * buttons both call stop on it.
     */
    MediaRecorder recorder;
    private TextView progress;
    /**
     * True only from the countdown's start() call until a stop; surfaceDestroyed checks it to
     * decide whether a partial file must be stopped and deleted.
     */
    boolean recording = false;
    TextView secondsTv,videoIn;
    LinearLayout videoTimerLayout;
    /**
     * Set by initRecorder to the same path passed to setOutputFile, so deleting or scanning it
     * acts on the recorded video.
     */
    File file;
    Chronometer chronometer;
    LinearLayout cancelSaveLayout;
    ImageButton cancelVideo;
    /**
     * Drives the countdown; cancelled at zero and in onPause.
     */
    Timer video_timer = null;


    // Countdown before recording starts; recording begins when it reaches zero
    public Handler videoTimerHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // The count lives only in the on-screen text: each tick reads it, subtracts one
                // and writes it back, so "3" becomes 2, speaks "2" and shows "2".
                int counter = Integer.parseInt(progress.getText().toString());
                counter--;

                if (counter == 2) {
                    MainActivity.textToSpeach("2", getActivity().getApplicationContext(), null, null, null);
                } else if (counter == 1) {
                    MainActivity.textToSpeach("1", getActivity().getApplicationContext(), null, null, null);
                }

                if (counter == 0) {
                    // At zero the text is not rewritten, so a tick queued before the cancel reads
                    // "1" again and reaches zero a second time; this flag makes that tick do
                    // nothing.
                    if (!recording) {
                        video_timer.purge();
                        video_timer.cancel();
                        // Valid only if prepareRecorder succeeded; otherwise start throws and is
                        // handled by the catch below, before the state and buttons change.
                        recorder.start();


                        cancelVideo.setVisibility(View.INVISIBLE);
                        videoTimerLayout.setVisibility(View.INVISIBLE);


                        cancelSaveLayout.setVisibility(View.VISIBLE);


                        recording = true;

                        startTimer();
                        chronometer.start();
                        // The base is reset to the current time so the display counts from zero at
                        // the moment recording began.
                        chronometer.setBase(SystemClock.elapsedRealtime());
                    }
                } else {
                    progress.setText(Integer.valueOf(counter).toString());
                }
            }catch (Exception e){
                e.printStackTrace();
                // Drops any ticks still queued for this handler after a failure.
                videoTimerHandler.removeCallbacksAndMessages(null);
            }
        }
    };

    Timer timer = null;
    /**
     * Flipped by every blink message; it tracks whether the dot is drawn.
     */
    boolean redDotVisible = false;
    ImageView redDot;

    // Blinks the recording indicator
    public Handler timerHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // With one message per second, the dot is shown for one second and hidden for the
            // next.
            if(redDotVisible){
                redDot.setImageDrawable(null);
            }else {
                redDot.setImageDrawable(getResources().getDrawable(R.drawable.red_dot));
            }
            redDotVisible = !redDotVisible;
        }
    };

    /**
     * Holds only the delayed prompt posted by surfaceChanged; it is cleared on every surface
     * change and on destroy.
     */
    Handler video_handler = new Handler();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the action bar for a full-screen preview; an activity without a support action bar
        // throws NullPointerException, which is ignored. surfaceDestroyed shows the bar again.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }catch (NullPointerException e){

        }
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_video
                , container, false);
        redDot = rootView.findViewById(R.id.red_dot);

        recorder = new MediaRecorder();
        SurfaceView cameraView = rootView.findViewById(R.id.surfaceView);
        holder = cameraView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        progress = (TextView) rootView.findViewById(R.id.progress);
        secondsTv = rootView.findViewById(R.id.seconds_tv);
        videoIn = rootView.findViewById(R.id.video_in);
        videoTimerLayout = rootView.findViewById(R.id.video_timer_layout);
        chronometer = rootView.findViewById(R.id.chronometer);

        // For the Hebrew locale code "iw", the countdown and label texts use a bold font loaded
        // from assets.
        if(Locale.getDefault().getLanguage().equals("iw")){
            Typeface myTypefaceBold=Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
            progress.setTypeface(myTypefaceBold);
            secondsTv.setTypeface(myTypefaceBold);
            videoIn.setTypeface(myTypefaceBold);
        }
        ImageButton cancelButton = (ImageButton) rootView.findViewById(R.id.cancel_photo_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recording flag is cleared before removal so that surfaceDestroyed neither
                // stops the recorder again nor repeats the delete and toast.
                recorder.stop();
                recording = false;
                file.delete();
                Toast.makeText(getActivity(), getString(R.string.video_cancelled), Toast.LENGTH_LONG).show();
                getActivity().getSupportFragmentManager().beginTransaction().remove(VideoRecordFragment.this).commit();

            }
        });

        ImageButton saveVideoBtn = rootView.findViewById(R.id.save_photo_button);

        saveVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recorder.stop();
                recording = false;
                // The scan broadcast makes the new file visible to media apps without waiting for
                // a full rescan.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                getActivity().sendBroadcast(mediaScanIntent);
                Toast.makeText(getActivity(), getString(R.string.video_saved), Toast.LENGTH_LONG).show();
                getActivity().getSupportFragmentManager().beginTransaction().remove(VideoRecordFragment.this).commit();

            }
        });

        cancelSaveLayout = rootView.findViewById(R.id.save_cancel_layout);
        cancelVideo = rootView.findViewById(R.id.close_take_video);
        cancelVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes during the countdown; onPause and surfaceDestroyed do the teardown.
                getActivity().getSupportFragmentManager().beginTransaction().remove(VideoRecordFragment.this).commit();

            }
        });


        return rootView;
    }

    private void startVideoTimer(){
        video_timer = new Timer();
        // TimerTask runs on the timer's own thread, so it only posts a message; the handler does
        // the view work on its own thread. The first tick fires at once and the rest follow every
        // second.
        video_timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                videoTimerHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.numOfAdDisplayAcions += 1;
    }

    /**
     * Same pattern as the countdown timer, feeding the blink handler; cancelled in
     * surfaceDestroyed.
     */
    private void startTimer(){
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                timerHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 1000);
    }

    private void initRecorder(){
        // Unlocking hands the camera opened in surfaceCreated to the recorder; it must happen
        // before setCamera.
        mCamera.unlock();
        recorder.setCamera(mCamera);
        // Sources must be set before setProfile, which also sets the output format and encoders,
        // as MediaRecorder's state order requires.
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

        CamcorderProfile cpHigh = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        recorder.setProfile(cpHigh);


        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        String date = dateFormat.format(new Date());
        // The name is Video_ followed by a 14-digit timestamp, so recordings started in different
        // seconds get different files.
        String videoFile = "Video_" + date;


        String path = Environment.getExternalStorageDirectory().toString();
        File myNewFolder = new File(path + "/bipit_videos");
        // An existing folder makes mkdir return false, which is ignored, and the file is still
        // written there.
        myNewFolder.mkdir();
        file = new File(path + "/bipit_videos", videoFile + ".mp4");
        // Must name the same path as the file field, since save and cancel act on that field.
        recorder.setOutputFile(path + "/bipit_videos/" + videoFile + ".mp4");
    }

    private void prepareRecorder(){
        // The preview display has to be set before prepare.
        recorder.setPreviewDisplay(holder.getSurface());

        try {
            // A failure closes the screen as a cancel, so no countdown runs to an unprepared
            // recorder.
            recorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.video_cancelled), Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().beginTransaction().remove(VideoRecordFragment.this).commit();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.video_cancelled), Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().beginTransaction().remove(VideoRecordFragment.this).commit();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open() with no argument opens the first back-facing camera; a 90-degree display
        // rotation fits a portrait screen.
        mCamera = Camera.open();
        mCamera.setDisplayOrientation(90);
        parameters = mCamera.getParameters();
        mCamera.setParameters(parameters);
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            // Without a preview there is nothing to record: the screen closes as a cancel.
            mCamera.release();
            mCamera = null;
            Toast.makeText(getActivity(), getString(R.string.video_cancelled), Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().beginTransaction().remove(VideoRecordFragment.this).commit();
            return;
        }
        // The preview runs before the recorder is configured; initRecorder then unlocks the camera
        // for it.
        mCamera.startPreview();

        initRecorder();
        prepareRecorder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Removing the pending runnable means a burst of surface changes yields one prompt, spoken
        // a second after the last change.
        video_handler.removeCallbacksAndMessages(null);
        video_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag picks which callback type textToSpeach receives; in the MediaPlayer
                // case the listener also resets and releases the player.
                if (MainActivity.googleTTS) {
                    MainActivity.textToSpeach(getString(R.string.video_prefix_voice), getActivity().getApplicationContext(), new OnGoogleTtsFinished() {
                        @Override
                        public void onSpeakDone() {
                            // The countdown starts only once the spoken prompt has finished, and
                            // not if the screen was left meanwhile.
                            if (isResumed()) {
                                startVideoTimer();
                            }
                        }
                    },null,null);
                } else {
                    MainActivity.textToSpeach(getString(R.string.video_prefix_voice), getActivity().getApplicationContext(), new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                            if (isResumed()) {
                                startVideoTimer();
                            }
                        }
                    },null,null);
                }
            }
        }, 1000);


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Pending countdown and prompt messages are dropped first, so nothing starts the recorder
        // while it is being torn down.
        if(videoTimerHandler != null) {
            videoTimerHandler.removeCallbacksAndMessages(null);
        }
        if(video_handler != null) {
            video_handler.removeCallbacksAndMessages(null);
        }
        if(chronometer.isActivated()) {
            chronometer.stop();
        }

        // A recording interrupted by loss of the surface is stopped and discarded, the same as a
        // cancel.
        if(recording) {
            recorder.stop();
            recording = false;
            file.delete();
            Toast.makeText(getActivity(), getString(R.string.video_cancelled), Toast.LENGTH_LONG).show();

        }
        // Released in every case; a new view from onCreateView is needed to record again.
        recorder.release();
        // Released only after the recorder that was given it.
        if(mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }


        // The blink timer exists only if recording started.
        if(timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // Restores the action bar hidden in onCreateView.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }catch (NullPointerException e){

        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the countdown and removes this fragment, so a return starts
        // over rather than resuming.
        if(video_timer != null) {
            video_timer.cancel();
            video_timer.purge();
            video_timer = null;
        }
        // commitAllowingStateLoss avoids the exception a plain commit throws once the activity's
        // state has been saved.
        getActivity().getSupportFragmentManager().beginTransaction().remove(VideoRecordFragment.this).commitAllowingStateLoss();
    }


}
