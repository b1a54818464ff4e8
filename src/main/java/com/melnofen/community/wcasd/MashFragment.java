/*
 * Shows one mash as an endless grid of articles with ads mixed in, loading ids, entries and ads in
 * stages. onCreateView asks for ads, and both ad callbacks call loadFeedIDs. loadFeedIDs then
 * shows a message, runs FetchArticleIDs when the id list is stale and the network is on, or goes
 * straight to loadFeedEntries. FetchArticleIDs saves the ordered id list in settings and prunes
 * local rows, then calls loadFeedEntries, which starts FetchArticles for a page of 20 ids that is
 * appended to MashAdapter with ads inserted. Binding the last row starts the next page, and the
 * shared fields articleIDs, loading, keepLoading, ads and adFrequency tie the tasks and the
 * adapter together.
 */
package com.melnofen.community.wcasd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.widget.MashEntry;

import org.json.JSONArray;
import org.json.JSONObject;

public class MashFragment extends Fragment {

    /**
     * Target bitmap size passed to PLBitmapLoader for every grid cell.
     */
    private int itemWidth;
    private int itemHeight;

    /**
     * Filled from the id response in FetchArticleIDs; only used to fill in the empty-list message.
     */
    private String maxAge;
    private String mashName;
    private int mashID;
    private ViewSwitcher viewSwitcher;
    private ViewGroup bottomLoadingBar;
    private GridRecyclerView gridView;
    private TextView messageView;
    private MashAdapter articleAdapter;

    private MenuItem refresh;

    /**
     * Ordered ids for the whole mash; pages are slices of it taken from the current article count.
     * loadFeedEntries replaces it with the saved list.
     */
    private List<Integer> articleIDs = new ArrayList<>();
    private FetchArticleIDs loadArticleIDs;
    private FetchArticles loadArticles;
    /**
     * Cleared when a page comes back empty, which stops onBindViewHolder from starting more pages.
     */
    private boolean keepLoading = true;
    /**
     * True from startLoading until stopLoading; it blocks new page loads from binding and drives
     * the refresh spinner.
     */
    private boolean loading = false;
    private Set<String> imageLoadingSet = new HashSet<>();

    // ads
    private int adFrequency;
    /**
     * Shuffled ad list read by insertAds; adFrequency 0 or an invalid list turns ad insertion off.
     */
    private List<Advertisement> ads;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "mash" argument a random id from 0 to 2 is used.
        mashID = getArguments().getInt("mash", new Random().nextInt(3));
        mashName = PLUtil.MashName(mashID);
        Point screenSize = PLUtil.getScreenSize();
        // Cells are half the screen width and three quarters as tall; for example a width of 180
        // gives (int)(180 * .75) = 135.
        itemWidth = PLUtil.toDP(screenSize.x / 2);
        itemHeight = (int)(itemWidth * .75);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu item is added unless the "refresh" argument is false, and its spinner is synced
        // in case a load is already running.
        if(getArguments().getBoolean("refresh", true)) {
            refresh = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            updateRefreshMenuItem();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewSwitcher = (ViewSwitcher) inflater.inflate(R.layout.mash, container, false);
        if(viewSwitcher != null) {

            // initialize views
            viewSwitcher.setDisplayedChild(0);
            bottomLoadingBar = (ViewGroup) viewSwitcher.findViewById(R.id.loading_bar);
            bottomLoadingBar.setVisibility(View.VISIBLE);
            gridView = (GridRecyclerView) viewSwitcher.findViewById(R.id.mash);
            gridView.setOnItemSelectedListener(new OnArticleSelectedListener());
            messageView = (TextView) viewSwitcher.findViewById(android.R.id.text1);

            // fetch advertisements
            Api.clearAdImpressions();
            Advertisement.loadAdvertisementsFromServer(new net.dorrilin.common.PLUtil.Callback<List<Advertisement>>() {
                @Override
                public void onError(Exception e) {
                    PLLog.error(getActivity(), "Error fetching ads", e);
                    // A null list and zero frequency make insertAds do nothing.
                    ads = null;
                    adFrequency = 0;
                    loadFeedIDs();
                }

                @Override
                public void onSuccess(List<Advertisement> advertisements) {
                    ads = advertisements;
                    adFrequency = Advertisement.getFrequency(Advertisement.Location.NEWS);
                    // Shuffling varies which ad lands in which slot each time the view is created.
                    Collections.shuffle(ads);
                    loadFeedIDs();
                }
            }, Advertisement.Location.NEWS, "news");
        }
        return viewSwitcher;
    }

