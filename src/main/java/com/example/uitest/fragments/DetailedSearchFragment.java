/*
 * Shows one place search result (the query, the place name and its address) and offers four
 * actions: open a web search for the query, phone the place, start navigation to it, or close the
 * panel. newInstance packs the result map and the navigation preference into the arguments bundle,
 * and onCreateView and navigate read them back from it. Each action button removes this fragment
 * through the activity's support fragment manager once it has acted. The web, call and navigation
 * buttons also log an analytics event after that removal.
 */
package com.example.uitest.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.uitest.MainActivity;
import com.example.uitest.SettingsUtil;
import com.example.uitest.enums.NavigationPrefs;
import com.flurry.android.FlurryAgent;

import jarvis.android.tools.jarvis_app.R;

import java.util.HashMap;
import java.util.Locale;

public class DetailedSearchFragment extends Fragment {

    /**
     * The map travels as a Serializable and the preference as its enum ordinal. navigate turns the
     * ordinal back with NavigationPrefs.values(), so the enum's constant order has to match at
     * both ends.
     */
    public static DetailedSearchFragment newInstance(HashMap<String, Object> result, NavigationPrefs prefs) {
        DetailedSearchFragment f = new DetailedSearchFragment();

        // Supply the search result and navigation preference as arguments.
        Bundle args = new Bundle();
        args.putSerializable("result", result);

        args.putInt("pref", prefs.ordinal());

        f.setArguments(args);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // init result hash map;
        final HashMap<String, Object> resultHashMap = (HashMap<String, Object>) getArguments().getSerializable("result");

        // This shared counter on MainActivity goes up each time this view is created, before
        // anything is inflated or filled in.
        MainActivity.numOfAdDisplayAcions++;

        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_detailed_search, container, false);

        // load Bold font
        Typeface myTypefaceBold = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/alef_bold.ttf");
        Typeface myTypefaceReg = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/alef_regular.ttf");

        //Find place data views and set data
        TextView resultTextView = (TextView) rootView.findViewById(R.id.search_result);
        // The map must hold the "query", "name" and "address" keys; for a missing key get returns
        // null, and toString then throws a NullPointerException.
        resultTextView.setText(resultHashMap.get("query").toString());

        TextView nameTextView = (TextView) rootView.findViewById(R.id.search_result_place_name);
        nameTextView.setText(resultHashMap.get("name").toString());

        TextView addressTextView = (TextView) rootView.findViewById(R.id.search_result_place_address);
        addressTextView.setText(resultHashMap.get("address").toString());

        // The Alef fonts are applied only when the default locale language is "iw", Java's legacy
        // code for Hebrew. Otherwise the layout's own typefaces stay in place.
        if (Locale.getDefault().getLanguage().equals("iw")) {
            resultTextView.setTypeface(myTypefaceBold);
            nameTextView.setTypeface(myTypefaceReg);
            addressTextView.setTypeface(myTypefaceReg);
        }

        // find "cancel" image button and set onClick listener
        ImageButton cancelRecordingButton = (ImageButton) rootView.findViewById(R.id.cancel_recording_button);
        cancelRecordingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This search has been canceled.

                DetailedSearchFragment.this.getActivity().getSupportFragmentManager().
                        beginTransaction().
                        remove(DetailedSearchFragment.this).commit();
            }
        });

        // find web image button and set onClick listener
        ImageButton searchBrowserButton = (ImageButton) rootView.findViewById(R.id.search_browser_btn);
        searchBrowserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uri.encode percent-escapes the query so that spaces and symbols stay inside the
                // q parameter; for example, "pizza near me" becomes "pizza%20near%20me".
                String searchString = Uri.encode(resultHashMap.get("query").toString());
                String searchQuery = "http://www.google.com/search?q=" + searchString;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchQuery));
                startActivity(intent);
                DetailedSearchFragment.this.getActivity().getSupportFragmentManager().
                        beginTransaction().
                        remove(DetailedSearchFragment.this).commit();
                // Log place web request
                FlurryAgent.logEvent("search_place_web_shown");
            }
        });

        // find call image button and set onClick listener
        ImageButton callPlaceButton = (ImageButton) rootView.findViewById(R.id.search_call_btn);
        callPlaceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //if speaker_on_mode is 2, turn phone speaker on.
                if (SettingsUtil.should_turn_speaker_on(DetailedSearchFragment.this.getActivity()))
                {
                    MainActivity.shouldTurnSpeakerOn = true;
                }

                // Trimming drops surrounding whitespace, so a stored " 03-5551234 " becomes
                // "tel:03-5551234". ACTION_CALL places the call with no confirmation step and
                // needs the CALL_PHONE permission.
                String number = "tel:" + resultHashMap.get("phone").toString().trim();
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                MainActivity.manulayCancelVoiceCommadActivation = true;
                startActivity(callIntent);

                DetailedSearchFragment.this.getActivity().getSupportFragmentManager().
                        beginTransaction().
                        remove(DetailedSearchFragment.this).commit();
                // Log place call request
                FlurryAgent.logEvent("search_place_call_made");
            }
        });

        // find navigation image button and set onClick listener
        ImageButton navPlaceButton = (ImageButton) rootView.findViewById(R.id.search_nav_btn);
        navPlaceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The longitude is read from the key spelled "longitue" and is passed first,
                // matching navigate's parameter order. Each Double is unboxed into a double, so a
                // missing key throws a NullPointerException before the fragment is removed.
                DetailedSearchFragment.this.navigate((Double)resultHashMap.get("longitue"),
                        (Double)resultHashMap.get("latitude"));
                DetailedSearchFragment.this.getActivity().getSupportFragmentManager().
                        beginTransaction().
                        remove(DetailedSearchFragment.this).commit();
                // Log place navigation request
                FlurryAgent.logEvent("search_place_nav_request");
            }
        });

        // consume clicks on this view so they are not passed on
        ImageView disableRecImageView = (ImageView)rootView.findViewById(R.id.imageView2);
        disableRecImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                return;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void navigate(double longitute, double latitude){

        // Only NAV_WAZE selects the Waze branch; every other preference value falls through to the
        // Google navigation URI.
        if (NavigationPrefs.values()[getArguments().getInt("pref")] == NavigationPrefs.NAV_WAZE) {

            try {
                String url = "waze://?ll=" + latitude+"," + longitute+ "&navigate=yes";
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // When no installed app handles the waze scheme, startActivity throws
                // ActivityNotFoundException, and the user is sent to the store page for the Waze
                // package instead.
                Intent intent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                startActivity(intent);
            }
        }
        else {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitute));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
