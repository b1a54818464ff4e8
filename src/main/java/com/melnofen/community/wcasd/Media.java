/*
 * Shows community media from the user's selected sources as either a detailed list or a
 * square-thumbnail grid, and both read the same shared order list and media JSON map. A LoadMedia
 * AsyncTask fetches one page at a time: onPreExecute snapshots the activity's state,
 * doInBackground builds the page's collections from the API response, and on success onPostExecute
 * swaps them in and notifies both adapters. Paging is driven by binding: when either adapter binds
 * its last row, loadNextPage requests currentPage + 1, and a non-null loadMediaTask blocks a
 * second load. A media-changed broadcast resets to page 0 and reloads at once if the screen is
 * visible, otherwise on the next onPostResume. Picking a grid thumbnail opens the list at that
 * position, and Back returns to the grid.
 */
package com.melnofen.community.wcasd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;
import net.dorrilin.common.widget.SquareImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Media extends PLActivity {
    /**
     * Resetting currentPage before either branch means the deferred reload in onPostResume also
     * starts from page 0, so it replaces the lists rather than appending to them.
     */
    private final BroadcastReceiver mediaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            currentPage = 0;
            if (visible) {
                loadMedia(true);
            }
            else {
                needsRefresh = true;
            }
        }
    };
    /**
     * Base holder for both adapters. mediaID records which item the row is bound to now, so later
     * callbacks such as share act on the row's current item and not the one it held when created.
     */
    private class MediaViewHolder extends PLRecyclerViewHolder {
        boolean isGrid;
        String mediaID;

        public MediaViewHolder(View view, boolean isGrid) {
            super(view);

            this.isGrid = isGrid;
            this.mediaID = null;
        }
    }

    /**
     * Runs one page request, with the page number as its execute argument. The underscore fields
     * start as copies of the activity's state and are written back to it afterwards, so a failed
     * request can hand the old values back unchanged.
     */
    private class LoadMedia extends AsyncTask<Integer, Void, Boolean> {
        private List<String> _order;
        private JSONObject _media;
        private String _maxAge;
        private boolean _finishedLoading;
        private boolean _loadingMore;

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean result = true;
            int page = params[0];
            // The selected source ids are read on the background thread for every request, so a
            // changed selection takes effect on the next load.
            Set<Integer> sources = SettingsManager.getIntegerSet(Setting.MediaSourcesSelected);
            PLLog.debug("Loading media for sources " + sources.toString());

            // No sources counts as success with empty results, so onPostExecute installs empty
            // lists and shows the no-sources prompt instead of the retrieval error.
            if (sources.isEmpty()) {
                this._order = new ArrayList<>();
                this._media = new JSONObject();
                this._maxAge = "year";
            }
            else {
                try {
                    // Blocks this worker thread until the request finishes, asking for 50 items of
                    // the given page. An interrupted or failed request lands in the catch below as
                    // a failure.
                    JSONObject jResponse = Api.CommunityMediaGet(page, new JSONArray(sources), 50, new VolleyFuture<JSONObject>()).get();
                    if (jResponse != null) {
                        JSONArray jOrder = jResponse.optJSONArray("order");
                        if (jOrder != null) {
                            // Page 0 starts fresh collections; later pages append to copies of
                            // the ones the adapters hold, which the UI thread keeps reading.
                            if (page == 0) {
                                this._order = new ArrayList<>();
                                this._media = new JSONObject();
                            }
                            else {
                                // JSONObject's name-copy constructor keeps only the ids listed in
                                // _order, so the new map holds exactly the shown items before this
                                // page's items are added.
                                this._media = new JSONObject(this._media, this._order.toArray(new String[0]));
                                this._order = new ArrayList<>(this._order);
                            }

                            JSONObject jMedia = jResponse.optJSONObject("media");

                            for (int i = 0; i < jOrder.length(); i++) {
                                final String id = jOrder.optString(i);
                                _order.add(id);
                                // getJSONObject throws if order names an id that the media object
                                // lacks, which fails the whole page through the JSONException
                                // branch.
                                _media.put(id, jMedia.getJSONObject(id));
                            }

                            this._maxAge = jResponse.optString("maxAge");
                            // A missing hasMoreMatches reads as false, so paging stops unless the
                            // server says more items exist.
                            this._finishedLoading = !jResponse.optBoolean("hasMoreMatches");
                            this._loadingMore = false;
                        }
                        else {
                            result = false;
                        }
                    }
                    else {
                        result = false;
                    }
                }
                catch (JSONException ex) {
                    PLLog.printStackTrace(ex);
                    result = false;
                }
                catch (ExecutionException | InterruptedException ex) {
                    result = false;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the lists shown are kept, so ids appended before an exception are
            // dropped with the rest of that page.
            if (result) {
                Media.this.order = this._order;
                Media.this.media = this._media;
            }
            // These three are written back even on failure, when they still hold their
            // onPreExecute values. The loadingMore snapshot was taken before loadNextPage set it
            // to true, because execute runs onPreExecute on the calling thread before returning,
            // so a failed page also clears loadingMore.
            Media.this.maxAge = this._maxAge;
            Media.this.finishedLoading = this._finishedLoading;
            Media.this.loadingMore = this._loadingMore;

            // A failed later page keeps the media already shown and steps the page back, so the
            // next request asks for it again.
            if (!result && currentPage > 0) {
                currentPage--;
                loadingMoreView.setVisibility(View.GONE);
            }
            else if (!result) {
                showMessage(getString(R.string.unable_to_retrieve, "media"));
            }
            else if (SettingsManager.getIntegerSet(Setting.MediaSourcesSelected).isEmpty()) {
                showMessage(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
            }
            else if (Media.this.order.size() == 0) {
                showMessage(getString(R.string.no_articles_from_selected_sources, Media.this.maxAge));
            }
            else {
                // Both adapters are notified because they share order and media, so the hidden
                // view is current when the user switches to it.
                listViewAdapter.notifyDataSetChanged();
                gridViewAdapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);
                imageLayout.setVisibility(View.VISIBLE);
                loadingMoreView.setVisibility(View.GONE);
                showLoading(false);
            }

            // Clearing this lets loadMedia(false) and loadNextPage start a new task.
            loadMediaTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this._order = Media.this.order;
            this._media = Media.this.media;
            this._maxAge = Media.this.maxAge;
            this._finishedLoading = Media.this.finishedLoading;
            this._loadingMore = Media.this.loadingMore;
        }
    }

    /**
     * Full-size list rows whose count and content come from the shared order list and media map.
     * Binding the last row requests the next page.
     */
    public class ListViewAdapter extends RecyclerView.Adapter<ListViewAdapter.ViewHolder> implements View.OnClickListener {
        @Override
        public int getItemCount() {
            return order.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Binding the last row starts the next page unless a page is already loading or the
            // server reported no more. With 50 items loaded, binding position 49 requests page
            // currentPage + 1.
            if (!loadingMore && !finishedLoading) {
                if (position + 1 == getItemCount()) {
                    loadNextPage();
                }
            }

            final String mediaID = order.get(position);
            final JSONObject jMedia = media.optJSONObject(mediaID);

            holder.mediaID = mediaID;
            holder.orgName.setText(jMedia.optString("orgName"));
            // created is parsed and reformatted with the pattern MMM d, yyyy, which gives an
            // abbreviated month, the day and a four-digit year.
            holder.date.setText(DateUtil.formatDateTime(DateUtil.parseDateTime(jMedia.optString("created")), "MMM d, yyyy"));

            // Optional fields hide their view when blank. Each branch sets visibility both ways
            // because rows are recycled and would otherwise keep the previous item's state.
            if (PLUtil.validateString(jMedia.optString("groupName"))) {
                holder.groupName.setText(jMedia.optString("groupName"));
                holder.groupName.setVisibility(View.VISIBLE);
            }
            else {
                holder.groupName.setVisibility(View.GONE);
            }

            if (PLUtil.validateString(jMedia.optString("combinedDescription"))) {
                holder.description.setText(jMedia.optString("combinedDescription"));
                holder.description.setVisibility(View.VISIBLE);
            }
            else {
                holder.description.setVisibility(View.GONE);
            }

            if (PLUtil.validateString(jMedia.optString("orgThumbnail"))) {
                holder.orgImage.setImageUrl(jMedia.optString("orgThumbnail"), NetworkUtil.getSharedImageLoader());
            }
            else {
                // A null URL cancels any pending load, so a recycled row falls back to the default
                // image set in ViewHolder instead of keeping the previous item's organization
                // image.
                holder.orgImage.setImageUrl(null, null);
            }

            String sourceType = jMedia.optString("sourceType");
            // The source type string picks the small icon resource through Feed.
            int typeIcon = Feed.getTypeImageResource(sourceType);
            holder.sourceImage.setVisibility(View.VISIBLE);
            holder.sourceImage.setImageResource(typeIcon);

            // Sizes the image view from the reported width and height before the download starts,
            // so the row already has its final height while the image loads.
            Media.this.setMediaImage(holder.mediaImage, jMedia.optString("url"), jMedia.optInt("width"), jMedia.optInt("height"));
        }

        @Override
        public void onClick(View view) {
            // The tag holds the row's ViewHolder, set when the holder was created, so the clicked
            // image leads back to its row.
            ViewHolder holder = (ViewHolder)view.getTag();
            // Uses the URL the image view was last given. A row without a valid URL ignores the
            // click, and otherwise the URL goes to any app that can show images.
            String imageUrl = holder.mediaImage.getImageURL();

            if (PLUtil.validateString(imageUrl)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(imageUrl), "image/*");
                startActivity(intent);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = getLayoutInflater();
            View v = li.inflate(R.layout.media_entry, parent, false);

            return new ViewHolder(v, false);
        }

        /**
         * Shares the item's link field as plain text through the system chooser. mediaID comes
         * from the holder's latest bind.
         */
        public void shareMedia(String mediaID) {
            JSONObject item = media.optJSONObject(mediaID);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this photo");
            sendIntent.putExtra(Intent.EXTRA_TEXT, item.optString("link"));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.Share_using)));
        }

        /**
         * Looks up each child view once per created row. The click handlers close over this
         * holder, so they use whatever item is bound when tapped.
         */
        public class ViewHolder extends MediaViewHolder {
            TextView date;
            TextView description;
            TextView groupName;
            TextView orgName;
            ImageView sourceImage;
            NetworkImageView orgImage;
            ImageView shareImage;
            NetworkImageView mediaImage;
            View mediaImagePlaceholder;

            public ViewHolder(View view, boolean isGrid) {
                super(view, isGrid);

                this.orgName = (TextView)view.findViewById(R.id.organization_name);
                this.date = (TextView)view.findViewById(R.id.date);
                this.groupName = (TextView)view.findViewById(R.id.group_name);
                this.description = (TextView)view.findViewById(R.id.description);
                this.orgImage = (NetworkImageView)view.findViewById(R.id.organization_image);
                this.sourceImage = (ImageView)view.findViewById(R.id.source_image);
                this.shareImage = (ImageView)view.findViewById(R.id.share_image);
                this.mediaImage = (NetworkImageView)view.findViewById(R.id.media_image);
                // The adapter itself handles image taps, and the tag lets its onClick find this
                // holder.
                this.mediaImage.setOnClickListener(ListViewAdapter.this);
                this.mediaImage.setTag(this);
                this.mediaImagePlaceholder = view.findViewById(R.id.media_image_placeholder);
                this.shareImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PLLog.debug("Sharing image mediaID: " + ViewHolder.this.mediaID);
                        ListViewAdapter.this.shareMedia(ViewHolder.this.mediaID);
                    }
                });

                // The organization default image is used both while the logo loads and when it
                // fails.
                this.orgImage.setDefaultImageResId(R.drawable.organization_default);
                this.orgImage.setErrorImageResId(R.drawable.organization_default);
            }
        }
    }

    /**
     * Square thumbnails over the same order and media as the list, so grid and list positions
     * match and each view can scroll to the other's position.
     */
    public class GridViewAdapter extends RecyclerView.Adapter<MediaViewHolder> {
        @Override
        public int getItemCount() {
            return order.size();
        }

        @Override
        public void onBindViewHolder(MediaViewHolder holder, int position) {
            if (!loadingMore && !finishedLoading) {
                if (position + 1 == getItemCount()) {
                    loadNextPage();
                }
            }

            final String mediaID = order.get(position);
            final JSONObject jMedia = media.optJSONObject(mediaID);

            holder.mediaID = mediaID;

            // Prefers url_small, then url, then null for no image.
            String url = jMedia.optString("url_small", jMedia.optString("url", null));
            ((SquareImageView)holder.itemView).setImageUrl(url, NetworkUtil.getInstance().getImageLoader());
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = getLayoutInflater();
            SquareImageView imageView = (SquareImageView)li.inflate(R.layout.square_imageview, parent, false);
            imageView.setUseWidth(true);
            imageView.setBackgroundColor(PLUtil.getColor(R.color.Black));

            // Grid rows are plain MediaViewHolders with the image view as itemView, which
            // onBindViewHolder casts back.
            return new MediaViewHolder(imageView, true);
        }
    }

    /**
     * Set from the last successful page's hasMoreMatches. When true, neither adapter requests more
     * pages.
     */
    private boolean finishedLoading;
    private boolean isGridView;
    /**
     * True from loadNextPage until its task finishes, so the next bind of the last row does not
     * start a second page.
     */
    private boolean loadingMore;
    /**
     * Set by the broadcast while the activity is not visible, and consumed by onPostResume.
     */
    private boolean needsRefresh = false;
    /**
     * True while the list is showing because a grid item was picked, so Back returns to the grid.
     */
    private boolean selectedItemFromGrid;
    /**
     * True between onPostResume and onStop. It decides whether a broadcast reloads now or later.
     */
    private boolean visible = false;
    /**
     * Page of the latest load. loadNextPage raises it, a failed later page lowers it again, and
     * the broadcast resets it to 0.
     */
    private int currentPage;
    private int gridItemSize;
    private int maxMediaImageHeight;
    private int maxMediaImageWidth;
    private int orgImageWidth;
    /**
     * The running LoadMedia, or null when none runs. loadMedia and loadNextPage both check it, and
     * onPostExecute clears it.
     */
    private AsyncTask loadMediaTask;
    private GridViewAdapter gridViewAdapter;
    private GridRecyclerView gridView;
    /**
     * Item JSON keyed by media id. It is null until the first successful load, and it is replaced
     * whole rather than edited.
     */
    private JSONObject media;
    private LinearLayout loadingMoreView;
    private ListRecyclerView listView;
    private ListViewAdapter listViewAdapter;
    private RelativeLayout imageLayout;
    private String maxAge;
    private TextView emptyView;
    /**
     * Media ids in display order. Both adapters take their size and positions from it, so starting
     * empty gives zero rows before the first load.
     */
    private List<String> order = new ArrayList<>();

    /**
     * Fits the image into the maxMediaImageWidth by maxMediaImageHeight box while keeping its
     * aspect ratio, and unknown (zero) dimensions get the whole box. With a 1000 by 1333 box,
     * 2000x1000 gives 1000x500 and 600x900 gives 888x1333. A 900x1000 image first gets width 1199,
     * which is too wide, so it is refit by width to 1000x1111; a square image likewise ends at
     * 1000x1000.
     */
    private Size getTargetMediaSize(int imageWidth, int imageHeight) {
        int targetWidth;
        int targetHeight;

        if (imageWidth == 0 || imageHeight == 0) {
            targetWidth = maxMediaImageWidth;
            targetHeight = maxMediaImageHeight;
        }
        else if (imageWidth > imageHeight) {
            targetWidth = maxMediaImageWidth;
            targetHeight = (int)(imageHeight * ((float)maxMediaImageWidth / imageWidth));
        }
        else {
            targetHeight = maxMediaImageHeight;
            targetWidth = (int)(imageWidth * ((float)maxMediaImageHeight / imageHeight));

            if (targetWidth > maxMediaImageWidth) {
                targetWidth = maxMediaImageWidth;
                targetHeight = (int)(imageHeight * ((float)maxMediaImageWidth / imageWidth));
            }
        }

        return new Size(targetWidth, targetHeight);
    }

    /**
     * A forced load cancels any running task and starts over at currentPage, while an unforced one
     * returns if a task is running. A cancelled AsyncTask does not run onPostExecute, so only the
     * new task writes results.
     */
    private void loadMedia(boolean forceLoad) {
        if (loadMediaTask != null) {
            if (forceLoad) {
                loadMediaTask.cancel(true);
            }
            else {
                return;
            }
        }

        showLoading(true);
        loadMediaTask = new LoadMedia().execute(currentPage);
    }

    private void loadNextPage() {
        // While a load runs (such as a page-0 reload after a source change) the end of the list is
        // not paged; the rows it brings are bound again when it finishes.
        if (loadMediaTask != null) {
            return;
        }

        // The page is raised before the request so LoadMedia appends to the current lists. If the
        // request fails, onPostExecute steps the page back.
        currentPage++;
        loadMediaTask = new LoadMedia().execute(currentPage);
        loadingMore = true;
        loadingMoreView.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Media";
    }

    @Override
    public void onBackPressed() {
        // Back from a list reached by tapping a grid item returns to the grid instead of leaving
        // the screen.
        if (this.selectedItemFromGrid) {
            this.selectedItemFromGrid = false;
            this.isGridView = true;
            updateView();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.media);

        this.isGridView = SettingsManager.getBoolean(Setting.MediaGridView, false);
        this.currentPage = 0;
        Point size = PLUtil.getScreenSize();
        // Media images may be the screen width less 40dp wide and about 4/3 of that tall. For
        // example, 1000 px wide allows 1333 px tall.
        this.maxMediaImageWidth = size.x - PLUtil.toDP(40);
        this.maxMediaImageHeight = (int)(this.maxMediaImageWidth * 1.333333333);
        this.orgImageWidth = PLUtil.toDP(65);

        this.listView = (ListRecyclerView)findViewById(android.R.id.list);
        listViewAdapter = new ListViewAdapter();
        this.listView.setAdapter(listViewAdapter);

        // Thumbnail decode size used by setGridViewImage.
        this.gridItemSize = PLUtil.toDP(115);
        this.imageLayout = (RelativeLayout)findViewById(R.id.image_layout);
        this.emptyView = (TextView)findViewById(android.R.id.empty);
        this.loadingMoreView = (LinearLayout)findViewById(R.id.loading_bar);
        this.gridView = (GridRecyclerView)findViewById(R.id.grid);
        this.gridView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener() {
            @Override
            public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id) {
                // Tapping a thumbnail opens the list at the same position, since both views index
                // the same order list. selectedItemFromGrid lets Back undo the switch.
                PLUtil.analyticsTrackEvent(Media.this, "Click grid view thumbnail");
                isGridView = false;
                selectedItemFromGrid = true;
                updateView();
                listView.scrollToPosition(position);
            }
        });

        this.gridViewAdapter = new GridViewAdapter();
        this.gridView.setAdapter(gridViewAdapter);

        // With no sources selected, nothing is requested and the prompt shows at once.
        if (SettingsManager.getIntegerSet(Setting.MediaSourcesSelected).isEmpty()) {
            showMessage(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
        }
        else {
            loadMedia(false);
        }

        // Shows whichever view the saved MediaGridView setting chose.
        updateView();

        // Listens for media changes until onDestroy unregisters the receiver.
        PLUtil.registerReceiver(this.mediaChangedReceiver, "BROADCAST_MEDIA_CHANGED");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The Switch action toggles between list and grid. The Settings item carries an intent to
        // SourceSelection limited to media sources and titled from this screen's title.
        menu.add(0, R.id.ab_switch, 0, "Switch").setIcon(R.drawable.ic_menu_agenda).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        Intent intent = new Intent(this, SourceSelection.class);
        intent.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.MEDIA}));
        intent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
        menu.add(0, R.id.ab_settings, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setIntent(intent).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels an unfinished load so its result is not delivered to the destroyed activity.
        if (loadMediaTask != null) {
            loadMediaTask.cancel(true);
        }

        PLUtil.unregisterReceiver(this.mediaChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // There is no break here: the settings item is logged, then falls through to default
            // and is passed to the superclass.
            case R.id.ab_settings:
                PLUtil.analyticsTrackEvent(this, "Load settings");
            default:
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.ab_switch:
                PLUtil.analyticsTrackEvent(this, "Toggle view");
                // The choice is saved so the next onCreate opens in the same view, and the newly
                // shown view scrolls to the first item visible in the other.
                isGridView = !isGridView;
                SettingsManager.setBoolean(Setting.MediaGridView, isGridView);
                if (isGridView) {
                    selectedItemFromGrid = false;
                    gridView.scrollToPosition(listView.findFirstVisibleItemPosition());
                }
                else {
                    listView.scrollToPosition(gridView.findFirstVisibleItemPosition());
                }
                updateView();
                break;
        }

        return result;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        visible = true;
        // Runs a reload that was deferred while the activity was stopped. It scrolls to the top,
        // then forces a page-0 load, since the broadcast already reset currentPage.
        if (this.needsRefresh) {
            this.listView.scrollToPosition(0);
            this.needsRefresh = false;
            loadMedia(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // From here until onPostResume, broadcasts only set needsRefresh.
        this.visible = false;
    }

    /**
     * Decodes the file at gridItemSize. An out-of-memory error leaves the view's current image in
     * place, and a null file clears it.
     */
    private void setGridViewImage(ImageView imageView, File image) {
        if (image != null) {
            try {
                imageView.setImageBitmap(PLUtil.decodeFile(image, this.gridItemSize));
            }
            catch (OutOfMemoryError e) {
                // no-op on out of memory
            }
        }
        else {
            imageView.setImageBitmap(null);
        }
    }

    /**
     * Blank URLs become null so the view clears itself instead of requesting them.
     */
    private void setMediaImage(NetworkImageView imageView, String imageUrl, int imageWidth, int imageHeight) {
        Size targetSize = getTargetMediaSize(imageWidth, imageHeight);
        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
        imageParams.width = targetSize.width;
        imageParams.height = targetSize.height;

        if (!PLUtil.validateString(imageUrl)) {
            imageUrl = null;
        }
        imageView.setImageUrl(imageUrl, NetworkUtil.getSharedImageLoader());
    }

    /**
     * Acts only while the holder is still bound to mediaID, so a recycled row is not given another
     * item's image. It shows a placeholder of the target size at once, then decodes on a worker
     * thread at full, half and quarter target size in turn and keeps the first that fits in
     * memory; a 1000x1333 target may fall back to 500x666. If all three fail, the placeholder
     * stays and the image is not clickable.
     */
    private void setMediaImage(final ImageView mediaImageView, final View mediaImagePlaceholder, final File mediaImage, final int imageWidth, final int imageHeight, String mediaID, MediaViewHolder mediaViewHolder) {
        if (mediaID.equals(mediaViewHolder.mediaID)) {
            final Size targetSize = getTargetMediaSize(imageWidth, imageHeight);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(targetSize.width, targetSize.height);
            params.gravity = Gravity.CENTER;

            mediaImageView.setImageBitmap(null);
            mediaImageView.setVisibility(View.GONE);
            mediaImagePlaceholder.setLayoutParams(params);
            mediaImagePlaceholder.setVisibility(View.VISIBLE);
            mediaImageView.setOnClickListener(null);

            if (mediaImage != null) {
                PLUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        double[] sizes = new double [] { 1.0, 0.5, 0.25 };

                        for (double size : sizes) {
                            try {
                                final Bitmap b = PLUtil.decodeFile(mediaImage, (int)(targetSize.width * size), (int)(targetSize.height * size));

                                // View changes are posted back to the UI thread, and the break
                                // stops after the first successful decode.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mediaImageView.setLayoutParams(params);
                                        mediaImageView.setImageBitmap(b);
                                        mediaImagePlaceholder.setVisibility(View.GONE);
                                        mediaImageView.setVisibility(View.VISIBLE);

                                        mediaImageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                PLUtil.viewImage(Media.this, mediaImage);
                                            }
                                        });
                                    }
                                });

                                break;
                            }
                            catch (OutOfMemoryError e) {
                                // no-op on out of memory
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the whole media area with a text message and stops the loading indicator. It serves
     * errors, no sources and empty results.
     */
    private void showMessage(String message) {
        this.imageLayout.setVisibility(View.GONE);
        this.emptyView.setVisibility(View.VISIBLE);
        this.emptyView.setText(message);
        showLoading(false);
    }

    /**
     * Exactly one of grid and list is visible, chosen by isGridView.
     */
    private void updateView() {
        if (this.isGridView) {
            this.gridView.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);
        }
        else {
            this.gridView.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pixel width and height pair returned by getTargetMediaSize.
     */
    private class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
