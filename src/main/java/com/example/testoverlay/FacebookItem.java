package com.example.testoverlay;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.standin.FacebookStandIn;

import java.io.File;

public class FacebookItem extends SharingItem
{
	@Override
	public void init(Context context)
	{
		countLimit = 400;
		this.context = context;
		this.title = "Facebook";
		this.type = 0;
	}

	@Override
	public void upload(UploadTask task)
	{
		try
		{
			String access_token = SharingManager.pref.getString("facebook_access_token", "");
			Log.v("FACEBOOK", "Posting photo");
			FacebookStandIn.postPhoto(access_token, new File(task.image_url), task.comment);
			
			// Reached only after the post succeeds, so a failed post leaves the task queued.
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
		// Sign-in never shows a login view, so the item is always connected afterwards.
		if(SharingManager.pref.getString("facebook_access_token", null) == null)
		{
			SharingManager.editor.putString("facebook_access_token", FacebookStandIn.signIn(context));
			SharingManager.editor.commit();
		}
		return true;
	}
}
