// Replacement for the Twitter OAuth login view library (not served by any registry): a WebView doing the OAuth 1.0a login through twitter4j.
package com.neovisionaries.android.twitter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Gets a request token, shows the authorization page and, when the page redirects to the
 * callback URL, exchanges its oauth_verifier for an access token. twitter4j endpoints come from
 * its default configuration (twitter4j.properties or twitter4j.* system properties).
 */
public class TwitterOAuthView extends WebView
{
	public interface Listener
	{
		void onSuccess(TwitterOAuthView view, AccessToken accessToken);

		void onFailure(TwitterOAuthView view, Result result);
	}

	public enum Result
	{
		SUCCESS, CANCELLATION, REQUEST_TOKEN_ERROR, AUTHORIZATION_ERROR, ACCESS_TOKEN_ERROR
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile Twitter twitter;
	private volatile RequestToken requestToken;
	private volatile String callbackUrl;
	private Listener listener;
	private boolean callbackHandled;

	public TwitterOAuthView(Context context)
	{
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new Client());
	}

	/**
	 * dummyOnFailure is accepted for compatibility and not used. Listener methods run on the UI
	 * thread.
	 */
	public void start(final String consumerKey, final String consumerSecret, final String callbackUrl, boolean dummyOnFailure, Listener listener)
	{
		this.callbackUrl = callbackUrl;
		this.listener = listener;
		this.callbackHandled = false;
		this.requestToken = null;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Twitter t = new TwitterFactory().getInstance();
					t.setOAuthConsumer(consumerKey, consumerSecret);
					twitter = t;
					requestToken = t.getOAuthRequestToken(callbackUrl);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					fail(Result.REQUEST_TOKEN_ERROR);
					return;
				}
				final String url = requestToken.getAuthorizationURL();
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						loadUrl(url);
					}
				});
			}
		}).start();
	}

	private boolean isCallback(String url)
	{
		return url != null && callbackUrl != null && url.startsWith(callbackUrl);
	}

	private boolean handleUrl(String url)
	{
		if(!isCallback(url))
			return false;
		if(callbackHandled)
			return true;
		callbackHandled = true;

		String verifier;
		try
		{
			Uri uri = Uri.parse(url);
			if(uri.getQueryParameter("denied") != null)
			{
				fail(Result.CANCELLATION);
				return true;
			}
			verifier = uri.getQueryParameter("oauth_verifier");
		}
		catch (Exception e)
		{
			verifier = null;
		}
		if(verifier == null || verifier.length() == 0)
		{
			fail(Result.AUTHORIZATION_ERROR);
			return true;
		}

		final String oauthVerifier = verifier;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final AccessToken token = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
					deliver(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onSuccess(TwitterOAuthView.this, token);
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
					fail(Result.ACCESS_TOKEN_ERROR);
				}
			}
		}).start();
		return true;
	}

	private void fail(final Result result)
	{
		deliver(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onFailure(TwitterOAuthView.this, result);
			}
		});
	}

	/**
	 * Runs r on the UI thread: at once when already there, else posted to the main looper.
	 */
	private void deliver(Runnable r)
	{
		if(Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			handler.post(r);
	}

	private class Client extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return handleUrl(url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(request.getUrl().toString());
		}
	}
}
