/*
 * Drives the promotion web view: a spinner shows while a page loads, and onMainPage records
 * whether the page is the main one. Pages with SSL errors are cancelled. Clicked links are routed:
 * redirect links go to an outside viewer by ACTION_VIEW, the exit prefix closes the screen,
 * YouTube links go through IGPActivity.openUrl, and others load in place.
 */
package com.solsatra.android.ANMP.game;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class IgpWebClient
		extends WebViewClient
{
	private IGPActivity activity;
	/**
	 * Non-null only between onPageStarted creating it and onPageFinished dismissing it.
	 */
	private ProgressDialog progressDialog = null;

	IgpWebClient(IGPActivity activity)
	{
		this.activity = activity;
	}

	public final void onPageFinished(WebView view, String url)
	{
		Log.d("IGP HTML", "***************onPageFinished***********");
		Log.d("IGP HTML", "***************URL:" + url + " *********");
		if (this.progressDialog != null)
		{
			// Any exception from dismiss is ignored, and the field is still cleared so the next
			// page can show a fresh dialog.
			try
			{
				this.progressDialog.dismiss();
			}
			catch (Exception ignored)
			{
			}
			this.progressDialog = null;
		}
	}

	public final void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		Log.d("IGP", "***************onPageStarted***********");
		Log.d("IGP", "***************URL:" + url + " *********");
		if (url.startsWith(IGPActivity.mainPageUrl)) {
			IGPActivity.onMainPage = true;
		} else {
			IGPActivity.onMainPage = false;
		}
		// A dialog still showing from an earlier start, such as a redirect, is reused rather than
		// stacked.
		if (this.progressDialog == null) {
			try
			{
				this.progressDialog = new ProgressDialog(this.activity);
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				this.progressDialog.setMessage(this.activity.getString(IGPActivity.loadingTextIds[IGPActivity.language], this));

				this.progressDialog.show();
			}

			catch (Exception ignored) {}
		}
	}

	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		// Cancelling stops the load of any page with a certificate error.
		handler.cancel();
	}

	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Log.d("IGP HTML", "***************shouldOverrideUrlLoading***********");
		Log.d("IGP HTML", "***************URL:" + url + " *********");
		if (url.startsWith("http://ads.example/redir/?from")) {
			if ((url != null) && (url.length() > 0)) {
				try
				{
					Intent intentIGP = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					this.activity.startActivity(intentIGP);
				} catch (Exception ext) {
					ext.printStackTrace();
				}
			}
		} else if (url.startsWith(IGPActivity.exitUrlPrefix)) {
			this.activity.closeIgp();
		} else if (url.startsWith("vnd.youtube:")) {
			IGPActivity.openUrl(this.activity, url);
		} else {
			view.loadUrl(url);
		}
		// True tells WebView this client handled every URL itself, including those it reloads
		// through loadUrl.
		return true;
	}
}
