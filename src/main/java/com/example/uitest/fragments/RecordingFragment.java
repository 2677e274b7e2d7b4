/*
 * Shows an animated recording screen and passes its two taps to the host activity. Tapping the
 * animation reports finish, and the cancel button reports cancel. The host is captured as the
 * listener in onAttach, so it must implement OnRecordingScreenPressed before the view exists.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jarvis.android.tools.jarvis_app.R;

import java.util.Locale;

public class RecordingFragment extends Fragment {
	OnRecordingScreenPressed mCallBack;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity is the only listener. A host that does not implement the interface
			// fails here, at attach time, rather than on the first tap.
			mCallBack = (OnRecordingScreenPressed) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}
	
	public interface OnRecordingScreenPressed {
		public void onFinnishRecordingPressed();
		public void onCancelRecordingPressed();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_recording, container, false);
		ImageView recordingImageView = (ImageView) rootView.findViewById(R.id.recording_image_animation);
		TextView speakNowTv = (TextView) rootView.findViewById(R.id.imageView2);
		// Under the iw language code the label switches to the bundled bold font; other locales
		// keep the layout's typeface.
		if(Locale.getDefault().getLanguage().equals("iw") ){
			Typeface myTypefaceBold=Typeface.createFromAsset(getActivity().getAssets(),"fonts/alef_bold.ttf");
			speakNowTv.setTypeface(myTypefaceBold);
		}
		final AnimationDrawable frameAnimation = (AnimationDrawable) recordingImageView.getDrawable();
		// Starting is posted so that it runs once the view is attached to a window, because an
		// AnimationDrawable started before that may not animate.
		recordingImageView.post(new Runnable() {
            public void run() {
            	frameAnimation.start();
            }
      });
		recordingImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallBack.onFinnishRecordingPressed();
			}
		});
		ImageButton cancelRecordingButton = (ImageButton) rootView.findViewById(R.id.cancel_recording_button);
		cancelRecordingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallBack.onCancelRecordingPressed();
			}
		});
		return rootView;
	}
}
