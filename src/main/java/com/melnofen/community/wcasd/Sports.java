/*
 * Tabbed sports screen with up to three tabs: news from a MashFragment, and scores and sites from
 * WebViewFragments, switched by hiding and showing. onCreate adds the news tab when the Sports
 * setting is on. It adds a scores or sites tab only when a saved CustomLink id, or the first link
 * of that type, gives a URL. Selecting a tab shows its fragment, hides the others and hands it the
 * shared refresh item. The settings item opens a selector whose result either flags news for
 * reloading in onPostResume or loads a chosen link into the matching web fragment and saves it as
 * selected.
 */
package com.melnofen.community.wcasd;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;

public class Sports extends PLActivity implements ActionBar.TabListener {
	private MashFragment mMash;
	private WebViewFragment mScores;
	private WebViewFragment mSites;
	private MenuItem mRefreshMenuItem;
	private MenuItem mSettingsMenuItem;
	private String mScoresUrl;
	private String mSitesUrl;
	/**
	 * Set by the broadcast below or a news settings result, and cleared in onPostResume once news
	 * reloads its feeds.
	 */
	private Boolean needsRefresh = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
	 */
	private BroadcastReceiver sportsChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			needsRefresh = true;
		}
	};

	@Override
	protected String getAnalyticsViewTitle()
	{
		//Individual tabs are used to send detail views when selected
		return "";
	}

	/**
	 * Tab tags read back in the switches; as final ints with constant values they are constant
	 * expressions, which case labels require.
	 */
	private final int NEWS = 0;
	private final int SCORES = 1;
	private final int SITES = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar ab = getActionBar();
		if(ab != null) {
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}

		PLUtil.registerReceiver(sportsChangedReceiver, "BROADCAST_SPORTS_CHANGED");

		FrameLayout root = new FrameLayout(this);
		root.setId(R.id.root);
		setContentView(root);
// Only the news fragment is added here. Scores and sites fragments are created lazily on first
// selection by loadScores and loadSites, unless they came back with a recreated activity.
FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Tabs are gathered here and added only after the commit below, because adding the first
		// tab to the action bar selects it and runs onTabSelected, whose show and hide transaction
		// has to follow the add.
		List<ActionBar.Tab> tabs = new ArrayList<ActionBar.Tab>();

		if (SettingsManager.getBoolean(Setting.Sports, false)) {
			Bundle args = new Bundle();
			args.putInt("mash", Constants.MASH_ID_SPORTS);
			args.putBoolean("refresh", false);
			// A recreated activity gets its fragments back from the fragment manager; those are kept,
			// not added again.
			mMash = (MashFragment) getSupportFragmentManager().findFragmentByTag("mash");
			if (mMash == null) {
				mMash = (MashFragment) Fragment.instantiate(this, MashFragment.class.getName(), args);
				// Retaining the instance keeps the fragment across configuration changes, which is
				// how findFragmentByTag can return it.
				mMash.setRetainInstance(true);
				ft.add(R.id.root, mMash, "mash");
			}

			ActionBar.Tab tab = getActionBar()
					.newTab()
					.setTabListener(this)
					.setText(R.string.news)
					.setTag(NEWS);
			tabs.add(tab);
		}
		mScores = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("scores");
		mSites = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("sites");

		// -1 means no scores link was chosen, so there is no scores tab. A saved id that no longer
		// matches a row falls back to the first SPORTSCORE link; with none of those either, the
		// tab is left out.
		int selected = SettingsManager.getInteger(Setting.SportScoreSelected, -1);
		if (selected != -1) {
			Cursor c = DatabaseUtil.executeSelectQuery("SELECT url FROM CustomLink WHERE _id = "
					+ selected);
			if (c.getCount() == 0) {
				c.close();
				c = DatabaseUtil.executeSelectQuery("SELECT url FROM CustomLink WHERE type = 'SPORTSCORE' LIMIT 1");
			}
			if (c.moveToFirst()) {
				mScoresUrl = c.getString(0);
				c.close();
ActionBar.Tab tab = getActionBar()
					.newTab()
					.setTabListener(this)
					.setText(R.string.scores)
					.setTag(SCORES);
			tabs.add(tab);
			}
		}

		// Same lookup for the sites tab, using the saved website id and SPORTWEBSITE links.
		selected = SettingsManager.getInteger(Setting.SportWebsiteSelected, -1);
		if(selected != -1) {
			Cursor c = DatabaseUtil.executeSelectQuery("SELECT url FROM CustomLink WHERE _id = "
				+ selected);
			if(c.getCount() == 0) {
				c.close();
				c = DatabaseUtil.executeSelectQuery("SELECT url FROM CustomLink WHERE type = 'SPORTWEBSITE' LIMIT 1");
			}
			if(c.moveToFirst()) {
				mSitesUrl = c.getString(0);
				c.close();
ActionBar.Tab tab = getActionBar()
					.newTab()
					.setTabListener(this)
					.setText(R.string.sites)
					.setTag(SITES);
			tabs.add(tab);
			}
		}
