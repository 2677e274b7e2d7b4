/*
 * Builds an information panel and wires up its controls. These are a version label, a close button
 * that removes the fragment, a site or store link chosen by a static MainActivity flag, a share
 * chooser, a contact e-mail prefilled with device details, a privacy panel, a video link and a +1
 * button. Each action either starts an external activity through an intent or adds or removes a
 * fragment on the host's fragment manager. Share and video taps also log FlurryAgent events.
 */
package com.example.uitest.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.uitest.MainActivity;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.plus.PlusOneButton;

import jarvis.android.tools.jarvis_app.R;

import java.util.Locale;

public class InfoFragment extends Fragment {
	
	/**
	 * One PrivacyFragment instance lives with this fragment, so repeated taps reuse it, and its
	 * isVisible state can be checked before it is added.
	 */
	private PrivacyFragment privacyFragment = new PrivacyFragment();
	/**
	 * Request code passed to the +1 button when it is initialized, so its activity result can be
	 * told apart from others.
	 */
	public static final int PLUS_ONE_REQUEST_CODE = 1234;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
	    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_info, container, false);
	    Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
	    TextView versionTv = (TextView) rootView.findViewById(R.id.version_code);
	    // The version name comes from this app's own package info. If the lookup throws
	    // NameNotFoundException, the label keeps what the layout defines.
	    try {
	    	versionTv.setText(getString(R.string.version) +" "+ getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	    if(Locale.getDefault().getLanguage().equals("iw")){
	    	versionTv.setTypeface(myTypefaceBold);
	    }
	    
	    ImageView disableRecImageView = (ImageView) rootView.findViewById(R.id.imageView2);
		// An empty listener still makes the image clickable, so taps on it are consumed instead of
		// reaching views behind this panel.
		disableRecImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		ImageButton closeTableButton = (ImageButton) rootView.findViewById(R.id.close_info_btn);
		closeTableButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removes only this fragment. The transaction is not added to the back stack, so
				// Back does not restore it.
				getActivity().getSupportFragmentManager().beginTransaction().remove(InfoFragment.this).commit();
			}
		});
		
		ImageButton siteLinkButton = (ImageButton) rootView.findViewById(R.id.info_sitelink);
        // The flag is read here for the background and again at click time for the link target, so
        // each follows the flag's value at that moment.
        if(MainActivity.showTranslateit){
            siteLinkButton.setBackground(getResources().getDrawable(R.drawable.download_translateit_small));
        }else{
            siteLinkButton.setBackground(getResources().getDrawable(R.drawable.site_adress));
        }
		siteLinkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
                if(MainActivity.showTranslateit) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pzlapps.translateit"));
                }else{
				    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example"));
                }
				startActivity(intent);
			}
		});
		
		ImageButton shareButton = (ImageButton) rootView.findViewById(R.id.info_share_btn);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Plain-text share whose body ends with a store link built from this package name.
				// The chooser lets the user pick the app, and the event is logged after the
				// chooser is started.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain"); 
				String shareBody = getString(R.string.share_app) + " http://market.android.com/details?id="
						+ getActivity().getApplicationContext().getPackageName();
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_with));
				startActivity(chooserIntent);
				FlurryAgent.logEvent("share_pressed");
			}
		});
		
		ImageButton emailUsButton = (ImageButton) rootView.findViewById(R.id.info_contact_us);
		emailUsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// SENDTO with a mailto URI limits the chooser to e-mail apps. The body lists the
				// Android release, SDK level, manufacturer and model, one per line, each value in
				// braces.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@studio.example", null));

				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "BipIt Android equiry");

				StringBuffer buf = new StringBuffer();	
				buf.append("VERSION.RELEASE {" + Build.VERSION.RELEASE + "}");
				buf.append("\nVERSION.SDK_INT {" + Build.VERSION.SDK_INT + "}");
				buf.append("\nMANUFACTURER {" + Build.MANUFACTURER + "}");
				buf.append("\nMODEL {" + Build.MODEL + "}");
				emailIntent.putExtra(Intent.EXTRA_TEXT, buf.toString());
				startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_with)));
			}
		});
		
		Button showPrivacybButton = (Button) rootView.findViewById(R.id.info_privacy);
		showPrivacybButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Added at once, so a second quick tap finds it visible.
				if(!privacyFragment.isVisible())
					getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_layout, privacyFragment).commitNow();
			}
		});

		if(Locale.getDefault().getLanguage().equals("iw")){
			showPrivacybButton.setTypeface(myTypefaceBold);
		}
		
		ImageButton infoMovie = (ImageButton) rootView.findViewById(R.id.info_movie);
		infoMovie.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The event is logged before the browser intent is started, whichever locale
				// branch runs.
				FlurryAgent.logEvent("info_movie_pressed");
				
				if(Locale.getDefault().getLanguage().equals("iw")){
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/voice-assistant"));
					startActivity(intent);
				}else{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/voice-assistant"));
					startActivity(intent);
				}
			}
		});
		
		//G+1 google+ plus button for Android
		PlusOneButton mPlusOneButton = (PlusOneButton) rootView.findViewById(R.id.plus_one_button);

		// URL to +1.  Must be a valid URL.
		String PLUS_ONE_URL = "https://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName();
		
		// Set the click listener for the PlusOneButton.  This loads the PlusOneButton
		// from Google+ with the proper annotation.
		mPlusOneButton.initialize(PLUS_ONE_URL, PLUS_ONE_REQUEST_CODE);
		
		return rootView;
	}
	
	
}
