/*
 * Runs the Google OAuth2 sign-in in an embedded WebView and returns the authorization code. Each
 * resume loads the authorization URL, and every finished page is checked. Once a page title holds
 * "code=", the text after the last "=" is returned as the "auth_code" extra with RESULT_OK. While
 * a page loads, the refresh menu item shows a progress view.
 */
package com.melnofen.community.wcasd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.dorrilin.common.PLActivity;

public class GoogleLoginWebView extends PLActivity {

	/**
	 * The positional placeholders take client ID, redirect URI and scope, in that order, and
	 * onResume appends the result to the OAuth2 endpoint.
	 */
	final private String QUERY_STRING = "auth?response_type=code&client_id=%1$s&redirect_uri=%2$s&scope=%3$s";
	private WebView browser;
	private MenuItem refresh;

	@Override
	protected String getAnalyticsViewTitle() {
		return "Login - Google";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		browser = new WebView(this);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// refresh is set only when the options menu is created, which may come after the
				// first page starts loading.
				if (refresh != null)
					refresh.setActionView(R.layout.abs_refresh);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (refresh != null)
					refresh.setActionView(null);
				// The out-of-band redirect puts the auth code in the page title; a page may have none
				if (browser.getTitle() != null && browser.getTitle().contains("code=")) {
					Intent i = new Intent();
					// For a title ending in "code=abc", this yields "abc".
					i.putExtra("auth_code", PLUtil.substringAfterLast(browser.getTitle(), "="));
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});

		setContentView(browser);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		refresh = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh)
				.setIcon(R.drawable.ic_menu_refresh);
		refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (browser != null)
			browser.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		String url = Constants.OAUTH2_ENDPOINT;
		url += String.format(QUERY_STRING, Constants.GOOGLE_CLIENT_ID, Constants.OAUTH2_REDIRECT, Constants.OAUTH2_SCOPE);

		// Runs on every resume, so returning to the screen restarts the sign-in with a cleared
		// cache, in the browser that onPause paused.
		browser.onResume();
		browser.clearCache(true);
		browser.loadUrl(url);
	}
}
