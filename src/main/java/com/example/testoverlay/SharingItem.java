package com.example.testoverlay;

import android.content.Context;
import android.content.Intent;

/**
 * One sharing service. SharingManager keeps one item per type and picks it by task.type.
 */
public abstract class SharingItem
{
	/**
	 * Maximum length of the comment typed on the share card.
	 */
	int countLimit;
	Context context;
	String title;
	int type;

	public abstract void init(Context context);

	/**
	 * Runs off the UI thread. Calls SharingManager.removeTask once the task is sent; a failed task
	 * stays queued.
	 */
	public abstract void upload(UploadTask task);

	public abstract void callBack(int requestCode, int resultCode, Intent data);

	/**
	 * Returns true when the item can upload now; false when it is showing a login, after which
	 * the item calls SharingManager.showOverlay.
	 */
	public abstract boolean tryConnect();
}
