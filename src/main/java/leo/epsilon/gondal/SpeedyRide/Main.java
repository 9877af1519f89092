/*
 * Runs a lane-based top-down driving game inside one activity that switches between three layout
 * sections: main menu, game and result. START resets state, places the sprites and kicks off three
 * runnables on one handler: MOVE advances the frame about every 10 ms, TIMER counts seconds down,
 * and STOP moves to the result section. Both a crash in MOVE and time running out in TIMER
 * schedule STOP three seconds later. Shared preferences hold the "mute" flag and the best "score",
 * which is also exchanged with a Play Games leaderboard. AdMob banner and interstitial ads load
 * only when a network is active.
 */
package leo.epsilon.gondal.SpeedyRide;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Main extends BaseGameActivity
{

	//@formatter:off

	final Handler   	handler     = new   Handler ()     ;

	ImageView     	 	hero        ;
	ImageView     		road0       ;
	ImageView     		road1       ;
	ImageView     		road2       ;
	ImageView     		explode     ;
	/**
	 * Stays null when no network was active in onCreate, which is why onDestroy checks it before
	 * destroying.
	 */
	AdView        		adMob_smart ;
   InterstitialAd 	adMob_interstitial ;
	MediaPlayer   		music_player      ;
	SoundPool     		sound_pool  ;
	SharedPreferences preferences ;
	Editor			      editor  ;
	AnimationDrawable anim_explode ;
	ObjectAnimator anim_controls ;

	/**
	 * The three lists share an index: entry i of each is lane i, placed left, centre and right in
	 * START, and MOVE walks them together.
	 */
	final List <ImageView> cars  = new ArrayList <ImageView> () ;
	final List <ImageView> times = new ArrayList <ImageView> () ;
	final List <ImageView> coins = new ArrayList <ImageView> () ;
	/**
	 * Parallel to cars; holds each car's own upward speed in pixels per frame, filled by
	 * random_car.
	 */
	final List <Float> cars_speed = new ArrayList <Float> ();

	/**
	 * Pixels per frame; a positive speed_y scrolls road and objects downward, which reads as the
	 * hero driving forward.
	 */
	float speed_x  ;
	float speed_y  ;

	int time_left  ;
	int score      ;

	int screen_width   ;
	int screen_height  ;
	/**
	 * Set by the play toggle; MOVE and TIMER keep rescheduling while paused but skip their work.
	 */
	boolean game_paused ;

	/**
	 * Cleared in onPause and set in onResume; every sound effect checks it with the mute flag so
	 * nothing plays in the background.
	 */
	boolean isForeground = true ;
   /**
    * Set before a sign-in started from the leaderboard button, so that onSignInSucceeded opens the
    * leaderboard once; cleared on success or failure.
    */
   boolean show_leaderboard ;

	/**
	 * SoundPool sample ids returned by load_sound; an id stays 0 if loading threw before reaching
	 * it.
	 */
	int snd_coin  ;
	int snd_explode   ;
	int snd_game_over ;
	int snd_go        ;
	int snd_result    ;
	int snd_time      ;
	int snd_time_up   ;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{

		super.onCreate (savedInstanceState) ;

		setContentView (R.layout.main) ;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

      preferences =  PreferenceManager.getDefaultSharedPreferences(this);
      editor =  preferences.edit ();

      // The banner is added before the views are looked up; it goes into the admob container only
      // if a network is active.
      if (show_admob_smart) add_admob_smart();

		hero   = (ImageView) findViewById (R.id.hero  ) ;
		road0  = (ImageView) findViewById (R.id.road0 ) ;
		road1  = (ImageView) findViewById (R.id.road1 ) ;
		road2  = (ImageView) findViewById (R.id.road2 ) ;
		explode= (ImageView) findViewById (R.id.explode ) ;

		// Looping background track read from assets; any failure is swallowed, leaving the game
		// silent but running.
		music_player=new MediaPlayer () ;

		try
		{

			AssetFileDescriptor assetFileDescriptor = getAssets ().openFd ("snd_bg.mp3") ;
			music_player.setDataSource (assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength()) ;
			assetFileDescriptor.close () ;
			music_player.setAudioStreamType (AudioManager.STREAM_MUSIC) ;

			music_player.setLooping (true ) ;
			// Starts at zero volume; the mute check below raises it to 0.2 only when sound is on.
			music_player.setVolume (0,0) ;
			music_player.prepare () ;
			music_player.start () ;

		} catch (Exception e) { }

		// When muted, the button shows the btn_sound label (the label for turning sound back on);
		// otherwise it keeps its layout text.
		if (preferences.getBoolean ("mute", false)) ((Button) findViewById (R.id.btn_sound)).setText (getString (R.string.btn_sound)) ;
		else                                              music_player.setVolume (0.2f, 0.2f) ;

		// At most three effects play at once; more requests drop the lowest priority stream.
		sound_pool=new SoundPool (3, AudioManager.STREAM_MUSIC, 0) ;
		try
		{

			snd_result  = load_sound ("snd_result.mp3") ;
			snd_explode = load_sound ("snd_explode.mp3") ;
			snd_coin    = load_sound ("snd_coin.mp3") ;
			snd_time    = load_sound ("snd_time.mp3") ;
			snd_time_up = load_sound ("snd_time_up.mp3") ;
			snd_game_over = load_sound ("snd_game_over.mp3") ;
			snd_go      = load_sound ("snd_go.mp3") ;
		}
		catch (IOException e) { }

      // Whenever the system bars reappear, immersive mode is requested again.
      findViewById (R.id.all).setOnSystemUiVisibilityChangeListener (
            new View.OnSystemUiVisibilityChangeListener () {
            				@Override
            				public void onSystemUiVisibilityChange (int visibility) {
         	   						hide_navigation_bar () ;
               }
            }) ;

		cars.add  ( (ImageView) findViewById (R.id.car0 )) ;
      cars.add  ( (ImageView) findViewById (R.id.car1 )) ;
      cars.add  ( (ImageView) findViewById (R.id.car2 )) ;

		// Placeholders so cars_speed.set(i) in random_car has a slot to overwrite.
		cars_speed.add (0f) ;
		cars_speed.add (0f) ;
		cars_speed.add (0f) ;

      times.add ( (ImageView) findViewById (R.id.time0)) ;
      times.add ( (ImageView) findViewById (R.id.time1)) ;
      times.add ( (ImageView) findViewById (R.id.time2)) ;

      coins.add ( (ImageView) findViewById (R.id.coin0)) ;
      coins.add ( (ImageView) findViewById (R.id.coin1)) ;
      coins.add ( (ImageView) findViewById (R.id.coin2)) ;

		// The explosion animation runs from creation; START parks its view off screen and a crash
		// restarts it.
		anim_explode = (AnimationDrawable) getResources().getDrawable(R.drawable.explode) ;
		explode.setImageDrawable(anim_explode) ;

		anim_explode.start() ;

		Typeface typeface = Typeface.createFromAsset( getAssets (), "CooperBlack.otf" );
		((TextView) findViewById (R.id.txt_result     )).setTypeface ( typeface );
		((TextView) findViewById (R.id.txt_high_result)).setTypeface ( typeface );
		((TextView) findViewById (R.id.txt_time       )).setTypeface ( typeface );
		((TextView) findViewById (R.id.mess           )).setTypeface ( typeface );

		// Sizes are set here, but view widths and positions are read only in START, after layout
		// has run.
		SCALE () ;

	}

	/**
	 * Unitless factors; MOVE passes max_speed and max_turn through DpToPx to get pixels per frame,
	 * and added_time is seconds gained per clock pickup.
	 */
	final float max_speed = 8 ;
	final float max_turn  = 1 ;
	final float max_rotation = 3 ;
	final int   added_time = 10 ;
	final boolean show_admob_smart = true ;
   final boolean show_admob_interstitial = true ;

	/**
	 * Sizes every game view with DpToPx so the layout scales with the longer screen side, then
	 * rewrites text sizes in pixels.
	 */
	void SCALE ()
	{

		((LayoutParams) findViewById (R.id.btn_play ).getLayoutParams ()).width  = (int)  DpToPx ( 50f) ;
		((LayoutParams) findViewById (R.id.btn_play ).getLayoutParams ()).height = (int)  DpToPx ( 50f) ;
		((LayoutParams) findViewById (R.id.btn_play ).getLayoutParams ()).setMargins(0, (int) DpToPx ( 7f), (int) DpToPx (7), 0) ;
		// Setting the params object back is what requests a new layout after its margins changed.
		findViewById (R.id.btn_play ).setLayoutParams (findViewById (R.id.btn_play ).getLayoutParams ()) ;

		findViewById (R.id.road_back).getLayoutParams ().width  = (int) DpToPx (498f) ;

		road0.getLayoutParams ().width  = (int) DpToPx (498f) ;
		road0.getLayoutParams ().height = (int) DpToPx (340f) ;

		road1.getLayoutParams ().width  = (int) DpToPx (498f) ;
		road1.getLayoutParams ().height = (int) DpToPx (340f) ;

		road2.getLayoutParams ().width  = (int) DpToPx (498f) ;
		road2.getLayoutParams ().height = (int) DpToPx (340f) ;

		findViewById (R.id.hero).getLayoutParams ().width  = (int) DpToPx (32f) ;
		findViewById (R.id.hero).getLayoutParams ().height = (int) DpToPx (55f) ;

		findViewById (R.id.car0).getLayoutParams ().width  = (int) DpToPx (32f) ;
		findViewById (R.id.car0).getLayoutParams ().height = (int) DpToPx (70f) ;

		findViewById (R.id.car1).getLayoutParams ().width  = (int) DpToPx (32f) ;
		findViewById (R.id.car1).getLayoutParams ().height = (int) DpToPx (70f) ;

		findViewById (R.id.car2).getLayoutParams ().width  = (int) DpToPx (32f) ;
		findViewById (R.id.car2).getLayoutParams ().height = (int) DpToPx (70f) ;

		findViewById (R.id.explode).getLayoutParams ().width  = (int) DpToPx (150f) ;
		findViewById (R.id.explode).getLayoutParams ().height = (int) DpToPx (150f) ;

		findViewById (R.id.coin0).getLayoutParams ().width  = (int) DpToPx (20f) ;
		findViewById (R.id.coin0).getLayoutParams ().height = (int) DpToPx (24f) ;

		findViewById (R.id.coin1).getLayoutParams ().width  = (int) DpToPx (20f) ;
		findViewById (R.id.coin1).getLayoutParams ().height = (int) DpToPx (24f) ;

		findViewById (R.id.coin2).getLayoutParams ().width  = (int) DpToPx (20f) ;
		findViewById (R.id.coin2).getLayoutParams ().height = (int) DpToPx (24f) ;

		findViewById (R.id.time0).getLayoutParams ().width  = (int) DpToPx (20f) ;
		findViewById (R.id.time0).getLayoutParams ().height = (int) DpToPx (24f) ;

		findViewById (R.id.time1).getLayoutParams ().width  = (int) DpToPx (20f) ;
		findViewById (R.id.time1).getLayoutParams ().height = (int) DpToPx (24f) ;

		findViewById (R.id.time2).getLayoutParams ().width  = (int) DpToPx (20f) ;
		findViewById (R.id.time2).getLayoutParams ().height = (int) DpToPx (24f) ;

		findViewById (R.id.arrow_left ).getLayoutParams ().width  = (int) DpToPx (80f) ;
		findViewById (R.id.arrow_left ).getLayoutParams ().height = (int) DpToPx (80f) ;

		findViewById (R.id.arrow_right).getLayoutParams ().width  = (int) DpToPx (80f) ;
		findViewById (R.id.arrow_right).getLayoutParams ().height = (int) DpToPx (80f) ;

		findViewById (R.id.arrow_break).getLayoutParams ().width  = (int) DpToPx (80f) ;
		findViewById (R.id.arrow_break).getLayoutParams ().height = (int) DpToPx (80f) ;

		((TextView) findViewById (R.id.txt_time     )).setTextSize (TypedValue.COMPLEX_UNIT_PX, DpToPx (24f)) ;

		((LayoutParams) findViewById (R.id.txt_time).getLayoutParams ()).setMargins( (int) DpToPx (7),0,0,0) ;

		findViewById (R.id.txt_time).setLayoutParams (findViewById (R.id.txt_time).getLayoutParams ()) ;


		((TextView)     findViewById (R.id.mess          )).setTextSize (TypedValue.COMPLEX_UNIT_PX, DpToPx (30f)) ;

		((TextView)     findViewById (R.id.btn_sign      )).setTextSize (TypedValue.COMPLEX_UNIT_PX, DpToPx (28f)) ;
		((TextView)     findViewById (R.id.btn_leaderboard)).setTextSize (TypedValue.COMPLEX_UNIT_PX, DpToPx (28f)) ;
		((TextView)     findViewById (R.id.btn_sound     )).setTextSize (TypedValue.COMPLEX_UNIT_PX, DpToPx (18f)) ;
		((TextView)     findViewById (R.id.btn_start     )).setTextSize (TypedValue.COMPLEX_UNIT_PX, DpToPx (26f)) ;
		((TextView)     findViewById (R.id.btn_exit      )).setTextSize (TypedValue.COMPLEX_UNIT_PX, DpToPx (18f)) ;

		((TextView)     findViewById (R.id.btn_home      )).setTextSize (TypedValue.COMPLEX_UNIT_PX, DpToPx (28f)) ;
		((TextView)     findViewById (R.id.btn_start2    )).setTextSize (TypedValue.COMPLEX_UNIT_PX, DpToPx (28f)) ;

		((TextView) findViewById (R.id.txt_result     )).setTextSize (TypedValue.COMPLEX_UNIT_PX, DpToPx (40f)) ;
		((TextView) findViewById (R.id.txt_high_result)).setTextSize (TypedValue.COMPLEX_UNIT_PX, DpToPx (20f)) ;

	}

	/**
	 * Resets a round and starts the loops; it must run after layout so getWidth and getHeight
	 * return real sizes.
	 */
	void START ()
	{

		show_section (R.id.game) ;

		findViewById (R.id.btn_play).setVisibility (View.VISIBLE) ;
		((ToggleButton) findViewById (R.id.btn_play)).setChecked (true) ;
		score = 0 ;
		speed_x    = 0 ;
		speed_y    = 0 ;
		// The round length in seconds; each clock pickup adds added_time.
		time_left  = 20 ;
		game_paused= false ;

		findViewById (R.id.controls).setAlpha  (1f) ;

		((TextView) findViewById (R.id.txt_time)).setText (String.valueOf (time_left)) ;

		hero.setVisibility (View.VISIBLE) ;

		explode.setX (-DpToPx(1000)) ;
		explode.setY (-DpToPx(1000)) ;

		findViewById (R.id.mess).setVisibility (View.GONE) ;

		screen_width  = findViewById (R.id.all).getWidth () ;
		screen_height = findViewById (R.id.all).getHeight () ;

		// Lane centres sit at the screen centre and 52 units to either side; coins, clocks and
		// cars share these x positions.
		findViewById (R.id.coin0).setX (screen_width * 0.5f - findViewById (R.id.coin0).getWidth () * 0.5f - DpToPx (52f) ) ;
		findViewById (R.id.coin1).setX (screen_width * 0.5f - findViewById (R.id.coin1).getWidth () * 0.5f ) ;
		findViewById (R.id.coin2).setX (screen_width * 0.5f - findViewById (R.id.coin2).getWidth () * 0.5f + DpToPx (52f) ) ;

		findViewById (R.id.time0).setX (screen_width * 0.5f - findViewById (R.id.time0).getWidth () * 0.5f - DpToPx (52f) ) ;
		findViewById (R.id.time1).setX (screen_width * 0.5f - findViewById (R.id.time1).getWidth () * 0.5f ) ;
		findViewById (R.id.time2).setX (screen_width * 0.5f - findViewById (R.id.time2).getWidth () * 0.5f + DpToPx (52f) ) ;

		findViewById (R.id.car0).setX (screen_width * 0.5f - findViewById (R.id.car0 ).getWidth () * 0.5f - DpToPx (52f) ) ;
      findViewById (R.id.car1).setX (screen_width * 0.5f - findViewById (R.id.car1 ).getWidth () * 0.5f ) ;
      findViewById (R.id.car2).setX (screen_width * 0.5f - findViewById (R.id.car2 ).getWidth () * 0.5f + DpToPx (52f) ) ;

		// The three road tiles are stacked upward from the bottom edge so they cover the screen
		// and the area just above it.
		road0.setY (screen_height - road0.getHeight () ) ;
		road1.setY (road0.getY () - road1.getHeight () );
		road2.setY (road1.getY () - road2.getHeight () );

		hero.setX ( (screen_width - hero.getWidth ()) / 2 ) ;
		// The hero stays at a fixed height 160 units above the bottom; only its x changes during
		// play.
		hero.setY ( screen_height - DpToPx (160) );

		hero.setRotation (0) ;

		// Controls show fully for three seconds, then fade over one second; STOP and the back key
		// cancel the fade.
		anim_controls = ObjectAnimator.ofFloat (findViewById (R.id.controls), "alpha", 0f);
	   anim_controls.setStartDelay (3000);
      anim_controls.setDuration (1000);
		anim_controls.start () ;

		// Every lane gets a fresh car, clock and coin, all placed above the visible area.
		for (int i=0; i<3; i++) { random_car  (i) ;
										  random_time (i);
										  random_coin (i); }

		if (!preferences.getBoolean ("mute", false) && isForeground) sound_pool.play (snd_go, 0.5f, 0.5f, 0, 0, 1) ;

		// TIMER waits a full second before its first tick, while MOVE draws its first frame right
		// away and reschedules itself.
		handler.postDelayed (TIMER, 1000) ;
		MOVE.run () ;

	}


	/**
	 * Respawns car i above the screen with a random sprite and a speed unique among the three
	 * cars.
	 */
	void random_car (int i)
	{

		// Math.round of a value in 0..5 picks car0 to car5, with car0 and car5 each half as likely
		// as the rest.
		cars.get (i).setImageResource (getResources ().getIdentifier ("car" + Math.round (Math.random () * 5), "drawable", getPackageName ()));
		// With integer division, the car lands between half a screen and one and a half screens
		// above the top.
		cars.get (i).setY ((float) (-screen_height / 2 - Math.random () * screen_height)) ;
		cars.get (i).setEnabled (true) ;

		Float random_speed = null ;

		// every car gets a speed no other car has
		while ( random_speed == null
										|| cars_speed.indexOf (random_speed) != -1) {

			// The speed lies between 1.6 and 4.8 units per frame; the car's own old value is also
			// in the list, so the new speed differs from it too.
			random_speed = DpToPx ((float) (1.6 + Math.random () * 1.6 * 2)) ;
		}

		cars_speed.set (i, random_speed) ;

	}

	/**
	 * Hides clock i far above the screen, between 6 and 11 screen heights up, so clocks appear
	 * much less often than coins.
	 */
	void random_time (int i)
	{

		times.get (i).setY ( (float) (-(screen_height * 6) - Math.random() * screen_height * 5) );
		times.get (i).setVisibility (View.VISIBLE) ;

	}

	/**
	 * Puts coin i at most one screen height above the top and makes it collectable again.
	 */
	void random_coin (int i)
	{

		coins.get (i).setY ( (float) (-Math.random () * screen_height) );
		coins.get (i).setVisibility (View.VISIBLE) ;

	}

	/**
	 * One game frame: scroll and recycle lane objects, test the hero against them, steer,
	 * accelerate, clamp and scroll the road.
	 */
	Runnable MOVE = new Runnable()
	{
		public void run()
		{

			if (!game_paused)
			{


				int i ;
				RectF rect ;
				RectF rect2;

				// The hero's hit box is inset 5 units on each side; cars use 1 and pickups 3.
				rect = new RectF (hero.getX ()                  + DpToPx (5),
				                  hero.getY ()                  + DpToPx (5),
				                  hero.getX () + hero.getWidth  () - DpToPx (5),
				                  hero.getY () + hero.getHeight () - DpToPx (5)
				                 ) ;

				for (i=0; i<3; i++)
				{
   					// Cars drift upward at their own speed when the hero stands still and come
   					// down only when speed_y is faster than that speed.
   					cars.get (i).setY (cars.get (i).getY () + speed_y - cars_speed.get (i)) ;
   					times.get(i).setY ( times.get(i).getY () + speed_y);
   					coins.get(i).setY ( coins.get(i).getY () + speed_y);

   					// Objects more than 50 units below the bottom are respawned above the screen.
   					if (coins.get(i).getY() > screen_height + DpToPx(50)) random_coin (i) ;
					if (times.get(i).getY() > screen_height + DpToPx(50)) random_time (i) ;

					// Cars are also respawned when they climb past 1.5 screen heights above the
					// top, as a slow car can when the hero drives faster than it.
					if (cars.get (i).getY () > screen_height + DpToPx(100)
						 || cars.get (i).getY () < -( screen_height * 1.5))  random_car(i);

					// After a crash the hero is hidden, so no further collisions or pickups count
					// while STOP is pending.
					if (hero.getVisibility () == View.VISIBLE)
					{

                  	if (cars.get (i).getVisibility () == View.VISIBLE)
                  	{

                     		rect2= new RectF (cars.get (i).getX ()                    + DpToPx (1),
                                          	cars.get (i).getY ()                    + DpToPx (1),
                                          	cars.get (i).getX () + cars.get (i).getWidth  () - DpToPx (1),
                                          	cars.get (i).getY () + cars.get (i).getHeight () - DpToPx (1)
                                         	) ;

                     		// intersect overwrites rect with the overlap when it returns true.
                     		// That is harmless here because the loop breaks right after a crash.
                     		if (rect.intersect (rect2))
                     		{

   								// Hiding the hero also makes speed_y only decay from now on, so
   								// the road coasts to a stop.
   								hero.setVisibility (View.GONE) ;
                        		findViewById (R.id.btn_play).setVisibility (View.GONE) ;

   								// Centres the explosion sprite on the hero's last position.
   								explode.setX (hero.getX () -(explode.getWidth ()  - hero.getWidth  ()) / 2) ;
   								explode.setY (hero.getY () -(explode.getHeight () - hero.getHeight ()) / 2) ;

   								// Stop then start makes the explosion replay from its first frame.
   								anim_explode.stop () ;
   								anim_explode.start () ;

   								if (!preferences.getBoolean ("mute", false) && isForeground)
   								{

   									sound_pool.play (snd_explode, 1, 1, 0, 0, 1) ;
                           sound_pool.play (snd_game_over, 1, 1, 0, 0, 1) ;

                        }

                        				((TextView) findViewById (R.id.mess)).setText (R.string.game_over) ;
                        				findViewById (R.id.mess).setVisibility (View.VISIBLE) ;

                        				// TIMER is removed so the clock cannot also reach zero and
                        				// schedule a second STOP; MOVE keeps running until STOP
                        				// removes it.
                        				handler.removeCallbacks(TIMER);
                        				handler.postDelayed(STOP, 3000) ;

                        				// Ends this frame's lane loop; lanes after the crashed one
                        				// are not moved or checked in this frame.
                        				break ;

                        		}

                  	}

						if (times.get (i).getVisibility () == View.VISIBLE)
						{

                    		rect2= new RectF (times.get (i).getX ()                    + DpToPx (3),
                                         	times.get (i).getY ()                    + DpToPx (3),
                                         	times.get (i).getX () + times.get (i).getWidth  () - DpToPx (3),
                                         	times.get (i).getY () + times.get (i).getHeight () - DpToPx (3)
                                        	) ;

                    		// intersects leaves rect unchanged, unlike intersect above.
                    		if (RectF.intersects (rect, rect2))
                    		{

									times.get (i).setVisibility (View.GONE) ;
									// For example 3 seconds left plus a clock gives 13; the label
									// updates right away instead of waiting for the next tick.
									time_left += added_time ;

                        			((TextView) findViewById (R.id.txt_time)).setText (String.valueOf (time_left)) ;

                        			if (!preferences.getBoolean ("mute", false) && isForeground) sound_pool.play (snd_time, 0.5f, 0.5f, 0, 0, 1) ;

                    		}

                  	}

                  	if (coins.get (i).getVisibility () == View.VISIBLE)
                  	{

                    		rect2= new RectF (coins.get (i).getX ()                    + DpToPx (3),
                                         	coins.get (i).getY ()                    + DpToPx (3),
                                         	coins.get (i).getX () + coins.get (i).getWidth  () - DpToPx (3),
                                         	coins.get (i).getY () + coins.get (i).getHeight () - DpToPx (3)
                                        	) ;

                    		if (RectF.intersects (rect, rect2))
                    		{

                        		coins.get (i).setVisibility (View.GONE) ;
											// Coins are the only source of score, 5 points each.
											score += 5 ;

											if (!preferences.getBoolean ("mute", false) && isForeground) sound_pool.play (snd_coin, 0.3f, 0.3f, 0, 0, 1) ;

                    		}

                  	}

					 }

				}

				// Buttons are polled each frame; the side speed grows by 0.5 units per frame up to
				// a limit proportional to speed_y, so a stopped car cannot steer. On a 1920-pixel
				// longest side, top speed_y is 28.44 px and the limit is 3.556 × 28.44 / 8 ≈ 12.6
				// px.
				if (findViewById (R.id.btn_left).isPressed ())
					speed_x= Math.max (speed_x-DpToPx (0.5f), -DpToPx (max_turn) * (speed_y / max_speed)) ;

				else if (findViewById (R.id.btn_right).isPressed ())
						speed_x= Math.min (speed_x+DpToPx (0.5f),  DpToPx (max_turn) * (speed_y / max_speed)) ;

					  else

					   if (speed_x != 0) speed_x*= 0.7 ;

				// Without the brake and before a crash the speed rises 0.2 px per frame up to
				// DpToPx(8), about 28.44 px on a 1920-pixel longest side, roughly 142 frames;
				// braking or crashing multiplies it by 0.95 per frame instead.
				if (!findViewById (R.id.btn_break).isPressed () && hero.getVisibility () != View.GONE)   speed_y= (float) Math.min (speed_y + 0.2, DpToPx (max_speed)) ;
				else                                                                                     speed_y *= 0.95 ;

				hero.setX (hero.getX () + speed_x) ;

				// The hero is kept within 75 units either side of the screen centre, and hitting
				// the edge halves the side speed.
				if (hero.getX () < (screen_width/2 ) - DpToPx(75))
				{
				   hero.setX ((screen_width/2) - DpToPx(75)) ;
				   speed_x *= 0.5 ;
				}

				if (hero.getX () > (screen_width/2 ) - hero.getWidth ()+ DpToPx (75))
				{
				   hero.setX ( (screen_width/2) - hero.getWidth ()+ DpToPx (75)) ;
				   speed_x *= 0.5 ;
				}

				// Snaps small speeds to zero so the decays end instead of shrinking forever.
				if (Math.abs (speed_y) <  0.1) speed_y = 0 ;
				if (Math.abs (speed_x) <  0.1) speed_x = 0 ;

				// The tilt is 3 degrees per unit of side speed; the 12.6 px example above gives
				// about 10.7 degrees.
				hero.setRotation (speed_x * max_rotation/ DpToPx (max_turn)) ;

				road0.setY (road0.getY () + speed_y) ;
				road1.setY (road1.getY () + speed_y) ;
				road2.setY (road2.getY () + speed_y) ;

				// A tile that passes the bottom edge goes on top of the tile above it in the cycle
				// 0, 2, 1, so the three always form one strip.
				if (road0.getY () > screen_height) road0.setY (road2.getY () - road0.getHeight ()) ;
				if (road1.getY () > screen_height) road1.setY (road0.getY () - road1.getHeight ()) ;
				if (road2.getY () > screen_height) road2.setY (road1.getY () - road2.getHeight ()) ;

		 }

		 // Rescheduled even when paused or after a crash; only removeCallbacks ends the loop.
		 handler.postDelayed(MOVE, 10) ;

      }

   } ;

	/**
	 * Once a second while not paused, counts the round down and ends it at zero.
	 */
	Runnable TIMER = new Runnable()
	{
		public void run()
		{

			if (!game_paused)
			{

				time_left--;
				((TextView) findViewById (R.id.txt_time)).setText(String.valueOf (time_left)) ;

				// Only the exact value 0 ends the round; pickups only add time, so the count
				// passes through 0 unless a crash removed TIMER first.
				if (time_left == 0)
				{

					// MOVE stops at once here, unlike after a crash, so the scene freezes during
					// the message.
					handler.removeCallbacks (TIMER) ;
					handler.removeCallbacks (MOVE) ;

               findViewById (R.id.btn_play).setVisibility (View.GONE) ;

					((TextView) findViewById (R.id.mess)).setText (R.string.time) ;
					findViewById (R.id.mess).setVisibility (View.VISIBLE) ;

					if (!preferences.getBoolean ("mute", false) && isForeground) sound_pool.play (snd_time_up, 1, 1, 0, 0, 1) ;

					// Returning skips the repost below, so the clock stops ticking.
					handler.postDelayed (STOP, 3000) ;

					return ;

				}

			}

			// Also reached while paused, so the one-second rhythm continues without counting down.
			handler.postDelayed (TIMER, 1000) ;

		}

	} ;

	/**
	 * Shows the result screen, stores a new best score, submits it when signed in and requests an
	 * interstitial.
	 */
	Runnable STOP = new Runnable()
	{
		public void run()
		{

			show_section (R.id.result) ;

			// STOP removes itself too, in case it was posted twice.
			handler.removeCallbacks (MOVE) ;
			handler.removeCallbacks (STOP) ;
			handler.removeCallbacks (TIMER) ;

			anim_controls.cancel () ;

			// The best score is kept only when beaten; the result screen then reads it back from
			// the preferences.
			if (score > preferences.getInt ("score", 0))
         			{
         					editor.putInt ("score", score) ;
				      	editor.commit() ;
         			}

			((TextView) findViewById (R.id.txt_result     )).setText (getString (R.string.score)      + " " + score ) ;
			((TextView) findViewById (R.id.txt_high_result)).setText (getString (R.string.high_score) + " " + preferences.getInt ("score",0)) ;

			//submit score to leaderboard
			if (getApiClient().isConnected())
			       Games.Leaderboards.submitScore( getApiClient(), getString (R.string.leaderboard_id), preferences.getInt("score", 0) ) ;

         	if (!preferences.getBoolean ("mute", false) && isForeground) sound_pool.play (snd_result, 1, 1, 0, 0, 1) ;

         	// A new interstitial is requested after every round; it is shown only if it loads
         	// while the game section is not showing.
         	add_admob_interstitial ();

      }

   } ;

	/**
	 * Dispatches clicks by view id; ids not listed are ignored.
	 */
	public void onClick (View v)
	{

		switch (v.getId())
      {

			// A checked toggle means playing, an unchecked one pauses MOVE and TIMER.
			case R.id.btn_play   :if (((ToggleButton) v).isChecked ()) game_paused= false ;
			                      else                                 game_paused= true  ;
			                      break ;

			// After signing out, onSignInFailed is called directly to reset the button label and
			// the leaderboard flag.
			case R.id.btn_sign   :if (getApiClient().isConnected())
			                      {
			                         signOut ();
			                         onSignInFailed () ;
			                      }
			                      else
			                      {
                                beginUserInitiatedSignIn();
                        }
			                      break ;

         // When already connected, onSignInSucceeded is called directly to submit the best score
         // and open the board; otherwise the flag makes the later sign-in callback do it.
         case R.id.btn_leaderboard : show_leaderboard= true ;
                               	  if ( getApiClient().isConnected() )
                               	              onSignInSucceeded () ;
                               	  else
                                 	           beginUserInitiatedSignIn();
			                         break ;

			// Toggles the stored mute flag; music volume follows at once and the label names the
			// action the next press will take.
			case R.id.btn_sound  :if (preferences.getBoolean ("mute", false))
			                      {
			                          editor.putBoolean ("mute", false) ;
			                          music_player.setVolume (0.2f,0.2f) ;
                                 ((Button) findViewById (R.id.btn_sound)).setText (getString (R.string.btn_mute)) ;
                              }
			                      else
			                      {
			                          editor.putBoolean ("mute", true) ;
			                          music_player.setVolume(0,0) ;
                                 ((Button) findViewById (R.id.btn_sound)).setText (getString (R.string.btn_sound)) ;
                              }
				                   editor.commit() ;
			                     break ;

         // Both buttons start a new round from their sections.
         case R.id.btn_start :
         case R.id.btn_start2: START () ;
			                     break ;

			case R.id.btn_exit   : finish() ;
			                      break;

			// Tapping the result section or the home button returns to the menu.
			case R.id.result     :
			case R.id.btn_home   : show_section (R.id.main) ;
			                      break;

		}

	}

	/**
	 * Back closes the activity only from the menu; from a game it aborts the round without storing
	 * the score, and from the result it returns to the menu.
	 */
	@Override
	public void onBackPressed()
	{

		switch (current_section)
		{

			case R.id.main : super.onBackPressed () ;
			                 break ;

			case R.id.game : show_section (R.id.main) ;

			                 handler.removeCallbacks (MOVE) ;
			                 handler.removeCallbacks (STOP) ;
			                 handler.removeCallbacks (TIMER) ;

			                 anim_controls.cancel () ;

			                 break ;

			case R.id.result : show_section (R.id.main) ;

			                   break ;

		}
	}

	/**
	 * The section currently visible; read by the back key and by the interstitial listener.
	 */
	int current_section = R.id.main ;

	/**
	 * Hides all three sections and shows one, so exactly one of them is visible afterwards.
	 */
	void show_section (int section)
	{

		current_section = section ;
		findViewById (R.id.main  ).setVisibility (View.GONE) ;
		findViewById (R.id.game  ).setVisibility (View.GONE) ;
		findViewById (R.id.result).setVisibility (View.GONE) ;

		findViewById (current_section).setVisibility (View.VISIBLE) ;

	}

	/**
	 * Removes the runnables before releasing the players they use.
	 */
	@Override
	protected void onDestroy()
	{

		handler.removeCallbacks(MOVE);
		handler.removeCallbacks(STOP);
		handler.removeCallbacks(TIMER);

		music_player.release();
		sound_pool.release();

		if (adMob_smart != null) adMob_smart.destroy() ;

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{

		isForeground= false;

		// The music keeps playing at zero volume rather than pausing; onResume restores it.
		music_player.setVolume(0, 0) ;

		super.onPause();

	}

	@Override
	protected void onResume()
	{

		super.onResume();

		isForeground = true ;

		// isForeground was just set, so only the mute flag decides here.
		if (!preferences.getBoolean ("mute", false) && isForeground) music_player.setVolume (0.2f,0.2f) ;

	}

	// SoundPool keeps its own copy of the descriptor, so ours is closed once the sound is loaded.
	int load_sound (String name) throws IOException
	{

		AssetFileDescriptor assetFileDescriptor = getAssets ().openFd (name) ;
		int sound = sound_pool.load (assetFileDescriptor, 1) ;
		assetFileDescriptor.close () ;
		return sound ;

	}

	/**
	 * Scales a length by the longer display side over 540, independent of orientation and density;
	 * on 1920x1080, 10 gives 1920 × 10 / 540 ≈ 35.6 px.
	 */
	float DpToPx (float dp)
	{

		float w = Math.max (getResources ().getDisplayMetrics ().widthPixels ,
								  getResources ().getDisplayMetrics ().heightPixels ) ;

		return (w * dp / 540f) ;

	}

	/**
	 * Requests sticky immersive full screen on KitKat and newer; older versions keep only the
	 * window's full-screen flag.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	void hide_navigation_bar ()
	{

     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
              getWindow ().getDecorView ().setSystemUiVisibility (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_FULLSCREEN) ;
     }

	}

	/**
	 * Regaining focus, for example after a dialog or an ad, hides the bars again.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{

		super.onWindowFocusChanged (hasFocus);

		if (hasFocus)
				hide_navigation_bar () ;

	}

	/**
	 * Also used after a manual sign-out, so the button offers sign-in again and a pending
	 * leaderboard request is dropped.
	 */
	@Override
	public void onSignInFailed()
	{
		((Button) findViewById (R.id.btn_sign)).setText (getString (R.string.btn_sign_in)) ;
		show_leaderboard = false ;
	}

	/**
	 * Runs after sign-in or directly from the leaderboard button, and also pulls the player's
	 * leaderboard score into the local best.
	 */
	@Override
	public void onSignInSucceeded()
	{

     ((Button) findViewById (R.id.btn_sign)).setText (getString (R.string.btn_sign_out)) ;

     if (show_leaderboard)
     {
   				Games.Leaderboards.submitScore( getApiClient(), getString (R.string.leaderboard_id), preferences.getInt("score", 0) ) ;
     		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
     								getApiClient(), getString (R.string.leaderboard_id)), 9999 ) ;
     }

     // Loads the player's all-time public score asynchronously; the callback may arrive after the
     // flag below has been cleared.
     Games.Leaderboards.loadCurrentPlayerLeaderboardScore (
     															getApiClient(),
                  											getString (R.string.leaderboard_id),
                     											LeaderboardVariant.TIME_SPAN_ALL_TIME,
                     											LeaderboardVariant.COLLECTION_PUBLIC
                     											).setResultCallback (new ResultCallback<Leaderboards.LoadPlayerScoreResult>()
                     											{
                      					 							@Override
                       												public void onResult (Leaderboards.LoadPlayerScoreResult scoreResult)
                       												{

                                                 				if (scoreResult != null && scoreResult.getStatus ().getStatusCode () == GamesStatusCodes.STATUS_OK)
                                                 				{

                                                          				// A remote score higher than the local best replaces
                                                          				// it, so the best score follows the player across
                                                          				// devices.
                                                          				if (scoreResult.getScore() != null
                                                          								&& (int) scoreResult.getScore().getRawScore () > preferences.getInt ("score", 0)) {

                                                          									editor.putInt ("score", (int) scoreResult.getScore ().getRawScore () ) ;
                                                          									editor.commit() ;

                                                          							  	}


                                                 				}

                                              	}

                     																										});

		show_leaderboard = false ;

	}

	/**
	 * Adds and loads a smart banner only when an active network exists; otherwise adMob_smart
	 * stays null.
	 */
	void add_admob_smart ()
	{

			ConnectivityManager connectivity = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE) ;

			if (connectivity.getActiveNetworkInfo () != null)
			{

				adMob_smart= new AdView (this) ;
				adMob_smart.setAdUnitId (getString (R.string.adMob_smart)) ;
				adMob_smart.setAdSize (AdSize.SMART_BANNER) ;

				((ViewGroup) findViewById (R.id.admob)).addView (adMob_smart) ;
				AdRequest.Builder builder= new AdRequest.Builder () ;

				adMob_smart.loadAd (builder.build ()) ;

			}

	}

	/**
	 * Creates a new interstitial on every call, so each round end makes its own request.
	 */
	void add_admob_interstitial ()
	{

			ConnectivityManager connectivity = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE) ;

			if (connectivity.getActiveNetworkInfo () != null)
			{

				adMob_interstitial= new InterstitialAd (this) ;
				adMob_interstitial.setAdUnitId (getString (R.string.adMob_interstitial)) ;

				AdRequest.Builder builder = new AdRequest.Builder();

				adMob_interstitial.setAdListener (new AdListener() {
             		public void onAdLoaded () {

                  		super.onAdLoaded();

                  		// An ad that finishes loading during a new round is not shown.
                  		if (show_admob_interstitial)
                  			if (current_section != R.id.game) adMob_interstitial.show();

					}
				});

				adMob_interstitial.loadAd(builder.build ()) ;

			}

	}


}
