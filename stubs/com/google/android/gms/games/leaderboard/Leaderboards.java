// Stand-in for the Play Games leaderboards: the games service is not rebuilt here. It keeps, in
// memory for the app's life, the best score submitted to each leaderboard id. The leaderboard's
// own screen belongs to the Play Games app; its intent only names the leaderboard.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards
{
	public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id" ;

	private final Map <String, Long> best = new HashMap <String, Long> () ;

	public void submitScore (GoogleApiClient client, String leaderboardId, long score)
	{
		Long old = best.get (leaderboardId) ;
		if (old == null || score > old) best.put (leaderboardId, score) ;
	}

	public Intent getLeaderboardIntent (GoogleApiClient client, String leaderboardId)
	{
		return new Intent ("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra (EXTRA_LEADERBOARD_ID, leaderboardId) ;
	}

	public PendingResult <LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore (GoogleApiClient client,
			String leaderboardId, int timeSpan, int collection)
	{
		Long score = best.get (leaderboardId) ;
		return new PendingResult <LoadPlayerScoreResult> (new LoadPlayerScoreResult (score == null ? null : new LeaderboardScore (score))) ;
	}

	public static class LoadPlayerScoreResult
	{
		private final LeaderboardScore score ;

		LoadPlayerScoreResult (LeaderboardScore score) { this.score = score ; }

		public Status getStatus () { return new Status (GamesStatusCodes.STATUS_OK) ; }

		/** Null when the player has no score on the leaderboard. */
		public LeaderboardScore getScore () { return score ; }
	}
}
