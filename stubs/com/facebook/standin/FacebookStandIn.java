// Stand-in for Facebook sign-in and photo upload (the real service can't be reached here); not Facebook's SDK API.
package com.facebook.standin;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FacebookStandIn
{
	private static final List<String[]> posts = new ArrayList<String[]>();

	/**
	 * Always succeeds and returns a new access token.
	 */
	public static String signIn(Context context)
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Records the post and returns its id; throws IOException for an empty token or a missing or
	 * unreadable photo.
	 */
	public static String postPhoto(String accessToken, File photo, String caption) throws IOException
	{
		if(accessToken == null || accessToken.length() == 0)
			throw new IOException("No access token");
		if(photo == null || !photo.isFile() || !photo.canRead())
			throw new IOException("Cannot read photo " + photo);
		synchronized(posts)
		{
			posts.add(new String[]{accessToken, photo.getPath(), caption});
			return "post_" + posts.size();
		}
	}

	/**
	 * Copies of the recorded posts, oldest first, each {token, path, caption}.
	 */
	public static List<String[]> posts()
	{
		synchronized(posts)
		{
			List<String[]> copy = new ArrayList<String[]>();
			for(String[] p : posts)
				copy.add(p.clone());
			return copy;
		}
	}
}
