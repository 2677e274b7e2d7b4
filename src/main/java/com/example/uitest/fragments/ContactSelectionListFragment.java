package com.example.uitest.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Fragment that shows a list of given contacts and enables dialing and favoriting a contact
 */
public class ContactSelectionListFragment extends ListFragment {

    /**
     * Callback contract for the host activity; onAttach casts the activity to it, so any host that
     * does not implement it fails when the fragment attaches.
     */
    public static interface OnContactListClicked {
        public void recordMessage(String phoneNumber);
        public void onRecordAgainPressed();
    }

    private OnContactListClicked mCallBack;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here with a ClassCastException rather than later
            // on a click.
            mCallBack = (OnContactListClicked) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * The contacts list is flat, three entries per contact: name, phone, then photo URI or the
     * literal string "null". The state is stored by ordinal, so reordering MainActivity.State
     * changes how saved arguments are read.
     */
    public static ContactSelectionListFragment newInstance(ArrayList<String> contacts, MainActivity.State currentState) {
        ContactSelectionListFragment f = new ContactSelectionListFragment();

        // Supply the contacts and the current state as arguments.
        Bundle args = new Bundle();
        args.putStringArrayList("contacts", contacts);
        args.putInt("state", currentState.ordinal());
        f.setArguments(args);

        return f;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragmentlist_contact_selection, container, false);

        // load Bold font
        Typeface myTypefaceBold = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/alef_bold.ttf");

        TextView headlineTextView = (TextView) rootView.findViewById(R.id.contact_table_headline);
        if (Locale.getDefault().getLanguage().equals("iw")) {
            headlineTextView.setTypeface(myTypefaceBold);
        }

        ////set listadapter
        //define a list for the table converted from Arraylist
        int[] ids = {R.id.contact_table_image, R.id.contact_cell_name, R.id.contact_cell_phone};
        String[] keys = {"ContactPhoto", "ContactName", "ContactPhone"};

        ArrayList<HashMap<String, ?>> data = new ArrayList<>();

        // Flat list of triples: name, phone, photo uri (or "null")
        ArrayList<String> contactList = getArguments().getStringArrayList("contacts");

        HashMap<String, Object> contactMap;

