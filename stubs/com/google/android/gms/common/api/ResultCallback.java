// Stand-in for the Play services result callback: the games service is not rebuilt here.
package com.google.android.gms.common.api;

public interface ResultCallback <R>
{
	void onResult (R result) ;
}
