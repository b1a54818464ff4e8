/*
 * Shows one social media feed from the Feed table, picked by the "type" extra. onCreate takes the
 * saved "<type>_selected" id, or else the first feed of that type, and records it as recent. It
 * then either reports a missing network, hands youtube off and closes, or hosts a WebViewFragment
 * on the feed's URL. When "<type>_multiple" is set, a menu item opens WebViewSelector, and the
 * feed id it returns is loaded and saved as the new selection.
 */
package com.melnofen.community.wcasd;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;

public class SocialMedia extends PLActivity {
	private WebViewFragment mBrowser;
	private String mType;
	private String mURL;
	private Boolean mHasMultiple = false;

	@Override
	public void onPause() {
		// mBrowser stays null on the no-network and youtube paths, hence the guard here and in
		// onResume.
		if(mBrowser != null) { mBrowser.pause(); }
		super.onPause();
	}

	@Override
	public void onResume() {
		if(mBrowser != null) { mBrowser.unpause(); }
		super.onResume();
	}

	@Override
	protected String getAnalyticsViewTitle() {
		String screenTitle = "";
		switch(mType){
			case "twitter": screenTitle="Web View - Twitter"; break;
			case "facebook": screenTitle="Web View - Facebook"; break;
			case "youtube": screenTitle="Web View - YouTube"; break;
		}
		return screenTitle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Cursor c;
		// Lowercased so the setting keys and switch cases match, then uppercased for the Feed type
		// column; for example "Twitter" gives keys like "twitter_selected" and the query type
		// 'TWITTER'.
		mType = getIntent().getExtras().getString("type").toLowerCase();
		int selectedID = SettingsManager.getInteger(Setting.fromKey(mType + "_selected"), -1);
		if(selectedID != -1) {
			c = DatabaseUtil.executeSelectQuery(String.format("SELECT url, _id FROM Feed WHERE _id=%1$s", selectedID));
		} else {
			c = DatabaseUtil.executeSelectQuery(String.format("SELECT url, _id FROM Feed WHERE type ='%1$s' limit 1", mType.toUpperCase()));
		}
		// Column 0 is url and column 1 is _id; with no matching row mURL stays null.
		if(c.moveToFirst()) {
			SettingsManager.addRecentInteger(Setting.fromKey(mType + "_recent"), c.getInt(1));
			mURL = c.getString(0);
		}
		c.close();
		mHasMultiple = SettingsManager.getBoolean(Setting.fromKey(mType + "_multiple"), false);
		// The dialog can't be cancelled, so OK is the only way out and it finishes the activity.
		if(!PLUtil.isNetworkOn()) {
			PLUtil.getAlertDialogBuilder(this)
					.setTitle(R.string.error)
					.setMessage(getString(R.string.social_media_network_error, getIntent().getStringExtra("title")))
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		} else if("youtube".equals(mType)) {
			// With a single channel and no feed of this type stored there is nothing to open, so
			// the screen just closes.
			if(mHasMultiple) {
				// Started without a request code and followed by finish, so the choice made there
				// is not returned to this activity.
				Intent i = new Intent(this, WebViewSelector.class);
				i.putExtra("type", mType);
				i.putExtra("title", getString(R.string.youtube_channels));
				startActivity(i);
			} else if(mURL != null) {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				i.setData(Uri.parse(mURL));
				startActivity(i);
			}
			finish();

		} else {
			// Initialize the WebViewFragment
			Bundle args = new Bundle();
			args.putString("address", mURL);
			args.putBoolean("refresh", true);
			mBrowser = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);

			FrameLayout root = new FrameLayout(this);
			root.setId(R.id.root);
			setContentView(root);

			getSupportFragmentManager().beginTransaction()
					.add(R.id.root, mBrowser)
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if(mBrowser != null) {
			// Let WebViewFragment add its menu
			mBrowser.onCreateOptionsMenu(menu, getMenuInflater());
			if(mHasMultiple) {
				Intent i = new Intent(this, WebViewSelector.class);
				i.putExtra("type", mType);
				String title = "";
				int icon = 0;
				switch(mType) {
					case "facebook":
						title = getString(R.string.facebook_pages);
						icon = R.drawable.ic_facebook;
						break;
					case "twitter":
						title = getString(R.string.twitter_feeds);
						icon = R.drawable.ic_twitter;
						break;
					case "youtube":
						title = getString(R.string.youtube_channels);
						icon = R.drawable.ic_youtube;
						break;
				}
				i.putExtra("title", title);
				i.putExtra("logo", icon);
				// The selector intent rides on the item so onOptionsItemSelected can launch it for
				// a result.
				menu.add(Menu.NONE, R.id.ab_settings, 0, R.string.change)
						.setIcon(R.drawable.ic_menu_preferences)
						.setIntent(i)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Pass selections to WebViewFragment
		if(!mBrowser.onOptionsItemSelected(item)) {
			switch(item.getItemId()) {
				case R.id.ab_settings:
					// The selector answers with the chosen Feed _id as its result code, which
					// onActivityResult reads.
					startActivityForResult(item.getIntent(), 0);
					break;
				default:
					result = super.onOptionsItemSelected(item);
					break;
			}
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// The fragment gets first use of back and reports whether it consumed it; only otherwise
		// does the activity close.
		if(!mBrowser.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED is 0, so any other result code is taken as a Feed _id; for example 7
		// loads feed 7's URL and stores 7 as both recent and selected, so the next onCreate opens
		// feed 7.
		if(resultCode != RESULT_CANCELED) {
			Cursor row = DatabaseUtil.executeSelectQuery("SELECT url FROM Feed WHERE _id = " + resultCode);
			row.moveToFirst();
			mBrowser.loadWebsite(row.getString(0));
			SettingsManager.addRecentInteger(Setting.fromKey(mType + "_recent"), resultCode);
			SettingsManager.setInteger(Setting.fromKey(mType + "_selected"), resultCode);
			row.close();
		}
	}
}
