/*
 * Shows one page of a paged example screen. The factory stores a page index in the arguments.
 * onCreateView maps that index to a value of one of two option enums, chosen by whether the
 * default locale language is "iw", and fills an icon, a headline, two example lines and their
 * command labels for that option. The host activity must implement OnExampleFragment, which is
 * captured in onAttach, because taps on the left and right arrows are passed to it rather than
 * handled here. Tapping the second example or the more-reminders button adds another fragment over
 * the host's root layout.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.uitest.enums.ExampleOptions;
import com.example.uitest.enums.ExampleOptionsLoc;

import jarvis.android.tools.jarvis_app.R;

import java.util.Locale;

public class ExampleFragment extends Fragment{

	/**
	 * Listener taken from the host activity in onAttach. The arrow click handlers call it, and
	 * onAttach runs before onCreateView, so it is set before any arrow exists that could be
	 * tapped.
	 */
	private OnExampleFragment mCallBack;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    	// Casting here makes a host that does not implement the interface fail as soon as the
    	// fragment is attached, with a ClassCastException naming the activity, instead of failing
    	// later on an arrow tap.
    	try {
            mCallBack = (OnExampleFragment) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
		
    }
	
	/**
	 * Builds a page for index num. The value is kept in the arguments bundle under "num", so it
	 * survives when the system recreates the fragment, and onCreateView reads it back from there.
	 */
	static public ExampleFragment newInstance(int num) {
		ExampleFragment f = new ExampleFragment();

		Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
	    // attachToRoot is false because the fragment manager adds the returned view to the
	    // container itself.
	    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_example, container, false);

	    // Typed as the raw Enum because it may hold a value of either ExampleOptions or
	    // ExampleOptionsLoc. The branches below compare it by identity against constants of the
	    // enum that the locale selected.
	    Enum exaOptions = null;
    	// An index at or past the end of the enum falls back to its first value instead of
    	// throwing. For example, with an enum of three values A, B and C, num 3 gives A and num 1
    	// gives B.
    	if(Locale.getDefault().getLanguage().equals("iw")){
    		if(getArguments().getInt("num") >= ExampleOptions.values().length)
	    		exaOptions = ExampleOptions.values()[0];
	    	else
	    		exaOptions = ExampleOptions.values()[getArguments().getInt("num")];
	    		
	    }else{
	    	// Same clamping as above, but over ExampleOptionsLoc, which is used for every language
	    	// other than "iw".
	    	if(getArguments().getInt("num") >= ExampleOptionsLoc.values().length)
	    		exaOptions = ExampleOptionsLoc.values()[0];
	    	else
	    		exaOptions = ExampleOptionsLoc.values()[getArguments().getInt("num")];
	    }
	    
		ImageView icon = (ImageView) rootView.findViewById(R.id.example_type_icon);
		TextView headline = (TextView) rootView.findViewById(R.id.example_headline);
		TextView firstExample = (TextView) rootView.findViewById(R.id.example_first_example);
		TextView secondExample = (TextView) rootView.findViewById(R.id.example_second_example);
		TextView moreExamples = (TextView) rootView.findViewById(R.id.more_examples);
		TextView firstExampleCommand = (TextView) rootView.findViewById(R.id.example_example_command_first);
		TextView secondExampleCommand = (TextView) rootView.findViewById(R.id.example_example_command_second);
		ImageButton moreRemindersBtn = (ImageButton) rootView.findViewById(R.id.example_text_more_reminders);
		// add rather than replace, so MoreRemindersFragment is stacked over the root layout while
		// this page stays beneath it. The transaction is not put on the back stack.
		moreRemindersBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_layout, new MoreRemindersFragment()).commit();
			}
		});
		// This listener is set for every option, not only translation, so tapping the second
		// example on any page opens MoreLanguagesFragment over the root layout.
		secondExample.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_layout, new MoreLanguagesFragment()).commit();
			}
		});
		

		ImageButton rightArrowButton = (ImageButton) rootView.findViewById(R.id.example_right_arrow);
		// Paging is left to the host: the arrows only notify mCallBack, so these taps rely on
		// onAttach having stored a listener.
		rightArrowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallBack.onRightViewPressed();
			}
		});
		ImageButton leftArrowButton = (ImageButton) rootView.findViewById(R.id.example_left_arrow);
		leftArrowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallBack.onLeftViewPressed();
			}
		});

		// Each test picks the constant from the enum that matches the current locale, so a value
		// from the other enum never matches. If no branch matches, the views keep whatever the
		// layout defines.
		if(exaOptions == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_CALL : ExampleOptionsLoc.OPT_CALL)){
			icon.setImageDrawable(getResources().getDrawable(R.drawable.call_icon));
			headline.setText(getResources().getString(R.string.call));
			firstExample.setText(getResources().getString(R.string.call_first_example));
			secondExample.setText(getResources().getString(R.string.call_second_example));
			firstExampleCommand.setText(getResources().getString(R.string.call));
			firstExampleCommand.setTextColor(getResources().getColor(R.color.call));
			secondExampleCommand.setText(getResources().getString(R.string.call));
			secondExampleCommand.setTextColor(getResources().getColor(R.color.call));
			moreRemindersBtn.setVisibility(View.GONE);
		}else if(exaOptions == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_MESSAGE : ExampleOptionsLoc.OPT_MESSAGE)){
			icon.setImageDrawable(getResources().getDrawable(R.drawable.sms_icon));
			headline.setText(getResources().getString(R.string.message));
			firstExample.setText(getResources().getString(R.string.message_first_example));
			secondExample.setText(getResources().getString(R.string.message_second_example));
			// The message page leaves the second command label as the layout sets it and resets
			// the second example to the default typeface. In the "iw" locale, the end of this
			// method replaces that typeface again with the regular asset font.
			secondExample.setTypeface(Typeface.DEFAULT);
			firstExampleCommand.setText(getResources().getString(R.string.message));
			firstExampleCommand.setTextColor(getResources().getColor(R.color.message));
			moreRemindersBtn.setVisibility(View.GONE);
		}else if(exaOptions == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_NAV : ExampleOptionsLoc.OPT_NAV)){
			icon.setImageDrawable(getResources().getDrawable(R.drawable.nav_icon));
			headline.setText(getResources().getString(R.string.navigate));
			firstExample.setText(getResources().getString(R.string.navigate_first_example));
			secondExample.setText(getResources().getString(R.string.navigate_second_example));
			firstExampleCommand.setText(getResources().getString(R.string.navigate));
			firstExampleCommand.setTextColor(getResources().getColor(R.color.navigate));
			secondExampleCommand.setText(getResources().getString(R.string.navigate));
			secondExampleCommand.setTextColor(getResources().getColor(R.color.navigate));
			moreRemindersBtn.setVisibility(View.GONE);
		}else if(Locale.getDefault().getLanguage().equals("iw") && exaOptions == ExampleOptions.OPT_REMINDER){
			icon.setImageDrawable(getResources().getDrawable(R.drawable.reminder_icon));
			headline.setText(getResources().getString(R.string.reminder));
			firstExampleCommand.setText(getResources().getString(R.string.reminder));
			firstExampleCommand.setTextColor(getResources().getColor(R.color.reminder));
			firstExample.setText(R.string.reminder_first_example);
			// The reminder page has a single example, so the whole second example row is hidden
			// and the more-reminders button is shown instead. Every other matching branch sets
			// that button to GONE.
			LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.second_example_layout);
			linearLayout.setVisibility(View.GONE);
			moreRemindersBtn.setVisibility(View.VISIBLE);
		}else if(exaOptions == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_SEARCH : ExampleOptionsLoc.OPT_SEARCH)){
			icon.setImageDrawable(getResources().getDrawable(R.drawable.search_icon));
			headline.setText(getResources().getString(R.string.search));
			firstExample.setText(getResources().getString(R.string.search_first_example));
			secondExample.setText(getResources().getString(R.string.search_second_example));
			firstExampleCommand.setText(getResources().getString(R.string.search));
			firstExampleCommand.setTextColor(getResources().getColor(R.color.search));
			secondExampleCommand.setText(getResources().getString(R.string.search));
			secondExampleCommand.setTextColor(getResources().getColor(R.color.search));
			moreRemindersBtn.setVisibility(View.GONE);
		}else if(exaOptions == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_MUSIC : ExampleOptionsLoc.OPT_MUSIC)){
			icon.setImageDrawable(getResources().getDrawable(R.drawable.playmusic_gray));
			headline.setText(getResources().getString(R.string.play));
			firstExample.setText(getResources().getString(R.string.play_first_example));
			secondExample.setText(getResources().getString(R.string.play_second_example));
			firstExampleCommand.setText(getResources().getString(R.string.play));
			firstExampleCommand.setTextColor(getResources().getColor(R.color.music));
			secondExampleCommand.setText(getResources().getString(R.string.play));
			secondExampleCommand.setTextColor(getResources().getColor(R.color.music));
			moreRemindersBtn.setVisibility(View.GONE);
		}else if(Locale.getDefault().getLanguage().equals("iw") && exaOptions == ExampleOptions.OPT_NEWS){
			icon.setImageDrawable(getResources().getDrawable(R.drawable.readnewsicon_gray));
			headline.setText(R.string.news);
			firstExampleCommand.setText(R.string.news);
			firstExampleCommand.setTextColor(getResources().getColor(R.color.news));
			firstExample.setText(R.string.news_first_example);
			secondExample.setText(R.string.news_second_example);
			moreRemindersBtn.setVisibility(View.GONE);
		}else if(exaOptions == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_WHATSAPP : ExampleOptionsLoc.OPT_WHATSAPP)){
			icon.setImageDrawable(getResources().getDrawable(R.drawable.whatsapp_gray));
			headline.setText(getResources().getString(R.string.whatsapp));
			firstExample.setText(getResources().getString(R.string.whatsapp_first_example));
			secondExample.setText(getResources().getString(R.string.whatsapp_second_example));
			// Same treatment as the message page: the second command label is not set, and the
			// second example gets the default typeface.
			secondExample.setTypeface(Typeface.DEFAULT);
			firstExampleCommand.setText(getResources().getString(R.string.whatsapp));
			firstExampleCommand.setTextColor(getResources().getColor(R.color.whatsapp));
			moreRemindersBtn.setVisibility(View.GONE);
		}
		else if(exaOptions == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_TRANSLATION : ExampleOptionsLoc.OPT_TRANSLATION)){
			icon.setImageDrawable(getResources().getDrawable(R.drawable.translate_icon));
			headline.setText(getResources().getString(R.string.translate));
			firstExample.setText(getResources().getString(R.string.translate_first_example));
			//We want the second example to be link
			secondExample.setText(getResources().getString(R.string.translate_second_example));
			// The underline flag is OR-ed onto the view's existing paint flags, so the flags
			// already set on it are kept.
			secondExample.setTextColor(getResources().getColor(R.color.translate));
			secondExample.setPaintFlags(secondExample.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
			firstExampleCommand.setText(getResources().getString(R.string.translate));
			firstExampleCommand.setTextColor(getResources().getColor(R.color.translate));
			moreRemindersBtn.setVisibility(View.GONE);
		}else if(Locale.getDefault().getLanguage().equals("iw") && exaOptions == ExampleOptions.OPT_WAKEUP){
			icon.setImageDrawable(getResources().getDrawable(R.drawable.wakeup_icon));
			headline.setText(getResources().getString(R.string.alarm));
			firstExampleCommand.setText(getResources().getString(R.string.alarm));
			firstExampleCommand.setTextColor(getResources().getColor(R.color.wakeup));
			firstExample.setText(R.string.alarm_first_example);
			secondExampleCommand.setText(getResources().getString(R.string.alarm));
			secondExampleCommand.setTextColor(getResources().getColor(R.color.wakeup));
			secondExample.setText(R.string.alarm_second_example);
			moreRemindersBtn.setVisibility(View.GONE);
		}
		else if(exaOptions == (Locale.getDefault().getLanguage().equals("iw") ? ExampleOptions.OPT_CAMERA : ExampleOptionsLoc.OPT_CAMERA)){
			icon.setImageDrawable(getResources().getDrawable(R.drawable.camre_icon));
			headline.setText(getResources().getString(R.string.camera));
			firstExample.setText(getResources().getString(R.string.camera_first_example));
			secondExample.setText(getResources().getString(R.string.camera_second_example));
			// Here the two command labels differ, one for photo and one for video, while most
			// other pages put the same label on both.
			firstExampleCommand.setText(getResources().getString(R.string.camera_photo));
			firstExampleCommand.setTextColor(getResources().getColor(R.color.camera));
			secondExampleCommand.setText(getResources().getString(R.string.camera_video));
			secondExampleCommand.setTextColor(getResources().getColor(R.color.camera));
			moreRemindersBtn.setVisibility(View.GONE);
		}

		// Runs after the option branches so its typefaces win. Both font files are loaded from
		// assets each time the view is created; all labels get the bold face, and the "more
		// examples" text gets the regular one.
		if(Locale.getDefault().getLanguage().equals("iw")){
			Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
			Typeface myTypefaceReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");
			headline.setTypeface(myTypefaceBold);
			firstExample.setTypeface(myTypefaceBold);
			secondExample.setTypeface(myTypefaceBold);
			firstExampleCommand.setTypeface(myTypefaceBold);
			secondExampleCommand.setTypeface(myTypefaceBold);
			moreExamples.setTypeface(myTypefaceReg);

			// Must come after the bold assignment above. For the message and WhatsApp pages, the
			// second example is switched to the regular face, which the bold face would otherwise
			// overwrite.
			if(exaOptions == ExampleOptions.OPT_MESSAGE || exaOptions == ExampleOptions.OPT_WHATSAPP)
				secondExample.setTypeface(myTypefaceReg);
		}
	    return rootView;
	}

	/**
	 * Implemented by the host activity and called from the arrow click handlers. The calls carry
	 * no page index, so the host decides which page to move to.
	 */
	public interface OnExampleFragment {
        public void onLeftViewPressed();
        public void onRightViewPressed();
    }
}
