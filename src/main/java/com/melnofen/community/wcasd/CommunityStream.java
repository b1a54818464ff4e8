/*
 * Shows a mixed, scrolling stream of feed entries, media posts, flyers, marketplace listings,
 * calendar events, inbox messages, academic alerts, organization statuses and cafeteria menu days,
 * with ads placed between them. onCreate registers broadcast receivers and requests ads, and only
 * the ad callback, on success or failure, starts the first loadStream. LoadStreamTask fetches a
 * page using the pageDateTime cursor and the tiebreakerIDs map. Its onPostExecute passes the items
 * to setStreamItems for a full load or addStreamItems for a later page, and both hand them to
 * StreamAdapter and persist them through StreamItem.CreateOrUpdateTask. Binding the last row loads
 * the next page until doneLoading is set, and refreshStream resets fullLoad, pageDateTime,
 * tiebreakerIDs and doneLoading to start again from the newest items. Taps on a card reach
 * StreamAdapter.onClick, which sends them to the share, image, audio, visit or detail handlers.
 */
package com.melnofen.community.wcasd;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PDFViewer;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.CafeteriaMenuDay;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.CircleView;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLNetworkImageView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;
import net.dorrilin.widget.ProfileIcon;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityStream extends PLActivity {

    /**
     * Request code used when an inbox message is opened with startActivityForResult;
     * onActivityResult matches it to drop that message from the list once the opened screen
     * reports a deletion.
     */
    public static final int RESULT_INBOX_MESSAGE = 1001;

    /**
     * Spacing value taken from Advertisement.getFrequency for the stream location. Zero makes
     * insertAds return at once, which is what happens after the ad request fails.
     */
    private int adFrequency;
    /**
     * Ads shuffled once when they arrive, or null after a failed request. insertAds picks from
     * them in rotation using page % ads.size(), so with three ads the fourth slot reuses the first
     * ad.
     */
    private List<Advertisement> ads;
    private TextView emptyView;
    /**
     * Most recent page task. Before a new task starts and in onDestroy, it is cancelled only if
     * its status is RUNNING.
     */
    private LoadStreamTask loadStreamTask;
    /**
     * Shared by eight source-change broadcasts. It only raises needsRefresh, so the reload waits
     * until the activity resumes.
     */
    private BroadcastReceiver selectionsChangedReceiver;
    private BroadcastReceiver streamItemsDeletedReceiver;
    private LinearLayout loadingBar;
    private LinearLayout loadingView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateRefreshMenuItem checks it
     * before swapping the action view.
     */
    private MenuItem refresh;
    private StreamAdapter streamAdapter;
    private ListRecyclerView streamListView;
    private RelativeLayout streamView;
    private ViewFlipper viewFlipper;

    /**
     * Bitmaps keyed by image URL, read and written only through loadImage for ad, feed and media
     * images. onLowMemory empties it.
     */
    private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
    /**
     * Id of the inbox stream item opened last, built as "messages - " plus the message id.
     * removeItems compares it with item ids when the message screen returns a deletion.
     */
    private String currentMessage = null;
    /**
     * Set when a server page comes back with an empty items array. It stops the end-of-list
     * trigger in onBindViewHolder until refreshStream clears it.
     */
    private boolean doneLoading = false;
    /**
     * Content type of the attachment being downloaded. It is set just before downloadUrl and read
     * in onDownloadUrlComplete to pick a viewer.
     */
    private String downloadContentType = null;
    /**
     * True for the first load and after refreshStream. Only a successful server response in
     * onPostExecute sets it to false, so after a failed full load the next trigger is again a full
     * load.
     */
    private boolean fullLoad = true;
    private boolean hasCache = false;
    /**
     * True between the task's onPreExecute and onPostExecute. It blocks extra scroll-triggered
     * loads and drives the refresh spinner.
     */
    private boolean loading = false;
    /**
     * Set by the source-change receiver and consumed in onPostResume, which calls refreshStream
     * once and clears it there.
     */
    private boolean needsRefresh = false;
    /**
     * Cursor passed to Api.StreamGetPage. Null asks for the newest page, and each successful page
     * replaces it with that response's nextMaxTime.
     */
    private DateTime pageDateTime = null;
    /**
     * Current audio playback. It is cancelled before another message plays and in onPause, and the
     * playback callback sets it back to null.
     */
    private PLUtil.DownloadAndPlayAudioTask mAudioTask;
    /**
     * Every save task started by saveStreamItems is kept here so that onDestroy can cancel the
     * running one and drop the rest.
     */
    private List<StreamItem.CreateOrUpdateTask> saveStreamTasks = new ArrayList<>();
    /**
     * For each item group, the keys of the items received since the last refresh. They are sent
     * with every page request and cleared by refreshStream.
     */
    private Map<String, Set<Object>> tiebreakerIDs = new HashMap<>();

    /*** Private methods ***/

    private void addStreamItems(List<StreamItem> items, JSONObject stream) {
        // The adapter merges and re-sorts the whole list, so the full notifyDataSetChanged redraw
        // is used instead of a range insert.
        streamAdapter.addItems(items);
        streamAdapter.notifyDataSetChanged();
        saveStreamItems(items, stream);
    }

    private void clearCachedBitmaps() {
        // Only later loadImage calls are affected; bitmaps already set on image views stay on
        // screen.
        cache.evictAll();
    }

    private Bitmap getCachedBitmap(String imageUrl) {
        // A null result is a cache miss, and loadImage then starts a download for this URL.
        return cache.get(imageUrl);
    }

    /**
     * Starts a page load that reads fullLoad at the moment it is built. refreshStream must
     * therefore set fullLoad before calling this. It is called from the ad callbacks, from
     * refreshStream and when the last row is bound.
     */
    private void loadStream() {
        // Cancel the previous load stream task if it's running
        if (loadStreamTask != null && loadStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadStreamTask.cancel(true);
        }

        // Start the load stream task
        loadStreamTask = new LoadStreamTask(this, fullLoad);
        // Started through the same PLUtil helper used for the save tasks in saveStreamItems.
        PLUtil.executeSerialAsyncTask(loadStreamTask);
    }

    /*** Event handlers ***/

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. Only the deletedIndex extra matters, and its default of -1
        // means nothing was deleted.
        if (requestCode == RESULT_INBOX_MESSAGE && data != null) {
            int deleted = data.getIntExtra("deletedIndex", -1);
            if (deleted != -1 && currentMessage != null) {
                // removeItems also deletes the matching row from the stored stream items, not just
                // from the list on screen.
                streamAdapter.removeItems(currentMessage);
                // Cleared so that a later result cannot remove the same message a second time.
                currentMessage = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stream);

        // Get references to controls
        viewFlipper = (ViewFlipper) findViewById(R.id.stream);
        // The ViewFlipper's children include the loading overlay, the stream layout and the empty
        // text. setLoading switches between them with indexOfChild.
        streamListView = (ListRecyclerView) findViewById(android.R.id.list);
        loadingView = (LinearLayout) findViewById(R.id.loading_overlay);
        streamView = (RelativeLayout) findViewById(R.id.stream_layout);
        loadingBar = (LinearLayout) findViewById(R.id.loading_bar);
        emptyView = (TextView) findViewById(android.R.id.empty);

        // Register a receiver for when the user changes the selected sources
        selectionsChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The actual reload happens in onPostResume. Several broadcasts arriving while the
                // user is in SourceSelection therefore lead to a single refresh.
                needsRefresh = true;
            }
        };
        // One receiver instance is registered for all eight names, so onDestroy unregisters it
        // with a single call.
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_NEWS_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_CALENDAR_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_INBOX_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_MEDIA_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_SPORTS_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_FLYER_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_MARKETPLACE_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_MENUS_CHANGED");

        // Register a receiver for when items are deleted from the stream
        streamItemsDeletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries a string list of stream item ids. A broadcast without that
                // extra is ignored.
                if (intent.hasExtra("streamItemIDs")) {
                    streamAdapter.removeItems(intent.getStringArrayListExtra("streamItemIDs"));
                }
            }
        };
        PLUtil.registerReceiver(streamItemsDeletedReceiver, "BROADCAST_STREAM_ITEMS_DELETED");

        // Create the stream adapter
        streamAdapter = new StreamAdapter();
        streamListView.setAdapter(streamAdapter);

        // Load ads from server
        Api.clearAdImpressions();
        // The first stream load starts only inside these callbacks, so the list waits for the ad
        // request to finish. The "stream" tag given as the last argument is the one onDestroy
        // passes to cancelLoadAdvertisementsCallback.
        Advertisement.loadAdvertisementsFromServer(new net.dorrilin.common.PLUtil.Callback<List<Advertisement>>() {
            @Override
            public void onError(Exception error) {
                PLLog.error(CommunityStream.this, "Error fetching ads", error);
                // After a failure, ads stay off for the life of this activity, because insertAds
                // returns as soon as adFrequency is zero.
                ads = null;
                adFrequency = 0;
                loadStream();
            }

            @Override
            public void onSuccess(List<Advertisement> result) {
                ads = result;
                adFrequency = Advertisement.getFrequency(Advertisement.Location.STREAM);
                // The list is shuffled in place, so each time the activity is created the rotation
                // starts from a random ad.
                Collections.shuffle(ads);
                loadStream();
            }
        }, Advertisement.Location.STREAM, "stream");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        Intent i = new Intent(this, SourceSelection.class);
        // The settings item opens SourceSelection limited to these eight source types, with a
        // title built from the organization label and a forStream flag.
        i.putStringArrayListExtra("types", PLUtil.enumNames(
                SourceSelection.SourceType.NEWS,
                SourceSelection.SourceType.SPORTS,
                SourceSelection.SourceType.CALENDAR,
                SourceSelection.SourceType.MEDIA,
                SourceSelection.SourceType.NOTIFICATIONS,
                SourceSelection.SourceType.FLYERS,
                SourceSelection.SourceType.MARKETPLACE,
                SourceSelection.SourceType.MENUS
        ));
        i.putExtra("title", getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true)));
        i.putExtra("forStream", true);

        // Always shown in the action bar. updateRefreshMenuItem replaces its icon with a spinner
        // layout while a load runs.
        refresh = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh)
                .setIcon(R.drawable.ic_menu_refresh);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The menu can be built after a load has already started, so the spinner state is applied
        // right away.
        updateRefreshMenuItem();
        // The settings item carries its own intent, and onOptionsItemSelected simply starts
        // item.getIntent().
        menu.add(0, R.id.ab_settings, 0, R.string.Settings)
                .setIcon(R.drawable.ic_menu_preferences)
                .setIntent(i)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    protected void onDestroy() {
        // The receivers, the pending ad callback and any running loads and saves are let go of
        // here, so none of them touch this activity after it is destroyed. Tasks that have not
        // started yet are only dropped from the list, not cancelled.
        PLUtil.unregisterReceiver(selectionsChangedReceiver);
        PLUtil.unregisterReceiver(streamItemsDeletedReceiver);
        // Drops the ad callback registered under the "stream" tag, so an ad response that arrives
        // late does not start a load on a destroyed activity.
        Advertisement.cancelLoadAdvertisementsCallback("stream");

        if (loadStreamTask != null && loadStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadStreamTask.cancel(true);
        }

        // The iterator's remove is used so tasks can be dropped while the list is being walked.
        Iterator<StreamItem.CreateOrUpdateTask> it = saveStreamTasks.iterator();
        while (it.hasNext()) {
            StreamItem.CreateOrUpdateTask task = it.next();
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }
            it.remove();
        }

        super.onDestroy();
    }

    /**
     * Called when a download started by the attachment list finishes. HTML content opens in
     * CustomLink using the original URL; any other content opens the cached file in an external
     * viewer. A failed download only goes to super.
     */
    public void onDownloadUrlComplete(String url, boolean success) {
        if (success) {
            // Passing null as the name means the type is detected from the content type alone.
            if (AttachType.DetectAttachType(downloadContentType, null) == AttachType.AttachmentType.HTML) {
                Intent i = new Intent(this, CustomLink.class);
                i.putExtra("url", url);
                startActivity(i);
            } else {
                // The downloaded file is looked up in the cache by the same URL that was passed to
                // downloadUrl.
                File f = PLUtil.getCachedFile(url);
                final Intent i = new Intent(Intent.ACTION_VIEW);

                Uri uri;
                // Before Android N the file is shared as a plain file URI. From N on it is shared
                // as a content URI from the FileProvider at authority "<package>.provider", with
                // read permission granted to the app that receives it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(f);
                } else {
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f);
                }
                i.setDataAndType(uri, downloadContentType);
                // If no installed app handles this content type, a dialog offers to open the
                // original URL instead.
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    PLLog.debug(this, "Could not find activity for content type " + downloadContentType + ". Opening url.");
                    PLUtil.getAlertDialogBuilder(this)
                            .setTitle(R.string.Could_not_open_file)
                            .setMessage(R.string.error_could_not_open_click_ok_to_download)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // setData clears the type set earlier, so the retry lets the
                                    // system resolve the remote URL without the content type.
                                    i.setData(Uri.parse(url));
                                    startActivity(i);
                                }
                            })
                            .show();
                }
            }

            // Cleared only on success. After a failed download the value stays until the next
            // attachment tap overwrites it.
            downloadContentType = null;
        }

        // super runs for both outcomes after the activity's own handling.
        super.onDownloadUrlComplete(url, success);
    }

    @Override
    public void onLowMemory() {
        // Empties the image cache before the platform's own low-memory handling runs.
        clearCachedBitmaps();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so that only ids not listed fall back to super for their return value.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.ab_refresh:
                refreshStream();
                break;
            case R.id.ab_settings:
                startActivity(item.getIntent());
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing stops any message audio, so playback does not go on behind another screen.
        if (mAudioTask != null) {
            mAudioTask.cancelPlayback();
        }
    }

    @Override
    protected void onPostResume() {
        // Runs before super.onPostResume, so the reload begins as soon as the user comes back from
        // changing their sources.
        if (needsRefresh) {
            refreshStream();
        }

        super.onPostResume();
    }

    /**
     * Resets the paging state without clearing the adapter. The full load that follows replaces
     * the list once the cached rows or the server page arrive.
     */
    private void refreshStream() {
        needsRefresh = false;
        tiebreakerIDs.clear();
        pageDateTime = null;
        doneLoading = false;
        fullLoad = true;

        loadStream();
    }

    /**
     * Cached rows shown through onProgressUpdate pass a null stream and so are not written back.
     * Only server pages are persisted, together with their response JSON.
     */
    private void saveStreamItems(List<StreamItem> items, JSONObject stream) {
        if (stream != null) {
            StreamItem.CreateOrUpdateTask task = new StreamItem.CreateOrUpdateTask(items, stream);
            saveStreamTasks.add(task);
            PLUtil.executeSerialAsyncTask(task);
        }
    }

    /**
     * Null URLs and null bitmaps are skipped because LruCache.put throws NullPointerException for
     * a null key or value.
     */
    private void setCachedBitmap(String imageUrl, Bitmap bitmap) {
        if (imageUrl != null && bitmap != null) {
            cache.put(imageUrl, bitmap);
        }
    }

    /**
     * Worked cases: loading during a full load shows the overlay and hides the bottom bar; loading
     * a later page keeps the list in view and shows the bottom bar; finished with no items shows
     * the empty text; finished with items shows the list with the bar hidden.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;

        if (loading) {
            if (fullLoad) {
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(loadingView));
                loadingBar.setVisibility(View.GONE);
            } else {
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
                loadingBar.setVisibility(View.VISIBLE);
            }
        } else if (streamAdapter.getItemCount() == 0) {
            emptyView.setText(R.string.no_stream_items);
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(emptyView));
        } else {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
            loadingBar.setVisibility(View.GONE);
        }

        // Keeps the action-bar spinner in step with the loading flag on every change.
        updateRefreshMenuItem();
    }

    private void setStreamItems(List<StreamItem> items, JSONObject stream) {
        streamAdapter.setItems(items);
        streamAdapter.notifyDataSetChanged();
        saveStreamItems(items, stream);
    }

    /**
     * While loading, the refresh item's icon is replaced by the abs_refresh layout; setting the
     * action view back to null restores the icon.
     */
    private void updateRefreshMenuItem() {
        if (refresh != null) {
            if (loading) {
                refresh.setActionView(R.layout.abs_refresh);
            } else {
                refresh.setActionView(null);
            }
        }
    }

    /*** Private classes ***/

    private static class StreamViewHolder extends PLRecyclerViewHolder {
        /**
         * Each holder fills only the fields that its view type's layout has in onCreateViewHolder,
         * and the rest stay null. actionButton can be reassigned again during binding.
         */
        public ImageButton actionButton;
        public TextView audioLabel;
        public View audioRow;
        public GridRecyclerView attachmentsListView;
        public MessageAttachmentsListAdapter attachmentsAdapter;
        public View alertChevron;
        public TextView bodyTextView;
        public NetworkImageView thumbnailImageView;
        /**
         * This callback and loadBitmapTask below together make up the pending loadImage download.
         * Both are set to null when the bitmap arrives or the holder is recycled.
         */
        public net.dorrilin.common.PLUtil.BitmapLoadedCallback bitmapLoadedCallback;
        /**
         * Loader for flyer and marketplace images. It is cancelled at the start of every bind so
         * that a reused holder does not receive the previous item's image.
         */
        public PLBitmapLoader bitmapLoader;
        /**
         * Views that get this holder as their tag and the adapter as their click listener in
         * onCreateViewHolder.
         */
        public List<View> clickableViews = new ArrayList<>();
        public TextView cardSubtitleTextView;
        public View cardHeader;
        public TextView cardTitleTextView;
        public View detailView;
        public TextView detailsLabelTextView;
        public TextView detailsTextView;
        public ImageView imageView;
        public ImageView imageViewNonInteractive;
        public ImageView sourceImageView;
        /**
         * NetworkImageView children of imagesContainer in child order, used only by cafeteria menu
         * cards.
         */
        public List<NetworkImageView> images;
        public ViewGroup imagesContainer;
        public net.dorrilin.common.PLUtil.LoadBitmapTask loadBitmapTask;
        public TextView priceTextView;
        public View progressBar;
        public TextView dateLabelTextView;
        public TextView dateTextView;
        public TextView timeLabelTextView;
        public TextView timeTextView;
        public TextView locationLabelTextView;
        public TextView locationTextView;
        public ImageView playVideoImage;
        public TextView seeMoreTextView;
        public Button flyerLink;
        /**
         * Item currently bound to this holder. Asynchronous image callbacks compare against it to
         * tell whether the holder has since been reused.
         */
        public StreamItem item;
        public ProfileIcon profileIcon;
        public View toolbar;
        public CircleView statusColorView;
        public TextView subtitleTextView;
        public TextView titleTextView;
        public TextView upcomingTextView;
        public Button visitButton;

        public StreamViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adapter over the sorted stream items and the inserted ad items; it inflates one layout per
     * StreamItem.Type, fills each card and sends its taps to share, image, audio, visit and detail
     * actions.
     */
    private class StreamAdapter extends RecyclerView.Adapter<StreamViewHolder> implements View.OnClickListener {
        /**
         * setItems replaces this reference with the caller's list, so after a full load the task's
         * result list becomes the adapter's list.
         */
        private List<StreamItem> items = new ArrayList<>();

        /**
         * Handles the card's action button. Feed, flyer, marketplace and media items open a share
         * chooser, academic alerts email the teacher, and calendar events go to the device
         * calendar.
         */
        private void actionButtonClicked(StreamViewHolder viewHolder) {
            StreamItem item = viewHolder.item;
            StreamItem.Type type = item.getType();
            JSONObject detail = item.getDetail();

            switch (type) {
                case FEED_ENTRY:
                case FLYER:
                case MARKETPLACE:
                case MEDIA_ENTRY: {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    String subject = "Check out this article";
                    String body = "";
                    if (type == StreamItem.Type.FEED_ENTRY) {
                        Article entry = item.getFeedEntry();
                        if (entry != null) {
                            // The feed body is the title and share link joined by a newline. A
                            // missing article leaves the body empty and the chooser still opens.
                            body = entry.getTitle() + "\n" + entry.getShareLink();
                        }
                    } else if (type == StreamItem.Type.FLYER) {
                        body = detail.optString("pdfUrl");
                    } else if (type == StreamItem.Type.MARKETPLACE) {
                        body = detail.optString("url");
                    } else {
                        body = detail.optString("link");
                    }
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_using)));
                    break;
                }

                case ACADEMIC_ALERT: {
                    String teacherEmail = detail.optString("teacherContactEmail");
                    // With no address that passes validation, the tap does nothing.
                    if (PLUtil.validateString(teacherEmail, true)) {
                        PLUtil.sendEmail(teacherEmail, CommunityStream.this);
                    }
                    break;
                }

                case CALENDAR_EVENT: {
                    // Open the event in the user's calendar
                    CalendarEvent event = CalendarEvent.fromJSON(detail);
                    Intent addIntent = event.getAddToDeviceIntent();
                    startActivity(Intent.createChooser(addIntent, getString(R.string.Add_to_device_calendar)));

                    break;
                }

                default:
                    PLLog.debug(CommunityStream.this, ">> Action button for " + type + " not implemented.");
                    break;
            }
        }

        public void addItems(List<StreamItem> items) {
            // Remove any existing status items so they aren't duplicated by the new page
            Iterator<StreamItem> it = this.items.iterator();
            // Status items come back with every page, so the old ones are removed before the new
            // page's status items are added.
            while (it.hasNext()) {
                StreamItem item = it.next();
                if (item.isStatus()) {
                    it.remove();
                }
            }

            // Ad items already in the list stay and are sorted together with the new items;
            // insertAds counts them to know how many slots are already filled.
            this.items.addAll(items);
            Collections.sort(this.items);
            insertAds();
        }

        /**
         * Uses the server's alertDescription when it is present. Otherwise the text is built from
         * alertType and the matching fields, and unknown types get the generic alert string.
         */
        public String getAlertText(JSONObject detail) {
            String text;

            if (PLUtil.validateString(detail.optString("alertDescription"))) {
                text = detail.optString("alertDescription");
            } else {
                String alertType = detail.optString("alertType", "");
                String description = detail.optString("description", "");
                String dueDateString = detail.optString("dueDate", "");
                String gradeDisplay = detail.optString("gradeDisplay", "");
                String score = detail.optString("score", "");

                switch (alertType) {
                    case "MissingAssignment":
                        DateTime dueDate = DateUtil.parseDateTime(dueDateString);
                        // The due date is reparsed and shown with the pattern "MMM d, yyyy" inside
                        // the missing-assignment string.
                        dueDateString = DateUtil.formatDateTime(dueDate, "MMM d, yyyy");
                        text = getString(R.string.stream_alert_text_missing_assignment, description, dueDateString);
                        break;

                    case "LowAssignmentScore":
                        text = getString(R.string.stream_alert_text_low_assignment_score, description, score);
                        break;

                    case "ClassGradeUpdate":
                        text = getString(R.string.stream_alert_text_class_grade_update, gradeDisplay);
                        break;

                    case "ClassGradeDropped":
                        text = getString(R.string.stream_alert_text_class_grade_drop, gradeDisplay);
                        break;

                    case "AssignmentGraded":
                        text = getString(R.string.stream_alert_text_assignment_graded, description, score);
                        break;

                    case "CafeteriaBalance":
                        text = getString(R.string.stream_alert_text_cafeteria_balance, detail.optString("balance"));
                        break;

                    default:
                        text = getString(R.string.alert);
                        break;
                }
            }

            return text;
        }

        @Override
        public int getItemCount() {
            // Counts ad items as well as stream items.
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Derived from the hash of the item's string id.
            return items.get(position).getId().hashCode();
        }

        /**
         * FEED_ENTRY and MEDIA_ENTRY share the social post layout. Any type not listed returns 0.
         */
        public int getItemViewLayout(StreamItem.Type type) {
            int layoutID = 0;
            switch (type) {
                case ACADEMIC_ALERT:
                    layoutID = R.layout.stream_academic_alert;
                    break;
                case ADVERTISEMENT:
                    layoutID = R.layout.stream_ad;
                    break;
                case CALENDAR_EVENT:
                    layoutID = R.layout.stream_calendar_event;
                    break;
                case INBOX_MESSAGE:
                    layoutID = R.layout.stream_message;
                    break;
                case FEED_ENTRY:
                case MEDIA_ENTRY:
                    layoutID = R.layout.stream_social_post;
                    break;
                case FLYER:
                    layoutID = R.layout.stream_flyer;
                    break;
                case MARKETPLACE:
                    layoutID = R.layout.stream_marketplace;
                    break;
                case ORG_STATUS:
                    layoutID = R.layout.stream_org_status;
                    break;
                case CAFETERIA_MENU_DAY:
                    layoutID = R.layout.stream_cafeteria_menu_day;
                    break;
            }
            return layoutID;
        }

        @Override
        public int getItemViewType(int position) {
            StreamItem item = items.get(position);
            // The view type is the enum ordinal, and onCreateViewHolder turns it back into a type
            // with values()[viewType].
            return item.getType().ordinal();
        }

        /**
         * Decides what a tap on the image or play icon opens. Feed entries check, in order, the
         * YOUTUBE feed type, a videoUrl and then imgUrl; media entries use url and then url_small;
         * marketplace items do nothing; flyers open the flyer detail.
         */
        private void imageClicked(StreamViewHolder viewHolder) {
            String imageUrl = null;
            String videoUrl = null;
            StreamItem item = viewHolder.item;
            JSONObject detail = item.getDetail();

            switch (item.getType()) {
                case FEED_ENTRY: {
                    if ("YOUTUBE".equals(detail.optString("feedType", ""))) {
                        // App deep link built from the entry's eID. If no app handles it, the
                        // catch below retries with the web watch URL.
                        videoUrl = "vnd.youtube:" + detail.optString("eID", "");
                    } else if (PLUtil.validateString(detail.optString("videoUrl"))) {
                        videoUrl = detail.optString("videoUrl");
                    } else if (detail.has("imgUrl")) {
                        // Open full size image in external viewer
                        imageUrl = detail.optString("imgUrl", "");
                    }
                    break;
                }

                case MEDIA_ENTRY: {
                    if (detail.has("url")) {
                        imageUrl = detail.optString("url", "");
                    } else if (detail.has("url_small")) {
                        imageUrl = detail.optString("url_small", "");
                    }
                    break;
                }

                case MARKETPLACE: {
                    break;
                }

                case FLYER: {
                    loadFlyerDetail(detail);
                    break;
                }

                default: {
                    PLLog.debug(CommunityStream.this, ">> Did not expect an image-clicked event from stream item with type: " + item.getType());
                    break;
                }
            }

            // Open the video/image in an external app
            if (PLUtil.validateString(videoUrl)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(videoUrl));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Only the YOUTUBE feed type has a web fallback. Any other video URL with no
                    // handler is ignored inside the catch.
                    if ("YOUTUBE".equals(detail.optString("feedType"))) {
                        i.setData(Uri.parse("https://www.youtube.com/watch?v=" + detail.optString("eID", "")));
                        startActivity(i);
                    }
                }
            } else if (imageUrl != null && imageUrl.length() > 0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                File image = PLUtil.getCachedFile(imageUrl);
                Uri uri;
                if (image.exists()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(image);
                    } else {
                        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(CommunityStream.this, getApplicationContext().getPackageName() + ".provider", image);
                    }
                    i.setDataAndType(uri, "image/*");
                } else {
                    i.setDataAndType(Uri.parse(imageUrl), "image/*");
                }
                startActivity(i);
            }
        }

        /**
         * Continues ad placement from the number of ad items already in the list. Each round asks
         * generateAdvertisementIndex for the index of the next ad and inserts it there, pushing
         * the current item down. The loop ends only once that index reaches the list size, so the
         * helper's index must grow with page.
         */
        private void insertAds() {
            // No ads loaded, or a frequency of zero, leaves the list unchanged.
            if (adFrequency == 0 || !PLUtil.validateCollection(ads)) {
                return;
            }

            int page = 0;
            for (StreamItem item : items) {
                if (item.isAd()) {
                    page++;
                }
            }

            while (true) {
                // page counts the ads placed so far, so the first call after a full load uses 0,
                // and on the next page the count resumes from the ads already in the list.
                int index = PLUtil.generateAdvertisementIndex(page, adFrequency, Advertisement.Location.STREAM);
                if (index >= items.size()) {
                    break;
                }
                StreamItem current = items.get(index);
                // The ad takes the time of the item it displaces plus one second, which keeps it
                // ahead of that item when a later page re-sorts the list.
                StreamItem adItem = StreamItem.forAd(ads.get(page % ads.size()), current.getTime().plusSeconds(1));
                items.add(index, adItem);
                page++;
            }
        }

        /**
         * Records a flyer tap for analytics, then opens FlyerDetail. The detail keys registration
         * and link are passed under the extra names registrationUrl and websiteUrl.
         */
        private void loadFlyerDetail(JSONObject object) {
            PLUtil.analyticsTrackEvent("flyers", "tap", object.optString("orgID"));
            Intent i = new Intent(CommunityStream.this, FlyerDetail.class);
            i.putExtra("pdfUrl", object.optString("pdfUrl"));
            i.putExtra("registrationUrl", object.optString("registration"));
            i.putExtra("websiteUrl", object.optString("link"));
            startActivity(i);
        }

        /**
         * Sizes the image view to the full available width and scales the height by the image's
         * aspect ratio. Note that callers pass height before width. Example: a 1080-pixel screen
         * with 32 pixels of list padding gives maxWidth 1048, and an image 800 wide and 600 tall
         * gets a ratio of 1.31 and a height of ceil(786.0) = 786.
         */
        private void loadImage(String url, final StreamViewHolder viewHolder, int height, int width) {
            // Show the image view
            viewHolder.imageView.setVisibility(View.VISIBLE);

            // Determine the width and height of the view we load the image into
            int maxWidth = viewHolder.imageView.getWidth();
            // getWidth() is 0 before the view's first layout pass, as on a freshly inflated
            // holder, so the width is estimated from the screen size and padding.
            if (maxWidth == 0) {
                // Guess at the image width based on screen size if we can't calculate it yet.
                Point screenSize = PLUtil.getScreenSize();
                int listPadding = streamListView.getPaddingLeft() + streamListView.getPaddingRight();
                int imagePadding = viewHolder.imageView.getPaddingLeft() + viewHolder.imageView.getPaddingRight();
                maxWidth = screenSize.x - listPadding - imagePadding;
            }
            // When imgWidth and imgHeight are missing, both default to 1, giving a square slot.
            // For example, a maxWidth of 1048 gives a height of 1048.
            float ratio = (float) maxWidth / (float) width;
            int imageHeight = (int) Math.ceil((float) height * ratio);
            final int imageWidth = maxWidth;

            // Set the desired image height to image view
            ViewGroup.LayoutParams layoutParams = viewHolder.imageView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = maxWidth;
                layoutParams.height = imageHeight;
                viewHolder.imageView.setLayoutParams(layoutParams);
            }

            // Captured so the callback can tell whether the holder still shows this item when the
            // download finishes.
            final StreamItem originalItem = viewHolder.item;
            Bitmap image = getCachedBitmap(url);
            if (image != null) {
                // Restore previous image, if we have it
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.imageView.setImageBitmap(image);
            } else {
                // Try to find image and load it. If found, it will be cached for future queries.
                viewHolder.imageView.setVisibility(View.INVISIBLE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);

                // A holder reused before its earlier download finished drops that callback, so
                // only the latest request updates this holder's views.
                if (viewHolder.bitmapLoadedCallback != null && viewHolder.loadBitmapTask != null) {
                    viewHolder.loadBitmapTask.cancelCallback(viewHolder.bitmapLoadedCallback);
                }
                viewHolder.bitmapLoadedCallback = new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
                    @Override
                    public void bitmapLoaded(String url, Bitmap bitmap) {
                        // The bitmap is cached even if the holder has moved on, so the next bind
                        // of the original item is a cache hit.
                        setCachedBitmap(url, bitmap);
                        viewHolder.progressBar.setVisibility(View.GONE);

                        // Only set the image if the view still shows the original item.
                        if (viewHolder.item == originalItem) {
                            viewHolder.imageView.setVisibility(View.VISIBLE);
                            viewHolder.imageView.setImageBitmap(bitmap);
                        }

                        // Clearing both fields tells onViewRecycled and later binds that nothing
                        // is pending.
                        viewHolder.bitmapLoadedCallback = null;
                        viewHolder.loadBitmapTask = null;
                    }
                };
                // loadBitmap is asked for a bitmap of the computed slot size, and the task it
                // returns is kept so the callback can be cancelled later.
                viewHolder.loadBitmapTask = loadBitmap(url, imageWidth, imageHeight, viewHolder.bitmapLoadedCallback);
            }
        }

        /**
         * Fills the header, profile icon, source badge and subtitle, and then the body for the
         * item's type. A NullPointerException is logged together with the item's detail JSON and
         * then rethrown. Binding the last row while idle requests the next page.
         */
        @Override
        public void onBindViewHolder(final StreamViewHolder viewHolder, int position) {
            StreamItem item = items.get(position);
            // Set before any other work, because clicks and image callbacks read the current item
            // from the holder.
            viewHolder.item = item;

            try {
                StreamItem.Type type = item.getType();
                JSONObject detail = item.getDetail();
                // org can be null. The card title then falls back to an empty string, after the
                // sponsor name for ads, the student name for alerts and the regarding text for
                // inbox messages.
                Organization org = item.getOrganization();

                // Set various text values on the card
                if (item.isAd()) {
                    viewHolder.cardTitleTextView.setText(item.getAd().getSponsorName());
                } else if (item.isAlert()) {
                    String studentName = detail.optString("studentName");
                    viewHolder.cardTitleTextView.setText(studentName);
                } else if (type == StreamItem.Type.INBOX_MESSAGE && PLUtil.validateString(detail.optString("regarding"))) {
                    viewHolder.cardTitleTextView.setText(detail.optString("regarding"));
                } else {
                    if (org == null) {
                        viewHolder.cardTitleTextView.setText("");
                    } else {
                        viewHolder.cardTitleTextView.setText(org.getName());
                    }
                }

                // Load the organization image or stock image of the item type
                String regardingInitials = "";
                String regardingPictureUrl = "";
                int defaultThumbnailResource = -1;
                String orgThumbnailUrl = null;
                String thumbnailUrl = null;
                boolean showThumbnail = false;

                // Chooses the icon inputs for ProfileIcon: a sponsor image for ads, a display
                // thumbnail for statuses, the organization thumbnail for most content types, and
                // the student's picture and initials for academic alerts.
                switch (type) {
                    case ADVERTISEMENT:
                        orgThumbnailUrl = item.getAd().getSponsorThumbnailImageUrl();
                        break;
                    case ORG_STATUS:
                        orgThumbnailUrl = detail.optString("displayOrgThumbnail", "");
                        break;
                    case CALENDAR_EVENT:
                    case FLYER:
                    case FEED_ENTRY:
                    case MARKETPLACE:
                    case MEDIA_ENTRY:
                        orgThumbnailUrl = detail.optString("orgThumbnailUrl", "");
                        break;
                    case CAFETERIA_MENU_DAY:
                        orgThumbnailUrl = item.getOrganization().getThumbnail();
                        break;
                    case ACADEMIC_ALERT: {
                        orgThumbnailUrl = item.getOrganization().getThumbnail();
                        regardingPictureUrl = detail.optString("studentPicUrlThumb");
                        regardingInitials = PLUtil.getInitials(detail.optString("studentName"));
                        break;
                    }
                    default:
                        regardingInitials = detail.optString("regardingInitials", "");
                        regardingPictureUrl = detail.optString("regardingPictureUrl", "");
                        orgThumbnailUrl = detail.optString("orgThumbnailUrl", "");
                        break;
                }

                // Receives the initials, the picture URL and the organization thumbnail in that
                // order. Empty strings are passed for inputs that a type does not use.
                viewHolder.profileIcon.init(regardingInitials, regardingPictureUrl, orgThumbnailUrl);

                if (showThumbnail) {
                    viewHolder.thumbnailImageView.setDefaultImageResId(defaultThumbnailResource);
                    viewHolder.thumbnailImageView.setErrorImageResId(defaultThumbnailResource);
                    if (PLUtil.validateString(thumbnailUrl)) {
                        viewHolder.thumbnailImageView.setImageUrl(thumbnailUrl, NetworkUtil.getSharedImageLoader());
                    } else {
                        viewHolder.thumbnailImageView.setImageUrl(null, null);
                    }
                }

                // Load the source image
                switch (type) {
                    case FEED_ENTRY: {
                        // Feed entries take their badge from the feedType through
                        // Feed.getTypeImageResource, with a default badge when the type is empty.
                        String feedType = item.getDetail().optString("feedType");
                        if (feedType != null && feedType.length() > 0) {
                            viewHolder.sourceImageView.setImageResource(Feed.getTypeImageResource(feedType));
                        } else {
                            viewHolder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                        }
                        break;
                    }

                    case MEDIA_ENTRY: {
                        String sourceType = item.getDetail().optString("sourceType");
                        if (sourceType != null && sourceType.length() > 0) {
                            viewHolder.sourceImageView.setImageResource(Feed.getTypeImageResource(sourceType));
                        } else {
                            viewHolder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                        }
                        break;
                    }

                    case FLYER: {
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_flyers_small);
                        break;
                    }

                    case MARKETPLACE: {
                        viewHolder.sourceImageView.setImageResource(Marketplace.logoImage());
                        break;
                    }

                    case CALENDAR_EVENT: {
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_calendar_small);
                        break;
                    }

                    case ADVERTISEMENT: {
                        // Holders are kept per view type, so an ad holder is never rebound to
                        // another type and this GONE never needs undoing.
                        viewHolder.sourceImageView.setVisibility(View.GONE);
                        break;
                    }

                    case CAFETERIA_MENU_DAY:
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_nutrislice_small);
                        break;

                    default: {
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_notifications_small);
                        break;
                    }
                }

                // Flyers and marketplace items show the server's dateString, events their calendar
                // name and ads a sponsor label; every other type shows the item time as "MMM d,
                // yyyy, hh:mm a".
                switch (type) {
                    case FLYER:
                    case MARKETPLACE:
                        viewHolder.cardSubtitleTextView.setText(item.getDetail().optString("dateString", ""));
                        break;

                    case CALENDAR_EVENT:
                        viewHolder.cardSubtitleTextView.setText(item.getDetail().optString("calendarName", ""));
                        break;

                    case ADVERTISEMENT:
                        viewHolder.cardSubtitleTextView.setText(R.string.Sponsor);
                        break;

                    case CAFETERIA_MENU_DAY: {
                        // The menu date is parsed and formatted in the login organization's
                        // timezone, so the day shown does not shift with the device's timezone.
                        DateTime date = DateUtil.parseDateTime(item.getDetail().optString("date"), "yyyy-MM-dd", PLUtil.getLoginOrgTimezone());
                        viewHolder.cardSubtitleTextView.setText(DateUtil.formatDateTime(date, "MMM d, yyyy", PLUtil.getLoginOrgTimezone()));
                        break;
                    }

                    default: {
                        String timeString = DateUtil.formatDateTime(item.getTime(), "MMM d, yyyy, hh:mm a");
                        viewHolder.cardSubtitleTextView.setText(timeString);
                        break;
                    }
                }

                // Only flyer and marketplace binds set bitmapLoader, and cancelling it here stops
                // a reused holder from receiving the old image.
                if (viewHolder.bitmapLoader != null) {
                    viewHolder.bitmapLoader.cancel();
                }

                switch (type) {
                    case ACADEMIC_ALERT: {
                        // Cafeteria balance alerts never show the toolbar. Other alerts show it
                        // only when the teacher's email passes validation, since the action
                        // button's only job is to email the teacher.
                        if ("CafeteriaBalance".equals(detail.optString("alertType"))) {
                            viewHolder.toolbar.setVisibility(View.GONE);
                        } else if (PLUtil.validateString(detail.optString("teacherContactEmail"), true)) {
                            viewHolder.toolbar.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.toolbar.setVisibility(View.GONE);
                        }

                        viewHolder.alertChevron.setVisibility(View.GONE);
                        viewHolder.titleTextView.setText(prettyNameForAlertType(detail.optString("alertType", "")));
                        // Uses courseName if present, then the organization name, and an empty
                        // string when there is no organization.
                        viewHolder.subtitleTextView.setText(detail.optString("courseName", org == null ? "" : org.getName()));
                        viewHolder.bodyTextView.setText(getAlertText(detail));
                        break;
                    }

                    case ADVERTISEMENT: {
                        final Advertisement ad = item.getAd();
                        String title = ad.getTitle();
                        String content = ad.getContent();
                        String imageUrl = ad.getImageUrl();
                        // The ad image is sized as the screen width minus four padding units, with
                        // a height of three quarters of that. Example: 1080 pixels with 16-pixel
                        // padding gives 1016 by floor(762.0) = 762.
                        int width = (int) Math.floor(PLUtil.getScreenSize().x - 4.0 * getResources().getDimension(R.dimen.padding));
                        int height = (int) Math.floor(width * 0.75);

                        viewHolder.titleTextView.setText(title);
                        viewHolder.bodyTextView.setText(content);
                        loadImage(imageUrl, viewHolder, height, width);
                        // An impression is recorded on every bind of the ad card, including when
                        // the user scrolls back over it.
                        Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, ad.getId());

                        break;
                    }

                    case FEED_ENTRY: {
                        String titleText = detail.optString("title", "");
                        // plaintext is preferred over summary, and the HTML is stripped before the
                        // length checks below.
                        String bodyText = detail.has("plaintext") ? detail.optString("plaintext", "") : detail.optString("summary");
                        bodyText = PLUtil.stripHTMLFromString(bodyText);
                        // The title is dropped for TWITTER feeds and when the body already begins
                        // with it, ignoring case. Example: title "School closed" and body "School
                        // closed today" show the body only.
                        if ("TWITTER".equals(detail.optString("feedType", "")) || bodyText.toLowerCase().startsWith(titleText.toLowerCase())) {
                            titleText = "";
                        }
                        String imageUrl = detail.optString("imgUrl", "");

                        viewHolder.titleTextView.setText(titleText);
                        viewHolder.titleTextView.setVisibility(titleText.length() > 0 ? View.VISIBLE : View.GONE);
                        viewHolder.bodyTextView.setText(bodyText);
                        viewHolder.bodyTextView.setVisibility(bodyText.length() > 0 ? View.VISIBLE : View.GONE);

                        // The play icon is shown for the YOUTUBE feed type or when there is a
                        // videoUrl; imageClicked opens the video in the same order.
                        boolean hasVideo = "YOUTUBE".equals(detail.optString("feedType", "")) || PLUtil.validateString(detail.optString("videoUrl"));
                        viewHolder.playVideoImage.setVisibility(hasVideo ? View.VISIBLE : View.GONE);

                        if (imageUrl.length() > 0) {
                            // A missing image size defaults to 1 by 1, which loadImage turns into
                            // a square slot.
                            loadImage(imageUrl, viewHolder, detail.optInt("imgHeight", 1), detail.optInt("imgWidth", 1));
                        } else {
                            viewHolder.imageView.setVisibility(View.GONE);
                        }
                        break;
                    }

                    case FLYER: {
                        PLUtil.analyticsTrackEvent("stream", "flyer_view", detail.optString("orgID"));
                        // The loader is built with the flyer's thumbnail size, a placeholder and
                        // both resize options. The loader that load() returns is kept so the next
                        // bind can cancel it.
                        viewHolder.bitmapLoader = PLBitmapLoader.getLoader(detail.optString("thumbnailUrl"), detail.optInt("imgWidth", 1), detail.optInt("imgHeight", 1))
                                .withPlaceholderID(R.drawable.peachjar_default)
                                .intoImageView(viewHolder.imageView)
                                .withActivity(CommunityStream.this)
                                .resizeToFitDefaultImage(true)
                                .resizeToFitImage(true)
                                .load();

                        // Show a link to the flyer's website, or else to its registration page
                        final String website = detail.optString("link");
                        final String registration = detail.optString("registration");
                        if (PLUtil.validateString(website)) {
                            viewHolder.flyerLink.setVisibility(View.VISIBLE);
                            viewHolder.flyerLink.setText(R.string.flyer_website);
                            viewHolder.flyerLink.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Links ending in .pdf open in the in-app PDFViewer; any other
                                    // link goes to an ACTION_VIEW intent.
                                    if (website.endsWith(".pdf")) {
                                        Intent registerIntent = new Intent(CommunityStream.this, PDFViewer.class);
                                        registerIntent.putExtra("url", website);
                                        startActivity(registerIntent);
                                    } else {
                                        Intent registerIntent = new Intent(Intent.ACTION_VIEW);
                                        registerIntent.setData(Uri.parse(website));
                                        startActivity(registerIntent);
                                    }
                                }
                            });
                        } else if (PLUtil.validateString(registration)) {
                            viewHolder.flyerLink.setVisibility(View.VISIBLE);
                            viewHolder.flyerLink.setText(R.string.flyer_register);
                            viewHolder.flyerLink.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (registration.endsWith(".pdf")) {
                                        Intent registerIntent = new Intent(CommunityStream.this, PDFViewer.class);
                                        registerIntent.putExtra("url", registration);
                                        startActivity(registerIntent);
                                    } else {
                                        Intent registerIntent = new Intent(Intent.ACTION_VIEW);
                                        registerIntent.setData(Uri.parse(registration));
                                        startActivity(registerIntent);
                                    }
                                }
                            });
                        } else {
                            // The listener is cleared so that a reused holder cannot open the
                            // previous flyer's link.
                            viewHolder.flyerLink.setVisibility(View.GONE);
                            viewHolder.flyerLink.setOnClickListener(null);
                        }
                        break;
                    }

                    case MEDIA_ENTRY: {
                        String bodyText = PLUtil.stripHTMLFromString(detail.optString("combinedDescription", ""));
                        String imageUrl = detail.optString("url", "");
                        // Falls back to url_small, the same order imageClicked uses for media
                        // entries.
                        if (imageUrl.length() == 0) {
                            imageUrl = detail.optString("url_small", "");
                        }

                        viewHolder.titleTextView.setVisibility(View.GONE);
                        viewHolder.bodyTextView.setText(bodyText);
                        viewHolder.bodyTextView.setVisibility(bodyText.length() > 0 ? View.VISIBLE : View.GONE);

                        if (imageUrl.length() > 0) {
                            loadImage(imageUrl, viewHolder, detail.optInt("height", 1), detail.optInt("width", 1));
                        } else {
                            viewHolder.imageView.setVisibility(View.GONE);
                        }

                        // Looks up the same share button that onCreateViewHolder already assigned
                        // for this layout.
                        viewHolder.actionButton = (ImageButton) viewHolder.itemView.findViewById(R.id.social_share_button);
                        break;
                    }

                    case MARKETPLACE: {
                        PLUtil.analyticsTrackEvent("stream", "marketplace_view", detail.optString("organizationID"));

                        final String title = detail.optString("title");
                        final String description = detail.optString("description");
                        String amountString = detail.optString("baseAmountString");

                        viewHolder.titleTextView.setText(title);
                        if (PLUtil.validateString(amountString)) {
                            viewHolder.priceTextView.setText(amountString);
                            viewHolder.priceTextView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.priceTextView.setVisibility(View.GONE);
                        }
                        // Open-amount listings show the enter-amount-at-checkout note instead of a
                        // fixed price detail.
                        if (detail.optBoolean("open")) {
                            viewHolder.detailsTextView.setText(R.string.Enter_amount_at_checkout);
                            viewHolder.detailsTextView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.detailsTextView.setVisibility(View.GONE);
                        }
                        if (PLUtil.validateString(description)) {
                            viewHolder.bodyTextView.setText(description);
                            viewHolder.bodyTextView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.bodyTextView.setVisibility(View.GONE);
                        }
                        viewHolder.bitmapLoader = PLBitmapLoader.getLoader(detail.optString("imageUrl"), detail.optInt("imgWidth", 1), detail.optInt("imgHeight", 1))
                                .withPlaceholderID(Marketplace.defaultImage())
                                .intoImageView(viewHolder.imageViewNonInteractive)
                                .withActivity(CommunityStream.this)
                                .load();
                        break;
                    }

                    case CALENDAR_EVENT: {
                        // Get the event
                        CalendarEvent event = item.getCalendarEvent();
                        // An event already held by the item is used first; otherwise one is parsed
                        // from the detail JSON.
                        if (event == null) {
                            event = CalendarEvent.fromJSON(detail);
                        }

                        // Get the event details
                        boolean allDay = event.isAllDay();
                        DateTime eventStart = event.getStart();
                        DateTime eventEnd = event.getEnd();
                        // All-day events are treated as ending one minute earlier, so an end at
                        // the following midnight falls on the event's last day when the date and
                        // time strings are built.
                        if (allDay) {
                            eventEnd = eventEnd.minusMinutes(1);
                        }
                        String eventDate = CalendarEvent.getStreamDateString(CommunityStream.this, eventStart, eventEnd, allDay);
                        String eventTime = CalendarEvent.getStreamTimeString(CommunityStream.this, eventStart, eventEnd, allDay);
                        // The upcoming label appears only while the event's start is still in the
                        // future.
                        int upcomingVisibility = eventStart.isAfterNow() ? View.VISIBLE : View.GONE;

                        // Set values on the UI
                        viewHolder.titleTextView.setText(detail.optString("summary", ""));
                        // The large date on the card is just the start's day of the month, such as
                        // "7".
                        viewHolder.subtitleTextView.setText(String.valueOf(eventStart.getDayOfMonth()));
                        viewHolder.upcomingTextView.setVisibility(upcomingVisibility);
                        updateField(viewHolder.dateLabelTextView, viewHolder.dateTextView, eventDate);
                        updateField(viewHolder.timeLabelTextView, viewHolder.timeTextView, eventTime);
                        updateField(viewHolder.locationLabelTextView, viewHolder.locationTextView, detail.optString("location", ""));
                        updateField(viewHolder.detailsLabelTextView, viewHolder.detailsTextView, detail.optString("description", ""));
                        viewHolder.actionButton = (ImageButton) viewHolder.itemView.findViewById(R.id.stream_calendar_add_button);
                        break;
                    }

                    case ORG_STATUS: {
                        String statusName = detail.optString("name", "");
                        String statusBody = detail.optString("description", "");
                        JSONArray orgIDs = detail.optJSONArray("orgIDs");
                        int seeMoreStringID;
                        // More than one organization id selects the plural text and label. One id,
                        // or none, selects the singular.
                        boolean multiple = orgIDs != null && orgIDs.length() > 1;
                        if (multiple) {
                            seeMoreStringID = R.string.Click_to_see_org_list;
                        } else {
                            seeMoreStringID = R.string.Click_to_see_org;
                        }

                        viewHolder.titleTextView.setText(statusName);
                        viewHolder.bodyTextView.setText(statusBody);
                        viewHolder.bodyTextView.setVisibility(PLUtil.validateString(statusBody) ? View.VISIBLE : View.GONE);
                        viewHolder.statusColorView.setColor(Organization.colorForStatus(statusName));
                        viewHolder.seeMoreTextView.setText(getString(seeMoreStringID, PLUtil.getOrgLabel(multiple).toLowerCase()));

                        break;
                    }

                    case INBOX_MESSAGE: {
                        viewHolder.titleTextView.setText(detail.optString("subject", ""));
                        String sender = detail.optString("sender", "");
                        // A sender equal to the organization name is hidden, because the card
                        // title already shows that name.
                        if (org != null && org.getName().equals(sender)) {
                            sender = "";
                        }
                        viewHolder.subtitleTextView.setText(getString(R.string.Sent_by_placeholder, sender));
                        viewHolder.subtitleTextView.setVisibility(sender.length() > 0 ? View.VISIBLE : View.GONE);

                        // The raw body is preferred, with plaintext used when raw is empty.
                        String body = detail.optString("raw", "");
                        if (body.length() == 0) {
                            body = detail.optString("plaintext", "");
                        }
                        viewHolder.bodyTextView.setText(body);

                        // The audio row appears only for a positive audioLength. Its label reads
                        // as the localized audio word followed by the formatted length in
                        // parentheses.
                        boolean hasAudio = detail.has("audioLength") && detail.optDouble("audioLength", 0) > 0;
                        viewHolder.audioRow.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
                        if (hasAudio) {
                            double audioLength = detail.optDouble("audioLength", 0);
                            String audioLabelString = String.format("%1$s (%2$s)", getString(R.string.audio), PLUtil.formatTimeString(audioLength));
                            viewHolder.audioLabel.setText(audioLabelString);
                            viewHolder.audioLabel.setVisibility(View.VISIBLE);
                        }

                        boolean hasAttachments = detail.optBoolean("hasAttachment", false);
                        viewHolder.attachmentsListView.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
                        if (hasAttachments) {
                            viewHolder.attachmentsAdapter.setItem(item);

                            JSONArray attachments = detail.optJSONArray("attachments");
                            // The grid's height is set by hand to ceil(count / columns) rows of
                            // icon size plus one padding. Example: 5 attachments in 3 columns give
                            // 1 + 1 = 2 rows.
                            int numAttachments = attachments == null ? 0 : attachments.length();
                            ViewGroup.LayoutParams layoutParams = viewHolder.attachmentsListView.getLayoutParams();
                            if (layoutParams != null) {
                                int numColumns = viewHolder.attachmentsListView.getNumColumns();
                                int numRows = (numAttachments / numColumns) + (numAttachments % numColumns == 0 ? 0 : 1);
                                layoutParams.height = (int) (numRows * PLApplication.getContext().getResources().getDimension(R.dimen.messageDisplayIconSize) + PLApplication.getContext().getResources().getDimension(R.dimen.padding));
                                viewHolder.attachmentsListView.setLayoutParams(layoutParams);
                            }
                        }

                        break;
                    }

                    case CAFETERIA_MENU_DAY: {
                        if (org != null) {
                            PLUtil.analyticsTrackEvent("stream", "cafeteria_view", String.valueOf(org.getId()));
                        }

                        // This local items shadows the adapter's list field for the rest of this
                        // case.
                        JSONObject items = detail.optJSONObject("items");

                        DateTime date = DateUtil.parseDateTime(item.getDetail().optString("date"), "yyyy-MM-dd", PLUtil.getLoginOrgTimezone());
                        int upcomingVisibility = date.isAfterNow() ? View.VISIBLE : View.GONE;
                        viewHolder.upcomingTextView.setVisibility(upcomingVisibility);

                        // Image slots are filled in order. Extra slots become INVISIBLE and keep
                        // their space, and a menu without images hides the whole container.
                        // Example: 2 URLs and 4 slots leave slots 2 and 3 invisible.
                        List<String> imageUrls = CafeteriaMenuDay.getImages(items);
                        viewHolder.titleTextView.setText(detail.optString("name"));
                        if (PLUtil.validateCollection(imageUrls)) {
                            for (int imageIndex = 0; imageIndex < viewHolder.images.size(); imageIndex++) {
                                NetworkImageView imageView = viewHolder.images.get(imageIndex);

                                if (imageIndex >= imageUrls.size()) {
                                    imageView.setVisibility(View.INVISIBLE);
                                } else {
                                    imageView.setImageUrl(imageUrls.get(imageIndex), NetworkUtil.getSharedImageLoader());
                                    imageView.setVisibility(View.VISIBLE);
                                }
                            }
                            viewHolder.imagesContainer.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.imagesContainer.setVisibility(View.GONE);
                        }

                        viewHolder.bodyTextView.setText(CafeteriaMenuDay.getItemsText(items));
                        break;
                    }
                }
            } catch (NullPointerException e) {
                // The detail JSON is logged indented by 3 spaces for diagnosis, and the exception
                // is then rethrown.
                PLLog.error(CommunityStream.this, "NullPointerException updating view for stream item " + item.getId(), e);
                try {
                    PLLog.debug(CommunityStream.this, item.getDetail().toString(3));
                } catch (JSONException jsonException) {
                    PLLog.error(CommunityStream.this, "Error parsing detail json", jsonException);
                }
                throw e;
            }

            // Loads more as the list scrolls. If the last full load failed, fullLoad is still true
            // and this starts another full load rather than a next page.
            if (!doneLoading && !loading && position == items.size() - 1) {
                loadStream();
            }
        }

        @Override
        public void onClick(View v) {
            // The tag is the holder set on each clickable view in onCreateViewHolder.
            final StreamViewHolder viewHolder = (StreamViewHolder) v.getTag();

            if (viewHolder != null) {
                // Checks run in order: action button, image or play icon for non-ad items, audio
                // row, visit button; any other registered view opens the item detail.
                if (v == viewHolder.actionButton) {
                    actionButtonClicked(viewHolder);
                } else if ((v == viewHolder.imageView || v == viewHolder.playVideoImage) && !viewHolder.item.isAd()) {
                    // Ad images open the ad detail instead
                    imageClicked(viewHolder);
                } else if (v == viewHolder.audioRow) {
                    playAudio(viewHolder);
                } else if (v == viewHolder.visitButton) {
                    visitClicked(viewHolder);
                } else {
                    openItemDetail(viewHolder);
                }
            }
        }

        @Override
        public StreamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Reverses getItemViewType, which returns the enum ordinal.
            StreamItem.Type type = StreamItem.Type.values()[viewType];
            int layoutID = getItemViewLayout(type);

            // Inflate the layout
            View view = getLayoutInflater().inflate(layoutID, parent, false);

            // Find the views of the card
            StreamViewHolder viewHolder = new StreamViewHolder(view);
            // Header views are common to every layout. findViewById leaves a field null when a
            // layout lacks that id.
            viewHolder.cardHeader = view.findViewById(R.id.card_header);
            viewHolder.thumbnailImageView = (NetworkImageView) view.findViewById(R.id.card_image);
            viewHolder.sourceImageView = (ImageView) view.findViewById(R.id.card_type_image);
            viewHolder.cardTitleTextView = (TextView) view.findViewById(R.id.card_title);
            viewHolder.cardSubtitleTextView = (TextView) view.findViewById(R.id.card_subtitle);
            viewHolder.toolbar = view.findViewById(R.id.stream_toolbar);
            viewHolder.profileIcon = (ProfileIcon) view.findViewById(R.id.stream_profile_icon);

            switch (type) {
                case ACADEMIC_ALERT:
                    viewHolder.alertChevron = view.findViewById(R.id.stream_alert_chevron);
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_alert_title);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.stream_alert_subtitle);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_alert_body);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.stream_alert_action_button);

                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.subtitleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    viewHolder.clickableViews.add(viewHolder.alertChevron);
                    break;

                case ADVERTISEMENT:
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_ad_title);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_ad_content);
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.stream_ad_image);
                    viewHolder.progressBar = view.findViewById(R.id.stream_ad_progress_bar);
                    viewHolder.visitButton = (Button) view.findViewById(R.id.stream_ad_visit_button);

                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    viewHolder.clickableViews.add(viewHolder.visitButton);
                    break;

                case CALENDAR_EVENT:
                    viewHolder.detailView = view.findViewById(R.id.stream_calendar_detail_view);
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_calendar_event_name);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.stream_calendar_large_date);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.stream_calendar_add_button);
                    viewHolder.dateLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_date_field);
                    viewHolder.dateTextView = (TextView) view.findViewById(R.id.stream_calendar_date);
                    viewHolder.timeLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_time_field);
                    viewHolder.timeTextView = (TextView) view.findViewById(R.id.stream_calendar_time);
                    viewHolder.locationLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_location_field);
                    viewHolder.locationTextView = (TextView) view.findViewById(R.id.stream_calendar_location);
                    viewHolder.detailsLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_details_field);
                    viewHolder.detailsTextView = (TextView) view.findViewById(R.id.stream_calendar_details);
                    viewHolder.upcomingTextView = (TextView) view.findViewById(R.id.card_header_upcoming_label);

                    viewHolder.clickableViews.add(viewHolder.detailView);
                    break;

                // FEED_ENTRY falls through into MEDIA_ENTRY, adding the play icon on top of the
                // shared social post views.
                case FEED_ENTRY:
                    viewHolder.playVideoImage = (ImageView) view.findViewById(R.id.stream_play_video);
                case MEDIA_ENTRY:
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_post_title);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_post_text);
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.stream_post_image);
                    viewHolder.progressBar = view.findViewById(R.id.stream_post_loading);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);

                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    break;

                case FLYER:
                    // A flyer's image view is registered below, so tapping it goes through
                    // imageClicked to the flyer detail.
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.stream_post_image);
                    viewHolder.progressBar = view.findViewById(R.id.stream_post_loading);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);
                    viewHolder.flyerLink = (Button) view.findViewById(R.id.stream_flyer_link);
                    break;

                case MARKETPLACE:
                    viewHolder.imageViewNonInteractive = (ImageView) view.findViewById(R.id.image);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.title);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.org_name);
                    viewHolder.priceTextView = (TextView) view.findViewById(R.id.price);
                    viewHolder.detailsTextView = (TextView) view.findViewById(R.id.info);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.description);

                    viewHolder.clickableViews.add(view.findViewById(R.id.top_row));
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    break;

                case ORG_STATUS:
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_org_status_name);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_org_status_description);
                    viewHolder.statusColorView = (CircleView) view.findViewById(R.id.stream_org_status_color);
                    viewHolder.seeMoreTextView = (TextView) view.findViewById(R.id.stream_org_status_more);
                    viewHolder.detailView = view.findViewById(R.id.stream_org_status_rect);

                    viewHolder.clickableViews.add(viewHolder.detailView);
                    viewHolder.clickableViews.add(viewHolder.seeMoreTextView);
                    break;

                case INBOX_MESSAGE:
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_message_subject);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.stream_message_sender);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_message_body);
                    viewHolder.audioRow = view.findViewById(R.id.stream_message_audio_row);
                    viewHolder.audioLabel = (TextView) view.findViewById(R.id.message_audio_label);
                    viewHolder.attachmentsListView = (GridRecyclerView) view.findViewById(R.id.stream_message_attachments);
                    viewHolder.attachmentsAdapter = new MessageAttachmentsListAdapter();
                    viewHolder.attachmentsListView.setAdapter(viewHolder.attachmentsAdapter);
                    viewHolder.attachmentsListView.setOnItemSelectedListener(viewHolder.attachmentsAdapter);

                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.subtitleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    viewHolder.clickableViews.add(viewHolder.audioRow);
                    break;

                case CAFETERIA_MENU_DAY:
                    viewHolder.upcomingTextView = (TextView) view.findViewById(R.id.card_header_upcoming_label);
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_menu_name);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_menu_items);
                    viewHolder.imagesContainer = (ViewGroup) view.findViewById(R.id.stream_menu_images);
                    viewHolder.images = new ArrayList<>();
                    // Only NetworkImageView children are collected. Default and error resources of
                    // 0 mean an empty slot shows no placeholder.
                    int numChildren = viewHolder.imagesContainer.getChildCount();
                    for (int i = 0; i < numChildren; i++) {
                        View v = viewHolder.imagesContainer.getChildAt(i);
                        if (v instanceof NetworkImageView) {
                            NetworkImageView imageView = (NetworkImageView) v;
                            imageView.setDefaultImageResId(0);
                            imageView.setErrorImageResId(0);
                            viewHolder.images.add(imageView);
                        }
                    }
                    viewHolder.visitButton = (Button) view.findViewById(R.id.stream_menu_button);

                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    viewHolder.clickableViews.add(viewHolder.visitButton);
                    break;
            }

            // The header of media cards does not respond to taps, and openItemDetail has no
            // MEDIA_ENTRY case in any event.
            if (type != StreamItem.Type.MEDIA_ENTRY) {
                viewHolder.clickableViews.add(viewHolder.cardHeader);
            }

            // These optional views are added after the switch, so every type that found them gets
            // them registered.
            if (viewHolder.actionButton != null) {
                viewHolder.clickableViews.add(viewHolder.actionButton);
            }

            if (viewHolder.imageView != null) {
                viewHolder.clickableViews.add(viewHolder.imageView);
            }

            if (viewHolder.playVideoImage != null) {
                viewHolder.clickableViews.add(viewHolder.playVideoImage);
            }

            // Set click handlers
            for (View clickableView : viewHolder.clickableViews) {
                // The tag lets the one shared listener find the holder that a tapped view belongs
                // to.
                clickableView.setTag(viewHolder);
                clickableView.setOnClickListener(this);
            }

            return viewHolder;
        }

        @Override
        public void onViewRecycled(StreamViewHolder viewHolder) {
            // Drops the pending image callback so a download finishing later cannot touch the
            // recycled views. That bitmap then is not cached either, because caching happens
            // inside the callback.
            super.onViewRecycled(viewHolder);

            if (viewHolder.progressBar != null) {
                viewHolder.progressBar.setVisibility(View.GONE);
            }

            if (viewHolder.loadBitmapTask != null && viewHolder.bitmapLoadedCallback != null) {
                viewHolder.loadBitmapTask.cancelCallback(viewHolder.bitmapLoadedCallback);
                viewHolder.loadBitmapTask = null;
                viewHolder.bitmapLoadedCallback = null;
            }
        }

        private void openItemDetail(StreamViewHolder viewHolder) {
            // Opens the full screen for a tapped card. Each type builds its own intent from the
            // detail JSON; feed entries, for example, go to the article pager with just this one
            // entry.
            StreamItem item = viewHolder.item;
            StreamItem.Type type = item.getType();
            JSONObject detail = item.getDetail();

            switch (type) {
                case FEED_ENTRY: {
                    // mashID defaults to the news mash and entryID to -1. The pager receives a
                    // list holding just this entry as its top stories.
                    int mashID = detail.optInt("mashID", Constants.MASH_ID_NEWS);
                    int entryID = detail.optInt("feedEntryID", -1);
                    ArrayList<Integer> entries = new ArrayList<>();
                    entries.add(entryID);
                    Intent i = new Intent(CommunityStream.this, ArticleViewPager.class);
                    i.putExtra("mashID", mashID);
                    i.putExtra("entryID", entryID);
                    i.putExtra("title", getTitle().toString());
                    i.putIntegerArrayListExtra("topStories", entries);
                    startActivity(i);
                    break;
                }

                case FLYER: {
                    loadFlyerDetail(detail);
                    break;
                }

                case ORG_STATUS: {
                    int directoryID = detail.optInt("directoryID", 0);
                    JSONArray orgIDs = detail.optJSONArray("orgIDs");
                    // As in onBindViewHolder, a status without orgIDs is the item's own organization.
                    if (orgIDs != null && orgIDs.length() > 1) {
                        // Go to the org directory to show the list of orgs for the status
                        Intent i = new Intent(CommunityStream.this, Directory.class);
                        i.putExtra("extraID", directoryID);
                        startActivity(i);
                    } else {
                        // One id is looked up in the local database, and a status without ids uses
                        // the item's own organization. An organization that is not found opens
                        // nothing.
                        Organization org = orgIDs != null ? DatabaseUtil.queryForId(Organization.class, orgIDs.optInt(0)) : item.getOrganization();
                        if (org != null) {
                            Intent i = new Intent(CommunityStream.this, OrganizationInfo.class);
                            i.putExtra("org", org);
                            // A directoryID of 0 means none, and that extra is left off.
                            if (directoryID != 0) {
                                i.putExtra("directoryID", directoryID);
                            }
                            startActivity(i);
                        }
                    }
                    break;
                }

                case MARKETPLACE: {
                    String url = detail.optString("url");
                    // The listing URL is passed through Marketplace.ssoUrl before it is opened.
                    url = Marketplace.ssoUrl(url);
                    PLUtil.visitWebsite(url, CommunityStream.this);
                    break;
                }

                case INBOX_MESSAGE: {
                    int messageID = detail.optInt("messageID", 0);
                    // Remembers which item to remove if the message screen reports a deletion.
                    // Example: message 42 gives "messages - 42".
                    currentMessage = "messages - " + messageID;
                    Intent i = new Intent(CommunityStream.this, MessageViewPager.class);
                    i.putExtra("id", messageID);
                    startActivityForResult(i, CommunityStream.RESULT_INBOX_MESSAGE);
                    break;
                }

                case CALENDAR_EVENT: {
                    String eventID = detail.optString("eventInstanceID", "");
                    Intent i = new Intent(CommunityStream.this, CalendarEventDetail.class);
                    i.putExtra("eventID", eventID);
                    startActivity(i);
                    break;
                }

                case ACADEMIC_ALERT: {
                    if ("CafeteriaBalance".equals(detail.optString("alertType"))) {
                        // Balance alerts open the student's cafeteria app or URL, and do nothing
                        // if the student is not in the database or has neither.
                        Account student = DatabaseUtil.queryForId(Account.class, detail.optInt("studentAccountID"));
                        if (student != null && student.hasCafeteriaAppOrUrl(detail.optInt("organizationID"))) {
                            Object appOrUrl = student.getCafeteriaAppOrUrl(detail.optInt("organizationID"));
                            if (appOrUrl instanceof JSONObject) {
                                ExternalApp.launch((JSONObject) appOrUrl, CommunityStream.this);
                            } else {
                                Intent i = new Intent(CommunityStream.this, CustomLink.class);
                                i.putExtra("url", ((String) appOrUrl));
                                i.putExtra("title", detail.optString("title"));
                                startActivity(i);
                            }
                        }
                    } else {
                        boolean isAssignment = detail.optBoolean("isAssignment", false);
                        Intent i;
                        // Graded assignments open AlertList. Other assignment alerts open
                        // AccountAssignment, and class alerts open AccountClass; each receives the
                        // full detail JSON.
                        if (isAssignment && "AssignmentGraded".equals(detail.optString("alertType"))) {
                            i = new Intent(CommunityStream.this, AlertList.class);
                            i.putExtra("alertType", detail.optString("alertType"));
                            // The AlertList extra is named studentPersonID but is filled from
                            // studentAccountID.
                            i.putExtra("studentPersonID", detail.optInt("studentAccountID"));
                            i.putExtra("sectionID", detail.optString("sectionID"));
                            i.putExtra("organizationID", detail.optInt("organizationID"));
                        } else {
                            i = new Intent(CommunityStream.this, isAssignment ? AccountAssignment.class : AccountClass.class);
                            if (isAssignment) {
                                i.putExtra("assignment", detail.toString());
                            } else {
                                i.putExtra("class", detail.toString());
                                i.putExtra("fromAlert", true);
                                i.putExtra("accountID", detail.optInt("studentAccountID", 0));
                            }
                        }
                        startActivity(i);
                    }
                    break;
                }

                case ADVERTISEMENT: {
                    final Advertisement ad = item.getAd();
                    // The ad detail intent is built by Advertisement; the tap and conversion
                    // events are recorded only through visitClicked.
                    Intent i = Advertisement.viewDetailIntent(CommunityStream.this, ad);
                    startActivity(i);
                    break;
                }

                case CAFETERIA_MENU_DAY: {
                    CafeteriaMenuDay day = item.getCafeteriaMenuDay();
                    // Opens the full menu URL in CustomLink, with the menu name as the title.
                    String url = day.fullMenuUrl();
                    Intent i = new Intent(CommunityStream.this, CustomLink.class);
                    i.putExtra("url", url);
                    i.putExtra("title", detail.optString("name"));
                    startActivity(i);
                }
            }
        }

        private void playAudio(final StreamViewHolder viewHolder) {
            // Only one message's audio plays at a time; starting a new one stops the last.
            if (mAudioTask != null) {
                mAudioTask.cancelPlayback();
            }

            final StreamItem item = viewHolder.item;
            Integer messageID = item.getDetail().optInt("messageID", 0);
            PLLog.debug(TAG, String.format(Locale.US, "Playing audio for message: %d.", messageID));
            mAudioTask = PLUtil.downloadAndPlayAudio(CommunityStream.this, messageID, new PLCallback<Boolean, Void>() {
                @Override
                public void onPostExecute(Boolean result) {
                    PLLog.debug(TAG, "Audio finished.");
                    mAudioTask = null;
                }
            });
        }

        /**
         * Title for an alert card. It matches the same alertType keys as getAlertText, and unknown
         * types use the generic alert string.
         */
        private String prettyNameForAlertType(String alertType) {
            String string;
            switch (alertType) {
                case "MissingAssignment":
                    string = getString(R.string.alert_title_missing_assignment);
                    break;
                case "LowAssignmentScore":
                    string = getString(R.string.alert_title_low_score);
                    break;
                case "ClassGradeUpdate":
                    string = getString(R.string.alert_title_class_grade_update);
                    break;
                case "ClassGradeDropped":
                    string = getString(R.string.alert_title_class_grade_drop);
                    break;
                case "AssignmentGraded":
                    string = getString(R.string.alert_title_assignment_graded);
                    break;
                case "CafeteriaBalance":
                    string = getString(R.string.alert_title_cafeteria_balance);
                    break;
                default:
                    string = getString(R.string.alert);
                    break;
            }
            return string;
        }

        public void removeItems(String... ids) {
            // Varargs wrapper, used for the single id in onActivityResult.
            removeItems(PLUtil.newArrayList(ids));
        }

        public void removeItems(List<String> ids) {
            // Removes the first item matching each id, and the walk stops as soon as every id has
            // been found. Example: ids a and b over the list x a y b z stop after b without
            // visiting z.
            List<String> toRemove = PLUtil.newArrayList(ids);
            List<String> removed = new ArrayList<>();

            Iterator<StreamItem> it = items.iterator();
            while (it.hasNext() && toRemove.size() > 0) {
                StreamItem item = it.next();
                String itemID = item.getId();
                if (toRemove.contains(itemID)) {
                    removed.add(itemID);
                    toRemove.remove(itemID);
                    it.remove();
                }
            }

            // Only ids actually found in the list are deleted from storage; unknown ids are
            // ignored.
            StreamItem.deleteItems(removed);
            notifyDataSetChanged();
        }

        public void setItems(List<StreamItem> items) {
            // The caller's list is adopted, sorted in place and has ads inserted into it, so the
            // caller must not reuse that list.
            this.items = items;
            Collections.sort(this.items);
            insertAds();
        }

        private void updateField(TextView label, TextView field, String text) {
            // A label or field missing from the layout skips the update. text must not be null,
            // because its length is read.
            if (label == null || field == null) {
                return;
            }

            // An empty value hides both the label and the field, so the card does not show an
            // empty row.
            if (text.length() == 0) {
                label.setVisibility(View.GONE);
                field.setVisibility(View.GONE);
            } else {
                field.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
                field.setText(text);
            }
        }

        private void visitClicked(StreamViewHolder viewHolder) {
            StreamItem item = viewHolder.item;
            // On ads the visit button records a tap and a conversion and then opens the ad link.
            // On cafeteria menus it opens the item detail.
            if (item.isAd()) {
                Advertisement ad = item.getAd();
                Api.AdvertisementTrackEvent(Advertisement.Event.TAP, ad.getId());
                Api.AdvertisementTrackEvent(Advertisement.Event.CONVERSION, ad.getId());

                Intent i = new Intent(CommunityStream.this, CustomLink.class);
                i.putExtra("url", ad.getLink());
                i.putExtra("title", getString(R.string.Sponsor));
                startActivity(i);
            } else {
                openItemDetail(viewHolder);
            }
        }
    }

    /**
     * Lists the bound message's attachment JSON objects as icons. Image attachments load their URL
     * as the icon. A tap opens PDFs in PDFViewer and downloads any other type through downloadUrl,
     * which onDownloadUrlComplete then opens.
     */
    private class MessageAttachmentsListAdapter extends PLRecyclerViewAdapter<JSONObject, AttachmentViewHolder> implements OnRecyclerViewItemSelectedListener {
        /**
         * Message whose attachments are listed, set only through setItem.
         */
        private StreamItem item;

        public AttachType.AttachmentType getAttachmentType(int position) {
            // Detects the type from contentType and the file name, and returns null when there is
            // no row at that position.
            JSONObject attachment = getRow(position);
            AttachType.AttachmentType type = null;

            if (attachment != null) {
                String contentType = attachment.optString("contentType", "");
                type = AttachType.DetectAttachType(contentType, attachment.optString("name"));
            }

            return type;
        }

        @Override
        public void onBindViewHolder(AttachmentViewHolder viewHolder, int position) {
            JSONObject attachment = getRow(position);

            if (viewHolder != null) {
                String url = attachment.optString("url");
                AttachType.AttachmentType type = getAttachmentType(position);
                switch (type) {
                    case IMAGE:
                        // Image attachments show the image itself; every other type shows the icon
                        // for its type.
                        viewHolder.image.setImageUrl(url);
                        break;

                    default:
                        viewHolder.image.setImageResource(AttachType.ResourceForAttachType(type));
                        break;
                }
            }
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Each attachment cell comes from the stream_message_attach_item layout.
            return new AttachmentViewHolder(inflater.inflate(R.layout.stream_message_attach_item, parent, false));
        }

        @Override
        public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID) {
            JSONObject attachment = getRow(index);
            final String url = attachment.optString("url", "");
            String contentType = attachment.optString("contentType", "");
            final Intent i;
            AttachType.AttachmentType type = getAttachmentType(index);

            switch (type) {
                case PDF:
                    i = new Intent(CommunityStream.this, PDFViewer.class);
                    i.putExtra("url", url);
                    startActivity(i);
                    break;

                default:
                    // Recorded before the download starts so that onDownloadUrlComplete can choose
                    // how to open the file.
                    downloadContentType = contentType;
                    downloadUrl(url, true);
                    break;
            }
        }

        public void setItem(StreamItem item) {
            // Rebuilds the rows from the message's attachments array. A message without that array
            // ends up with an empty list.
            this.item = item;

            JSONArray attachments = this.item.getDetail().optJSONArray("attachments");
            clear();

            List<JSONObject> rows = new ArrayList<>();
            if (attachments != null) {
                for (int i = 0; i < attachments.length(); i++) {
                    JSONObject obj = attachments.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (obj != null) {
                        rows.add(obj);
                    }
                }

                addAll(rows);
            }

            notifyDataSetChanged();
        }
    }

    private static class AttachmentViewHolder extends PLRecyclerViewHolder {
        public PLNetworkImageView image;
        public TextView mainLabel;
        public TextView secondaryLabel;

        AttachmentViewHolder(View itemView) {
            super(itemView);

            image = (PLNetworkImageView) itemView.findViewById(R.id.image);
            mainLabel = (TextView) itemView.findViewById(android.R.id.text1);
            secondaryLabel = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

    /**
     * Loads one page of the stream off the main thread. A full load first shows cached database
     * rows through onProgressUpdate, then replaces them with the server page. A partial load
     * appends the next page. This task reads tiebreakerIDs on the background thread, while
     * onPostExecute updates tiebreakerIDs and the activity's pageDateTime on the main thread, so
     * a cancelled task leaves them alone. It holds a strong reference to the activity for its
     * whole life.
     */
    private static class LoadStreamTask extends AsyncTask<Void, List<StreamItem>, List<StreamItem>> {
        /**
         * The activity this task reads state from and writes results into.
         */
        private CommunityStream context;
        /**
         * Copied at construction, so a later change to the activity's fullLoad does not affect a
         * running task.
         */
        private boolean fullLoad;
        /**
         * Parsed on the background thread and written to the activity's pageDateTime only in
         * onPostExecute.
         */
        private DateTime nextPageDateTime;
        /**
         * Server response, which stays null when the request fails. onPostExecute treats null as
         * failure.
         */
        private JSONObject stream;

        public LoadStreamTask(CommunityStream context, boolean fullLoad) {
            this.context = context;
            this.fullLoad = fullLoad;
        }

        @Override
        protected List<StreamItem> doInBackground(Void... params) {
            // Steps in order: publish cached rows on a full load, send the tiebreaker keys, fetch
            // the page, parse status and stream items, then clear the stored rows.
            List<StreamItem> items = new ArrayList<>();
            List<Integer> deletedMessageIDs = new ArrayList<>();

            if (fullLoad) {
                // Load from the cache first
                List<StreamItem> cache = getCachedItems();
                if (cache.size() > 0) {
                    // Delivered to onProgressUpdate on the main thread while this thread goes on
                    // to the request.
                    publishProgress(cache);
                }
            }

            // Pass through tiebreaker IDs
            JSONObject tiebreakerObj = null;
            // Builds a JSON object with one array of keys per group. Example: a messages set
            // holding 12 and 15 becomes {"messages":[12,15]}. An empty map sends null.
            if (!context.tiebreakerIDs.isEmpty()) {
                tiebreakerObj = new JSONObject();
                for (String key : context.tiebreakerIDs.keySet()) {
                    JSONArray values = new JSONArray();
                    for (Object o : context.tiebreakerIDs.get(key)) {
                        values.put(o);
                    }
                    try {
                        tiebreakerObj.put(key, values);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Load data from server
            JSONObject stream = Api.StreamGetPage(context.pageDateTime, tiebreakerObj, new VolleyFuture<JSONObject>()).getOrNull();

            // getOrNull blocks this background thread until the request completes, and a null
            // result takes the failure path.
            if (stream != null) {
                this.stream = stream;
                // The server's nextMaxTime becomes the cursor for the next page request once
                // onPostExecute runs. It is parsed as UTC in the form "yyyy-MM-dd HH:mm:ss Z".
                // refreshStream resets the cursor to null so the next request starts from the
                // newest items.
                nextPageDateTime = DateUtil.parseDateTime(stream.optString("nextMaxTime"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);

                // Build a list of deleted message IDs for filtering later.
                Cursor c = DatabaseUtil.executeSelectQuery("SELECT _id FROM InboxMessage WHERE deleted = 1");
                // Messages marked deleted in the local InboxMessage table are kept out of this
                // page, even if the server still returns them.
                if (c != null) {
                    while (c.moveToNext()) {
                        deletedMessageIDs.add(c.getInt(0));
                    }
                    c.close();
                }

                // Load status items
                JSONArray statusArr = stream.optJSONArray("status");
                // Status entries are tagged with the "status" group before parsing; the tiebreaker
                // map, the cache query and addItems all rely on that group.
                if (statusArr != null) {
                    for (int i = 0; i < statusArr.length(); i++) {
                        JSONObject orderDict = statusArr.optJSONObject(i);
                        try {
                            // If tagging fails, that status entry is skipped.
                            orderDict.put("group", "status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }
                        StreamItem item = StreamItem.fromJson(orderDict, stream);
                        items.add(item);
                    }
                }

                // Load and parse stream items
                JSONArray itemsArr = stream.optJSONArray("items");
                if (itemsArr != null) {
                    for (int i = 0; i < itemsArr.length(); i++) {
                        JSONObject itemDict = itemsArr.optJSONObject(i);
                        if (itemDict != null) {
                            StreamItem item = StreamItem.fromJson(itemDict, stream);
                            if (item != null) {
                                StreamItem.Type type = item.getType();
                                // The message id compared against the deleted list is the item's
                                // integer key at index 0.
                                if (type != StreamItem.Type.INBOX_MESSAGE || !deletedMessageIDs.contains(item.getKeyAsInteger(0))) {
                                    items.add(item);
                                }
                            }
                        }
                    }
                }
            }

            // A full load wipes the stored stream items once the server page has arrived. A failed
            // request keeps them.
            if (fullLoad && stream != null) {
                // Stored stream items are removed here, before onPostExecute saves the new page
                // through setStreamItems.
                StreamItem.deleteAllItems();
            }

            return items;
        }

        private List<StreamItem> getCachedItems() {
            // Builds id lists for each enabled source type and queries stored stream items
            // matching any of them, with the OR of the conditions below.
            final List<StreamItem> cache = new ArrayList<>();
            final List<Integer> feedIDs = new ArrayList<>();
            final List<Integer> calendarIDs = new ArrayList<>();
            final List<Integer> mediaSourceIDs = new ArrayList<>();
            final List<Integer> cafeteriaMenuIDs = new ArrayList<>();

            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.NEWS)) {
                feedIDs.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_NEWS));
            }
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.SPORTS)) {
                feedIDs.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_SPORTS));
            }
            // Feeds of the super mash are included whether or not any source type is enabled.
            feedIDs.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_SUPER));

            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.CALENDAR)) {
                calendarIDs.addAll(PLUtil.getSelectedCalendarIDs(false));
            }
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MEDIA)) {
                mediaSourceIDs.addAll(PLUtil.getSelectedMediaSources());
            }
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MENUS)) {
                cafeteriaMenuIDs.addAll(SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected));
            }

            // Public messages are shown only for these inbox organizations.
            final Set<Integer> inboxOrgIDs = PLUtil.getInboxOrganizationIDs();
            boolean includePrivate = PLUtil.isLoggedIn();
            // Raw SQL that is always true or always false switches on the private-message and
            // alert branches when the user is logged in. Example: logged out gives "1 = 2", so
            // only public messages, feed, calendar, media, menu and status rows can match.
            final String trueIfPrivate = includePrivate ? "1 = 1" : "1 = 2";

            DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                @Nullable
                @Override
                public Object databaseTransaction(@NonNull Data db) throws SQLException {
                    Dao<StreamItem, String> dao = db.getStreamItems();
                    QueryBuilder<StreamItem, String> queryBuilder = dao.queryBuilder();
                    Where<StreamItem, String> w = queryBuilder.where();

                    // Status rows always match, whatever sources are selected.
                    w.or(w.in("feedID", feedIDs),
                            w.in("calendarID", calendarIDs),
                            w.in("mediaSourceID", mediaSourceIDs),
                            w.in("cafeteriaMenuID", cafeteriaMenuIDs),
                            w.and(w.eq("group", "messages"), w.eq("private", false), w.in("organizationID", inboxOrgIDs)),
                            w.and(w.raw(trueIfPrivate), w.eq("private", true), w.eq("group", "messages")),
                            w.and(w.raw(trueIfPrivate), w.eq("group", "alerts")),
                            w.eq("group", "status")
                    );

                    PreparedQuery<StreamItem> query = queryBuilder.prepare();
                    PLLog.debug(context, "Cached Stream Items Query: " + query.getStatement());

                    // Returned in the order the query gives them; setStreamItems sorts them later.
                    cache.addAll(dao.query(query));

                    return null;
                }
            });

            return cache;
        }

        /**
         * Records the keys of each received item by group, so the next request tells the server
         * what has already been shown. Calendar events and statuses use getKey, menu days an
         * object with menuID and date, and every other type its integer key.
         */
        @Override
        protected void onPostExecute(List<StreamItem> items) {
            // Later loads triggered by scrolling to the end are partial pages. Only refreshStream
            // sets this back to true, and a failed full load leaves it true.
            if (stream != null) {
                // The cursor moves forward only when this page succeeded.
                context.fullLoad = false;
                context.pageDateTime = nextPageDateTime;
            }

            for (StreamItem item : items) {
                String group = item.getGroup();
                if (!context.tiebreakerIDs.containsKey(group)) {
                    context.tiebreakerIDs.put(group, new HashSet<>());
                }
                Set<Object> ids = context.tiebreakerIDs.get(group);

                // Sets keep growing across pages until refreshStream clears the map.
                if (item.isCalendarEvent() || item.isStatus()) {
                    ids.add(item.getKey());
                } else if (item.isMenuDay()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("menuID", item.getDetail().optInt("menuID"));
                        obj.put("date", item.getDetail().optString("date"));
                        ids.add(obj);
                    } catch (JSONException e) {
                        // Skip menu days whose tiebreaker can't be built
                    }
                } else {
                    ids.add(item.getKeyAsInteger());
                }
            }

            if (stream != null) {
                JSONArray itemsArr = stream.optJSONArray("items");
                // Only an empty items array ends paging. A response without that array, or with
                // only status items, keeps loading.
                if (itemsArr != null && itemsArr.length() == 0) {
                    context.doneLoading = true;
                }
            }

            // A full load replaces the list and scrolls to the top. When the cache was shown
            // first, this also discards the cached rows. A failed full load keeps the list shown.
            // A partial load appends to the existing list.
            if (fullLoad) {
                if (stream != null) {
                    context.setStreamItems(items, stream);
                    context.streamListView.stopScroll();
                    context.streamListView.scrollToPosition(0);
                }

                // Active notifications are cleared after every full load, including one whose
                // request failed.
                ActiveNotification.deleteAll();
            } else {
                // A failed page passes a null stream, so only the list is re-sorted and nothing is
                // saved.
                context.addStreamItems(items, stream);
            }
            // Runs last, after the list has been replaced or extended, so that setLoading's empty
            // check sees the final item count.
            context.setLoading(false);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts, so the spinner or overlay
            // appears at once.
            context.setLoading(true);
        }

        @Override
        @SafeVarargs
        protected final void onProgressUpdate(List<StreamItem>... values) {
            // The cached rows replace the adapter's list with a null stream so they are not saved
            // again. Because the activity's fullLoad is still true, setLoading(true) keeps the
            // loading overlay displayed until onPostExecute.
            context.hasCache = true;
            context.setStreamItems(values[0], null);
            context.setLoading(true);
        }
    }
}
