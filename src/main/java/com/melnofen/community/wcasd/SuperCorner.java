/*
 * Shows a pager with up to two tabs, a mash updates feed and a superintendent bio web page, each
 * turned on by its own setting. The fragments are created once in onCreate, or taken back from the
 * fragment manager when the activity is recreated, and handed out by the pager adapter. The
 * adapter's page count and position mapping depend on hasUpdates and hasBio: updates, when
 * present, is always page 0, and the bio comes after it. The bio HTML is fetched
 * asynchronously. A failure is remembered, and the error dialog is shown at once or when the bio
 * tab is later selected. Menu items from the updates fragment are visible only while its tab is
 * current.
 */
package com.melnofen.community.wcasd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.VolleyError;
import com.innovattic.font.TypefaceManager;
import com.viewpagerindicator.TitlePageIndicator;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

/**
 * Controller for the super corner section. Maintains the mash update fragment
 * as well as the superintendent's bio web view fragment.
 *
 */
public class SuperCorner extends PLActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Mash thread fragment.
	 */
	private MashFragment updatesMashFragment = null;

	/**
	 * Web view fragment for the superintendent's bio.
	 */
	private WebViewFragment bioFragment = null;

	/**
	 * Keeps track of whether there was an error loading the bio.
	 */
	private boolean errorLoadingBio = false;

	/**
	 * Whether this enabler has a super bio section.
	 */
	private boolean hasBio = false;

	/**
	 * Whether this enabler has a super updates section.
	 */
	private boolean hasUpdates = false;

	/**
	 * Dialog shown when the bio fails to load.
	 */
	private AlertDialog bioLoadingError;

	/**
	 * Read by the bio error callback to tell whether the bio tab is current.
	 */
	private ViewPager pager;

	@Override
	protected String getAnalyticsViewTitle() {
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.super_corner);
		// Used to determine the number of fragments in the view pager
		hasUpdates = SettingsManager.getBoolean(Setting.Super, false);
		hasBio = SettingsManager.getBoolean(Setting.SuperBio, false);

		if (hasUpdates) {
			// Create updates fragment, unless a recreated activity got the pager's one back from the
			// fragment manager; the pager shows that one.
			updatesMashFragment = (MashFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
			if (updatesMashFragment == null) {
				Bundle args = new Bundle();
				args.putInt("mash", Constants.MASH_ID_SUPER);
				updatesMashFragment = (MashFragment)MashFragment.instantiate(this, MashFragment.class.getName(), args);
			}
		}

		if (hasBio) {
			// Create bio fragment, unless it came back the same way
			bioFragment = (WebViewFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + (hasUpdates ? 1 : 0));
			if (bioFragment == null) {
				Bundle args = new Bundle();
				args.putBoolean("showAsMobile", true);
				bioFragment = (WebViewFragment)WebViewFragment.instantiate(this, WebViewFragment.class.getName(), args);
			}
			// The callbacks use pager and bioLoadingError, which are assigned later in this
			// method.
			Api.SuperBioGet(new VolleyListener<JSONObject>(this) {
				@Override
				public void onErrorResponse(VolleyError error) {
					super.onErrorResponse(error);
					errorLoadingBio = true;

					// If we're on the bio tab, or there is no updates tab, present the error message
					if (updatesMashFragment == null || pager.getCurrentItem() == 1)
						bioLoadingError.show();
				}

				@Override
				public void onResponse(JSONObject json) {
					super.onResponse(json);
					// Loads the "html" string from the response into the bio web view.
					if (bioFragment != null)
						bioFragment.loadData(json.optString("html"));
				}
			});
		}

		SuperCornerPagerAdapter adapter = new SuperCornerPagerAdapter(getSupportFragmentManager());
		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(adapter);

		TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.tabs);
		indicator.setTypeface(TypefaceManager.getInstance().getTypeface("opensans"));
		indicator.setViewPager(pager);

		indicator.setOnPageChangeListener(this);
		// Page 0 is the updates tab when there is one, otherwise the bio.
		pager.setCurrentItem(0);

		// Both OK and cancel leave the bio tab: they go back to updates when that tab exists, or
		// close the screen when the bio is the only tab.
		bioLoadingError = PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error).setMessage(getString(R.string.unable_to_retrieve, "superintendent bio")).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Fall back to the updates tab if there is one, otherwise close this activity
				if (hasUpdates)
					pager.setCurrentItem(0);
				else
					finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (hasUpdates)
					pager.setCurrentItem(0);
				else
					finish();
			}
		}).create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stored so onPageSelected can hide or show menu group 0 when the tab changes.
		action_menu = menu;
		if (updatesMashFragment != null)
			updatesMashFragment.onCreateOptionsMenu(menu, getMenuInflater());

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The updates fragment gets the first chance to handle each menu item.
		return (updatesMashFragment != null && updatesMashFragment.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	@Override
	public void onPageSelected(int position) {
		// Checked before isMash because, without updates, page 0 is the bio.
		if (isBio(position)) {
			// The menu is not needed for the bio tab
			if (action_menu != null)
				action_menu.setGroupVisible(0, false);

			// If the bio failed to load, present the error
			if (errorLoadingBio)
				bioLoadingError.show();

			PLUtil.analyticsSendView("Superintendent Bio");
		} else if (isMash(position)) {
			// The menu is needed for the updates tab
			if (action_menu != null)
				action_menu.setGroupVisible(0, true);

			PLUtil.analyticsSendView("Mash - Super");
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) { }

	/**
	 * @param position Page value to check
	 * @return True if position represents the mash fragment.
	 */
	private boolean isMash(int position) {
		// With both tabs, page 0 is the mash feed; with the bio alone, no page is.
		return position == 0 && hasUpdates;
	}

	/**
	 * @param position Page value to check
	 * @return True if position represents the bio fragment.
	 */
	private boolean isBio(int position) {
		// With both tabs, the bio is page 1; with the bio alone, it is page 0.
		return position == 1 || (position == 0 && !hasUpdates);
	}

	/**
	 * Pager adapter which maintains updates and bio fragments.
	 */
	private class SuperCornerPagerAdapter extends FragmentPagerAdapter {
		public SuperCornerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment frag = null;
			if (isMash(position)) {
				// Returns the instances kept in onCreate rather than new fragments.
				frag = updatesMashFragment;
			} else if (isBio(position)) {
				frag = bioFragment;
			}

			return frag;
		}

		@Override
		public int getCount() {
			// Gives 0, 1 or 2 pages, following the two settings read in onCreate.
			int total = 0;
			if (hasBio) total++;
			if (hasUpdates) total++;

			return total;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow the fragment's class, so any page that is not the mash feed is titled
			// as the bio.
			return (MashFragment.class.isInstance(getItem(position))) ?
					getString(R.string.updates) :
					getString(R.string.bio);
		}
	}
}