    public View getFragmentView(){
        return viewSwitcher;
    }

    @Override
    public void onDestroy(){
        // Cancels the ad callback and both tasks. A cancelled AsyncTask gets onCancelled instead
        // of onPostExecute, so it does not touch the grid afterwards.
        Advertisement.cancelLoadAdvertisementsCallback("news");
        if(loadArticleIDs != null)
            loadArticleIDs.cancel(true);
        if(loadArticles != null)
            loadArticles.cancel(true);
        try {
            super.onDestroy();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.ab_refresh:
                // Clears the two update stamps that loadFeedIDs and FetchArticles check with
                // isResourceStale, then reloads from the top.
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName);
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");
                loadFeedIDs();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onStart(){
        super.onStart();
        String viewTitle;
        // The analytics view name depends on the mash id; an unknown id sends an empty name.
        switch(mashID){
            case Constants.MASH_ID_NEWS:
                viewTitle = "Mash - News";
                break;
            case Constants.MASH_ID_SPORTS:
                viewTitle = "Mash - Sports";
                break;
            case Constants.MASH_ID_SUPER:
                viewTitle = "Mash - Superintendent";
                break;
            default:
                viewTitle = "";
                break;
        }
        PLUtil.analyticsSendView(viewTitle);
    }

    /**
     * Lets a host supply its own refresh item in place of the one from onCreateOptionsMenu, and
     * syncs its spinner at once.
     */
    public void setRefreshMenuItem(MenuItem refreshMenuItem) {
        refresh = refreshMenuItem;
        updateRefreshMenuItem();
    }

    public void loadFeedEntries() {
        // Reads the id list that FetchArticleIDs saved under mashName + "_entries". An empty list
        // shows a message chosen by network state and mash; otherwise the grid is shown and one
        // FetchArticles runs, with any earlier one cancelled.
        articleIDs = SettingsManager.getIntegerList(Setting.fromKey(mashName + "_entries"));
        if(articleIDs.isEmpty()) {
            stopLoading();
            viewSwitcher.setDisplayedChild(0);
            if (PLUtil.isNetworkOn()) {
                // The superintendent mash gets a generic message; the others quote maxAge, which
                // is set only after FetchArticleIDs has read a response.
                if(mashID == Constants.MASH_ID_SUPER)
                    messageView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
                else
                    messageView.setText(getString(R.string.no_articles_from_selected_sources, maxAge));
            }
            else {
                messageView.setText(getString(R.string.no_network) + "\n\n" + getString(R.string.please_try_again_later));
            }
        }
        else {
            // Child 1 is the grid.
            viewSwitcher.setDisplayedChild(1);
            if(loadArticles != null)
                loadArticles.cancel(true);
            loadArticles = new FetchArticles();
            PLUtil.executeSerialAsyncTask(loadArticles);
        }
    }

    /**
     * Main entry point for loading. It returns early before the view exists and cancels both
     * tasks, so only one chain runs at a time.
     */
    public void loadFeedIDs() {
        if(viewSwitcher == null)
            return;

        // cancel past requests
        if(loadArticles != null)
            loadArticles.cancel(true);
        if(loadArticleIDs != null)
            loadArticleIDs.cancel(true);

        // grab local copy of selected feeds
        Set<Integer> selectedFeedIDs = SettingsManager.getIntegerSet(Setting.fromKey(mashName + "_selected"));

        // check if any feeds selected
        if(selectedFeedIDs.isEmpty()) {
            // With no selected feeds nothing is fetched; only the message changes.
            viewSwitcher.setDisplayedChild(0);
            if(mashID == Constants.MASH_ID_SUPER)
                messageView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
            else
                messageView.setText(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
        }
        else if(PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName) && PLUtil.isNetworkOn()) {

            // clean up
            if(articleAdapter != null) {
                // Dropping the adapter makes FetchArticles see a current size of 0 and start from
                // the first page of the new id list instead of appending to the old one.
                gridView.setAdapter(null);
                gridView.postInvalidate();
                articleAdapter = null;
            }

            // switch state
            viewSwitcher.setDisplayedChild(1);

            // load ids
            loadArticleIDs =  new FetchArticleIDs();
            // The task's onPostExecute hands off to loadFeedEntries.
            PLUtil.executeSerialAsyncTask(loadArticleIDs);
        }
        else {
            loadFeedEntries();
        }
    }

    /**
     * Guarded so repeated calls do not redo the UI work; stopLoading is unguarded and always hides
     * the bar.
     */
    private void startLoading(){
        if(!loading) {
            loading = true;
            bottomLoadingBar.setVisibility(View.VISIBLE);
            updateRefreshMenuItem();
        }
    }

    private void stopLoading(){
        loading = false;
        bottomLoadingBar.setVisibility(View.GONE);
        updateRefreshMenuItem();
    }

    /**
     * While loading, the refresh item shows a progress action view in place of its icon.
     */
    private void updateRefreshMenuItem() {
        if(refresh != null) {
            if(loading)
                refresh.setActionView(R.layout.abs_refresh);
            else
                refresh.setActionView(null);
        }
    }

    /**
     * Fetches the mash's ordered entry ids on a background thread, saves them, and deletes local
     * entries of this mash that are no longer listed.
     */
    private class FetchArticleIDs extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            startLoading();
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                // get() blocks the background thread until the Volley request completes or fails.
                JSONObject data = Api.FeedEntryIDsGet(mashID, new VolleyFuture<JSONObject>()).get();
                // If the response has no feedEntryIDs array, nothing is saved, the stamp is not
                // updated, and loadFeedEntries reads the previously saved list.
                JSONArray feedEntryIDs = data.optJSONArray("feedEntryIDs");
                maxAge = data.optString("maxAge");
                List<Integer> newArticlesIDs = new ArrayList<>();
                if(feedEntryIDs != null) {
                    for(int i = 0; i < feedEntryIDs.length(); i++) {
                        newArticlesIDs.add(feedEntryIDs.optInt(i));
                    }
                    // The list is saved in server order, which sets the paging order.
                    SettingsManager.setIntegerList(Setting.fromKey(mashName + "_entries"), newArticlesIDs);
                    // Records the fetch time so isResourceStale can skip refetching.
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName);
                    // Deletes rows whose feed belongs to this mash and whose id is absent from the
                    // new list. For example, with new ids 5 and 9, a stored entry 7 of this mash
                    // is removed, while entries of other mashes are kept.
                    String query = String.format("DELETE FROM FeedEntry WHERE _id IN (SELECT FeedEntry._id " +
                            "FROM FeedEntry JOIN Feed ON FeedEntry.feedID = Feed._id " +
                            "AND Feed.mashID = %1$s " +
                            "WHERE FeedEntry._id NOT IN (%2$s))",
                            mashID, PLUtil.join(newArticlesIDs));
                    DatabaseUtil.executeRawQuery(query);
                }

