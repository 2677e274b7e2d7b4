/*
 * Shows a loading screen whose image spins with a one-second animation and which absorbs taps on
 * its blocking image. In the "iw" locale, the loading text gets a bold asset font.
 */
package com.example.uitest.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import jarvis.android.tools.jarvis_app.R;

import java.util.Locale;

public class LoadingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
	    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_loading, container, false);
	    
	    ImageView loadingImageView = (ImageView) rootView.findViewById(R.id.loading_animation_image);
	    Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
	    
	    if(Locale.getDefault().getLanguage().equals("iw")){
	    	TextView loadingTv = (TextView)rootView.findViewById(R.id.loading_text);
	    	loadingTv.setTypeface(myTypefaceBold);
	    }
	    
	    Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
		// This duration overrides whatever the animation resource declares, so each run lasts 1000
		// ms.
		rotation.setDuration(1000);
		loadingImageView.startAnimation(rotation);
		ImageView disableRecImageView = (ImageView) rootView.findViewById(R.id.loading_btn);
		// An empty listener makes the image clickable, so it absorbs taps meant for views beneath
		// it.
		disableRecImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	    return rootView;
	}
	
	
}
