// Replacement for the quick-action menu library: a PopupWindow beside an anchor view holding a vertical list of ActionItem rows.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small pop-up menu. Items are shown top to bottom in the order they were added; a click on a
 * row reports the row's index to the listener and closes the menu.
 */
public class QuickAction {

	/** Place of a row in the list; only changes how the row looks. */
	private static final int PLACE_FIRST = 0;
	private static final int PLACE_MIDDLE = 1;
	private static final int PLACE_LAST = 2;

	private static final int ROW_COLOR = 0xF0303030;
	private static final int DIVIDER_COLOR = 0xFF505050;
	private static final float CORNER_DP = 6f;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final PopupWindow window;
	private final LinearLayout track;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		this.context = context;

		track = new LinearLayout(context);
		track.setOrientation(LinearLayout.VERTICAL);
		track.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The track shows through the gaps between rows as dividers.
		GradientDrawable divider = new GradientDrawable();
		divider.setColor(DIVIDER_COLOR);
		divider.setCornerRadius(CORNER_DP * context.getResources().getDisplayMetrics().density);
		track.setBackground(divider);

		window = new PopupWindow(context);
		window.setContentView(track);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is needed for touches outside the menu to close it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	/**
	 * Adds a row at the end of the list.
	 *
	 * @param tf    typeface of the row's title
	 * @param item  title and icon of the row
	 * @param place {@link #PLACE_FIRST}, {@link #PLACE_MIDDLE} or {@link #PLACE_LAST}: the row's look
	 */
	public void addActionItem(Typeface tf, ActionItem item, int place) {
		final int pos = items.size();
		items.add(item);

		TextView row = new TextView(context);
		row.setText(item.getTitle());
		row.setTypeface(tf);
		row.setTextColor(Color.WHITE);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		row.setCompoundDrawablePadding(dp(10));
		row.setPadding(dp(14), dp(10), dp(18), dp(10));
		row.setBackground(rowBackground(place));
		row.setClickable(true);
		row.setFocusable(true);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, pos);
				}
				dismiss();
			}
		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (pos > 0) {
			// A thin gap between rows shows the track's divider color.
			params.topMargin = 1;
		}
		track.addView(row, params);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the menu below the anchor, or above it when there is no room below.
	 */
	public void show(View anchor) {
		if (window.isShowing()) {
			window.dismiss();
		}
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}

	private GradientDrawable rowBackground(int place) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(ROW_COLOR);
		float r = CORNER_DP * context.getResources().getDisplayMetrics().density;
		if (place == PLACE_FIRST) {
			background.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
		} else if (place == PLACE_LAST) {
			background.setCornerRadii(new float[] { 0, 0, 0, 0, r, r, r, r });
		}
		return background;
	}

	private int dp(int value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}
}
