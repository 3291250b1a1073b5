/*
 * Builds the social screen in code: a row with a message field and a send button, above a WebView.
 * Sending reloads the page with the typed message added to the query. The WebView client handles
 * every link itself. Friend-request links store the friend's id and answer address in static
 * fields and post FriendRequestPrompt; info links post InfoPrompt; all other links load in the
 * same view. The static fields let the prompts and the game read the page's state, and back clears
 * active and closes the page.
 */
package com.solsatra.android.ANMP.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The social page: the maker's web page for the language and game id it is started with, under a
 * message field and a button that sends the message to the page.
 */
public class GLiveMain
		extends Activity
{
	static boolean launched = false;
	/**
	 * True from onCreate until back closes the page.
	 */
	static boolean active = false;
	static WebView webView;
	static EditText messageInput;
	/**
	 * Set when the hint text is put into the field; the send button ignores the field while this
	 * is true.
	 */
	static boolean hintShown = false;
	static String friendRequestUrl;
	static String friendId;
	// The game's trophies, by the index the engine gives Game.notifyTrophy. Nothing in the project
	// gives their number: 20 is picked here, and this is the one place to change it.
	static int[] trophyList = new int[20];
	private String pageUrl;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		active = true;
		Intent intent = getIntent();
		// For example, language 2 and gginame abc give the query lang=2&game=abc. A missing
		// gginame is concatenated as the text null.
		this.pageUrl = "http://live.example/social/?lang=" + intent.getIntExtra("language", 0) + "&game="
				+ intent.getStringExtra("gginame");
		messageInput = new EditText(this);
		messageInput.setText(R.string.glive_message_hint);
		messageInput.setTextColor(Color.GRAY);
		messageInput.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		messageInput.setOnClickListener(new ClearTextListener(this));
		hintShown = true;
		Button send = new Button(this);
		send.setText(R.string.glive_send);
		send.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Only a typed message is sent, never the hint.
				if (!hintShown)
				{
					// Each send loads the base page again with the message appended. Uri.encode
					// keeps spaces and ampersands in the message from breaking the query.
					webView.loadUrl(pageUrl + "&message=" + Uri.encode(messageInput.getText().toString()));
				}
			}
		});
		LinearLayout bar = new LinearLayout(this);
		// Width 0 with weight 1 lets the field take all the width the button leaves.
		bar.addView(messageInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
		bar.addView(send);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			/**
			 * A friend request link (friendrequest?id=<friend>&answer=<address with FRIEND_ID>) asks
			 * for an answer, an information link (info?text=<text>) shows its text, any other link
			 * loads.
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Uri uri = Uri.parse(url);
				if (url.startsWith("http://live.example/friendrequest?"))
				{
					// A parameter missing from the link is stored as null.
					friendId = uri.getQueryParameter("id");
					friendRequestUrl = uri.getQueryParameter("answer");
					runOnUiThread(new FriendRequestPrompt(GLiveMain.this));
				}
				else if (url.startsWith("http://live.example/info?"))
				{
					runOnUiThread(new InfoPrompt(GLiveMain.this, uri.getQueryParameter("text")));
				}
				else
				{
					view.loadUrl(url);
				}
				// Always true: every link is handled here, and ordinary ones are loaded with
				// loadUrl, so no link is handed to another app.
				return true;
			}
		});
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.addView(bar);
		// Height 0 with weight 1 gives the WebView all the height below the bar.
		page.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
		setContentView(page);
		webView.loadUrl(this.pageUrl);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode != KeyEvent.KEYCODE_BACK)
		{
			return super.onKeyDown(keyCode, event);
		}
		// Cleared before finish, so the page already counts as closed when the game resumes.
		active = false;
		finish();
		return true;
	}
}
