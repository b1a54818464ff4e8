/*
 * Shows a paged list of marketplace items for the organisation IDs saved in settings, and opens a
 * tapped item's URL in a browser, wrapped in a single sign-on redirect when the user is logged in.
 * onCreate and the settings-changed broadcast start a load at the current page. Binding the last
 * row calls loadNextPage, which bumps page and starts another LoadItems task. The task reads page,
 * loadingMore and finishedLoading as shared fields, so page must be set before the task runs.
 * onPostExecute either replaces the rows (page 0) or appends them.
 */
package com.melnofen.community.wcasd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Marketplace extends PLRecyclerViewActivity {
	
	private ItemListAdapter listAdapter;
	/**
	 * Zero-based page sent to the API. LoadItems reads this field when it runs, not when it is
	 * created, and onPostExecute uses it to choose between replacing and appending rows.
	 */
	private int page;
	/**
	 * True from loadNextPage until onPostExecute, so binding the last row again while a page is in
	 * flight starts no duplicate request.
	 */
	private boolean loadingMore;
	/**
	 * Starts false, so the first bind of the last row can ask for page 1. Once the API reports no
	 * more pages, it stops further page requests.
	 */
	private boolean finishedLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		listAdapter = new ItemListAdapter();
		setAdapter(listAdapter);
		
		loadItems();
		
		// The receiver stays registered for the activity's life and is unregistered in onDestroy.
		PLUtil.registerReceiver(marketplaceOrgIDsChangedReceiver, "BROADCAST_MARKETPLACE_CHANGED");
	}
	
	@Override
	protected void onDestroy() {
		PLUtil.unregisterReceiver(marketplaceOrgIDsChangedReceiver);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The settings action opens SourceSelection limited to the marketplace source type, with a
		// title built from this activity's title.
		Intent i = new Intent(this, SourceSelection.class);
		i.putStringArrayListExtra("types", PLUtil.enumNames(SourceSelection.SourceType.MARKETPLACE));
		i.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
		
		menu.add(0, R.id.ab_settings, 0, R.string.Settings)
				.setIcon(R.drawable.ic_menu_preferences).setIntent(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder ignored, int index, long id) {
		// A row without "url" passes an empty string to ssoUrl.
		JSONObject item = listAdapter.getRow(index);
		
		PLUtil.visitWebsite(ssoUrl(item.optString("url")), this);
	}
	
	/**
	 * When logged in, the item URL is form-encoded into the itemRedirect parameter of an API
	 * redirect that carries the account ID. For example, "a/b?c=1" becomes "a%2Fb%3Fc%3D1". If
	 * encoding throws, the assignment never happens and the plain URL is returned. When logged
	 * out, the input is returned unchanged.
	 */
	public static String ssoUrl(String url) {
		if(PLUtil.isLoggedIn()) {
			try {
				url = PLUtil.getApiRoot() + "/schoolpaySsoRedirect?personID=" + PLUtil.getMyAccountID()
						+ "&itemRedirect=" + URLEncoder.encode(url, "utf8");
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return url;
	}
	
	private BroadcastReceiver marketplaceOrgIDsChangedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Page 0 makes onPostExecute replace the shown rows instead of appending to them.
			page = 0;
			loadItems();
		}
	};
	
	private void loadItems() {
		// With no organisations selected, no request is made; the list is emptied and the user is
		// pointed to settings.
		if(SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs).isEmpty()) {
			listAdapter.clear();
			setEmptyText(R.string.Please_select_schools_using_settings);
			showLoading(false);
		} else {
			showLoading(true);
			
			addTask(PLUtil.executeSerialAsyncTask(new LoadItems()));
		}
	}
	
	private void loadNextPage() {
		// The page is advanced before the task starts, because doInBackground reads the field; a
		// failed load steps it back.
		++page;
		loadingMore = true;
		
		showLoading(true, true);
		
		addTask(PLUtil.executeSerialAsyncTask(new LoadItems()));
	}
	
	/**
	 * Items from one page of the marketplace API for the selected orgs, or null when the request
	 * fails. The background step sets finishedLoading from the response.
	 */
	private class LoadItems extends AsyncTask<Void, Void, List<JSONObject>> {
		
		@Override
		protected List<JSONObject> doInBackground(Void... ignored) {
			List<JSONObject> tmpItemList = new ArrayList<JSONObject>();
			
			try {
				// This blocks the background thread on the Volley future. A request failure or
				// interruption returns null, which onPostExecute treats as a failed load.
				JSONObject itemsObj = Api.MarketplaceItemsGet(SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs), page,
						new VolleyFuture<JSONObject>()).get();
				
				try {
					JSONArray itemsArray = itemsObj.getJSONArray("items");
					
					for(int i = 0; i < itemsArray.length(); ++i) {
						JSONObject itemObj = itemsArray.getJSONObject(i);
						
						tmpItemList.add(itemObj);
					}
					
					// A missing "more" key reads as false, which marks loading finished. If
					// parsing throws first, the rows read so far are still returned and
					// finishedLoading keeps its old value.
					finishedLoading = !itemsObj.optBoolean("more");
				} catch(JSONException e) {
					e.printStackTrace();
					//TODO handle error
				}
			} catch(ExecutionException | InterruptedException e) {
				return null;
			}
			
			return tmpItemList;
		}
		
		@Override
		protected void onPostExecute(List<JSONObject> items) {
			// A failed or empty first page clears the list and says so. A failed later page keeps the
			// rows already shown and steps page back, so the next request asks for it again.
			if(items == null && page > 0) {
				--page;
			} else if(items == null || (items.isEmpty() && page == 0)) {
				listAdapter.clear();
				setEmptyText(items == null ? getString(R.string.unable_to_retrieve, "items")
						: getString(R.string.No_placeholder_available, "items"));
			} else {
				// A first-page result replaces any old rows, for example after the selected
				// organisations change.
				if(page == 0) {
					listAdapter.clear();
				}
				
				listAdapter.addAll(items);
				listAdapter.notifyDataSetChanged();
			}
			
			// This is reset on every outcome, so scrolling to the end can request a page again.
			loadingMore = false;
			showLoading(false, true);
		}
	}
	
	private class ItemListAdapter extends PLRecyclerViewAdapter<JSONObject, ItemListAdapter.ViewHolder> {
		
		class ViewHolder extends RecyclerView.ViewHolder {
			public ImageView imageView;
			public TextView title;
			public TextView orgName;
			public TextView price;
			public TextView info;
			public TextView description;
			
			PLBitmapLoader loader;
			
			public ViewHolder(View v) {
				super(v);
				
				imageView = (ImageView) v.findViewById(R.id.image);
				title = (TextView) v.findViewById(R.id.title);
				orgName = (TextView) v.findViewById(R.id.org_name);
				price = (TextView) v.findViewById(R.id.price);
				info = (TextView) v.findViewById(R.id.info);
				description = (TextView) v.findViewById(R.id.description);
			}
		}
		
		@Override
		public ItemListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int ignored) {
			View v = getLayoutInflater().inflate(R.layout.marketplace_item, parent, false);
			
			return new ViewHolder(v);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// A page is fetched when the last row is bound. For example, with 20 rows, binding
			// position 19 gives 19 + 1 >= 20, so the next page is requested, unless one is already
			// loading or the API said there are no more.
			if(!loadingMore && !finishedLoading && position + 1 >= getItemCount()) {
				loadNextPage();
			}
			
			// A recycled holder may still have a pending load from its previous row. Cancelling it
			// keeps an old image from landing in this row.
			if(holder.loader != null) {
				holder.loader.cancel();
			}
			
			JSONObject itemObj = getRow(position);
			
			// A view event is sent on every bind, so a row scrolled back into view is counted
			// again.
			PLUtil.analyticsTrackEvent("marketplace", "view", itemObj.optString("organizationID"));
			
			holder.loader = PLBitmapLoader.getLoader(itemObj.optString("imageUrl"), itemObj.optInt("imgWidth"), itemObj.optInt("imgHeight"))
					.withPlaceholderID(defaultImage())
					.intoImageView(holder.imageView)
					.withActivity(Marketplace.this)
					.load();
			holder.title.setText(itemObj.optString("title"));
			holder.orgName.setText(itemObj.optString("orgName"));
			String amountString = itemObj.optString("baseAmountString");
			
			// The price row is hidden when validateString rejects the amount text, including when
			// the key is missing and optString returns an empty string.
			if(PLUtil.validateString(amountString)) {
				holder.price.setText(amountString);
				holder.price.setVisibility(View.VISIBLE);
			} else {
				holder.price.setVisibility(View.GONE);
			}
			
			// Items flagged "open" show a note that the amount is entered at checkout.
			if(itemObj.optBoolean("open")) {
				holder.info.setText(R.string.Enter_amount_at_checkout);
				holder.info.setVisibility(View.VISIBLE);
			} else {
				holder.info.setVisibility(View.GONE);
			}
			
			String description = itemObj.optString("description");
			
			if(PLUtil.validateString(description)) {
				holder.description.setText(description);
				holder.description.setVisibility(View.VISIBLE);
			} else {
				holder.description.setVisibility(View.GONE);
			}
		}
	}
	
	@DrawableRes
	public static int logoImage() {
		// The source check is an exact, case-sensitive match on "SCHOOLPAY". A missing setting
		// defaults to an empty string, so the generic marketplace icon is used.
		int resource = R.drawable.ic_marketplace_small;
		
		if("SCHOOLPAY".equals(SettingsManager.getString(Setting.MarketplaceSource, ""))) {
			resource = R.drawable.ic_schoolpay_small;
		}
		
		return resource;
	}
	
	@DrawableRes
	public static int defaultImage() {
		// The placeholder image for rows is chosen by the same source rule as logoImage.
		int resource = R.drawable.marketplace_default;
		
		if("SCHOOLPAY".equals(SettingsManager.getString(Setting.MarketplaceSource, ""))) {
			resource = R.drawable.schoolpay_default;
		}
		
		return resource;
	}
	
}
