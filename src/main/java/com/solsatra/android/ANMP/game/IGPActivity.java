/*
 * Shows the promotion page in a title-less WebView. onCreate reads the language from the intent,
 * builds the main page address from it, marks the page active and loads it, while IgpWebClient
 * handles the page's links. Back steps through the WebView history and closes the page from the
 * main page. openUrl opens an address outside this activity.
 */
package com.solsatra.android.ANMP.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

/**
 * The promotion page: the maker's web page for the language the engine gives Game.launchIGP,
 * shown in a WebView whose links IgpWebClient routes.
 */
public class IGPActivity
		extends Activity
{
	/**
	 * True from onCreate until closeIgp runs.
	 */
	static boolean active = false;
	static int language = 0;
	static String mainPageUrl = "";
	static String exitUrlPrefix = "http://ads.example/igp/exit";
	static boolean onMainPage = false;
	// By the language index of Game.GetPhoneLanguage, which never gives 6 or 7: those show English.
	static int[] loadingTextIds = {R.string.igp_loading_en, R.string.igp_loading_fr, R.string.igp_loading_de,
			R.string.igp_loading_it, R.string.igp_loading_es, R.string.igp_loading_ja, R.string.igp_loading_en,
			R.string.igp_loading_en, R.string.igp_loading_pt, R.string.igp_loading_ru, R.string.igp_loading_zh_cn,
			R.string.igp_loading_zh_tw};
	private WebView webView;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		language = getIntent().getIntExtra("language", 0);
		// For example, language 3 gives a main page address ending in /3/.
		mainPageUrl = "http://ads.example/igp/" + language + "/";
		active = true;
		this.webView = new WebView(this);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebViewClient(new IgpWebClient(this));
		setContentView(this.webView);
		this.webView.loadUrl(mainPageUrl);
	}

	/**
	 * Back on the main page (or with no page to go back to) closes the page; elsewhere it goes
	 * back one page.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode != KeyEvent.KEYCODE_BACK)
		{
			return super.onKeyDown(keyCode, event);
		}
		// canGoBack false means this is the first page loaded, so back has nowhere to go and
		// closes the page instead.
		if (onMainPage || !this.webView.canGoBack())
		{
			closeIgp();
		}
		else
		{
			this.webView.goBack();
		}
		return true;
	}

	// The game lies under this activity, so finishing returns to it; active false keeps the game
	// from reopening the page when it regains focus.
	final void closeIgp()
	{
		active = false;
		finish();
	}

	/**
	 * Hands the address to whichever app handles ACTION_VIEW. If no app can, the exception is
	 * printed and the page stays open.
	 */
	static void openUrl(IGPActivity activity, String url)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (Exception ext)
		{
			ext.printStackTrace();
		}
	}
}
