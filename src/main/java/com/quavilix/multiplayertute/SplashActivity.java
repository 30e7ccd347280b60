/*
 * Shows the animated logo and, after a 2-second delay, runs a timer-thread task. That task waits
 * in 500 ms steps while veces is above 0, then returns the static result and finishes. Other
 * screens, such as MaintenanceActivity, end the wait by setting veces to 0 and choose the result
 * first. The back button is ignored, so only the timer task closes the splash.
 */
package com.quavilix.multiplayertute;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.daimajia.androidanimations.library.Techniques;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.animation.AnimationUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

	
	/**
	 * Delay in milliseconds before the waiting task first runs.
	 */
	private long splashDelay = 2000;
	// Number of 500 ms waits before the splash closes
	public static volatile int veces = 10000;
	/**
	 * Returned when the wait ends. MaintenanceActivity overwrites it with 123 or 10.
	 */
	public static int result=RESULT_CANCELED;
	public static boolean refrescado=false;
	public static boolean parametros=false;
	private Tracker mTracker;
	private Timer timer;

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		  GlobalBean.d("Splah oncreate");
	    super.onCreate(savedInstanceState);
	 
	    setContentView(R.layout.splash);
	    AnimationUtil.animate(Techniques.BounceIn, AnimationUtil.TIEMPO_RAPIDO, findViewById(R.id.imageView1),false);
	    
	    TimerTask task = new TimerTask() {
	      @Override
	      public void run() {
		      // This loop runs on the timer thread and keeps the splash open until another screen
		      // sets veces to 0, or until the splash is destroyed. The default of 10000 waits of
		      // 500 ms is about 83 minutes.
		      while( veces> 0 && !isDestroyed()) {
		    	  try {
			    	  Thread.sleep(500);
				  } catch(Exception e) {
					 e.printStackTrace(); 
				  }
		    	  veces--;
		    }
		    // The result is read only when the loop ends, so a value set before veces drops to 0
		    // is the one returned.
		    SplashActivity.this.setResult(result, new Intent());
		    finish();
	    }

	    };
	 
	    timer = new Timer();
	    timer.schedule(task, splashDelay);
	    
	    AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
	  }

	

	@Override
	protected void onDestroy() {
		GlobalBean.d("Splah onDestroy" + veces);
		// Cancelling stops a task that has not started yet. A running task leaves its loop through
		// the isDestroyed check.
		timer.cancel();

		super.onDestroy();
	}



	@Override
	public void onBackPressed() {
		return;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		mTracker.setScreenName("Pantalla~" + "SplashActivity");

	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	
}
