// Stand-in for a Play services pending result: the games service is not rebuilt here. The result
// is known at once and handed to the callback on the main thread, as a real answer arrives later.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult <R>
{
	private final R result ;

	public PendingResult (R result) { this.result = result ; }

	public void setResultCallback (final ResultCallback <R> callback)
	{
		new Handler (Looper.getMainLooper ()).post (new Runnable ()
		{
			public void run () { callback.onResult (result) ; }
		}) ;
	}
}
