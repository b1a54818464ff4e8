/*
 * Hosts a MashFragment for the news mash, passing Constants.MASH_ID_NEWS in its arguments and
 * placing it in a LinearLayout built in code. The fragment fills the menu first, and then a
 * Settings item is added that opens SourceSelection for news sources. Item selections go to the
 * fragment first, and only those it does not handle reach this activity. A news-changed broadcast
 * only marks needsRefresh, and the next onPostResume makes the fragment reload its feed ids once.
 */
package com.melnofen.community.wcasd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.dorrilin.common.PLActivity;

public class NewsMash extends PLActivity {
    private MashFragment fragment;
    /**
     * Request code used when starting the settings screen.
     */
    private final int SETTINGS = 123;
    private boolean needsRefresh = false;

    private BroadcastReceiver newsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload is deferred to onPostResume even when the screen is showing.
            NewsMash.this.needsRefresh = true;
        }
    };

    @Override
    protected String getAnalyticsViewTitle() {
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        // The id lets the fragment transaction use this layout as its container.
        root.setId(R.id.root);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        Bundle bundle = new Bundle();
        bundle.putInt("mash", Constants.MASH_ID_NEWS);
        this.fragment = new MashFragment();
        this.fragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.root, this.fragment).commit();

        PLUtil.registerReceiver(this.newsChangedReceiver, "BROADCAST_NEWS_CHANGED");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        action_menu = menu;
        this.fragment.onCreateOptionsMenu(menu, getMenuInflater());

        Intent intent = new Intent(this, SourceSelection.class);
        intent.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.NEWS}));
        intent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
        menu.add(0, R.id.ab_settings, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setIntent(intent).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (needsRefresh) {
            needsRefresh = false;
            fragment.loadFeedIDs();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // A true return from the fragment ends the handling here.
        if (!this.fragment.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.ab_settings:
                    startActivityForResult(item.getIntent(), SETTINGS);
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        // Stops broadcasts from reaching an activity that is being destroyed.
        PLUtil.unregisterReceiver(this.newsChangedReceiver);

        super.onDestroy();
    }
}
