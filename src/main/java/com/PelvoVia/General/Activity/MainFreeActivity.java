/*
 * Extends MainActivity with a banner ad and an interstitial ad. Both are created in onCreate only
 * when isInterruptedCreateActivity() is false, and the pause, resume and destroy hooks forward to
 * the banner under the same check, because mAdView is never assigned otherwise. An interstitial is
 * tried after every activity result and is shown at most once a minute; if it is not yet loaded, a
 * new load is requested instead.
 */
package com.PelvoVia.General.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainFreeActivity extends MainActivity {

	private InterstitialAd mInterstitialAd;
	private AdView mAdView;
	/**
	 * Time of the last interstitial shown, in epoch milliseconds; displayInterstitialAd compares
	 * it against a one-minute gap.
	 */
	private long mLastShowTimeAD = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        if (!isInterruptedCreateActivity()) {
			// Create and add the banner AD
	        initAdView();
	
	        //Межстраничная реклама
	        initInterstitialAd();
	        
	        // Starting the clock at creation means no interstitial appears during the first
	        // minute.
	        mLastShowTimeAD = System.currentTimeMillis();
        }
	}
	@Override
	public void onPause() {
        if (!isInterruptedCreateActivity()) {
		   mAdView.pause();
        }
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
        if (!isInterruptedCreateActivity()) {
		    mAdView.resume();
        }
	}

	@Override
	public void onDestroy() {
        if (!isInterruptedCreateActivity()) {
		    mAdView.destroy();
        }
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		displayInterstitialAd();
	}
	
    public void startSettingsActivity() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), CVRFreeSettingsActivity.class);
		// Started for result so that returning from settings reaches onActivityResult; request
		// code 1 is never checked there, so any result triggers a display attempt.
		startActivityForResult(intent, 1);
    }
    
	public void startSettingsActivityFilterCR() {
		Intent intent = new Intent(getApplicationContext(), CVRFreeSettingsActivity.class);
		intent.setAction("com.PelvoVia.General.Activity.action.ACTION_PREF_FILTER_CALL_RECORDER");
		// Started without a result, so coming back from the filter screen does not try to show an
		// interstitial.
		startActivity(intent);		
	}
	
	public void showInterstitialAd() {
		displayInterstitialAd();
	}
	
	private void initAdView() {
        //Баннер
		mAdView = new AdView(this);
		mAdView.setAdUnitId(getString(R.string.MY_AD_UNIT_ID_BANNER));
		mAdView.setAdSize(AdSize.SMART_BANNER);	

		// Place the Google AdView in the content view.
		LinearLayout layoutAD = (LinearLayout) findViewById(R.id.sl_llPlaceADView);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutAD.getLayoutParams();
		// 4 dp converted to pixels becomes the top and bottom margin; the cast requires the
		// container's parent to be a RelativeLayout.
		int px = Utils.convertDpToPixel(4, this);
		layoutParams.setMargins(0, px, 0, px);
		layoutAD.addView(mAdView);
		
	    // Initiate a generic request to load it with an ad.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	}
	
	private void initInterstitialAd() {
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.MY_AD_UNIT_ID_INTERSTITIAL));
		
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
			
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}
		});
		
		loadInterstitialAd();
	}

	public void displayInterstitialAd() {
		// When no ad is ready, a load is requested and nothing is shown this time; a later call
		// can show it once loaded.
		if (!mInterstitialAd.isLoaded()) {
			loadInterstitialAd();
		} else {
			// Example: last shown at time t, a call at t+30 s does nothing and the loaded ad
			// waits; a call at t+61 s shows it and resets the clock.
			if ((System.currentTimeMillis() - mLastShowTimeAD) > (1000 * 60)) {
				mLastShowTimeAD = System.currentTimeMillis();
				mInterstitialAd.show();
			}
		}
	}
	
	public void loadInterstitialAd() {
	    AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}
}
