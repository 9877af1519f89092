// Stand-in for the Play Games status codes: the games service is not rebuilt here.
package com.google.android.gms.games;

public final class GamesStatusCodes
{
	public static final int STATUS_OK = 0 ;
}
