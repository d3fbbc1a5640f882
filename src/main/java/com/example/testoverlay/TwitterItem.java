/*
 * Shares a photo with a comment to Twitter through twitter4j, authenticating with an OAuth access
 * token and secret kept in SharingManager.pref. tryConnect checks for a stored token. If none is
 * stored, it shows a TwitterOAuthView, starts authorization with this object as the listener, and
 * returns false. onSuccess persists the token pair and calls showOverlay, while onFailure only
 * hides the view. upload reads the pair back and posts the task's comment with its image file
 * attached.
 */
package com.example.testoverlay;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.neovisionaries.android.twitter.TwitterOAuthView;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterItem extends SharingItem implements TwitterOAuthView.Listener
{
	private static final String TWITTER_CONSUMER_CALLBACK = "http://www.callback.example";
	private TwitterOAuthView twitterView;
	
	@Override
	public void init(Context context)
	{
		countLimit = 120;
		this.context = context;
		this.title = "Twitter";
		this.type = 1;
	}

	@Override
	public void upload(UploadTask task)
	{
		try
		{
			// Reads the pair that onSuccess saves under these same keys.
			String access_token = SharingManager.pref.getString("twitter_access_token", "");
			String secret_token = SharingManager.pref.getString("twitter_access_secret", "");
			
			Log.v("Token", "Access token loaded");
			
			Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(SharingManager.TWITTER_CONSUMER_KEY, SharingManager.TWITTER_CONSUMER_SECRET);
			AccessToken accessToken = new AccessToken(access_token, secret_token);
			twitter.setOAuthAccessToken(accessToken);

			Log.v("TWITTER", "Sending tweets");
			StatusUpdate status_update = new StatusUpdate(task.comment);
			// image_url is used as a local file path, not fetched as a URL.
			status_update.setMedia(new File(task.image_url));
			twitter.updateStatus(status_update);
			
			// Reached only when updateStatus returns without throwing, so a task that fails to
			// send is not removed.
			SharingManager.removeTask(task);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public void callBack(int request_code, int respond_code, Intent data)
	{
	}
	
	@Override
	public boolean tryConnect()
	{
		try
		{
			twitterView = new TwitterOAuthView(this.context);
			String token = SharingManager.pref.getString("twitter_access_token", null);
			// Only the token key is checked; onSuccess writes the token and the secret together.
			if(token == null)
			{
				SharingManager.showView(twitterView);
				twitterView.start(SharingManager.TWITTER_CONSUMER_KEY, SharingManager.TWITTER_CONSUMER_SECRET, TWITTER_CONSUMER_CALLBACK, true, this);
				// False signals that authorization is still in progress. If anything above throws,
				// the catch falls through to return true.
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return true;
	}

	@Override
	public void onSuccess(TwitterOAuthView view, AccessToken token)
	{
		SharingManager.hideView(twitterView);
		SharingManager.editor.putString("twitter_access_token", token.getToken());
		SharingManager.editor.putString("twitter_access_secret", token.getTokenSecret());
		// commit writes synchronously, so the pair is stored before the overlay is shown again.
		SharingManager.editor.commit();
		SharingManager.showOverlay();
	}

	@Override
	public void onFailure(TwitterOAuthView view, TwitterOAuthView.Result result)
	{
		SharingManager.hideView(twitterView);
	}
}
