package tormevan.android.sketchlens;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

/**
 * Plays the frames of an AnimationDrawable once and calls onAnimationFinish when the last frame
 * has been shown for its duration.
 */
public abstract class CustomAnimationDrawable extends AnimationDrawable {

	Handler handler = new Handler();

	public CustomAnimationDrawable(AnimationDrawable frames) {
		for (int i = 0; i < frames.getNumberOfFrames(); i++)
			addFrame(frames.getFrame(i), frames.getDuration(i));
		setOneShot(true);
	}

	@Override
	public void start() {
		super.start();
		int total = 0;
		for (int i = 0; i < getNumberOfFrames(); i++)
			total += getDuration(i);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onAnimationFinish();
			}
		}, total);
	}

	abstract void onAnimationFinish();
}
