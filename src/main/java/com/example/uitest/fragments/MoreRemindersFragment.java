/*
 * Shows a static panel inflated from its layout, which the close button removes from the hosting
 * activity's fragment manager; it keeps no state.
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

public class MoreRemindersFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_more_reminders, container, false);
		ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.close_more_reminders);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(MoreRemindersFragment.this).commit();		
			}
		});
		ImageView disableRecImageView = (ImageView) rootView.findViewById(R.id.imageView2);
		// Registering even an empty listener makes the image clickable, so taps on it are consumed
		// here instead of passing to views below.
		disableRecImageView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {}
		});
		return rootView;
	}
}
