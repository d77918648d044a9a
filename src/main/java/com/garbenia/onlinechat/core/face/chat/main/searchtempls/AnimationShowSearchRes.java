/*
 * Makes a view visible and, on API 11 and up where ObjectAnimator exists, animates its
 * layout_height property in sequence: to 0 over 500 ms, then to 30 over 1000 ms. Any exception is
 * caught and dropped, so the view stays visible either way.
 */
package com.garbenia.onlinechat.core.face.chat.main.searchtempls;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;

public class AnimationShowSearchRes {

  public static void go(View view, Interpolator interpolator){
	  
	  try {
	      view.setVisibility(View.VISIBLE);
	      if (Build.VERSION.SDK_INT > 10){
	          ObjectAnimator  anim1 = ObjectAnimator.ofFloat(view, "layout_height", 0);
	          anim1.setDuration(500);
	          ObjectAnimator  anim2 = ObjectAnimator.ofFloat(view, "layout_height", 30);
	          anim2.setDuration(1000);
	          
	          AnimatorSet  animSet = new AnimatorSet();
	          animSet.playSequentially(anim1, anim2);
	          
	          animSet.start();
	      }
	  } catch (Exception e){}
  }
}