                // Notify when the news article list has changed
                if(mashID == Constants.MASH_ID_NEWS && newArticlesIDs.size() != 0 && articleIDs.size() != 0 && !newArticlesIDs.equals(articleIDs)) {
                    Intent i = new Intent("BROADCAST_NEWS_CHANGED");
                    PLUtil.sendBroadcast(i);
                }
            }
            catch (InterruptedException | ExecutionException e) {
            }
            // Failures are swallowed; onPostExecute still runs and shows whatever is saved.
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the main thread after success or failure.
            loadFeedEntries();
        }
    }

    /**
     * Loads the next page of up to 20 articles. It asks the server for missing rows, and on a
     * stale first page for updates to known ones, then returns the page from the local database.
     */
    private class FetchArticles extends AsyncTask<Void, Void, List<Article>> {

        @Override
        protected void onPreExecute() {
            startLoading();
        }

        @Override
        protected List<Article> doInBackground(Void... v) {
            // currentSize counts articles only, not ads, so it matches positions in articleIDs.
            // With 45 ids and 40 loaded, count drops from 20 to 5. A refresh pass (the first page
            // while the refresh stamp is stale) checks the whole list; otherwise only the page
            // slice is checked.
            int currentSize = articleAdapter == null ? 0 : articleAdapter.getFeedEntryCount();
            int count = 20;

            // check if over bounds
            if (currentSize + count > articleIDs.size()) {
                count = articleIDs.size() - currentSize;
            }

            // get all ids if doing initial refresh
            final boolean refreshExisting = currentSize == 0 && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");

            // generate list of ids to update
            final List<Integer> nextEntries = PLUtil.newArrayList(refreshExisting ? articleIDs : articleIDs.subList(currentSize, currentSize + count));
            // Feeds looked up during this task, keyed by feed id, so each feed is queried at most
            // once unless it was not found.
            final SparseArray<Feed> cachedFeeds = new SparseArray<>();

            // run database transaction
            final int startIndex = currentSize;
            // Copies into finals for use inside the transaction block.
            final int pageSize = count;
            // The block's result becomes this task's result, either the page of articles or null
            // if cancelled while parsing.
            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<Article>>() {
                @Override
                public @Nullable List<Article> databaseTransaction(@NonNull Data database) throws SQLException {

                    // fetch dao
                    Dao<Article, Integer> articleDao = database.getArticles();

                    // generate lookup map
                    Map<String, String> entriesAgeMap = new HashMap<>();
                    // Loads whichever of the requested ids already have rows, so missing ones can
                    // be told apart below.
                    List<Article> entries = articleDao.queryBuilder().where().in("_id", nextEntries).query();
                    SparseArray<Article> entryMap = new SparseArray<>(entries.size());
                    for (Article entry : entries)
                        entryMap.put(entry.getId(), entry);

                    // generate date string mapping ids
                    for (int i = 0; i < nextEntries.size(); i++) {
                        Integer id = nextEntries.get(i);
                        Article entry = entryMap.get(id);
                        // Known rows are sent with their modified time; missing rows are sent as
                        // "0".
                        String lastModifed = entry == null ? "0" : DateUtil.formatDateTime(entry.getModified(), "yyyy-MM-dd HH:mm:ss");

                        // Existing rows are requested only in a refresh pass. Missing rows are
                        // requested only within the current page: in a refresh pass nextEntries
                        // starts at index 0, so with pageSize 20 a missing id at index 30 waits
                        // for its own page. Outside a refresh pass nextEntries is exactly the
                        // page, so every missing id qualifies.
                        if ((entry != null && refreshExisting) ||
                                (entry == null && i < pageSize)) {

                            entriesAgeMap.put(String.valueOf(id), lastModifed);
                        }
                    }

                    // When every id in the page is stored and no refresh is due, no request is
                    // made.
                    if (!entriesAgeMap.isEmpty()) {
                        // grab response
                        try {
                            // Blocks inside the transaction until the server answers.
                            JSONArray payload = Api.FeedEntriesGet(entriesAgeMap, new VolleyFuture<JSONArray>()).get();

                            // parse response and create database entries
                            for (int i = 0; i < payload.length(); i++) {

                                // check cancelation
                                if (FetchArticles.this.isCancelled())
                                    return null;

                                // get feed entry json and feed id
                                JSONObject data = payload.optJSONObject(i);
                                // optInt yields 0 when feedID is absent.
                                int feedID = data.optInt("feedID");

                                // update feed cache if needed
                                Feed feed = cachedFeeds.get(feedID);
                                // A feed not found stays null in the cache, so it is looked up
                                // again for the next entry with that id.
                                if (feed == null) {
                                    feed = database.getFeeds().queryForId(feedID);
                                    cachedFeeds.put(feedID, feed);
                                }

                                // finally, update feed entries table
                                Article article = Article.fromJSON(data, feed);
                                // createOrUpdate inserts new ids and overwrites stored ones.
                                articleDao.createOrUpdate(article);
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            // Error fetching feed entries, just return current feed entries
                        }
                    }
                    // Only a refresh pass records the stamp, so later pages skip checking existing
                    // rows until it goes stale again.
                    if(refreshExisting) {
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");
                    }

                    // Returns only the current page's slice, newest posted first. Ids with no
                    // stored row are left out, so a page can be shorter than pageSize.
                    return articleDao.queryBuilder().orderBy("postedDate", false).where().in("_id", articleIDs.subList(startIndex, startIndex + pageSize)).query();
                }
            });
        }

        @Override
        protected void onPostExecute(List<Article> dbEntries) {
            // The first page creates and attaches the adapter; later pages are appended. An empty
            // page sets keepLoading to false, and a null result leaves the grid unchanged.
            stopLoading();
            if (dbEntries != null) {
                if (articleAdapter == null) {
                    articleAdapter = new MashAdapter(dbEntries);
                    gridView.setAdapter(articleAdapter);
                }
                else {
                    articleAdapter.addAll(dbEntries);
                    articleAdapter.notifyDataSetChanged();
                }
                if (dbEntries.size() == 0)
                    keepLoading = false;
            }
        }
    }

    /**
     * Holds articles and ads in one list; ad positions are fixed by insertAds after each append.
     */
    private class MashAdapter extends android.support.v7.widget.RecyclerView.Adapter<MashAdapter.Tag>{
        /**
         * Each Item holds either an article or an ad; positions in this list are grid positions.
         */
        private List<Item> items = new ArrayList<>();
        private LruCache<String, Bitmap> cache;

        public MashAdapter(List<Article> entries) {
            this.cache = PLBitmapCache.buildCache();
            addAll(entries);
        }

        /**
         * New articles go to the end; insertAds then places any ads whose slots now fall inside
         * the list.
         */
        public void addAll(Collection<Article> entries) {
            // generate items
            for(Article entry : entries) {
                Item item = new Item(entry);
                items.add(item);
            }

            // insert new ads
            insertAds();
        }

        /**
         * Counts articles only; FetchArticles uses it as the offset into articleIDs, and the
         * endless-load check compares it with the id count.
         */
        public int getFeedEntryCount() {
            int count = 0;
            for(Item item : items) {
                if(item.article != null)
                    count++;
            }
            return count;
        }

        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Ads already present are counted so numbering resumes at ad number offset. Each ad number
         * maps to an index through generateAdvertisementIndex; ads are inserted until an index
         * falls outside the current size, and each insert makes the list one longer. Ads are
         * reused in turn, so with 3 ads the fifth slot (i = 4) gets ads.get(1).
         */
        private void insertAds(){
            if(adFrequency != 0 && PLUtil.validateCollection(ads)){

                // figure out the offset - how many ads are in the collection already?
                int offset = 0;
                for(Item item : items) {
                    if(item.ad != null)
                        offset++;
                }

                // This loop has no upper bound; it ends only at the size check.
                for(int i = offset; ; i++ ) {
                    int index = PLUtil.generateAdvertisementIndex(i, adFrequency, Advertisement.Location.NEWS);

                    // make sure index is less than size
                    if(index >= items.size())
                        break;

                    items.add(index, new Item(ads.get(i % ads.size())));
                }
            }
        }

        /**
         * Binding the last row starts the next page when no load is running, the last page was not
         * empty, and unloaded ids remain. It then fills the row from the article or ad, with
         * defaults for an empty Item.
         */
        @Override
        public void onBindViewHolder(Tag holder, int position) {

            // check if loading endless grid
            if(position == items.size() - 1 && !loading && keepLoading && (articleAdapter == null || getFeedEntryCount() < articleIDs.size())) {

                // cancel pending load
                if(loadArticles != null)
                    loadArticles.cancel(true);

                // load additional items
                loadArticles = new FetchArticles();
                PLUtil.executeSerialAsyncTask(loadArticles);
            }

            // populate view holder
            String title = "";
            String imageUrl = null;
            String thumb = null;
            String age = "";
            String type = "RSS";

            Item item = items.get(position);
            if (item.article != null) {
                // Flattens newlines so titles render on one text run.
                title = item.article.getTitle().replaceAll("\n"," ");
                imageUrl = item.article.getImageURL();
                thumb = item.article.getThumbnailURL();
                // Any exception while reading the feed's organization falls back to showing the
                // age alone.
                try {
                    age = item.article.getFeed().getOrganization().getShortName() + " - " + PLUtil.calculateAge(item.article.getPosted());
                } catch (Exception e) {
                    age = PLUtil.calculateAge(item.article.getPosted());
                }
                // If the article has no feed, the type stays "RSS" and the problem is logged.
                try {
                    type = item.article.getFeed().getType();
                } catch (NullPointerException e) {
                    PLLog.error("FeedEntry has no feed. feedEntryID: " + item.article.getId() + ". feedentry: " + item.article);
                }
            }
            else if (item.ad != null) {
                // An impression is sent on every bind of an ad row, including rebinds after
                // scrolling.
                Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, item.ad.getId());
                title = item.ad.getTitle();
                imageUrl = item.ad.getImageUrl();
                thumb = item.ad.getThumbnailImageUrl();
                age = getString(R.string.Sponsor);
                type = "AD";
            }
            holder.title.setText(title);
            holder.age.setText(age);

            // Maps the feed type to a small icon; any other type hides the icon.
            int img = 0;
            switch(type) {
                case "RSS":
                    img = R.drawable.ic_rss_small;
                    break;
                case "YOUTUBE":
                    img = R.drawable.ic_youtube_small;
                    break;
                case "TWITTER":
                    img = R.drawable.ic_twitter_small;
                    break;
                case "FACEBOOK":
                    img = R.drawable.ic_facebook_small;
                    break;
                case "SCHOOLWIRES":
                    img = R.drawable.ic_website_small;
                    break;
            }
            if(img != 0) {
                holder.type.setImageResource(img);
                holder.type.setVisibility(View.VISIBLE);
            }
            else {
                holder.type.setVisibility(View.GONE);
            }

            // Holders are reused, so gradient and background are reset before loading. The color
            // comes from the article id, and ads use index 0.
            holder.gradient.setBackgroundResource(0);
            holder.image.setBackgroundColor(PLUtil.getColor(MashEntry.backgroundColorForIndex(item.article == null ? 0 : item.article.getId())));

            // The thumbnail is preferred as the URL to load, but nothing loads unless the full
            // image URL is valid. With an image URL and no thumbnail the image URL is loaded; with
            // a thumbnail but no image URL nothing is loaded.
            boolean needImage = PLUtil.validateString(imageUrl);
            boolean needThumb = PLUtil.validateString(thumb);
            final String placeholder = needThumb ? thumb : imageUrl;
            if(needImage) {
                // Child 1 stays visible while the bitmap loads; the callback switches back to
                // child 0.
                holder.switcher.setDisplayedChild(1);
                // The styling change is applied only when the callback reports the same URL this
                // bind requested.
                final String loadedUrl = placeholder;
                PLBitmapLoader.getLoader(placeholder, itemWidth, itemHeight)
                        .intoImageView(holder.image)
                        .withCache(cache)
                        .withActivity((PLActivity) getActivity())
                        .load(new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
                            @Override
                            public void bitmapLoaded(String url, Bitmap bitmap) {
                                if(url.equals(loadedUrl)) {
                                    holder.gradient.setBackgroundResource(R.drawable.mash_entry_title_background);
                                    holder.image.setBackgroundColor(PLUtil.getColor(android.R.color.white));
                                    holder.switcher.setDisplayedChild(0);
                                }
                            }
                        });
            }
            else {
                // With no image, the old bitmap is cleared and the content child is shown at once.
                holder.image.setImageResource(android.R.color.transparent);
                holder.switcher.setDisplayedChild(0);
            }

        }

        @Override
        public Tag onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same layout, whether article or ad.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mash_entry, parent, false);
            return new Tag(v);
        }

        /**
         * Caches the row's views so binding avoids repeated findViewById calls.
         */
        class Tag extends android.support.v7.widget.RecyclerView.ViewHolder {

            ViewSwitcher switcher;
            ImageView image;
            ImageView type;
            TextView title;
            TextView age;
            View gradient;

            public Tag(View itemView) {
                super(itemView);
                switcher = (ViewSwitcher) itemView.findViewById(R.id.me_switcher);
                image = (ImageView) itemView.findViewById(R.id.background);
                type = (ImageView) itemView.findViewById(R.id.me_type);
                title = (TextView) itemView.findViewById(R.id.me_title);
                age = (TextView) itemView.findViewById(R.id.me_age);
                gradient = itemView.findViewById(R.id.me_gradient);
            }
        }
    }

    /**
     * Exactly one of article and ad is set, depending on the constructor used.
     */
    private class Item {
        public Article article;
        public Advertisement ad;

        public Item(Article entry) {
            this.article = entry;
        }

        public Item(Advertisement ad) {
            this.ad = ad;
        }
    }

    /**
     * Opens the article viewer with its id, the mash and the activity title, or the ad's detail
     * intent for an ad row.
     */
    private class OnArticleSelectedListener
            implements OnRecyclerViewItemSelectedListener {

        @Override
        public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long id) {
            // The position indexes the adapter's items directly, so ad rows count toward
            // positions.
            Item item = articleAdapter.getItem(position);
            if(item.article != null) {
                Intent i = new Intent(getActivity(), ArticleViewPager.class);
                i.putExtra("entryID", item.article.getId());
                i.putExtra("mashID", mashID);
                i.putExtra("title", getActivity().getTitle().toString());
                getActivity().startActivity(i);
            }
            else if(item.ad != null) {
                Intent i = Advertisement.viewDetailIntent(getActivity(), item.ad);
                getActivity().startActivity(i);
            }
        }
    }
}
