/*
 * Shows a dismissible panel that lists the supported languages as one comma-separated line built
 * from a string-array resource. When the device locale is Hebrew, both text views switch to a
 * bundled bold font. The close button removes the fragment through a fragment transaction.
 */
package com.example.uitest.fragments;

import android.graphics.Typeface;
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

public class MoreLanguagesFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_show_languages, container, false);
		TextView languagesTv = (TextView) rootView.findViewById(R.id.languages_list);
		TextView toLanguagesTv = (TextView) rootView.findViewById(R.id.translate_to_languages);
		StringBuilder builder = new StringBuilder();
		for (String string : getResources().getStringArray(R.array.languages)) {
			// The separator goes before every item except the first, so [A, B, C] becomes "A, B,
			// C"; an empty array leaves the text empty.
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(string);
		}
		languagesTv.setText(builder.toString());
		// Java reports Hebrew with the legacy code "iw", so this matches Hebrew locales; other
		// locales keep the layout's default typeface.
		if(Locale.getDefault().getLanguage().equals("iw")) {
			Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
			languagesTv.setTypeface(myTypefaceBold);
			toLanguagesTv.setTypeface(myTypefaceBold);
		}
		ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.close_more_reminders);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(MoreLanguagesFragment.this).commit();		
			}
		});
		ImageView disableRecImageView = (ImageView) rootView.findViewById(R.id.imageView2);
		// Registering a listener makes the image clickable, so taps on it are consumed here rather
		// than reaching views beneath.
		disableRecImageView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {}
		});
		return rootView;
	}
}
