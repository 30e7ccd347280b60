/*
 * Plays a YoYo animation technique on a view with an accelerate-decelerate curve and can restart
 * it each time it ends, which makes it loop. The TIEMPO constants are durations in milliseconds,
 * spaced 1200 apart.
 */
package com.quavilix.multiplayertute.util.animation;

import android.animation.Animator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class AnimationUtil {

	
	public static int TIEMPO_RAPIDO=1200;
	public static int TIEMPO_MEDIO=2400;
	public static int TIEMPO_LENTO=3600;
	public static int TIEMPO_MUYLENTO=4800;
	/**
	 * Realiza una animación, repitiéndola al terminar si repeat es true
	 */
	public static void animate(final Techniques tec,final int tiempo,final View mTarget,final boolean repeat){
        YoYo.with(tec)
        .duration(tiempo)
        .interpolate(new AccelerateDecelerateInterpolator())
        .withListener(new Animator.AnimatorListener() {
			
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) { 
            }
            @Override
            public void onAnimationEnd(Animator animation) {
            	if(repeat){
            		 // Builds a fresh animation with the same technique, duration and target and
            		 // attaches this same listener again, so every end starts the next run.
            		 YoYo.with(tec)
                     .duration(tiempo)
                     .interpolate(new AccelerateDecelerateInterpolator())
                     .withListener(this)
                     .playOn(mTarget);
            	}
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        })
        .playOn(mTarget);
	}
}
