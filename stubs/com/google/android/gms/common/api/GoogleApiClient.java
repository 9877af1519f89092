// Stand-in for the Play services client: sign-in is not rebuilt here. It is connected between a
// sign-in that the player starts and the next sign-out, and asks no server.
package com.google.android.gms.common.api;

public class GoogleApiClient
{
	private boolean connected ;

	public boolean isConnected () { return connected ; }

	public void connect () { connected = true ; }

	public void disconnect () { connected = false ; }
}
