// Replacement for the quick-action menu library's item: a title and an icon shown as one row of a QuickAction.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * One entry of a {@link QuickAction} menu.
 */
public class ActionItem {

	private String title;
	private Drawable icon;

	public ActionItem() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}
}
