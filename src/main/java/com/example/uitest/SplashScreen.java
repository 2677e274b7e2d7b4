/*
 * Shows a frame animation while an interstitial ad loads, then moves on to MainActivity. Three
 * routes lead there: a 4-second fallback timer, the ad listener when loading fails or ads are off,
 * and onResume after any pause, such as one caused by a shown ad. The timer and onPause set
 * interstitialCanceled so a late ad is not shown, and isFinishing checks in the listener stop a
 * second launch.
 */
package com.example.uitest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import jarvis.android.tools.jarvis_app.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {

	InterstitialAd mInterstitialAd;
	Timer waitTimer;
	public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	public static final String TEST_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	
	boolean interstitialCanceled = false;
	boolean userLeftApp = false;

	public SplashScreen() {
		LocalUtils.updateConfig(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		ImageView waitingAnimation = (ImageView) findViewById(R.id.loading_animation);
		final AnimationDrawable frameAnimation = (AnimationDrawable) waitingAnimation.getDrawable();
		// Posting starts the animation after the view is attached rather than inside onCreate.
		waitingAnimation.post(new Runnable() {
			@Override
			public void run() {
				frameAnimation.start();
			}
		});

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(AD_UNIT_ID);

		mInterstitialAd.setAdListener(new InterstitialAdListener());

		final AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);

		waitTimer = new Timer();
		// Runs on the Timer's own thread, so the launch is handed to the UI thread; listener
		// callbacks cancel it.
		waitTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						interstitialCanceled = true;
						Intent i = new Intent(SplashScreen.this, MainActivity.class);
						startActivity(i);
						finish();
					}
				});
			}
		} , 4000);
	}

	private class InterstitialAdListener extends AdListener {

		@Override
		public void onAdLoaded() {
			// Cancelled so the fallback does not launch MainActivity over the ad.
			waitTimer.cancel();
			userLeftApp = false;
			if (mInterstitialAd.isLoaded() && !interstitialCanceled) {
				if (MainActivity.showAd) {
					FlurryAgent.logEvent("interstitial_ad_shown");
					mInterstitialAd.show();
				}
			}
			// When ads are off, the app moves on at once, unless it has already. When an ad is
			// shown, onResume handles the move to MainActivity later.
			if (!MainActivity.showAd && !isFinishing()) {
				Intent i = new Intent(SplashScreen.this, MainActivity.class);
				startActivity(i);
				finish();
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			waitTimer.cancel();
			// The fallback timer may have moved on to MainActivity already.
			if (isFinishing())
				return;
			Intent i = new Intent(SplashScreen.this, MainActivity.class);
			startActivity(i);
			finish();
		}

		@Override
		public void onAdOpened() {
			waitTimer.cancel();
		}

		@Override
		public void onAdClosed() {

		}

		@Override
		public void onAdLeftApplication() {
			userLeftApp = true;
			waitTimer.cancel();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Marks the ad as cancelled and stops the timer, so the next onResume moves on to
		// MainActivity.
		interstitialCanceled = true;
		waitTimer.cancel();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// An ad still loaded with ads on is shown again; otherwise a past pause or timeout leads
		// to MainActivity. The first resume after onCreate, with neither, does nothing.
		if (mInterstitialAd.isLoaded() && MainActivity.showAd) {
			mInterstitialAd.show();
		} else if (interstitialCanceled) {
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
			finish();
		}
	}
}
