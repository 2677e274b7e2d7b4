/*
 * Lets the user pick one of a contact's phone numbers from a list. Depending on the state passed
 * to newInstance, it then either dials that number or hands it to the host activity for message
 * recording. The host must implement ContactSelectionListFragment.OnContactListClicked, which
 * onAttach checks. Each pick is also saved in the default shared preferences under the contact's
 * name before the fragment removes itself. The record button removes the fragment and asks the
 * host to record again.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.uitest.ImageHelper;
import com.example.uitest.MainActivity;
import com.example.uitest.SettingsUtil;

import jarvis.android.tools.jarvis_app.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PhoneSelectionFragment extends ListFragment {

	/**
	 * Set from the host in onAttach; a host of another type makes attachment throw
	 * ClassCastException.
	 */
	private ContactSelectionListFragment.OnContactListClicked mCallBack;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallBack = (ContactSelectionListFragment.OnContactListClicked) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	public PhoneSelectionFragment() {
	}

	/**
	 * phones maps each number to the label shown in the name cell. currentState is kept as its
	 * ordinal and decoded by index in onListItemClick.
	 */
	public static PhoneSelectionFragment newInstance(HashMap<String, String> phones, String name, String imageString,
			MainActivity.State currentState) {
		PhoneSelectionFragment f = new PhoneSelectionFragment();
		Bundle args = new Bundle();
		args.putSerializable("phones", phones);
		args.putString("name", name);
		args.putSerializable("image", imageString);
		args.putInt("state", currentState.ordinal());
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_phone_selection, container, false);

		// Both fonts are loaded on every creation, but they are applied only for iw.
		Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
		Typeface myTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");

		TextView headlineTextView = (TextView) rootView.findViewById(R.id.phone_selection_headline);
		TextView nameTextView = (TextView) rootView.findViewById(R.id.contact_name);
		nameTextView.setText(getArguments().getString("name"));

		
		if (Locale.getDefault().getLanguage().equals("iw")) {

			headlineTextView.setTypeface(myTypefaceRegular);
			nameTextView.setTypeface(myTypefaceBold);
		}
		
		String imageString = getArguments().getString("image");
		// The photo is decoded from the content URI and passed with 50 to
		// ImageHelper.getRoundedCornerBitmap; on a read failure the layout's default image stays.
		if (imageString != null) {
			ImageView contactImageView = (ImageView) rootView.findViewById(R.id.conact_photo);
			Uri imageUri = Uri.parse(imageString);  
	        try { 
	          Bitmap bitmap = ImageHelper.getRoundedCornerBitmap(MediaStore.Images.Media 
	            .getBitmap(getActivity().getContentResolver(), imageUri), 50);
	          contactImageView.setImageBitmap(bitmap); 
	        } catch (FileNotFoundException e) { 
	          e.printStackTrace(); 
	        } catch (IOException e) { 
	          e.printStackTrace(); 
	        } 
		}

		int[] ids = { R.id.contact_cell_name, R.id.contact_cell_phone };
		String[] keys = { "ContactName", "ContactPhone" };
		@SuppressWarnings("unchecked")
		HashMap<String, String> phones = (HashMap<String, String>) getArguments().getSerializable("phones");
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		// One row per number. HashMap iteration order is unspecified, so rows need not follow the
		// order in which the caller built the map.
		for (String key : phones.keySet()) {
			HashMap<String, String> entry = new HashMap<String, String>();
			entry.put("ContactPhone", key);
			entry.put("ContactName", phones.get(key));
			data.add(entry);
		}
		
		ImageButton recordButton = (ImageButton) rootView.findViewById(R.id.recordImageButtonContactList);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(PhoneSelectionFragment.this).commit();
				mCallBack.onRecordAgainPressed();
			}
		});

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.contact_cell, keys, ids) {
			// Inflates a cell when none is recycled, hides its image, right-aligns both text views
			// and sets fonts. It then passes the prepared view to SimpleAdapter, which reuses a
			// non-null convertView and binds ContactName and ContactPhone into it.
			public View getView(int pos, android.view.View convertView, android.view.ViewGroup parent) {
				View v = convertView;
				if (v == null) {
					v = inflater.inflate(R.layout.contact_cell, null);
				}
				TextView nameTv = (TextView) v.findViewById(R.id.contact_cell_name);
				TextView phoneTv = (TextView) v.findViewById(R.id.contact_cell_phone);
				
				v.findViewById(R.id.contact_table_image).setVisibility(View.GONE);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameTv.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				nameTv.setLayoutParams(layoutParams);
				RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) phoneTv.getLayoutParams();
				layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				phoneTv.setLayoutParams(layoutParams2);
				
				if (Locale.getDefault().getLanguage().equals("iw")) {
					Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
					Typeface myTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(),
							"fonts/alef_regular.ttf");
					

					nameTv.setTypeface(myTypefaceBold);
					phoneTv.setTypeface(myTypefaceRegular);
				}

				return super.getView(pos, v, parent);
			}
		};
		setListAdapter(adapter);

		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (v == null) {
			v = getActivity().getLayoutInflater().inflate(R.layout.contact_cell, null);
		}

		TextView phoneTextView = (TextView) v.findViewById(R.id.contact_cell_phone);

		// The ordinal stored by newInstance picks the branch: STATE_CALL dials, and any other
		// state passes the number to the host's recordMessage.
		if (MainActivity.State.values()[getArguments().getInt("state")] == MainActivity.State.STATE_CALL) {
			if (SettingsUtil.should_turn_speaker_on(getActivity())) {
				// Only ever set to true here; with the setting off, any earlier value is left as
				// it was.
				MainActivity.shouldTurnSpeakerOn = true;
			}

			String phone = "tel:" + phoneTextView.getText().toString().trim();
			// ACTION_CALL places the call directly rather than opening the dialer; the number is
			// trimmed before the tel: prefix is added.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
			MainActivity.manulayCancelVoiceCommadActivation = true;
			startActivity(callIntent);

		} else {
			mCallBack.recordMessage(phoneTextView.getText().toString().trim());
		}

		// Both branches save the pick keyed by the trimmed contact name, so a later pick for the
		// same name overwrites it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(getArguments().getString("name").trim(), phoneTextView.getText().toString().trim());
		editor.commit();
		Toast.makeText(getActivity(), getString(R.string.phone_favourites_saved), Toast.LENGTH_LONG).show();
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		super.onListItemClick(l, v, position, id);
	}

}
