/*
 * Plays a looping hand demo inside a RelativeLayout: a tap, a second tap with the x2 image and the
 * to-the-top animation, then a pause before the loop starts over. Children and animations are
 * looked up once, on the first layout pass, which then starts the loop. scheduleStart posts the
 * two taps and startAnim schedules the next cycle. stopAnimation cancels pending steps through the
 * shared static runnables.
 */
package tormevan.android.sketchlens;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class AnimLayout extends RelativeLayout
{
	AnimationDrawable tothetopAnim;
	AnimationDrawable taptapAnim;
	AnimationDrawable pressAnim;

	ImageView toTheTop;
	ImageView tapTap;
	
	ImageView x2;
	ImageView hand;
	ImageView pressZone;

	AnimationSet anim;
	AnimationSet introAnim;
	AnimationSet x2Anim;

	boolean isRunning = false;

	public AnimLayout(final Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Runs after the first layout, once the child views exist; removing the listener keeps
		// later layouts from reloading and restarting everything.
		ViewTreeObserver obs = getViewTreeObserver();
		obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{

			@Override
			public void onGlobalLayout()
			{
				toTheTop = (ImageView) findViewById(R.id.to_the_top);
				toTheTop.setBackgroundResource(R.drawable.tothetop_anim);
				tothetopAnim = (AnimationDrawable) toTheTop.getBackground();

				tapTap = (ImageView) findViewById(R.id.tap1);
				tapTap.setBackgroundResource(R.drawable.taptap_anim);
				taptapAnim = (AnimationDrawable) tapTap.getBackground();

				x2 = (ImageView) findViewById(R.id.x2);
				
				hand = (ImageView) findViewById(R.id.hand);
				
				pressZone = (ImageView) findViewById(R.id.press_zone);

				pressZone.setBackgroundResource(R.drawable.press_anim);
				pressAnim = (AnimationDrawable) pressZone.getBackground();
				// The press drawable plays once per start instead of looping.
				pressAnim.setOneShot(true);

				x2Anim = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.x2_anim);
				anim = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.hand_anim);
				introAnim = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.hand_intro_anim);

				AnimLayout.this.scheduleStart(0);

				ViewTreeObserver obs = AnimLayout.this.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		});
	}

	public void stopAnimation()
	{
		if (isRunning)
		{
			isRunning = false;
			if (toTheTop != null)
			{
				// With these cleared, any runnable already posted finds that it is no longer
				// current and does nothing.
				lastRunnable = null;
				tapRunnable = null;
				startRunnable = null;
				
				toTheTop.setVisibility(View.INVISIBLE);
				hand.clearAnimation();
				// setAnimation only attaches introAnim; it does not start it.
				hand.setAnimation(introAnim);
				x2.clearAnimation();
				
				taptapAnim.stop();
				pressAnim.stop();
				
				// Shows the first frame so the stopped drawables look at rest.
				taptapAnim.selectDrawable(0);
				pressAnim.selectDrawable(0);
				
				isRunning = false;
			}
		}
	}
	
	private void startIntroAnim()
	{
		toTheTop.setVisibility(View.INVISIBLE);
		hand.clearAnimation();
		hand.startAnimation(introAnim);
	}

	static int count = 0;
	/**
	 * Static, so shared by every AnimLayout instance. A posted runnable runs only while it is
	 * still the one stored here, so a newer scheduleStart or stopAnimation cancels it.
	 */
	static Runnable startRunnable;
	static Runnable tapRunnable;
	static Runnable lastRunnable;
	
	public void scheduleStart(int delay)
	{
		isRunning = true;
		// The Handler is bound to the calling thread's looper, the UI thread here, so each step
		// runs there.
		Handler handler = new Handler();
		tapRunnable = new Runnable()
		{	
			@Override
			public void run()
			{
				if(this == tapRunnable)
				{
					toTheTop.setVisibility(View.INVISIBLE);
					startAnim(false);
				}
			}
		};
		handler.postDelayed(tapRunnable, delay);
		
		lastRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if(this == lastRunnable)
					startAnim(true);
			}
		};
		
		// The second tap follows 1300 ms after the first: scheduleStart(3000) runs the first tap
		// at 3000 ms and the second at 4300 ms.
		handler.postDelayed(lastRunnable, delay + 1300);
	}

	private void startAnim(boolean showWord)
	{
		hand.clearAnimation();
		hand.startAnimation(anim);
		// Calling stop before start restarts a drawable that is still running, since start alone
		// does nothing then.
		taptapAnim.stop();
		taptapAnim.start();
		pressAnim.stop();
		pressAnim.start();
		
		if(showWord)
		{
			x2.setVisibility(View.VISIBLE);
			x2.clearAnimation();
			// The next cycle is scheduled when the x2 animation starts, 3000 ms from that moment,
			// not when it ends.
			x2Anim.setAnimationListener(new AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					x2.setVisibility(View.INVISIBLE);
					scheduleStart(3000);
				}

				@Override
				public void onAnimationEnd(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}
				
			});
			x2.startAnimation(x2Anim);
			
			toTheTop.setVisibility(View.VISIBLE);
			tothetopAnim.stop();
			tothetopAnim.start();
		}
	}
}
