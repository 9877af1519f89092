// Stand-in for the Play Games entry point: the games service is not rebuilt here. Its leaderboards
// live in memory for the app's life.
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games
{
	public static final Leaderboards Leaderboards = new Leaderboards () ;
}
