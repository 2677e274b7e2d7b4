package com.example.uitest.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jarvis.android.tools.jarvis_app.R;

import java.util.Locale;

/**
 * Message fragment is a simple message to the user - do not used for persistence messages
 * USE: to create a new message call the static factory method and use the newInstance to initialize
 * fields and bundle
 *
 */
public class MessageFragment extends Fragment {
	/**
	 * Delay in milliseconds before a self-removing message takes itself off screen.
	 */
	public static final int MESSAGE_REMOVE_INTERVAL = 3000;
	
	private Handler handler = new Handler();
	/**
	 * This uses getActivity() and is only ever pending while resumed, because onPause clears the
	 * handler.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			getActivity().getSupportFragmentManager().beginTransaction().remove(MessageFragment.this).commit();
		}
	};
	
	/**
	 * 
	 * @param messageString the message to show to the user
	 * @param details optional detail text shown under the message, may be null
	 * @param isSelfRemoved true will remove this messages automatically
	 * @param shouldRecord stored in the arguments under "record"
	 */
	static public MessageFragment newInstance(String messageString,String details, boolean isSelfRemoved, boolean shouldRecord) {
		MessageFragment messageFragment = new MessageFragment();

		Bundle args = new Bundle();
        args.putString("message", messageString);
        args.putBoolean("selfRemove", isSelfRemoved);
        args.putBoolean("record", shouldRecord);
		if(details != null)
			args.putString("details", details);
        messageFragment.setArguments(args);
        
        return messageFragment;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		String message = getArguments().getString("message");
		String details = getArguments().getString("details");
	    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_message, container, false);
	    TextView textView = (TextView) rootView.findViewById(R.id.message_text);
	    textView.setText(message);
	    // The detail view is looked up only when details exist. The typeface call below is guarded
	    // by the same null check.
	    TextView detailsTextView = null;
	    if(details != null){
	    	detailsTextView = (TextView) rootView.findViewById(R.id.detail_message_text);
	    	detailsTextView.setText(details);
	    }
	    if(Locale.getDefault().getLanguage().equals("iw")){
	    	Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
	    	textView.setTypeface(myTypeface);
	    	if(details != null)
	    		detailsTextView.setTypeface(myTypeface);
	    }
	    
	    // The empty listener consumes taps under the message overlay.
	    ImageView disableRecImageView = (ImageView) rootView.findViewById(R.id.imageView2);
		disableRecImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	    
	    return rootView;
	}
	
	@Override
	public void onResume() {
		// The timer restarts on every resume. A message paused 2 s into its 3000 ms wait shows for
		// the full 3000 ms again after resuming.
		if(getArguments().getBoolean("selfRemove"))
			handler.postDelayed(runnable, MESSAGE_REMOVE_INTERVAL);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Passing null removes every pending callback and message on this handler, including the
		// removal runnable.
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}
}
