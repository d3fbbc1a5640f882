package tormevan.android.sketchlens;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Scroller used by the dragable spaces: the screen slides in fast and slows down at the end.
 */
public class FastScroller extends Scroller {

	public FastScroller(Context context) {
		super(context, new DecelerateInterpolator());
	}
}
