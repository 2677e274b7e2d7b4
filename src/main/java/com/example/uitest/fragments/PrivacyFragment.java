/*
 * Inflates the privacy layout into a fragment whose close button removes this same instance in a
 * new transaction, and gives an image view an empty click handler.
 */
package com.example.uitest.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import jarvis.android.tools.jarvis_app.R;

/**
 * Overlay with the privacy text and a close button, which removes it from the activity's support
 * fragment manager.
 */
public class PrivacyFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_privacy, container, false);
		ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.close_privacy);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal goes by instance, so no tag or container id is needed.
				getActivity().getSupportFragmentManager().beginTransaction().remove(PrivacyFragment.this).commit();
			}
		});
		ImageView disableRecImageView = (ImageView) rootView.findViewById(R.id.imageView2);
		// The empty listener swallows taps so they do not reach the views beneath.
		disableRecImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		return rootView;
	}
}
