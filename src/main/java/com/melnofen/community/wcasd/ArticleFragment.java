/*
 * Shows one article, chosen by the integer "articleID" argument, inside a ViewSwitcher that
 * alternates between a loading child and the content. onCreateView starts LoadArticle on a pooled
 * executor. LoadArticle reads the article from the local database, fetches and stores it from the
 * API when there is no local copy or its summary is invalid, and builds the share intent. On the
 * main thread populateDisplay then fills in the title, HTML body, organization, relative date,
 * feed label and icon, and image, and may start ImageLoaderTask to download the image. The fields
 * article, image and the two video flags are set by populateDisplay and read by onClick, whose
 * listeners are only attached during that population.
 */
package com.melnofen.community.wcasd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class ArticleFragment extends Fragment implements View.OnClickListener {

    private WebView       articleView;
    private ViewSwitcher  mSwitcher;
    /**
     * Taken from the fragment arguments; Bundle.getInt yields 0 when the key is absent.
     */
    private Integer       articleID;
    private Article       article;
    /**
     * Both task references are kept only so onDestroy can cancel them.
     */
    private AsyncTask     articleLoader;
    private AsyncTask     imageLoader;
    /**
     * Built in the background by LoadArticle or lazily by getSharingIntent; stays null while no
     * article is loaded.
     */
    private Intent        shareIntent;
    private ImageView     imageView;
    /**
     * Cached file being displayed: the full image if cached, otherwise the thumbnail path, whether
     * or not that file exists.
     */
    private File          image;

    /**
     * Set in populateDisplay from the feed type; onClick uses these flags to choose what to open.
     */
    private boolean hasYouTubeVideo = false;
    private boolean hasVideo        = false;
    private View loadingError;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, which ArticleViewPager's adapter ensures by always
        // passing an args Bundle.
        articleID = getArguments().getInt("articleID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.article_display, container, false);
        mSwitcher = (ViewSwitcher) root.findViewById(R.id.switcher);
        loadingError = root.findViewById(R.id.error);
        imageView = (ImageView) root.findViewById(R.id.image);

        ((TextView) loadingError.findViewById(R.id.error_message)).setText(getString(R.string.error));
        // Loading starts only once the views exist, because LoadArticle's onPreExecute and
        // onPostExecute use mSwitcher and getView().
        articleLoader = new LoadArticle();
        PLUtil.executePooledAsyncTask(articleLoader);
        return root;
    }


    @Override
    public void onPause() {
        super.onPause();
        if (articleView != null) {
            // articleView stays null until populateDisplay has run, hence the check.
            articleView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (articleLoader != null) {
            // cancel(true) interrupts the loading thread, so a blocked VolleyFuture.get() can
            // throw InterruptedException; the image task is cancelled without interruption, which
            // lets the download finish but skips its onPostExecute.
            articleLoader.cancel(true);
        }
        if(imageLoader != null){
            imageLoader.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Targets are tried in order: YouTube video, other video URL, cached image file, then the
        // remote image URL.
        if (view.getId() == R.id.play_video || view.getId() == R.id.image) {
            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
            if (hasYouTubeVideo) {
                i.setData(Uri.parse("vnd.youtube:" + article.geteID()));
            }
            else if (hasVideo) {
                i.setData(Uri.parse(article.getVideoURL()));
            }
            else if(image.exists()){
                Uri uri;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(image);
                } else {
                    // setFlags replaces any flags already on the intent rather than adding to
                    // them.
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", image);
                }
                i.setDataAndType(uri, "image/*");
            }
            else {
                i.setDataAndType(Uri.parse(article.getImageURL()), "image/*");
            }
            try {
                startActivity(i);
            } catch (ActivityNotFoundException anfe) {
                // Only the YouTube case has a fallback, the web watch URL opened in a browser; for
                // other targets a missing handler silently does nothing.
                if (hasYouTubeVideo) {
                    i.setData(Uri.parse("http://www.youtube.com/watch?v=" + article.geteID()));            // Browser
                    startActivity(i);
                }
            }

        }
    }

    /**
     * Called on the main thread from LoadArticle.onPostExecute and does nothing if the view is
     * already gone. A null article or feed hides the loading overlay and shows the error view
     * instead.
     */
    public void populateDisplay() {
        View view = getView();
        if (view != null) {
            if (article != null && article.getFeed() != null) {
                String type = article.getFeed().getType();
                TextView titleTextView = (TextView) view.findViewById(R.id.title);
                // The title is hidden for Twitter feeds, and also when the summary already
                // contains the title text, so it does not appear twice.
                if( "TWITTER".equals(type) || (article.getSummary() != null && article.getSummary().contains(article.getTitle()))){
                    titleTextView.setText("");
                    titleTextView.setVisibility(View.GONE);
                }else {
                    titleTextView.setText(article.getTitle());
                    view.findViewById(R.id.title).setVisibility(View.VISIBLE);
                }

                articleView = (WebView) view.findViewById(R.id.entry_content);
                articleView.setFocusableInTouchMode(false);
                articleView.setFocusable(false);
                articleView.setWebViewClient(new net.dorrilin.common.PLUtil.UrlWebViewClient(getActivity(), article.getTitle()));
                if (PLUtil.validateString(article.getSummary())) {
                    // The lazy regex removes each opening [caption ...] tag and each [/caption]
                    // tag up to its first ']', keeping what lies between them; "[caption
                    // id=1]<img/>Text[/caption]" becomes "<img/>Text".
                    String content = article.getSummary().replaceAll("\\[/?caption.*?\\]", "");     // strip [caption][/caption] tags from the content
                    String html = PLUtil.linkifyHtmlForEmail(content);
                    articleView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                }else if(article.getSummary() == null){
                    this.loadingError.setVisibility(View.VISIBLE);
                }

                if ( article.getFeed().getOrganization() != null ) {
                    ((TextView) view.findViewById(R.id.orgName)).setText(article.getFeed().getOrganization().getName());
                }
                // The pattern depends on the posting day. Today gives a time such as "3:05 PM",
                // plus the zone when the login organization's offset differs from the device's.
                // Yesterday gives a quoted literal word. A day in the current week gives the
                // weekday name. Any other day gives month and day.
                String pattern;
                DateTime today = DateTime.now();
                // Joda DateTime.equals compares chronology as well as the instant, so the two
                // start-of-day values match only when they share a time zone.
                if( DateTime.now().withTimeAtStartOfDay().equals(article.getPosted().withTimeAtStartOfDay()) ) {
                    pattern = "h:mm a";
                    // Show the zone when the organization's timezone differs from the device's
                    DateTimeZone systemTZ = DateTimeZone.getDefault();
                    DateTimeZone orgTZ = PLUtil.getLoginOrgTimezone();
                    if (orgTZ != null && orgTZ.getOffset(today) != systemTZ.getOffset(today)) {
                        pattern += " z";
                    }
                }
                else if(DateTime.now().withTimeAtStartOfDay().minusDays(1).equals(article.getPosted().withTimeAtStartOfDay())) {
                    // The single quotes make the formatter print the localized "yesterday" text
                    // literally instead of parsing its letters as pattern symbols.
                    pattern = "'" + getString(R.string.yesterday) + "'";
                }
                else if( article.getPosted().getWeekOfWeekyear() == today.getWeekOfWeekyear() && article.getPosted().getWeekyear() == today.getWeekyear()) {
                    // The weekyear is compared as well, so the same ISO week number in a different
                    // year does not count as this week.
                    pattern = "EEEE";
                }
                else {
                    pattern = "MMM d";
                }
                ((TextView) view.findViewById(R.id.date)).setText(DateUtil.formatDateTime(article.getPosted(), pattern));
                int feedIconResource = 0;
                String feedName = article.getFeed().getName();
                boolean label = false;
                // The YouTube flag takes priority; hasVideo is set only for non-YouTube feeds that
                // carry a valid video URL.
                hasYouTubeVideo = "YOUTUBE".equals(type);
                hasVideo = !hasYouTubeVideo && PLUtil.validateString(article.getVideoURL());
                // The feed name is shown unless it equals its type's generic name; SCHOOLWIRES
                // always shows it. Other types keep label false and icon 0, which hides both.
                switch (type) {
                    case "RSS":
                        label = !"News".equals(feedName);
                        feedIconResource = R.drawable.ic_rss_small;
                        break;
                    case "SCHOOLWIRES":
                        label = true;
                        feedIconResource = R.drawable.ic_website_small;
                        break;
                    case "TWITTER":
                        label = !"Twitter".equals(feedName);
                        feedIconResource = R.drawable.ic_twitter_small;
                        break;
                    case "FACEBOOK":
                        label = !"Facebook".equals(feedName);
                        feedIconResource = R.drawable.ic_facebook_small;
                        break;
                    case "YOUTUBE":
                        label = !"YouTube".equals(feedName);
                        feedIconResource = R.drawable.ic_youtube_small;
                        break;
                }
                // For video articles both the play button and the image open the video; otherwise
                // setupImage attaches the image click.
                if (hasYouTubeVideo || hasVideo) {
                    view.findViewById(R.id.play_video).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.play_video).setOnClickListener(this);
                    view.findViewById(R.id.image).setOnClickListener(this);
                }
                if (label) {
                    ((TextView) view.findViewById(R.id.feedName)).setText(feedName);
                } else {
                    view.findViewById(R.id.feedName).setVisibility(View.GONE);
                }

                if (feedIconResource != 0) {
                    ((ImageView) view.findViewById(R.id.feed_type)).setImageResource(feedIconResource);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space in the layout.
                    view.findViewById(R.id.feed_type).setVisibility(View.INVISIBLE);
                }

                //Image Handling
                if(PLUtil.validateString(article.getImageURL())){
                    // Tries the cached full image first, then the cached thumbnail. It downloads
                    // only when neither exists and the network is on, and otherwise hides the
                    // image area. The download fetches the full image URL, not the thumbnail.
                    image = PLUtil.getCachedFile(article.getImageURL());
                    if(image.exists()){
                        setupImage(image);
                    }else{
                        if(PLUtil.validateString(article.getThumbnailURL())){
                            image = PLUtil.getCachedFile(article.getThumbnailURL());
                        }
                        if(image.exists()){
                            setupImage(image);
                        }else if(PLUtil.isNetworkOn()){
                            imageLoader = new ImageLoaderTask().execute();
                        }else{
                            view.findViewById(R.id.article_image).setVisibility(View.GONE);
                        }
                    }

                }else{
                    view.findViewById(R.id.article_image).setVisibility(View.GONE);
                }
                // Rebuilds the activity menu so ArticleViewPager can add its share item now that a
                // share intent may exist.
                getActivity().invalidateOptionsMenu();
            }
            else {
                view.findViewById(R.id.loading_overlay).setVisibility(View.INVISIBLE);
                this.loadingError.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the intent lazily, but only once the article has a summary; otherwise it returns
     * null.
     */
    public Intent getSharingIntent() {
        if(shareIntent == null && article != null && article.getSummary() != null){
            createShareIntent();
        }

        return shareIntent;
    }

    /**
     * A null argument falls back to the cached full image, then the cached thumbnail. An
     * OutOfMemoryError while decoding is caught, so an oversized bitmap leaves the image hidden
     * instead of crashing.
     */
    private void setupImage(File image){
        if(image == null) {
            image = PLUtil.getCachedFile(article.getImageURL());
            if(!image.exists()){
                image = PLUtil.getCachedFile(article.getThumbnailURL());
            }
        }
        ImageView imageView = (ImageView) getView().findViewById(R.id.image);
        try {
            imageView.setImageBitmap(PLUtil.decodeFile(image));
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(this);
        } catch (OutOfMemoryError e){
            e.printStackTrace();
        }
    }

    private void createShareIntent(){
        if(article != null){
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this article");
            // The shared text is the article title, a newline, then its share link.
            shareIntent.putExtra(Intent.EXTRA_TEXT, article.getTitle() + "\n" + article.getShareLink());
        }
    }

    /**
     * The download runs in the background. If it fails, the article's image URL is cleared and
     * saved to the database, so later loads skip the image entirely. onPostExecute shows the file
     * once it is in the cache.
     */
    private class ImageLoaderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            File image = NetworkUtil.download(article.getImageURL());
            if(image == null){
                article.setImageURL(null);
                DatabaseUtil.update(article);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A null URL here means the download failed and the URL was cleared in doInBackground.
            if(article.getImageURL() != null){
                File f = PLUtil.getCachedFile(article.getImageURL());
                if(f.exists()){
                    setupImage(f);
                }
            }
        }
    }

    private class LoadArticle extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Child 1 is the loading state shown during the fetch; onPostExecute switches back to
            // child 0.
            mSwitcher.setDisplayedChild(1);
        }

        @Override
        protected Void doInBackground(Void... ids) {
            try {
                article = DatabaseUtil.queryForId(Article.class, articleID);
                // The network is used only when there is no local copy or its summary fails
                // validateString.
                if(article == null || !PLUtil.validateString(article.getSummary())) {
                try {
                        // Blocks this background thread on the Volley request and uses the first
                        // object of the returned JSON array; optJSONObject(0) yields null when
                        // that element is not an object.
                        JSONObject jArticle = Api.FeedEntryGet(articleID, true, new VolleyFuture<>()).get().optJSONObject(0);
                        if(article == null){
                            article = Article.fromJSON(jArticle);
                        }else{
                            Article.updateFromJson(article, jArticle);
                        }
                        DatabaseUtil.createOrUpdate(article);
                    } catch (InterruptedException | ExecutionException e) {
                        // On interrupt or request failure the article is dropped and no share
                        // intent is built, so populateDisplay shows the error view.
                        article = null;
                        return null;
                    }
                }
            } catch (NullPointerException e) {
                // The NullPointerException is only logged, and execution continues to
                // createShareIntent with whatever article was assigned.
                PLLog.printStackTrace(e);
            }
            createShareIntent();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            populateDisplay();
            // Resets scrolling so a reused view starts at the top of the article; a view already
            // gone has nothing to reset.
            if (getView() != null) {
                getView().findViewById(R.id.scroller).scrollTo(0, 0);
            }
            // The content child is shown even when populateDisplay only revealed the error view.
            mSwitcher.setDisplayedChild(0);

        }
    }
}
