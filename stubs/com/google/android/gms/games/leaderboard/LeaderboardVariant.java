// Stand-in for the Play Games leaderboard variants: the games service is not rebuilt here. The
// in-memory board keeps one all-time public score a player, so the variant picks nothing.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant
{
	public static final int TIME_SPAN_ALL_TIME = 2 ;
	public static final int COLLECTION_PUBLIC  = 0 ;
}