ft.commit();
		for(ActionBar.Tab t : tabs) {
			getActionBar().addTab(t);
}
		// No tab was built, so there is nothing to show; dismissing the dialog finishes the
		// activity.
		if(getActionBar().getTabCount() == 0) {
			PLUtil.getAlertDialogBuilder(this)
					.setTitle(R.string.error)
					.setMessage("An error has occurred. Please try again later.")
					.setNeutralButton(R.string.ok, null)
					.setCancelable(false)
					.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					finish();
				}
			});
		} else if(savedInstanceState != null) {
			// The saved index is a position in the tab bar, so it refers to the same tab only if
			// the same set of tabs is built again.
			ActionBar.Tab selectedTab = getActionBar().getTabAt(savedInstanceState.getInt("tab"));
			getActionBar().selectTab(selectedTab);
		} else {
			getActionBar().selectTab(tabs.get(0));
		}
	}

	@Override
	protected void onDestroy() {
		PLUtil.unregisterReceiver(sportsChangedReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Only fragments that were created are unpaused; a tab never opened has no fragment yet.
		if (mScores != null) { mScores.unpause(); }
		if (mSites != null) { mSites.unpause(); }
		super.onResume();
	}

	/**
	 * Commits its own add transaction; onTabSelected calls it before committing its show
	 * transaction, so the add comes first. The address is the mScoresUrl found in onCreate.
	 */
	protected void loadScores() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Bundle args = new Bundle();
			args.putString("address", mScoresUrl);
			args.putBoolean("refresh", false);
			mScores = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
			mScores.setRetainInstance(true);
			ft.add(R.id.root, mScores, "scores");
		ft.commit();
	}

	/**
	 * Same as loadScores for the sites tab, with mSitesUrl and the "sites" tag that onCreate looks
	 * up.
	 */
	protected void loadSites() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Bundle args = new Bundle();
			args.putString("address", mSitesUrl);
			args.putBoolean("refresh", false);
			mSites = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
			mSites.setRetainInstance(true);
			ft.add(R.id.root, mSites, "sites");
		ft.commit();
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// With no tabs nothing is selected; the restored screen shows its error again.
		if (getActionBar().getSelectedTab() != null) {
			outState.putInt("tab", getActionBar().getSelectedTab().getPosition());
		}
	}

	/**
	 * The refresh item is given only to the visible tab's fragment; the others get null in
	 * onTabSelected. With no tabs there is nothing to refresh or set, so no items are added.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		action_menu = menu;
		if (getActionBar().getSelectedTab() == null) {
			return true;
		}
		// Add refresh and settings menu items, tell tab to use them
		mRefreshMenuItem = menu.add(Menu.NONE, R.id.ab_refresh, 0, R.string.Refresh);
		mRefreshMenuItem
				.setIcon(R.drawable.ic_menu_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		mSettingsMenuItem = menu.add(Menu.NONE, R.id.ab_settings, 0, R.string.Settings);
		mSettingsMenuItem
				.setIcon(R.drawable.ic_menu_preferences)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// The tag was stored as an Integer and is unboxed here to pick the fragment that owns the
		// refresh item.
		switch ((int)getActionBar().getSelectedTab().getTag()) {
			case NEWS:
			mMash.setRefreshMenuItem(mRefreshMenuItem);
			break;
			case SCORES:
			mScores.setRefreshMenuItem(mRefreshMenuItem);
			break;
			case SITES:
			mSites.setRefreshMenuItem(mRefreshMenuItem);
			break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int selectedTab = (int)getActionBar().getSelectedTab().getTag();

		switch (item.getItemId()) {
			case R.id.ab_refresh:
				// News refresh goes through the MashFragment's own handler and reports its
				// outcome; the web tabs just reload their page.
				if (selectedTab ==  NEWS) {
					result = mMash.onOptionsItemSelected(item);
				} else if (SCORES == selectedTab) {
					mScores.reload();
					result = true;
				} else if (SITES == selectedTab) {
					mSites.reload();
					result = true;
				}
			break;
			case R.id.ab_settings:
				Intent i = new Intent();
				// Request code 0 is the news source selector, 1 is scores and 2 is sites;
				// onActivityResult branches on these.
				int requestCode = 0;
				if(selectedTab == NEWS) {
					i.setClass(this, SourceSelection.class);
					i.putStringArrayListExtra("types",
							PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.SPORTS}));
					i.putExtra("title",
							getString(R.string.Setup_placeholder,
									getTitle()));
				} else if (SCORES == selectedTab) {
					i.setClass(this, SportsPageSelector.class);
					i.putExtra("type", "SPORTSCORE");
					i.putExtra("title",
							getString(R.string.placeholder_scores, getTitle()));
					i.putExtra("logo", R.drawable.ic_sports);
					requestCode = 1;
				} else if (SITES == selectedTab) {
					i.setClass(this, SportsPageSelector.class);
					i.putExtra("type", "SPORTWEBSITE");
					i.putExtra("title",
							getString(R.string.placeholder_sites, getTitle()));
					i.putExtra("logo", R.drawable.ic_sports);
					requestCode = 2;
				}
				startActivityForResult(i, requestCode);
				result = true;
			break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_CANCELED) {
			// For 1 and 2 the result code is the chosen CustomLink _id. For example request 2 with
			// result 15 loads link 15 into mSites and stores 15 under the "SPORTWEBSITE_recent"
			// and "SPORTWEBSITE_selected" keys.
			if(requestCode == 0) {
				needsRefresh = true;
			} else {
				String query, type;
				if(requestCode == 1) {
					type = "SPORTSCORE";
				} else {
					type = "SPORTWEBSITE";
				}
				query = "SELECT url FROM CustomLink WHERE _id = " + resultCode + ";";
				Cursor row = DatabaseUtil.executeSelectQuery(query);
				row.moveToFirst();
				WebViewFragment fragment = requestCode == 1 ? mScores : mSites;
				fragment.loadWebsite(row.getString(0));
				row.close();
				SettingsManager.addRecentInteger(Setting.fromKey(type + "_recent"), resultCode);
				SettingsManager.setInteger(Setting.fromKey(type + "_selected"), resultCode);
			}
		}
	}

	@Override protected void onPostResume() {
		super.onPostResume();
		// The flag is cleared after one reload, so several changes before a resume cause a single
		// loadFeedIDs call.
		if(needsRefresh && mMash != null) {
			mMash.loadFeedIDs();
			needsRefresh = false;
		}
	}

	/**
	 * GONE hides the fragment in the transaction and anything else shows it; the view, when it
	 * already exists, gets the same visibility at once.
	 */
	private void setViewVisible(FragmentTransaction fft, Fragment f, View view, int visibility) {
		if(visibility == View.GONE) { fft.hide(f); }
		else { fft.show(f); }
		if(view != null) { view.setVisibility(visibility); }
	}

	@Override public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
		FragmentTransaction fft = getSupportFragmentManager().beginTransaction();
		// On news the settings item is always visible; on scores and sites it is visible only when
		// the matching Multiple setting is true.
		switch ((int) tab.getTag()) {
			case NEWS:
				PLUtil.analyticsSendView("Mash - Sports");
				if(mSettingsMenuItem != null) {
					mSettingsMenuItem.setVisible(true);
				}
				setViewVisible(fft, mMash, mMash.getFragmentView(), View.VISIBLE);
				mMash.setRefreshMenuItem(mRefreshMenuItem);
				if (mScores != null) {
					// Hidden fragments drop the refresh item so only the visible tab drives it.
					mScores.setRefreshMenuItem(null);
					setViewVisible(fft, mScores, mScores.getFragmentView(), View.GONE);
				}
				if (mSites != null) {
					mSites.setRefreshMenuItem(null);
					setViewVisible(fft, mSites, mSites.getFragmentView(), View.GONE);
				}
				break;
			case SCORES:
				PLUtil.analyticsSendView("Web View - Sports Score");
				if(mSettingsMenuItem != null) {
					mSettingsMenuItem.setVisible(SettingsManager.getBoolean(
							Setting.SportScoreMultiple, false));
				}
				// The first selection creates the fragment; later ones call reloadIfNotDone
				// instead.
				if (mScores == null) { loadScores(); }
				else { mScores.reloadIfNotDone(); }
				// Just after loadScores the fragment's view may not exist yet, since the add has
				// only been committed; setViewVisible skips a null view.
				setViewVisible(fft, mScores, mScores.getFragmentView(), View.VISIBLE);
				mScores.setRefreshMenuItem(mRefreshMenuItem);
				if(mSites != null) {
					mSites.setRefreshMenuItem(null);
					setViewVisible(fft, mSites, mSites.getFragmentView(), View.GONE);
				}
				if(mMash != null) {
					mMash.setRefreshMenuItem(null);
					setViewVisible(fft, mMash, mMash.getFragmentView(), View.GONE);
				}
				break;
			case SITES:
				PLUtil.analyticsSendView("Web View - Sports Website");
				if (mSettingsMenuItem != null) {
					mSettingsMenuItem.setVisible(SettingsManager.getBoolean(
							Setting.SportWebsiteMultiple, false));
				}
				if (mSites == null) { loadSites(); }
				else { mSites.reloadIfNotDone(); }
				setViewVisible(fft, mSites, mSites.getFragmentView(), View.VISIBLE);
				mSites.setRefreshMenuItem(mRefreshMenuItem);
				if (mScores != null) {
					mScores.setRefreshMenuItem(null);
					setViewVisible(fft, mScores, mScores.getFragmentView(), View.GONE);
				}
				if (mMash != null) {
					mMash.setRefreshMenuItem(null);
					setViewVisible(fft, mMash, mMash.getFragmentView(), View.GONE);
				}
				break;
		}
// One commit applies all the hide and show steps for this selection.
fft.commit();
	}

	/**
	 * Nothing to do here: onTabSelected hides every other tab's fragment itself, using the support
	 * fragment manager rather than the passed transaction.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {

	}
}
