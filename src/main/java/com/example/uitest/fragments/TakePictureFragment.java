/*
 * Runs a timed camera capture: a full-screen preview, a spoken prompt and a spoken countdown, then
 * a photo saved to external storage and announced to the media scanner. The surface callbacks own
 * the camera. surfaceCreated opens it, surfaceChanged starts the preview and schedules the prompt,
 * and surfaceDestroyed releases it and shows the action bar again. After the prompt ends,
 * startTimer posts one message per second to timerHandler, which decrements the number in the
 * progress TextView and calls takePicture at zero. The fragment removes itself after a save, after
 * a failure, or when the close button is pressed.
 */
package com.example.uitest.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.uitest.MainActivity;
import com.example.uitest.OnGoogleTtsFinished;

import jarvis.android.tools.jarvis_app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class TakePictureFragment extends Fragment implements
		 SurfaceHolder.Callback{
	private Camera mCamera;
	private SurfaceView sv;
	private SurfaceHolder sHolder;
	private ImageView iv_image;
	private Bitmap bmp;
	private static byte[] photoData = null;
	private Camera.Parameters parameters;
	private TextView progress;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The action bar is hidden while the camera screen shows and is shown again in
		// surfaceDestroyed. A host without an action bar throws NullPointerException here, which
		// is ignored.
		try {
			((AppCompatActivity)getActivity()).getSupportActionBar().hide();
		}catch (NullPointerException e) {
		}
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_take_picture, container, false);
		sv = (SurfaceView) rootView.findViewById(R.id.surfaceView);
		sHolder = sv.getHolder();
		sHolder.addCallback(this);
		sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		progress = (TextView) rootView.findViewById(R.id.progress);
		TextView secondsTv = (TextView) rootView.findViewById(R.id.seconds_tv);
		TextView pictureInTv = (TextView) rootView.findViewById(R.id.photo_in);
		if(Locale.getDefault().getLanguage().equals("iw") ){
			Typeface myTypefaceBold=Typeface.createFromAsset(getActivity().getAssets(),"fonts/alef_bold.ttf");
			progress.setTypeface(myTypefaceBold);
			secondsTv.setTypeface(myTypefaceBold);
			pictureInTv.setTypeface(myTypefaceBold);
		}
		ImageButton cancelPhoto = (ImageButton) rootView.findViewById(R.id.close_take_photo);
		cancelPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing only removes the fragment; the camera is released when its surface is
				// destroyed.
				getActivity().getSupportFragmentManager().beginTransaction().remove(TakePictureFragment.this).commit();
			}
		});
		return rootView;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// No camera is left when surfaceCreated could not set up the preview.
		if (mCamera == null)
			return;
		// The parameters are read and written back unchanged before the preview starts.
		parameters = mCamera.getParameters();
		
		mCamera.setParameters(parameters);
		mCamera.startPreview();
		// Clearing pending callbacks stops repeated surfaceChanged calls from queuing more than
		// one delayed prompt.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Google TTS reports the end through OnGoogleTtsFinished, while the MediaPlayer
				// path must also release its player. A screen closed during the prompt starts no
				// countdown.
				if (MainActivity.googleTTS) {
					MainActivity.textToSpeach(getString(R.string.taking_picture_in_3_voice),getActivity().getApplicationContext(),new OnGoogleTtsFinished() {
						
						@Override
						public void onSpeakDone() {
							if (isAdded())
								startTimer();
						}
					},null,null);
				}
				else {
					MainActivity.textToSpeach(getString(R.string.taking_picture_in_3_voice),getActivity().getApplicationContext(),new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.reset();
							mp.release();
							if (isAdded())
								startTimer();
						}
					},null,null);
				}
				
			}
		}, 1000);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Camera.open with no argument opens the first back-facing camera.
		mCamera = Camera.open();
		mCamera.setDisplayOrientation(90);
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			mCamera.release();
			mCamera = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancelling and nulling the timer stops the countdown while paused. onResume does not
		// restart it; it starts again only from the prompt that surfaceChanged schedules.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is stopped and released here, not in onPause, once the preview surface is
		// gone.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		try {
			((AppCompatActivity)getActivity()).getSupportActionBar().show();
		}catch (NullPointerException e) {
		}
		// Dropping pending callbacks stops a delayed prompt from speaking after the surface is
		// gone.
		handler.removeCallbacksAndMessages(null);
	}
	
	Handler handler = new Handler();
	Timer timer = null;
	
	private void startTimer() {
		// Each start makes a new Timer, since a cancelled Timer cannot be rescheduled. The first
		// tick fires at once.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the Timer's thread and only hands the tick to timerHandler, which does
				// the view and camera work.
				timerHandler.obtainMessage(1).sendToTarget();
			}
		}, 0, 1000);
	}
	
	// Counts down once per tick, speaking the last numbers, and takes the picture at zero.
	public Handler timerHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// An exception in a tick after detach is dropped and that tick does nothing; one on a
			// shown screen, such as a picture that cannot be taken, closes it with a message.
			try {
				// Worked example: with 3 shown, the immediate first tick gives 2 and speaks it,
				// and the next gives 1 and speaks it. The third tick reaches 0 and takes the
				// picture about two seconds after the countdown starts.
				int counter = Integer.parseInt(progress.getText().toString());
				counter--;
				if (counter == 2)
					MainActivity.textToSpeach("2", getActivity().getApplicationContext(), null, null, null);
				else if (counter == 1)
					MainActivity.textToSpeach("1", getActivity().getApplicationContext(), null, null, null);
				if (counter == 0) {
					// The ticks stop before the capture so the counter is not decremented below
					// zero while the picture is pending.
					timer.cancel();
					// Only the JPEG callback is set; the shutter and raw callbacks are null.
					mCamera.takePicture(null, null,new Camera.PictureCallback() {
				        @Override
				        public void onPictureTaken(byte[] data, Camera camera) {
				            
				            // The shutter callback is null, so the shutter sound is played here; the player is
				            // released when it ends.
				            MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.camera);
				            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				                @Override
				                public void onCompletion(MediaPlayer mp) {
				                    mp.release();
				                }
				            });
				            player.start();
				            
				            // The file is named Picture_ plus a 14-digit timestamp from year to
				            // second, so shots taken in different seconds do not collide.
				            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				            String date = dateFormat.format(new Date());
				            String photoFile = "Picture_" + date;  
				            String path = Environment.getExternalStorageDirectory().toString();
				            File myNewFolder = new File(path+"/bipit_pictures");
				            // mkdir returns false when the folder already exists. The result is
				            // ignored, and the write below fails if the folder is still missing.
				            myNewFolder.mkdir();
				            File file = new File(path+"/bipit_pictures", photoFile+".png");
				            
				            try {
				                OutputStream imageFileOS = new FileOutputStream(file);
				                // The inner finally closes the stream even when the write fails,
				                // before the outer catch reports the failure.
				                try {
				                    imageFileOS.write(data);
				                    imageFileOS.flush();
				                } finally {
				                    imageFileOS.close();
				                }
				                
				                // The scan broadcast makes the media scanner index the new file so
				                // that gallery apps list it.
				                Intent mediaScanIntent = new Intent(
				                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				                Uri contentUri = Uri.fromFile(file);
				                mediaScanIntent.setData(contentUri);
				                getActivity().sendBroadcast(mediaScanIntent);
				                
				                Toast.makeText(getActivity(), getString(R.string.picture_saved_to_galery), Toast.LENGTH_LONG).show();
				                // The fragment closes after the save; a failed save closes it below
				                // with a message.
				                getActivity().getSupportFragmentManager().beginTransaction().remove(TakePictureFragment.this).commit();
				            } catch (Exception error) {
				                // A screen already closed by the user has nothing to report on.
				                if (isAdded()) {
				                    Toast.makeText(getActivity(), getString(R.string.picture_not_saved), Toast.LENGTH_LONG).show();
				                    getActivity().getSupportFragmentManager().beginTransaction().remove(TakePictureFragment.this).commit();
				                }
				            }
				        }
				    });
				}
				else
					progress.setText(Integer.valueOf(counter).toString());	
			}catch (Exception e) {
				// This catches, for example, a progress text that does not parse, a null camera or
				// a takePicture that throws.
				if (isAdded()) {
					Toast.makeText(getActivity(), getString(R.string.picture_not_saved), Toast.LENGTH_LONG).show();
					getActivity().getSupportFragmentManager().beginTransaction().remove(TakePictureFragment.this).commit();
				}
			}
		}
	}; 
	@Override
	public void onResume() {
		super.onResume();
		// Each time the camera screen is displayed, it increments the shared MainActivity counter.
		MainActivity.numOfAdDisplayAcions ++;
	}
}
