/*
 * Shows inbox messages one per page in a pager that moves only through the previous, next and
 * delete menu items, because swiping is turned off. On creation it loads all messages from the
 * local database and opens the one whose id came in the launching intent. Each page selection
 * pauses the old page's audio and marks the new message read, locally and, unless it is anonymous,
 * remotely. Its position goes into readRowIndices, which is placed in the result intent. Each page
 * is a MessageFragment built from a parcelled message; if the body was never fetched it loads it
 * in the background first, then fills sender, audio, HTML body and two attachment lists.
 * Attachment taps either open a viewer directly or start a download whose content type is kept on
 * the activity until onDownloadUrlComplete opens the file.
 */
package com.melnofen.community.wcasd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PDFViewer;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLNetworkImageView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;
import net.dorrilin.widget.MessageAudioPlayer;
import net.dorrilin.widget.PLViewPager;
import net.dorrilin.widget.ProfileIcon;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageViewPager extends PLActivity implements ViewPager.OnPageChangeListener {
	private PLViewPager mPager;

	/**
	 * Filled by populateCursor; pager positions index straight into this list, so its order is the
	 * page order.
	 */
	private List<InboxMessage> messages = new ArrayList<>();
	/**
	 * Positions of messages first marked read during this visit, added in onPageSelected and
	 * handed to the result intent as "readIndices" in populateCursor.
	 */
	private ArrayList<Integer> readRowIndices = new ArrayList<>();

	/**
	 * Returned with RESULT_OK; carries "readIndices" and, after a confirmed delete,
	 * "deletedIndex".
	 */
	private Intent resultIntent = new Intent();

	/**
	 * While it is -1, onPageSelected skips pausing audio, which is the case for the first
	 * selection made by populateCursor.
	 */
	private int previousPage = -1; // flag to indicate it has not been set yet.

	private static LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();

	/**
	 * Set by the attachment click listeners just before downloadUrl and read in
	 * onDownloadUrlComplete to choose how the file is opened; reset to null there only after a
	 * successful download.
	 */
	private String downloadContentType = null;
	private boolean downloadingPDF = false;

	protected String getAnalyticsViewTitle() {
		return "Notifications - Message Detail";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_pager);

		mPager = (PLViewPager) findViewById(R.id.article_pager);
		mPager.setAdapter(new MessagePagerAdapter());
		// With swiping off, pages change only through setCurrentItem from the previous and next
		// menu items and from populateCursor.
		mPager.setPagingEnabled(false);
		mPager.addOnPageChangeListener(this);

		// Runs after the adapter is attached, since it sets the current item and notifies the
		// adapter once the list is loaded.
		populateCursor();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		action_menu = menu;
		menu.add(0, R.id.ab_trash, 0, R.string.delete)
			.setIcon(R.drawable.ic_menu_delete)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Previous and next appear only with two or more messages; the delete item is always
		// added.
		if (messages.size() > 1) {
			menu.add(0, R.id.ab_previous, 0, R.string.previous)
				.setIcon(R.drawable.ic_menu_previous)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			menu.add(0, R.id.ab_next, 0, R.string.next)
				.setIcon(R.drawable.ic_menu_next)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.ab_next:
				// Wraps past the end: with 3 messages, next from position 2 gives (2 + 1) % 3 = 0,
				// the first message.
				mPager.setCurrentItem((mPager.getCurrentItem() + 1) % messages.size());
				handled = true;
				break;

			case R.id.ab_previous:
				// Wraps before the start: from position 0 it goes to messages.size() - 1, which is
				// 2 with 3 messages.
				mPager.setCurrentItem(mPager.getCurrentItem() - 1 >= 0 ? mPager.getCurrentItem() - 1 : messages.size() - 1);
				handled = true;
				break;

			case R.id.ab_trash:
				DialogInterface.OnClickListener doDeleteListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						// The position is read when the user confirms, and the same value is
						// reported as "deletedIndex" so the caller knows which row was removed.
						int index = mPager.getCurrentItem();
						InboxMessage message = messages.get(index);
						int messageID = message.getId();
						final boolean anonymous = message.getAnonymous();

						DatabaseUtil.deleteInboxMessages(messageID);
						// The remote delete is sent only for messages that are not anonymous, while
						// the local row is removed in every case.
						if (!anonymous) {
							Api.InboxMessageDelete(messageID, VolleyListener.stringNoop);
						}
						// Reported before finish, so one confirmed delete ends the visit with the
						// removed position in the result.
						resultIntent.putExtra("deletedIndex", index);
						finish();
					}
				};

				PLUtil.getAlertDialogBuilder(this)
					.setTitle(R.string.are_you_sure)
					.setMessage(R.string.delete_notification_confirmation_message)
					.setPositiveButton(R.string.delete, doDeleteListener)
					.setNegativeButton(R.string.cancel, null)
					.create()
					.show();

				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		// stop audio on previously viewed page
		if (previousPage != -1) {
			// The adapter reaches only fragments it still holds, so a page already destroyed has
			// nothing to pause.
			MessagePagerAdapter adapter = (MessagePagerAdapter) mPager.getAdapter();
			adapter.pauseAudio(previousPage);
		}
		previousPage = position;

		// The title gets the one-based position and the total: position 0 of 5 messages passes 1
		// and 5 to the current_of_count string.
		setTitle(getString(R.string.current_of_count, position + 1, messages.size()));

		InboxMessage message = messages.get(position);
		// Only the first view of an unread message records its index and writes to the database,
		// so paging back and forth adds no duplicates to readRowIndices.
		if (!message.getRead()) {
			readRowIndices.add(position);
			message.setRead(true);
			DatabaseUtil.update(message);

			// The remote mark-as-read goes only to messages that are not anonymous, the same
			// rule as delete.
			if (!message.getAnonymous()) {
				final int messageID = message.getId();
				Api.InboxMessageMarkAsRead(messageID, VolleyListener.stringNoop);
			}
		}

		// Runs on every page selection, read or not, and clears all active notifications of the
		// new-message type, not just one for this message.
		ActiveNotification.deleteNotificationsWithType(AlertTrigger.AlertType.NewMessage);
	}

	private void populateCursor() {
		// Defaults to 0 when the extra is missing; if no message has the id, selectedIndex stays 0
		// and the first message opens.
		int id = getIntent().getIntExtra("id", 0);

		int selectedIndex = 0;
		messages = DatabaseUtil.getInboxMessages();
		for (int i = 0; i < messages.size(); i++) {
			InboxMessage message = messages.get(i);
			if (message.getId() == id) {
				selectedIndex = i;
				break;
			}
		}

		mPager.setCurrentItem(selectedIndex);
		// Called directly so the opening message gets its title and read marking; previousPage is
		// still -1 here, so no audio pause is tried.
		onPageSelected(selectedIndex);

		// The result is set here with RESULT_OK, so even a plain back press returns the read
		// indices.
		resultIntent.putIntegerArrayListExtra("readIndices", readRowIndices);
		setResult(RESULT_OK, resultIntent);
		// The adapter was attached while messages was still the empty initial list, so it must be
		// told the list changed before getCount reflects the loaded messages.
		mPager.getAdapter().notifyDataSetChanged();
	}

	/**
	 * On success the cached file is opened according to downloadContentType: HTML goes to
	 * CustomLink with the url, anything else to an ACTION_VIEW intent. When no app handles that
	 * intent, a dialog offers to open the remote url instead. The base handler is called whether
	 * or not the download succeeded.
	 */
	@Override
	public void onDownloadUrlComplete (final String url, boolean success) {
		if (success) {
			File file = PLUtil.getCachedFile(url);

			// Detection here passes no name, so only the recorded content type decides between the
			// HTML path and the file viewer path.
			if (AttachType.DetectAttachType(downloadContentType, null) == AttachType.AttachmentType.HTML) {
				Intent intent = new Intent(this, CustomLink.class);
				intent.putExtra("url", url);
				startActivity(intent);
			} else {
				final Intent intent = new Intent(Intent.ACTION_VIEW);

				Uri uri;
				// Below Android N a file uri is passed as is; from N on, file uris handed to other
				// apps raise FileUriExposedException, so a FileProvider content uri with authority
				// package name plus ".provider" is used, with a read grant for the receiving app.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					uri = Uri.fromFile(file);
				} else {
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
				}

				intent.setDataAndType(uri, downloadContentType);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// If a file type is not supported, then open a dialog indicating the could not be opened message
					// and link to attachments url as a fallback.
					PLLog.debug(this, "Could not find activity for content type " + downloadContentType + ". Opening url.");

					PLUtil.getAlertDialogBuilder(this)
						.setTitle(R.string.Could_not_open_file)
						.setMessage(R.string.error_could_not_open_click_ok_to_download)
						.setCancelable(true)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// setData clears the type set earlier, so the handler for the
								// fallback is chosen by the remote url alone.
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}
						})
						.show();
				}
			}

			// Cleared only on success; after a failed download the type stays until the next
			// attachment tap overwrites it.
			downloadContentType = null;
		}

		super.onDownloadUrlComplete(url, success);
	}

	/**
	 * Builds one MessageFragment per message, and fragmentMap keeps the live fragment for each
	 * instantiated position so the activity can pause its audio when the user leaves that page.
	 */
	private class MessagePagerAdapter extends FragmentStatePagerAdapter {
		HashMap<Integer, MessageFragment> fragmentMap = new HashMap<>();

		public MessagePagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets a new fragment carrying its message as a parcelable argument, read
			// back in MessageFragment.onCreate.
			return MessageFragment.newInstance(messages.get(position));
		}

		@Override
        public Object instantiateItem(ViewGroup container, int position) {
			// The super call returns either a restored or a newly created fragment, and recording
			// it here covers both cases.
			MessageFragment fragment = (MessageFragment) super.instantiateItem(container, position);
			fragmentMap.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
			// Keeps the map limited to positions whose fragment still exists, so pauseAudio gets
			// null for destroyed pages and does nothing.
			fragmentMap.remove(position);
        }

		public void pauseAudio(int position) {
			MessageFragment fragment = fragmentMap.get(position);
			if (fragment != null) {
				fragment.pauseRecording();
			}
		}
	}
	// class MessagePagerAdapter

	public static class MessageFragment extends Fragment implements MessageAudioPlayer.MessageAudioListener {
		private TextView mSubjectTextView;
		private TextView mDateTextView;
		private TextView mSenderTextView;
		private WebView mWebView;
		private ProfileIcon mProfileIcon;
		private ListRecyclerView mAttachments;
		private ListRecyclerView mImageAttachments;
		private ViewSwitcher mSwitcher;
		private View mMessageAttachRowSeparator;
		private View mAudioRow;
		private MessageAudioPlayer audioPlayer;

		private View	messageView;
		private InboxMessage message;
		/**
		 * Kept so onDestroy can cancel a body fetch still in flight.
		 */
		private LoadDetailTask loadDetailTask;
		private AttachListAdapter mAttachListAdapter;
		private AttachImageListAdapter mAttachImageListAdapter;
		/**
		 * True when the message has a nonzero audio length; then the switcher waits on the loading
		 * child until onMessageAudioLoaded.
		 */
		private boolean hasAudio = false;

		@Override
		public void onPause() {
			// Stops playback whenever this page's fragment pauses, such as when the activity
			// leaves the foreground.
			audioPlayer.pauseRecording();
			super.onPause();
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
		}

		/**
		 * Fills every view from message, so it needs the views bound by onCreateView and, for a
		 * message fetched late, the body, audio length and attachments stored by LoadDetailTask.
		 */
		public void loadMessage() {
			mSubjectTextView.setText(message.getSubject());
			// The sent time is converted to the login organisation's timezone and printed as
			// month, day, year, then 12-hour time with am or pm.
			DateTime sent = message.getDate().withZone(PLUtil.getLoginOrgTimezone());
			mDateTextView.setText(sent.toString("MMM dd, yyyy | h:mm aaa"));

			String sender = message.getRegarding();
			// If the regarding name fails validation, the organisation name is shown as sender
			// instead.
			if (!PLUtil.validateString(sender)) {
				sender = message.getOrgName();
			}

			// setup image
			mProfileIcon.init(message.getRegardingInitials(),
					message.getRegardingPictureUrl(),
					message.getOrgThumbnailUrl());

			// display attachment list
			GsonBuilder builder = new GsonBuilder();
			Gson gson = builder.create();
			ArrayList<Attachment> attachments = new ArrayList<>();
			ArrayList<AttachImage> imageAttachments = new ArrayList<>();
			try {
				// Wrap the attachment array in an object so it can be parsed.
				JSONObject jObj = new JSONObject("{\"data\":" + message.getAttachments() + "}");

				// process the attachment list
				JSONArray list = jObj.getJSONArray("data");
				// Each entry is sorted by content type and name: images to imageAttachments, the
				// rest to attachments. A missing contentType, or a null attachment value giving
				// {"data":null}, throws JSONException and skips the list setup below.
				for (int i = 0; i < list.length(); i++) {
					JSONObject object = (JSONObject) list.get(i);
					AttachType.AttachmentType attachType = AttachType.DetectAttachType((String) object.get("contentType"),
																					object.optString("name"));
					if (attachType == AttachType.AttachmentType.IMAGE) {
						AttachImage attachment = gson.fromJson(object.toString(), AttachImage.class);
						// Gson does not call setAttachType, so the type is computed after parsing
						// from the parsed contentType and name, replacing the IMAGE preset by the
						// AttachImage constructor.
						attachment.setAttachType();
						imageAttachments.add(attachment);
					} else {
						Attachment attachment = gson.fromJson(object.toString(), Attachment.class);
						attachment.setAttachType();
						attachments.add(attachment);
					}
				}

				// setup non-image attachments
				if (attachments.size() == 0) {
					mAttachments.setVisibility(View.GONE);
				} else {
					mAttachListAdapter = new AttachListAdapter(attachments);
					mAttachments.setAdapter(mAttachListAdapter);
					// The separator is shown only when there are file attachments; otherwise it
					// keeps the visibility the layout gives it.
					mMessageAttachRowSeparator.setVisibility(View.VISIBLE);
				}

				// setup image attachments
				if (imageAttachments.size() == 0) {
					mImageAttachments.setVisibility(View.GONE);
				} else {
					mAttachImageListAdapter = new AttachImageListAdapter(imageAttachments);
					mImageAttachments.setAdapter(mAttachImageListAdapter);
				}

			} catch (JSONException e) {
			}

			// Set after the attachment block, so the sender still shows when attachment parsing
			// failed.
			mSenderTextView.setText(sender);

			// check for audio
			if (message.getAudioLength() == 0) {
				// A zero audio length hides the audio row, and the body is revealed right after
				// loading below.
				mAudioRow.setVisibility(View.GONE);
				hasAudio = false;
			} else {
				// show loading indicator
				mSwitcher.setDisplayedChild(0);
				// The switcher stays on the loading child until onMessageAudioLoaded switches to
				// child 1, so the body appears only once the audio is ready.
				audioPlayer.init(message.getId(), message.getAudioLength());
				hasAudio = true;
			}

			// use WebView to display message
			String html = PLUtil.linkifyHtmlForEmail(message.getContent());
			// Installed before the body is loaded so links clicked in it go through
			// MessageWebViewClient.
			mWebView.setWebViewClient(new MessageWebViewClient(getActivity(), message.getSubject()));
			mWebView.setFocusableInTouchMode(false);
			mWebView.setFocusable(false);

			// Loaded with no base url; without audio the content child is shown at once instead of
			// waiting for the player.
			mWebView.loadDataWithBaseURL(null, html, "text/html", "utf8", null);
			if (!hasAudio) {
				mSwitcher.setDisplayedChild(1);
			}
		}

		@Override
		public void onMessageAudioLoaded() {
			// Called by the audio player once its audio is ready, swapping the loading child for
			// the content.
			mSwitcher.setDisplayedChild(1);
		}

		protected void pauseRecording() {
			audioPlayer.pauseRecording();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (getArguments() != null) {
				// onCreateView and loadMessage both read message, so the fragment must be created
				// through newInstance to carry it.
				message = getArguments().getParcelable("message");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {

			messageView = inflater.inflate(R.layout.message_display, container, false);
			mWebView = (WebView) messageView.findViewById(R.id.browser);
			mSwitcher = (ViewSwitcher) messageView.findViewById(R.id.switcher);

			mSubjectTextView = (TextView) messageView.findViewById(R.id.message_subject);
			mDateTextView = (TextView) messageView.findViewById(R.id.message_date);
			mSenderTextView = (TextView) messageView.findViewById(R.id.message_sender);
			mAudioRow = messageView.findViewById(R.id.message_audio_row);
			audioPlayer = (MessageAudioPlayer) messageView.findViewById(R.id.message_audio_player);
			audioPlayer.setMessageAudioListener(this);

			mProfileIcon = (ProfileIcon) messageView.findViewById(R.id.message_profile_icon);
			mAttachments = (ListRecyclerView) messageView.findViewById(R.id.message_attachments);
			mAttachments.setNestedScrollingEnabled(false);
			mImageAttachments = (ListRecyclerView) messageView.findViewById(R.id.message_images);
			mImageAttachments.setNestedScrollingEnabled(false);

			mWebView.getSettings().setBuiltInZoomControls(true);

			mMessageAttachRowSeparator = messageView.findViewById(R.id.message_attach_row_separator);

			// The message exists in the db, but we have not fetched the body yet.
			if (!PLUtil.validateString(message.getPlainText())) {
				mSwitcher.setDisplayedChild(0);
				// The fetch runs on the pooled executor while the loading child shows;
				// onPostExecute then calls loadMessage.
				loadDetailTask = new LoadDetailTask();
				PLUtil.executePooledAsyncTask(loadDetailTask);
			} else {
				loadMessage();
			}

			return messageView;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// A body still loading is stored but not shown, since this page is gone.
			if (loadDetailTask != null) {
				loadDetailTask.cancel(false);
			}
		}

		@Override
		public void onDetach() {
			super.onDetach();
		}

		/**
		 * Creates a fragment displaying the given message.
		 *
		 * @param message the message to display
		 * @return the new fragment
		 */
		static MessageFragment newInstance(@NonNull InboxMessage message) {
			MessageFragment fragment = new MessageFragment();

			// Pass the message as an argument so it survives recreation.
			Bundle args = new Bundle();
			args.putParcelable("message", message);
			fragment.setArguments(args);

			return fragment;
		}

		// Async task that loads details for the associated message.
		private class LoadDetailTask extends AsyncTask<Void, Void, Boolean> {
			@Override
			protected Boolean doInBackground(Void... voids) {
				boolean success;

				try {
					// Synchronous fetch that allows us to update the inbox message in the background.
					JSONObject msg = Api.InboxMessageGet(message.getId(), new VolleyFuture<>()).get();

					// Missing keys become empty strings, a 0 audio length and a null attachment
					// array; the updated message is written to the database before any view is
					// touched.
					message.setContent(msg.optString("message"));
					message.setPlainText(msg.optString("plaintext"));
					message.setAudioLength(msg.optDouble("audioLength", 0));
					message.setAttachments(msg.optJSONArray("attachments"));
					DatabaseUtil.update(message);
					success = true;
				} catch (InterruptedException | ExecutionException e) {
					// An interrupted or failed request returns false, which shows the activity's
					// error views instead of the message.
					success = false;
				}

				return success;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// Runs on the main thread, so loadMessage can update the views here.
				if (success) {
					loadMessage();
				} else {
					// The error views are looked up in the activity, not in this page's own view.
					getActivity().findViewById(R.id.error).setVisibility(View.VISIBLE);
					((TextView) getActivity().findViewById(R.id.error_message)).setText(getString(R.string.error_loading_message));
				}
			}
		}

		// Override message web view client for clicking on links in the message.
		private class MessageWebViewClient extends net.dorrilin.common.PLUtil.UrlWebViewClient {
			public MessageWebViewClient(@NonNull Activity activity) {
				super(activity);
			}

			public MessageWebViewClient(@NonNull Activity activity, @Nullable String title) {
				super(activity, title);
			}

			/**
			 * Opens url with ACTION_VIEW typed by the attachment's contentType and returns false
			 * when no app can handle it, letting the caller keep searching.
			 */
			private boolean launchAttachment(@NonNull JSONObject attachment, @NonNull String url) {
				boolean launched = true;
				String contentType = attachment.optString("contentType");

				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setDataAndType(uri, contentType);

				PLLog.debug(String.format("Launching attachment %s: %s", attachment.optString("id"), intent));

				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					launched = false;
				}

				return launched;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returns true when the base client handled the url or an attachment was launched;
				// otherwise false, so the WebView loads the url itself.
				boolean overridden = true;
				JSONArray attachments = message.getAttachments();

				// If not handled by the base client, check if the url being loaded is one of the attachments.
				if (!super.shouldOverrideUrlLoading(view, url)) {
					if (PLUtil.validateJsonArray(attachments)) {
						String queryParam = Uri.parse(url).getQueryParameter("attachmentID");
						String attachmentUrl = url.replaceFirst("^(.*?:)", ""); // replace protocol scheme

						for (int i = 0; i < attachments.length(); i++) {
							JSONObject item = attachments.optJSONObject(i);
							if (item != null) {
								String attachmentID = item.optString("id");
								String contentUrl = item.optString("url").replaceFirst("^(.*?:)", ""); // replace protocol scheme

								// If this attachment matches the clicked link, then launch it.
								if (attachmentID.equals(queryParam) || contentUrl.equals(attachmentUrl)) {
									// A match that cannot be launched lets the loop continue, and
									// with no launchable match the method falls through to false.
									if (launchAttachment(item, url)) {
										return overridden;
									}
								}
							}
						}
					}

					overridden = false;
				}

				return overridden;
			}
		}

		/**
		 * Gson target for one attachment object; attachType is filled by setAttachType from
		 * contentType and name after parsing.
		 */
		private class Attachment {
			@Expose @SerializedName("name") protected String name;
			@Expose @SerializedName("url") protected String url;
			@Expose @SerializedName("contentType") protected String contentType;
			@Expose @SerializedName("id") protected String id;
			@Expose @SerializedName("size") protected String size;
			@Expose @SerializedName("thumbnailUrl") protected String thumbnailUrl;
			protected AttachType.AttachmentType attachType;

			public void setAttachType() {
				attachType = AttachType.DetectAttachType(contentType, name);
			}

			public AttachType.AttachmentType getAttachType() {
				return attachType;
			}

			public void setContentType(String contentType) {
				this.contentType = contentType;
			}

			public String getContentType() {
				return contentType;
			}

			public void setName(String name) {
				this.name = name;
			}

			public String getName() {
				return name;
			}

			public void setUrl(String url) {
				this.url = url;
			}

			public String getUrl() {
				return url;
			}

			public void setThumbnailUrl(String thumbnailUrl) {
				this.thumbnailUrl = thumbnailUrl;
			}

			public String getThumbnailUrl() {
				return thumbnailUrl;
			}

			public void setId(String id) {
				this.id = id;
			}

			public String getId() {
				return id;
			}

			public void setSize(String size) {
				this.size = size;
			}

			public String getSize() {
				return size;
			}

			public boolean isImage() {
				return attachType == AttachType.AttachmentType.IMAGE;
			}
		}

		/**
		 * Image attachment whose constructor presets IMAGE and whose isImage answers true whatever
		 * attachType holds.
		 */
		private class AttachImage extends Attachment { // class AttachImage
			public AttachImage() {
				attachType = AttachType.AttachmentType.IMAGE;
			}

			@Override
			public boolean isImage() {
				return true;
			}
		} // class AttachImage

		/**
		 * Lists image attachments; tapping one downloads it with its content type recorded on the
		 * activity, so onDownloadUrlComplete can open it.
		 */
		private class AttachImageListAdapter extends PLRecyclerViewAdapter<AttachImage, AttachImageViewHolder> {
			public AttachImageListAdapter(@NonNull List<AttachImage> rows) {
				super(rows);
			}

			View.OnClickListener mClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v != null && v.getTag() != null) {
						// The holder was stored as the image view's tag in onBindViewHolder, and
						// its current adapter position picks the row.
						AttachImageViewHolder holder = (AttachImageViewHolder) v.getTag();
						MessageViewPager activity = (MessageViewPager) getActivity();

						int position = holder.getAdapterPosition();
						AttachImage attachImage = rows.get(position);
						String url = attachImage.getUrl();

						activity.downloadingPDF = false;
						activity.downloadContentType = attachImage.getContentType();
						activity.downloadUrl(url, true);
					}
				}
			};

			@Override
			public void onBindViewHolder(AttachImageViewHolder viewHolder, int position) {
				AttachImage attachImage = getRow(position);
				viewHolder.imageView.setImageUrl(attachImage.getUrl());
				viewHolder.imageView.setTag(viewHolder);
				viewHolder.imageView.setOnClickListener(mClickListener);
			}

			@Override
			public AttachImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				View view = inflater.inflate(R.layout.message_image_row, parent, false);
				return new AttachImageViewHolder(view);
			}

			@Override
			public int getItemCount() {
				return rows.size();
			}

			@Override
			public int getItemViewType(int position) {
				AttachImage row = rows.get(position);
				// The view type is the ordinal of the row's attachment type.
				return row.getAttachType().ordinal();
			}
		}

		private class AttachListAdapter extends PLRecyclerViewAdapter<Attachment, AttachmentViewHolder> {

			public AttachListAdapter(@NonNull List<Attachment> rows) {
				super(rows);
			}

			// get the click event off the attachment
			View.OnClickListener mClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v != null && v.getTag() != null) {
						MessageViewPager activity = (MessageViewPager) getActivity();
						AttachmentViewHolder holder = (AttachmentViewHolder) v.getTag();

						int position = holder.getAdapterPosition();
						Attachment attachment = rows.get(position);
						String url = attachment.getUrl();

						try {
							String contentType = attachment.getContentType();
							AttachType.AttachmentType type = AttachType.DetectAttachType(contentType, attachment.getName());

							// PDFs open in PDFViewer by url without a download here; every other
							// type is downloaded first and opened by onDownloadUrlComplete using
							// the recorded content type.
							switch (type) {
								case PDF:
									Intent intent = new Intent(activity, PDFViewer.class);
									intent.putExtra("url", url);
									startActivity(intent);
									break;

								default:
									activity.downloadContentType = contentType;
									activity.downloadUrl(url, true);
									break;
							}
						} catch (ActivityNotFoundException ex) {
							// Start CustomLink activity if VIEW action for this file type isn't supported
							Intent intent = new Intent(activity, CustomLink.class);
							intent.putExtra("url", url);
							getActivity().startActivity(intent);
						}
					}
				}
			};

			@Override
			public void onBindViewHolder(AttachmentViewHolder viewHolder, int position) {
				Attachment attachment = getRow(position);
				AttachType.AttachmentType attachType = attachment.getAttachType();
				// Image rows only show the picture; file rows also get a name, a click handler and
				// an icon for their type.
				if (attachType == AttachType.AttachmentType.IMAGE) {
					viewHolder.imageView.setImageUrl(attachment.getUrl());
				} else {
					// last row?
					if (position == rows.size() - 1) {
						// Only the last row hides its separator and sets its bottom margin to 0,
						// keeping the left, top and right margins.
						viewHolder.separatorView.setVisibility(View.GONE);

						// add a margin to the bottom, so both views do not get clipped
						if (viewHolder.separatorViewRow.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
							ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewHolder.separatorViewRow.getLayoutParams();
							layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0);
							viewHolder.separatorViewRow.requestLayout();
						}
					}

					viewHolder.textView.setText(attachment.getName());
					viewHolder.attachmentRowView.setTag(viewHolder);
					viewHolder.attachmentRowView.setOnClickListener(mClickListener);
					viewHolder.imageView.setImageResource(AttachType.ResourceForAttachType(attachType));
				}
			}

			@Override
			public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				View view;
				AttachmentViewHolder holder;
				// viewType is the ordinal from getItemViewType, turned back into a type to pick
				// the image or file row layout.
				AttachType.AttachmentType attachType = AttachType.AttachmentType.IntToAttachType(viewType);
				switch (attachType) {
					case IMAGE:
						view = inflater.inflate(R.layout.message_image_row, parent, false);
						holder = new AttachmentViewHolder(view, viewType);
						break;

					default:
						view = inflater.inflate(R.layout.message_attach_row, parent, false);
						holder = new AttachmentViewHolder(view, viewType);
						break;
				}

				return holder;
			}

			@Override
			public int getItemCount() {
				return rows.size();
			}

			@Override
			public int getItemViewType(int position) {
				Attachment row = rows.get(position);
				return row.getAttachType().ordinal();
			}
		}

		/**
		 * For IMAGE rows only imageView is bound and the other fields stay null, matching
		 * onBindViewHolder, which touches them only for non-image rows.
		 */
		private static class AttachmentViewHolder extends PLRecyclerViewHolder {
			PLNetworkImageView imageView;
			TextView textView;
			View separatorView;
			View separatorViewRow;
			View attachmentRowView;

			AttachmentViewHolder(View itemView, int viewType) {
				super(itemView);
				AttachType.AttachmentType attachType = AttachType.AttachmentType.IntToAttachType(viewType);
				switch (attachType) {
					case IMAGE:
						imageView = (PLNetworkImageView) itemView.findViewById(R.id.message_attach_image);
						break;

					default:
						imageView = (PLNetworkImageView) itemView.findViewById(R.id.message_attach_image);
						textView = (TextView) itemView.findViewById(R.id.message_attach_name);
						separatorView = itemView.findViewById(R.id.message_attach_separator);
						separatorViewRow = itemView.findViewById(R.id.message_attach_separator_row);
						attachmentRowView = itemView.findViewById(R.id.message_attach_row);
						break;
				}
			}
		}

		/**
		 * Holder for one entry in the image list, bound only to its network image view.
		 */
		private static class AttachImageViewHolder extends PLRecyclerViewHolder {
			PLNetworkImageView imageView;

			AttachImageViewHolder(View itemView) {
				super(itemView);
				imageView = (PLNetworkImageView) itemView.findViewById(R.id.message_attach_image);
			}
		}
	}
	// class MessageFragment
}
