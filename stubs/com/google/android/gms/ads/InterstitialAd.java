// Stand-in for AdMob's interstitial ad: ad services are not rebuilt here. A load sends no traffic;
// it reports onAdLoaded on the main thread a second later, as a real load finishes later, and
// show() only logs that it was shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd
{
	private String adUnitId ;
	private AdListener listener ;

	public InterstitialAd (Context context) { }

	public void setAdUnitId (String adUnitId) { this.adUnitId = adUnitId ; }

	public void setAdListener (AdListener listener) { this.listener = listener ; }

	public void loadAd (AdRequest request)
	{
		new Handler (Looper.getMainLooper ()).postDelayed (new Runnable ()
		{
			public void run () { if (listener != null) listener.onAdLoaded () ; }
		}, 1000) ;
	}

	public void show () { Log.i ("InterstitialAd", "shown " + adUnitId) ; }
}
