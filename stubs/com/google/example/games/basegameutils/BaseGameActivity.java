// Stand-in for the Play Games samples' BaseGameActivity: sign-in is not rebuilt here. A sign-in
// that the player starts succeeds at once, with no server asked; sign-out disconnects.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity
{
	private GoogleApiClient client ;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState) ;
		client = new GoogleApiClient () ;
	}

	public GoogleApiClient getApiClient () { return client ; }

	public void beginUserInitiatedSignIn ()
	{
		client.connect () ;
		onSignInSucceeded () ;
	}

	public void signOut () { client.disconnect () ; }

	public abstract void onSignInFailed () ;

	public abstract void onSignInSucceeded () ;
}