        String imgString;
        Bitmap largeIcon;
        Uri imageUri;
        // Steps in threes, so the list size must be a multiple of 3 or get(i + 1) or get(i + 2)
        // throws. Six entries give two rows, at i = 0 and i = 3.
        for (int i = 0; i < contactList.size(); i += 3) {

            contactMap = new HashMap<>();
            contactMap.put("ContactName", contactList.get(i));
            contactMap.put("ContactPhone", contactList.get(i + 1));

            imgString = contactList.get(i + 2);
            // Only the text "null" selects the default icon; a real null entry would throw here.
            if (imgString.equals("null")) {
                //print default icon
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.contact_icon);
                contactMap.put("ContactPhoto", largeIcon);
            }
            //OR put real pic
            else {
                imageUri = Uri.parse(imgString);
                // If the image cannot be loaded, no "ContactPhoto" key is stored. The row is still
                // added, and the binder receives null for its image.
                try {
                    Bitmap bitmap = ImageHelper.getRoundedCornerBitmap(
                            MediaStore.Images.Media.getBitmap(this.getActivity().getContentResolver(), imageUri),
                            400
                    );
                    contactMap.put("ContactPhoto", bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            data.add(contactMap);
        }

        // find "repeat again" button and set onClick listener
        ImageButton recordButton = (ImageButton) rootView.findViewById(R.id.recordImageButtonContactList);
        // The fragment removal is only queued by commit, so the host callback runs before the
        // fragment is actually gone.
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This list has been canceled -> clear table.
                ContactSelectionListFragment.this.getActivity().getSupportFragmentManager().
                        beginTransaction().
                        remove(ContactSelectionListFragment.this).commit();
                mCallBack.onRecordAgainPressed();
            }
        });

        // find "cancel" button and set onClick listener
        ImageButton closeTableButton = (ImageButton) rootView.findViewById(R.id.close_contact_table_btn);
        closeTableButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This list has been canceled -> clear table.
                ContactSelectionListFragment.this.getActivity().getSupportFragmentManager().
                        beginTransaction().
                        remove(ContactSelectionListFragment.this).commit();
            }
        });

        // Custom adapter for list view
        SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), data, R.layout.contact_cell, keys, ids) {

            // Fonts are applied on every call because a recycled convertView may come from either
            // branch.
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    v = inflater.inflate(R.layout.contact_cell, null);
                }

                TextView nameTv = (TextView) v.findViewById(R.id.contact_cell_name);
                TextView phoneTv = (TextView) v.findViewById(R.id.contact_cell_phone);

                // load Bold font
                Typeface myTypefaceBold = Typeface.createFromAsset(ContactSelectionListFragment.this.getActivity().getAssets(), "fonts/alef_bold.ttf");
                Typeface myTypefaceRegular = Typeface.createFromAsset(ContactSelectionListFragment.this.getActivity().getAssets(), "fonts/alef_regular.ttf");

                if (Locale.getDefault().getLanguage().equals("iw")) {
                    nameTv.setTypeface(myTypefaceBold);
                    phoneTv.setTypeface(myTypefaceRegular);
                }

                // Passing v as convertView makes SimpleAdapter bind into the same view that
                // carries the typefaces.
                return super.getView(pos, v, parent);
            }
        };

        //--------------------------------------------------------------------------------------
        // bind views
        SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder() {

            // Returning true skips SimpleAdapter's default binding for these ids. False leaves any
            // other view to the default.
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if ((view.getId() == R.id.contact_cell_name) ||
                        (view.getId() == R.id.contact_cell_phone)) {
                    TextView tView = (TextView) view;
                    tView.setText((String) data);
                    return true;
                } else if (view.getId() == R.id.contact_table_image) {
                    ((ImageView) view).setImageBitmap((Bitmap) data);
                    return true;
                }
                return false;

            }
        };

        adapter.setViewBinder(binder);

        setListAdapter(adapter);

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // A freshly inflated cell has no bound text, so the phone read from it below is empty.
        if (v == null){
            LayoutInflater inflater = getActivity().getLayoutInflater();
            v = inflater.inflate(R.layout.contact_cell, null);
        }


        // the clicked item should hold the phone number of the contact
        TextView phoneTextView = (TextView) v.findViewById(R.id.contact_cell_phone);
        // If current state was state call, just call the item.
        if (MainActivity.State.values()[getArguments().getInt("state")]
                == MainActivity.State.STATE_CALL) {

            //if speaker_on_mode is 2, turn phone speaker on.
            if (SettingsUtil.should_turn_speaker_on(getActivity()))
            {
                MainActivity.shouldTurnSpeakerOn = true;
            }

            //get phone num
           String phone = "tel:"+ phoneTextView.getText().toString().trim();

            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
            MainActivity.manulayCancelVoiceCommadActivation = true;
            // ACTION_CALL dials directly and needs the CALL_PHONE permission.
            startActivity(callIntent);
        }

        // If current state was state message, call the item callback and send message with
        // the given contact phone number.
        else {
            mCallBack.recordMessage(phoneTextView.getText().toString());
        }

        // Add this item to favorites.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Set<String> favourites = prefs.getStringSet("favourites_contacts",null);

        // The set is absent until the first contact is saved.
        if(favourites==null){
            favourites = new HashSet<>();
        }
        // The stored set must not be changed in place, or the editor sees no change and writes
        // nothing; a copy is added to and written back.
        favourites = new HashSet<>(favourites);
        // This is a set, so a repeated click on the same number adds nothing. Contacts are saved
        // in both call and message mode.
        favourites.add(phoneTextView.getText().toString().trim());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("favourites_contacts", favourites);
        // commit writes synchronously and its boolean result is not checked.
        editor.commit();

        // Toast notify that this item has just been added to favorites.
        Toast.makeText(this.getActivity(), getString(R.string.contact_added_to_favorites),
                Toast.LENGTH_LONG).show();

        // close the contact list
        getActivity().getSupportFragmentManager().
                beginTransaction().
                remove(ContactSelectionListFragment.this).commit();

        super.onListItemClick(l, v, position, id);

    }


}
