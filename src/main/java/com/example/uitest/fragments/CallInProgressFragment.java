/*
 * Shows a running call timer and the caller's name while a call is active, with a hang-up button.
 * onResume fixes the start time on first resume and posts mUpdateTimeTask on mHandler, which
 * redraws minutes and seconds every second until the phone reports an idle call state, then swaps
 * this fragment for a call-finished MessageFragment. The hang-up button ends the call through the
 * hidden ITelephony interface reached by reflection and shows the same message when that succeeds.
 * onPause stops the updates and broadcasts a headset-unplugged intent, and onDestroy schedules
 * finishing the host activity.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import jarvis.android.tools.jarvis_app.R;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Timer;

public class CallInProgressFragment extends Fragment {
	Timer timer;
	
	/**
	 * Runs the per-second timer updates and the delayed finish of the activity.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Zero means the timer has not started yet; set once, on the first resume.
	 */
	long mStartTime;  
	
	TextView callTimerTextView;
	
	

	public static CallInProgressFragment newInstance(String callerName) {
		CallInProgressFragment f = new CallInProgressFragment();

        // Supply the caller name as an argument.
        Bundle args = new Bundle();
        args.putString("name", callerName);
        f.setArguments(args);

        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_call_in_progress, container, false);
		Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
		
		callTimerTextView = (TextView) rootView.findViewById(R.id.call_timer);
		
		TextView callNameTextView = (TextView) rootView.findViewById(R.id.call_name_in_progress);
		callNameTextView.setText(getString(R.string.call_with) + " " + getArguments().getString("name"));
		
		if (Locale.getDefault().getLanguage().equals("iw")) {
			callTimerTextView.setTypeface(myTypefaceBold);
			callNameTextView.setTypeface(myTypefaceBold);
		}
		
		ImageButton hagnUpCallButton = (ImageButton) rootView.findViewById(R.id.hangup_call_button);
		hagnUpCallButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While the call could not be ended, its screen stays.
				if (!disconnectCall())
					return;
				
				// Removal and the call-finished message are committed as two separate
				// transactions.
				getActivity().getSupportFragmentManager().beginTransaction().remove(CallInProgressFragment.this).commit();
   				
   				String call_finished = getString(R.string.call_finished);
   				getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_layout,
   						MessageFragment.newInstance(
   								call_finished, null, true, false)).commit();
			}
		});
		
		
		ImageView disableRecImageView = (ImageView)rootView.findViewById(R.id.imageView2);
		disableRecImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//just consume event so that the recording button will not get it
			}
		});
		
		return rootView;
	}
	
	@Override
    public void onResume() {
		// Elapsed time counts from the first resume, so a return to the screen keeps it.
		if (mStartTime == 0)
			mStartTime = System.currentTimeMillis();
		// Removing first keeps repeated resumes from running two update loops at once.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);
        super.onResume();
    }
	
	 @Override
	 public void onPause() {
		 // Only the display stops; elapsed time is measured from mStartTime, so it keeps running
		 // while paused.
		 mHandler.removeCallbacks(mUpdateTimeTask);
		 
		// Broadcast a headset-unplugged event
		 Intent headSetUnPluggedintent = new Intent(Intent.ACTION_HEADSET_PLUG);
		 // Only dynamically registered receivers get this ordered broadcast; "state" 0 marks the
		 // headset as unplugged, and a failed send is ignored.
		 headSetUnPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		 headSetUnPluggedintent.putExtra("state", 0);
		 headSetUnPluggedintent.putExtra("name", "Headset");
		 
		 try {
				getActivity().sendOrderedBroadcast(headSetUnPluggedintent, null);
			} catch (Exception e) {}

		 
         super.onPause();
	 }
	 
	 @Override
	 public void onDestroy() {
		 // Destroying this fragment also finishes the host activity, once the call-finished
		 // message added after its removal has had its time on screen.
		 final Activity activity = getActivity();
		 mHandler.postDelayed(new Runnable() {
			 public void run() {
				 activity.finish();
			 }
		 }, MessageFragment.MESSAGE_REMOVE_INTERVAL);
		 super.onDestroy(); 
	 }
	 
	private boolean disconnectCall(){
	    TelephonyManager telephony = (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE); 
	    try{
	    	// Reach the hidden ITelephony interface through reflection
	    	Class c = Class.forName( telephony.getClass().getName() );
	        Method m = c.getDeclaredMethod( "getITelephony" );
	        m.setAccessible( true );
	        ITelephony telephonyService = (ITelephony) m.invoke( telephony );

		    return telephonyService.endCall();
	    	} 
	    	catch( Exception | NoSuchMethodError e ) 
	    	{
	    		// A platform without the hidden method cannot end the call here.
	    		e.printStackTrace();
	    		return false;
	    	}
	    }
	
	private Runnable mUpdateTimeTask = new Runnable() { 

		public void run() {  
			long start = mStartTime;  
			// Worked example: 125000 ms gives 125 seconds, so minutes is 2 and seconds is 5, shown
			// as "2:05".
			long millis = System.currentTimeMillis() - start;  
			int seconds = (int) (millis / 1000);  
			int minutes = seconds / 60;  
			seconds = seconds % 60;  

			TelephonyManager telephony = (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE); 
			// The idle check uses the seconds within the minute, so it is skipped whenever that
			// value is 0, such as the first second and each whole minute like 1:00.
			if(telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE && seconds > 0){
				getActivity().getSupportFragmentManager().beginTransaction().remove(CallInProgressFragment.this).commit();

				String call_finished = getString(R.string.call_finished);
				getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_layout,
						MessageFragment.newInstance(
								call_finished, null, true, false)).commit();
			}
			else{
				// Seconds are zero-padded and minutes are not, e.g. "0:07" or "12:30".
				if(seconds < 10)
					callTimerTextView.setText(minutes+":0"+seconds); 
				else
					callTimerTextView.setText(minutes+":"+seconds);
				// The task reposts itself only in this branch, so the loop ends once the finished
				// message has been added.
				mHandler.postDelayed(this, 1000);  
			}
		}  

	};  
}
