// Stand-in for AdMob's banner view: ad services are not rebuilt here. A plain, empty view that
// loads nothing and sends no traffic.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
	public AdView (Context context) { super (context) ; }

	public void setAdUnitId (String adUnitId) { }

	public void setAdSize (AdSize adSize) { }

	public void loadAd (AdRequest request) { }

	public void destroy () { }
}
