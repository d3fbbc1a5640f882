/*
 * Keeps the share card on screen and a queue of upload tasks that survives restarts. init loads
 * the saved queue and starts one background upload for each saved task. showCard builds the card;
 * its validate button either queues a task and starts its upload, or hides the card while the item
 * logs in. Items report success through removeTask, which rewrites the file under syncObject. init
 * must run before showCard, startUpload or removeTask, since they use the activity, items, editor
 * and taskList that it sets.
 */
package com.example.testoverlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import tormevan.android.sketchlens.R;

/**
 * Static share card and upload queue. Items are indexed by type: 0 Facebook, 1 Twitter. Queued
 * tasks are saved whole to the private file ".shares" and sent again by the next init.
 */
public class SharingManager
{
	public static final String TWITTER_CONSUMER_KEY = "TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "TWITTER_CONSUMER_SECRET";

	/**
	 * Default shared preferences of the activity; items keep their tokens here.
	 */
	public static SharedPreferences pref;
	/**
	 * Shared by the items and removeTask; every change made here is followed by commit.
	 */
	public static SharedPreferences.Editor editor;

	static Activity activity;
	/**
	 * The array index is the task type, so the order here decides which item serves each task;
	 * FacebookItem, whose init sets type 0, sits at index 0.
	 */
	static SharingItem[] items;

	/**
	 * Guarded by syncObject, because upload threads call removeTask while the UI thread adds
	 * tasks.
	 */
	static ArrayList<UploadTask> taskList;
	static Object syncObject = new Object();

	/**
	 * Card built by the last showCard; null once removed.
	 */
	static View cardView;

	public static void init(Activity activity)
	{
		SharingManager.activity = activity;
		pref = PreferenceManager.getDefaultSharedPreferences(activity);
		editor = pref.edit();

		items = new SharingItem[]{new FacebookItem(), new TwitterItem()};
		for(SharingItem item : items)
			item.init(activity);

		// Tasks left in the file were not sent: each one goes out again.
		ArrayList<UploadTask> pending;
		// The copy is taken inside the lock and uploaded outside it, because upload threads call
		// removeTask, which takes the same lock and changes taskList while the loop walks it.
		synchronized(syncObject)
		{
			readTaskList(activity);
			pending = new ArrayList<UploadTask>(taskList);
		}
		for(UploadTask task : pending)
			startUpload(task);
	}

	public static void showCard(final int type, final String path, Bitmap miniature)
	{
		// type indexes items directly, so a type outside 0..items.length-1 throws here, unlike
		// startUpload, which ignores such a task.
		final SharingItem item = items[type];
		// Only one card exists at a time, so any earlier card leaves the screen first.
		removeCard();

		final View card = LayoutInflater.from(activity).inflate(R.layout.share_overlay, null);
		cardView = card;

		TextView title = (TextView) card.findViewById(R.id.share_title);
		ImageView photo = (ImageView) card.findViewById(R.id.share_photo);
		final EditText text = (EditText) card.findViewById(R.id.share_text);
		final TextView countView = (TextView) card.findViewById(R.id.share_count);

		title.setText(item.title);
		photo.setImageBitmap(miniature);
		countView.setText(String.valueOf(item.countLimit));
		// The length filter caps the comment at countLimit, so the counter never drops below 0;
		// with Facebook's 400, typing 5 characters shows 395.
		text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(item.countLimit)});
		text.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				countView.setText(String.valueOf(item.countLimit - s.length()));
			}
		});

		card.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				removeCard();
			}
		});

		card.findViewById(R.id.share_validate).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The task is saved to the file before its upload starts, so an upload cut short
				// still leaves it for the next init.
				if(item.tryConnect())
				{
					// The comment is read at the click, not when the card was built.
					UploadTask task = new UploadTask(type, item.title, path, text.getText().toString());
					synchronized(syncObject)
					{
						taskList.add(task);
						writeTaskList(activity);
					}
					removeCard();
					startUpload(task);
				}
				else
				{
					// The item shows a login and calls showOverlay when it succeeds.
					card.setVisibility(View.GONE);
				}
			}
		});

		activity.addContentView(card, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Shows again the card hidden for a login.
	 */
	public static void showOverlay()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Does nothing if the card was removed while the login was shown.
				if(cardView != null)
					cardView.setVisibility(View.VISIBLE);
			}
		});
	}

	public static void showView(final View v)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The parent checks mean a second showView or hideView does nothing: a view is
				// added only when detached and removed only when attached.
				if(v.getParent() == null)
					activity.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}

	public static void hideView(final View v)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(v.getParent() != null)
					((ViewGroup) v.getParent()).removeView(v);
			}
		});
	}

	/**
	 * Called by an item once the task is sent: drops it from the queue and counts one share.
	 */
	public static void removeTask(UploadTask task)
	{
		synchronized(syncObject)
		{
			// The file is rewritten only when the task was in the queue, while the share count
			// rises on every call.
			if(taskList.remove(task))
				writeTaskList(activity);
			editor.putInt("mp_total_shares", pref.getInt("mp_total_shares", 0) + 1);
			editor.commit();
		}
	}

	public static void callBack(int requestCode, int resultCode, Intent data)
	{
		if(items == null)
			return;
		// Every item receives every result, so each item has to check the request code itself.
		for(SharingItem item : items)
			item.callBack(requestCode, resultCode, data);
	}

	static void removeCard()
	{
		// The card may already be off the screen, so only an attached card is removed; cardView is
		// cleared either way.
		if(cardView != null && cardView.getParent() != null)
			((ViewGroup) cardView.getParent()).removeView(cardView);
		cardView = null;
	}

	static void startUpload(final UploadTask task)
	{
		// A task whose type has no item stays in the queue unsent.
		if(task.type < 0 || task.type >= items.length)
			return;
		final SharingItem item = items[task.type];
		// Each upload gets its own thread, so items do network work off the UI thread and several
		// uploads may run at once.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				item.upload(task);
			}
		}).start();
	}

	/**
	 * Caller holds syncObject.
	 */
	static void writeTaskList(Context context)
	{
		try
		{
			// MODE_PRIVATE replaces the whole file, so each write stores the full current queue.
			FileOutputStream fos = context.openFileOutput(".shares", Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			// The whole ArrayList is serialized, so UploadTask and its fields must stay
			// serializable for readTaskList to load them.
			os.writeObject(taskList);
			os.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Caller holds syncObject. A missing or unreadable file gives an empty queue.
	 */
	@SuppressWarnings("unchecked")
	static void readTaskList(Context context)
	{
		// Reset first, so that an exception or a null read ends in the empty list below.
		taskList = null;
		try
		{
			FileInputStream fis = context.openFileInput(".shares");
			ObjectInputStream is = new ObjectInputStream(fis);
			taskList = (ArrayList<UploadTask>) is.readObject();
			is.close();
		}
		catch (Exception e)
		{
			Log.v("SHARE", "No queued shares");
		}
		if(taskList == null)
			taskList = new ArrayList<UploadTask>();
	}
}
