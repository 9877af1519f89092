/*
 * Robolectric tests that drive the Main activity through its menu, round, result and back-press
 * paths by clicking its views, dropping cars and pickups onto the hero and advancing the main
 * looper one millisecond at a time. launch sets the shared controller and main fields, and every
 * other helper reads them, so each test calls launch first, or builds the activity itself as
 * noNetworkNoAds does. With the Choreographer paused at a 1 ms frame delay, frame work runs only
 * as idle moves the clock. The asserts assume a 320 by 470 pixel game area and read the saved best
 * score and mute flag back from preferences.
 */
package leo.epsilon.gondal.SpeedyRide;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	ActivityController <Main> controller ;
	Main main ;

	@Before
	public void registerMusic ()
	{
		// Gives every media source a 2000 ms clip with no preparation delay, so the activity's
		// music player can be prepared and played under Robolectric before launch runs.
		ShadowMediaPlayer.setMediaInfoProvider ((DataSource source) -> new ShadowMediaPlayer.MediaInfo (2000, 0)) ;
	}

	Main launch ()
	{
		// setup takes the activity through create, start and resume, so the menu and music are
		// live when launch returns.
		controller = Robolectric.buildActivity (Main.class).setup () ;
		// Paused with a 1 ms frame delay, frame callbacks run only as idle advances the looper, at
		// about one frame per millisecond, which makes timings such as idle (4100) repeatable.
		ShadowChoreographer.setPaused (true) ;
		ShadowChoreographer.setFrameDelay (Duration.ofMillis (1)) ;
		return main = controller.get () ;
	}

	void idle (long ms)
	{
		// Stepping one millisecond at a time lets each frame and delayed post due in that
		// millisecond run before the clock moves on.
		for (long i = 0; i < ms; i++) shadowOf (getMainLooper ()).idleFor (Duration.ofMillis (1)) ;
	}

	View view (int id) { return main.findViewById (id) ; }

	String text (int id) { return ((TextView) view (id)).getText ().toString () ; }

	/**
	 * The asserts expect 0.2 while sound is on and 0 when muted or paused.
	 */
	float volume () { return shadowOf (main.music_player).getLeftVolume () ; }

	/** Starts a round with a button, then parks the cars and pickups beside the road. */
	void startRound (int button)
	{
		// Moving the views to x = -10000 keeps them off the road sideways while their y still
		// scrolls, so nothing collides until a test places one on the hero.
		view (button).performClick () ;
		for (View v : main.cars)  v.setX (-10000) ;
		for (View v : main.coins) v.setX (-10000) ;
		for (View v : main.times) v.setX (-10000) ;
	}

	/** Puts a view where the hero is and lets two frames run. */
	void hitHero (View v)
	{
		v.setX (view (R.id.hero).getX ()) ;
		v.setY (view (R.id.hero).getY ()) ;
		// 20 ms gives the frame-driven collision check time to see the overlap.
		idle (20) ;
	}

	/** Crashes into car0 and waits for the result. */
	void crash ()
	{
		hitHero (main.cars.get (0)) ;
		// Together with the 20 ms in hitHero this waits 3100 ms after the hit, just past the 2900
		// to 3100 ms window in which crashShowsExplosionThenResultOnce sees the result appear.
		idle (3080) ;
	}

	/**
	 * Reads the saved best score under the "score" key, or 0 when none is stored.
	 */
	int best () { return main.preferences.getInt ("score", 0) ; }

	@Test
	public void launchShowsMenu ()
	{
		launch () ;

		assertEquals (View.VISIBLE, view (R.id.main).getVisibility ()) ;
		assertNotEquals (View.VISIBLE, view (R.id.game).getVisibility ()) ;
		assertNotEquals (View.VISIBLE, view (R.id.result).getVisibility ()) ;

		assertTrue (main.music_player.isPlaying ()) ;
		assertTrue (main.music_player.isLooping ()) ;
		assertEquals (0.2f, volume (), 0.001f) ;

		// The timer and result texts must share one custom typeface rather than the default.
		Typeface typeface = ((TextView) view (R.id.txt_time)).getTypeface () ;
		assertNotEquals (Typeface.DEFAULT, typeface) ;
		assertSame (typeface, ((TextView) view (R.id.txt_result)).getTypeface ()) ;

		assertEquals ((int) main.DpToPx (32), view (R.id.hero).getWidth ()) ;
		assertEquals ((int) main.DpToPx (150), view (R.id.explode).getHeight ()) ;
		ViewGroup admob = (ViewGroup) view (R.id.admob) ;
		assertEquals (1, admob.getChildCount ()) ;
		assertTrue (admob.getChildAt (0) instanceof AdView) ;
		View decor = main.getWindow ().getDecorView () ;
		// The navigation bar starts hidden; after the system clears the flags, the visibility
		// listener must hide it again.
		assertNotEquals (0, decor.getSystemUiVisibility () & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) ;
		decor.setSystemUiVisibility (0) ;
		decor.dispatchSystemUiVisibilityChanged (0) ;
		assertNotEquals ("hidden again when the system shows it", 0, decor.getSystemUiVisibility () & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) ;
	}

	@Test
	public void noNetworkNoAds ()
	{
		controller = Robolectric.buildActivity (Main.class) ;
		// The connectivity shadow is changed before setup, so onCreate already sees no active
		// network and adds no banner.
		shadowOf ((ConnectivityManager) controller.get ().getSystemService (Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo (null) ;
		controller.setup () ;
		main = controller.get () ;

		assertEquals (0, ((ViewGroup) view (R.id.admob)).getChildCount ()) ;
		startRound (R.id.btn_start) ;
		crash () ;
		// 1100 ms outlasts the one-second interstitial load, so a shown ad would have logged under
		// the "InterstitialAd" tag by now.
		idle (1100) ;
		assertTrue (ShadowLog.getLogsForTag ("InterstitialAd").isEmpty ()) ;
		controller.pause ().stop ().destroy () ;
	}

	@Test
	public void startRoundFromMenuAndResult ()
	{
		launch () ;
		startRound (R.id.btn_start) ;

		assertEquals (View.VISIBLE, view (R.id.game).getVisibility ()) ;
		assertEquals (View.GONE, view (R.id.main).getVisibility ()) ;
		assertEquals ("20", text (R.id.txt_time)) ;
		assertEquals (0, main.score) ;
		for (int i = 0; i < 3; i++)
		{
			assertTrue (main.cars.get (i).getY () < 0) ;
			assertTrue (main.coins.get (i).getY () < 0) ;
			assertTrue (main.times.get (i).getY () < 0) ;
		}
		View hero = view (R.id.hero) ;
		// With a 320 px wide area the hero starts centred: x = (320 - width) / 2.
		assertEquals ((320 - hero.getWidth ()) / 2, hero.getX (), 0.01f) ;
		// The hero sits 160 dp above the bottom of the 470 px area.
		assertEquals (470 - main.DpToPx (160), hero.getY (), 0.01f) ;
		assertEquals (1f, view (R.id.controls).getAlpha (), 0.001f) ;

		// 4100 ms covers four whole seconds of the clock, 20 down to 16, with 100 ms to spare; the
		// controls hint has faded out by then.
		idle (4100) ;
		assertEquals ("16", text (R.id.txt_time)) ;
		assertEquals (0f, view (R.id.controls).getAlpha (), 0.001f) ;

		crash () ;
		assertEquals (View.VISIBLE, view (R.id.result).getVisibility ()) ;
		// btn_start2 on the result screen must reset the hero, the play toggle and the clock as
		// btn_start does.
		startRound (R.id.btn_start2) ;
		assertEquals (View.VISIBLE, view (R.id.game).getVisibility ()) ;
		assertEquals (View.VISIBLE, hero.getVisibility ()) ;
		assertTrue (((ToggleButton) view (R.id.btn_play)).isChecked ()) ;
		assertEquals ("20", text (R.id.txt_time)) ;
	}

	@Test
	public void throttleBrakeAndSteeringWithinLanes ()
	{
		launch () ;
		startRound (R.id.btn_start) ;
		View hero = view (R.id.hero) ;
		float centre = hero.getX () ;

		idle (500) ;
		// After 500 ms of driving, speed_y has reached its cap of 8 dp per frame.
		assertEquals (main.DpToPx (8), main.speed_y, 0.001f) ;

		view (R.id.btn_break).setPressed (true) ;
		idle (1000) ;
		// Holding brake for a second brings speed_y to exactly 0, and at that speed left steering
		// leaves x unchanged.
		assertEquals (0f, main.speed_y, 0f) ;
		view (R.id.btn_left).setPressed (true) ;
		idle (200) ;
		assertEquals ("a stopped car does not steer", centre, hero.getX (), 0f) ;

		view (R.id.btn_break).setPressed (false) ;
		idle (3000) ;
		// Steering left stops at the left lane limit, 75 dp left of the centre line at x = 160,
		// and the hero tilts left.
		assertEquals (160 - main.DpToPx (75), hero.getX (), 0.01f) ;
		assertTrue (hero.getRotation () < 0) ;

		view (R.id.btn_left).setPressed (false) ;
		view (R.id.btn_right).setPressed (true) ;
		idle (3000) ;
		// The right limit places the hero's right edge 75 dp right of the centre line, so x = 160
		// - width + 75 dp.
		assertEquals (160 - hero.getWidth () + main.DpToPx (75), hero.getX (), 0.01f) ;
		assertTrue (hero.getRotation () > 0) ;
	}

	@Test
	public void roadStripsWrapWithNoGap ()
	{
		launch () ;
		startRound (R.id.btn_start) ;
		for (int t = 0; t < 30; t++)
		{
			idle (100) ;
			// Sorting the three strips by y each 100 ms checks that, after any wrap, they still
			// cover from y <= 0 to y >= 470 with each strip starting exactly where the one above
			// ends.
			List <View> strips = new ArrayList <> (List.of (view (R.id.road0), view (R.id.road1), view (R.id.road2))) ;
			strips.sort (Comparator.comparing (View::getY)) ;
			assertTrue (strips.get (0).getY () <= 0) ;
			assertTrue (strips.get (2).getY () + strips.get (2).getHeight () >= 470) ;
			for (int i = 1; i < 3; i++)
				assertEquals (strips.get (i - 1).getY () + strips.get (i - 1).getHeight (), strips.get (i).getY (), 0.01f) ;
		}
	}

	@Test
	public void passedCarsComeBackWithAnUnusedSpeed ()
	{
		launch () ;
		startRound (R.id.btn_start) ;
		Set <Integer> carImages = Set.of (R.drawable.car0, R.drawable.car1, R.drawable.car2, R.drawable.car3, R.drawable.car4, R.drawable.car5) ;
		for (int n = 0; n < 20; n++)
		{
			ImageView car = main.cars.get (n % 3) ;
			// Even n pushes the car 110 dp below the bottom edge; odd n puts it 10 px above -705,
			// that is -470 * 1.5, so both sides of the road must trigger a respawn.
			car.setY (n % 2 == 0 ? 470 + main.DpToPx (110) : -470 * 1.5f - 10) ;
			idle (10) ;
			// A respawned car must land between -705 and -235, one and a half to half a screen
			// above the top.
			assertTrue (car.getY () >= -470 * 1.5f && car.getY () <= -470 * 0.5f) ;
			assertTrue (carImages.contains (shadowOf (car.getDrawable ()).getCreatedFromResId ())) ;
			// After each respawn the three cars still hold three distinct speeds.
			assertEquals (3, new HashSet <> (main.cars_speed).size ()) ;
		}
	}

	@Test
	public void coinScoresFiveAndComesBack ()
	{
		launch () ;
		startRound (R.id.btn_start) ;
		View coin = main.coins.get (1) ;
		hitHero (coin) ;
		assertEquals (View.GONE, coin.getVisibility ()) ;
		// One coin adds 5 to a score of 0.
		assertEquals (5, main.score) ;

		// 470 + 51 dp is below the bottom edge, which makes the collected coin reappear above the
		// top and visible again.
		coin.setY (470 + main.DpToPx (51)) ;
		idle (10) ;
		assertEquals (View.VISIBLE, coin.getVisibility ()) ;
		assertTrue (coin.getY () < 0) ;
	}

	@Test
	public void timePickupAddsTenSeconds ()
	{
		launch () ;
		startRound (R.id.btn_start) ;
		View time = main.times.get (2) ;
		hitHero (time) ;
		assertEquals (View.GONE, time.getVisibility ()) ;
		// A time pickup takes the clock from 20 to 30.
		assertEquals ("30", text (R.id.txt_time)) ;
	}

	@Test
	public void crashShowsExplosionThenResultOnce ()
	{
		launch () ;
		startRound (R.id.btn_start) ;
		// The 50 ms lets the round run a few frames before the hit.
		idle (50) ;
		View hero = view (R.id.hero), explode = view (R.id.explode) ;
		hitHero (main.cars.get (0)) ;

		assertEquals (View.GONE, hero.getVisibility ()) ;
		assertEquals (View.GONE, view (R.id.btn_play).getVisibility ()) ;
		// The explosion is centred on the hero to within 1 px on both axes.
		assertEquals (hero.getX () + hero.getWidth () / 2f, explode.getX () + explode.getWidth () / 2f, 1f) ;
		assertEquals (hero.getY () + hero.getHeight () / 2f, explode.getY () + explode.getHeight () / 2f, 1f) ;
		assertEquals (main.getString (R.string.game_over), text (R.id.mess)) ;
		assertEquals (View.VISIBLE, view (R.id.mess).getVisibility ()) ;

		// At 2900 ms after the hit the game screen still shows; by 3100 ms the result has replaced
		// it.
		idle (2900) ;
		assertEquals (View.VISIBLE, view (R.id.game).getVisibility ()) ;
		idle (200) ;
		assertEquals (View.VISIBLE, view (R.id.result).getVisibility ()) ;

		view (R.id.btn_home).performClick () ;
		// 22000 ms outlasts the 20 s clock, so a timer left running by the crashed round would
		// show a second result or a time-up screen.
		idle (22000) ;
		assertEquals ("no time-up or second result follows", View.VISIBLE, view (R.id.main).getVisibility ()) ;
	}

	@Test
	public void timeUpStopsTheRound ()
	{
		launch () ;
		startRound (R.id.btn_start) ;
		// 20005 ms is just past the 20 s round, so the time-up message is shown, the play toggle
		// is hidden and the road stops scrolling.
		idle (20005) ;
		assertEquals (main.getString (R.string.time), text (R.id.mess)) ;
		assertEquals (View.GONE, view (R.id.btn_play).getVisibility ()) ;
		float road = view (R.id.road0).getY () ;
		idle (100) ;
		assertEquals (road, view (R.id.road0).getY (), 0f) ;
		idle (3000) ;
		assertEquals (View.VISIBLE, view (R.id.result).getVisibility ()) ;
	}

	@Test
	public void resultKeepsOnlyANewBest ()
	{
		launch () ;
		// A stored best of 1000 beats this round's 0, so both the text and the preference keep
		// 1000.
		main.editor.putInt ("score", 1000).commit () ;
		startRound (R.id.btn_start) ;
		crash () ;
		assertEquals (main.getString (R.string.score) + " 0", text (R.id.txt_result)) ;
		assertEquals (main.getString (R.string.high_score) + " 1000", text (R.id.txt_high_result)) ;
		assertEquals (1000, best ()) ;
		view (R.id.result).performClick () ;
		assertEquals (View.VISIBLE, view (R.id.main).getVisibility ()) ;

		// The stored best drops to 3 so one coin, worth 5, makes a new best that a relaunch must
		// read back.
		main.editor.putInt ("score", 3).commit () ;
		startRound (R.id.btn_start) ;
		hitHero (main.coins.get (0)) ;
		crash () ;
		assertEquals (main.getString (R.string.high_score) + " 5", text (R.id.txt_high_result)) ;
		view (R.id.btn_home).performClick () ;
		assertEquals (View.VISIBLE, view (R.id.main).getVisibility ()) ;

		controller.pause ().stop ().destroy () ;
		launch () ;
		assertEquals (5, best ()) ;
	}

	@Test
	public void interstitialShowsOnlyOnTheResult ()
	{
		launch () ;
		startRound (R.id.btn_start) ;
		crash () ;
		// 1100 ms outlasts the one-second ad load, so exactly one interstitial has been shown on
		// the result.
		idle (1100) ;
		assertEquals (1, ShadowLog.getLogsForTag ("InterstitialAd").size ()) ;

		startRound (R.id.btn_start2) ;
		crash () ;
		// The next round starts before the second load's one-second delay ends, so that load must
		// not show an ad.
		startRound (R.id.btn_start2) ;
		idle (1100) ;
		assertEquals ("not shown once a new round has started", 1, ShadowLog.getLogsForTag ("InterstitialAd").size ()) ;
	}

	@Test
	public void pauseFreezesClockAndCars ()
	{
		launch () ;
		startRound (R.id.btn_start) ;
		idle (1500) ;
		// Unchecking play must freeze both the clock text and car0's y for the whole 3000 ms.
		view (R.id.btn_play).performClick () ;
		assertFalse (((ToggleButton) view (R.id.btn_play)).isChecked ()) ;
		String time = text (R.id.txt_time) ;
		float car = main.cars.get (0).getY () ;
		idle (3000) ;
		assertEquals (time, text (R.id.txt_time)) ;
		assertEquals (car, main.cars.get (0).getY (), 0f) ;

		view (R.id.btn_play).performClick () ;
		idle (1000) ;
		assertNotEquals (time, text (R.id.txt_time)) ;
		assertNotEquals (car, main.cars.get (0).getY (), 0f) ;
	}

	@Test
	public void soundToggleIsSaved ()
	{
		launch () ;
		// The first click mutes, and the button then offers to turn sound back on; the relaunch
		// checks that the choice was saved.
		view (R.id.btn_sound).performClick () ;
		assertEquals (main.getString (R.string.btn_sound), text (R.id.btn_sound)) ;
		assertEquals (0f, volume (), 0f) ;

		controller.pause ().stop ().destroy () ;
		launch () ;
		assertEquals (main.getString (R.string.btn_sound), text (R.id.btn_sound)) ;
		assertEquals (0f, volume (), 0f) ;

		view (R.id.btn_sound).performClick () ;
		assertEquals (main.getString (R.string.btn_mute), text (R.id.btn_sound)) ;
		assertEquals (0.2f, volume (), 0.001f) ;
		// The default of true makes this prove that false was actually written.
		assertFalse (main.preferences.getBoolean ("mute", true)) ;
	}

	@Test
	public void signInAndOut ()
	{
		launch () ;
		view (R.id.btn_sign).performClick () ;
		assertTrue (main.getApiClient ().isConnected ()) ;
		assertEquals (main.getString (R.string.btn_sign_out), text (R.id.btn_sign)) ;
		view (R.id.btn_sign).performClick () ;
		assertFalse (main.getApiClient ().isConnected ()) ;
		assertEquals (main.getString (R.string.btn_sign_in), text (R.id.btn_sign)) ;
	}

	/** The in-memory leaderboard lives on between tests: only this test submits to it. */
	@Test
	public void leaderboardSyncsTheBest ()
	{
		launch () ;
		String id = main.getString (R.string.leaderboard_id) ;
		main.editor.putInt ("score", 100).commit () ;
		// The leaderboard button signs in and opens the board with request code 9999; the board
		// holds no score yet, so the local best stays 100.
		view (R.id.btn_leaderboard).performClick () ;
		idle (10) ;
		ShadowActivity.IntentForResult board = shadowOf (main).getNextStartedActivityForResult () ;
		assertEquals (9999, board.requestCode) ;
		assertEquals (id, board.intent.getStringExtra (Leaderboards.EXTRA_LEADERBOARD_ID)) ;
		assertEquals (100, best ()) ;
		assertEquals (main.getString (R.string.btn_sign_out), text (R.id.btn_sign)) ;

		// The board keeps the higher of its scores, so after 500 is submitted, signing out and in
		// again loads 500, which beats the local 100.
		Games.Leaderboards.submitScore (main.getApiClient (), id, 500) ;
		view (R.id.btn_sign).performClick () ;
		view (R.id.btn_sign).performClick () ;
		// 10 ms lets the posted score callback run on the main looper.
		idle (10) ;
		assertEquals ("a higher score on the board becomes the best", 500, best ()) ;
		assertNull ("only the leaderboard button opens the board", shadowOf (main).getNextStartedActivityForResult ()) ;

		// With 900 stored locally, the board's 500 is lower and must not replace it.
		main.editor.putInt ("score", 900).commit () ;
		view (R.id.btn_sign).performClick () ;
		view (R.id.btn_sign).performClick () ;
		idle (10) ;
		assertEquals ("a lower one does not", 900, best ()) ;

		startRound (R.id.btn_start) ;
		crash () ;
		// Clearing the local best to 0 means the 900 read back after sign-in can only have come
		// from the board.
		main.editor.putInt ("score", 0).commit () ;
		view (R.id.btn_sign).performClick () ;
		view (R.id.btn_sign).performClick () ;
		idle (10) ;
		assertEquals ("the round's end submitted the best", 900, best ()) ;
	}

	@Test
	public void backAndExit ()
	{
		launch () ;
		startRound (R.id.btn_start) ;
		idle (100) ;
		// Back during a round returns to the menu, and the clock and road must stay frozen
		// afterwards.
		main.onBackPressed () ;
		assertEquals (View.VISIBLE, view (R.id.main).getVisibility ()) ;
		String time = text (R.id.txt_time) ;
		float road = view (R.id.road0).getY () ;
		idle (1500) ;
		assertEquals (time, text (R.id.txt_time)) ;
		assertEquals (road, view (R.id.road0).getY (), 0f) ;

		startRound (R.id.btn_start) ;
		hitHero (main.cars.get (0)) ;
		main.onBackPressed () ;
		// 3500 ms outlasts the 3100 ms a crash needs to show its result, so a result still pending
		// from the left round would appear here.
		idle (3500) ;
		assertEquals ("no result after leaving a crashed round", View.VISIBLE, view (R.id.main).getVisibility ()) ;

		startRound (R.id.btn_start) ;
		crash () ;
		// At the result, the first back goes to the menu and only a second back finishes the
		// activity.
		main.onBackPressed () ;
		assertEquals (View.VISIBLE, view (R.id.main).getVisibility ()) ;
		assertFalse (main.isFinishing ()) ;
		main.onBackPressed () ;
		assertTrue (main.isFinishing ()) ;

		launch () ;
		view (R.id.btn_exit).performClick () ;
		assertTrue (main.isFinishing ()) ;
	}

	@Test
	public void backgroundSilencesMusic ()
	{
		launch () ;
		// Pausing the activity silences the music and resuming restores 0.2, unless the player
		// muted it.
		controller.pause () ;
		assertEquals (0f, volume (), 0f) ;
		controller.resume () ;
		assertEquals (0.2f, volume (), 0.001f) ;

		view (R.id.btn_sound).performClick () ;
		controller.pause () ;
		controller.resume () ;
		assertEquals (0f, volume (), 0f) ;

		controller.pause ().stop ().destroy () ;
		// Destroying the activity releases the player, which leaves it in the END state.
		assertEquals (ShadowMediaPlayer.State.END, shadowOf (main.music_player).getState ()) ;
	}
}
