/*
 * Helpers for the app's per-district features: formatting values for display, resetting state when
 * the district changes, playing a downloaded inbox audio message in a dialog, and syncing an
 * organization's feeds, media sources, calendars and cafeteria menus into the local database.
 * Source selections are read from and written to SettingsManager, and changing one also clears the
 * matching "updated time" so the next load refetches, then sends a broadcast. The two background
 * download tasks differ in executor: audio playback runs serially, source loading runs pooled.
 * Both report their outcome through a PLCallback on the main thread.
 */
package com.melnofen.community.wcasd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;

import org.jetbrains.annotations.Contract;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.json.JSONArray;
import org.json.JSONObject;

public class PLUtil extends net.dorrilin.common.PLUtil {
	public static final int MY_PERMISSION_ACCESS_COURSE_LOCATION = 20201;

    public static SharedPreferences     GetUpdatedTimes() { return getUpdatedTimes(); }

    @NonNull @Contract(pure = true)
    public static String MashName(int mashID) {
        String name;
        switch (mashID) {
            case Constants.MASH_ID_NEWS:
                name = "news";
                break;
            case Constants.MASH_ID_SPORTS:
                name = "sports";
                break;
            case Constants.MASH_ID_SUPER:
                name = "super";
                break;
            default:
                name = "";
                break;
        }
        return name;
    }

	/**
	 * Returns a whole-unit size of the gap between now and the given time, with no "ago" or
	 * "until", in the largest fitting unit. Example: 400 days gives 400/365 = 1, so "1 year"; 20
	 * days gives "2 weeks"; 30 seconds gives 0 minutes, rounded up to "1 minute".
	 */
	public static String calculateAge(DateTime birthday) {
		Interval interval;
		DateTime now = DateTime.now();
		// An Interval cannot end before it starts, so the earlier instant goes first; a future
		// birthday yields the same text as a past one of equal distance.
		if (birthday.isAfterNow()) {
			interval = new Interval(now.toInstant(), birthday.toInstant());
		} else {
			interval = new Interval(birthday.toInstant(), now.toInstant());
		}
		Duration d = interval.toDuration();
		String s;
		int n;
		// Years are taken as 365 days and weeks as 7, with integer division truncating, so 729
		// days is still "1 year".
		if (d.getStandardDays() >= 365) {
			n = (int)d.getStandardDays() / 365;
			s = "year";
		} else if (d.getStandardDays() >= 7) {
			n = (int)d.getStandardDays() / 7;
			s = "week";
		} else if (d.getStandardDays() > 0) {
			n = (int)d.getStandardDays();
			s = "day";
		} else if (d.getStandardHours() > 0) {
			n = (int)d.getStandardHours();
			s = "hour";
		} else {
			n = (int)d.getStandardMinutes();
			//Round up to 1 minute (rather than showing 0)
			if (n == 0) n = 1;
			s = "minute";
		}

		// Only n above 1 gets the plural "s"; n is never 0 here because of the rounding in the
		// minute branch.
		return "" + n + " " + s + (n > 1 ? "s" : "");
	}

	/**
	 * Changes the district the app is logged into or viewing.  This will reset some settings and show the user the
	 * district selection screen
	 *
	 * @param context The calling activity who wishes to change the district
	 */
	public static void changeDistrict(final Activity context) {
		// Local caches, the alert-trigger timestamp, the saved home screen and the database are
		// wiped on the calling thread before anything else, so no screen can read the old
		// district's data.
		Advertisement.removeCachedAds();
		clearUpdatedTime(Resource.ALERT_TRIGGERS);
		context.deleteFile("home_screen.json");
		DatabaseUtil.clearDatabase();

		// The token delete call and settings reset run off the main thread; the activity switch is
		// posted back to the main thread only after they finish.
		execute(new Runnable() {
			public void run() {
				net.dorrilin.common.Api.GcmTokenDelete(null);
				clearSettings(
					Setting.SetupWizardShown,
					Setting.SharePopupLaunchCount,
					Setting.SharePopupShown);

				executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(context, ChooseDistrict.class);
						// NEW_TASK with CLEAR_TOP makes the district chooser the top of a task,
						// and finishing the caller keeps the user from backing into the old
						// district.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
						context.finish();
					}
				});
			}
		});
	}

	@SuppressLint("InlinedApi")
	public static Intent createShareIntent(Context c) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// NEW_DOCUMENT exists only from Lollipop on; older releases get CLEAR_WHEN_TASK_RESET
		// instead, which is why the InlinedApi lint is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		} else {
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		}
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, c.getString(R.string.Check_out_app,
			c.getString(R.string.app_name)));
		// The store link is built from the running package name, so it follows whatever
		// application ID the build uses.
		shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
			+ PLApplication.getContext().getPackageName());
		return shareIntent;
	}

	@Nullable @Contract(value = "_, null, _ -> null", pure = false)
	public static DownloadAndPlayAudioTask downloadAndPlayAudio(Activity context, Integer messageID,
																PLCallback<Boolean, Void> callback) {
		// A null message ID starts nothing and returns null, matching the declared contract;
		// otherwise the task runs on the serial executor and is returned so callers can cancel it.
		DownloadAndPlayAudioTask task = null;
		if (messageID != null) {
			task = new DownloadAndPlayAudioTask(context, messageID, callback);
			executeSerialAsyncTask(task);
		}
		return task;
	}

	// A place to keep the class for download and play audio async task so we can call cancel on it from any class.
	public static class DownloadAndPlayAudioTask extends AsyncTask<Void, Void, String> {
		private Activity           context;
		private int                messageID;
		private ProgressDialog     progressDialog;
		private Dialog             audioDialog;
		private MediaPlayer        mPlayer;
		/**
		 * Shared between the main thread and the progress-polling thread: isAudioPlaying keeps the
		 * poller alive and is cleared by the dialog's dismiss listener, while
		 * isAudioSeekBarTracking stops the poller from moving the bar while the user drags it.
		 */
		private boolean            isAudioPlaying = false;
		private boolean            isAudioSeekBarTracking = false;
		private PLCallback<Boolean, Void> callback;

		public DownloadAndPlayAudioTask(Activity context, int messageID, PLCallback<Boolean, Void> callback) {
			super();
			this.context = context;
			this.messageID = messageID;
			this.callback = callback;
		}

		/**
		 * Cancels the download if it is still pending, then stops and dismisses playback.
		 * Dismissing triggers the dismiss listener, which releases the player and reports true;
		 * exceptions are logged, not rethrown.
		 */
		public void cancelPlayback() {
			try {
				if (!this.isCancelled()) {
					cancel(true);
				}
				if (mPlayer != null) {
					mPlayer.stop();
				}
				if (audioDialog != null) {
					audioDialog.dismiss();
				}
			} catch (Exception e) {
				PLLog.error("Error cancelling playback.", e);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String audioPath;
			try {
				// Blocks this background thread on the Volley future until the file arrives; an
				// interrupted or failed request yields a null path, which onPostExecute shows as a
				// download error.
				File audioFile = Api.InboxAudioGet(messageID, new VolleyFuture<File>()).get();
				audioPath = audioFile.getPath();
			} catch (InterruptedException | ExecutionException e) {
				audioPath = null;
			}
			return audioPath;
		}

		/**
		 * Unlike cancelPlayback this leaves the task itself alone and only closes a visible player
		 * dialog, whose dismiss listener stops and releases the player.
		 */
		public void kill() {
			if (audioDialog != null && audioDialog.isShowing()) {
				audioDialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(String audioPath) {
			// Runs for both normal completion and cancellation (via onCancelled), so the loading
			// dialog is always closed.
			progressDialog.dismiss();
			// A cancelled task reports false and never starts playback, even if a path was
			// downloaded.
			if (this.isCancelled()) {
				if (callback != null) {
					callback.onPostExecute(false);
				}
				return;
			}

			if (audioPath == null) {
				getAlertDialogBuilder(context)
					.setTitle(R.string.error)
					.setMessage(R.string.Could_not_download_audio)
					.setNeutralButton(R.string.ok, null)
					.show()
					.setCanceledOnTouchOutside(false);

				if (callback != null) {
					callback.onPostExecute(false);
				}
			} else {
				// Prepare audio player.
				mPlayer = new MediaPlayer();
				// The finished clip dismisses the dialog, so natural completion, the Cancel button
				// and cancelPlayback all end in the same dismiss listener.
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						audioDialog.dismiss();
					}
				});
				try {
					FileInputStream      fileInputStream = new FileInputStream(audioPath);
					// The stream is closed right after handing its descriptor to the player,
					// before prepare, so the file is not held open on any path.
					try {
						mPlayer.setDataSource(fileInputStream.getFD());
					} finally {
						fileInputStream.close();
					}
					mPlayer.prepare();
					mPlayer.setVolume(1.0f, 1.0f);
					mPlayer.start();
					// Set before the polling thread starts, otherwise the thread's loop would exit
					// at once.
					isAudioPlaying = true;

					// Create audio playing dialog and set up progress bar to update on sound clip playback position with a thread.
					LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.inbox_audio_progress, null, false);
					final SeekBar seekBar = (SeekBar) linearLayout.findViewById(R.id.progress_bar);
					final TextView textViewCurrent = (TextView) linearLayout.findViewById(R.id.progress_text_current);
					TextView textViewTotal = (TextView) linearLayout.findViewById(R.id.progress_text_total);
					// Duration is in milliseconds; the seek bar below uses the raw milliseconds as
					// its range while the labels show the value converted to seconds.
					float audioLength = mPlayer.getDuration() / 1000;
					textViewTotal.setText(formatTimeString(audioLength));
					seekBar.setMax(mPlayer.getDuration());
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
							isAudioSeekBarTracking = true;
						}

						// Seeking happens only when the user releases the bar, and only while
						// playback is active, since the player may already be released.
						public void onStopTrackingTouch(SeekBar seekBar) {
							isAudioSeekBarTracking = false;
							if (isAudioPlaying) {
								mPlayer.seekTo(seekBar.getProgress());
							}
						}
					});

					// Polls the playback position every 50 ms and applies it on the UI thread; the
					// loop ends once the dismiss listener clears isAudioPlaying.
					new Thread(new Runnable() {
						@Override
						public void run() {
							while (isAudioPlaying) {
								try {
									Thread.sleep(50);
								} catch (Exception e) {
									e.printStackTrace();
								}
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Rechecks the flags and player on the UI thread because
										// the dialog may have been dismissed and the player set to
										// null between the sleep and this run.
										if (!isAudioSeekBarTracking && isAudioPlaying && mPlayer != null) {
											int curPos = mPlayer.getCurrentPosition();
											seekBar.setProgress(curPos);
											float cur = curPos / 1000;
											textViewCurrent.setText(formatTimeString(cur));
										}
									}
								});
							}
						}
					}).start();

					audioDialog = getAlertDialogBuilder(context).setView(linearLayout)
						.setPositiveButton(R.string.cancel, null)
						.create();
					audioDialog.setCanceledOnTouchOutside(false);
					// Single teardown point: stops the poller, stops and releases the player,
					// clears the reference so later calls skip it, and reports true because
					// playback did start.
					audioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							isAudioPlaying = false;
							if (mPlayer != null) {
								mPlayer.stop();
								mPlayer.release();
								mPlayer = null;
							}

							if (callback != null) {
								callback.onPostExecute(true);
							}
						}
					});

					audioDialog.show();
				} catch (IOException e) {
					// On a file or prepare failure the player is released and no dialog is shown;
					// the callback gets false.
					PLLog.error("IOException trying to play audio", e);
					mPlayer.release();
					mPlayer = null;
					if (callback != null) {
						callback.onPostExecute(false);
					}
				}
			}
		}

		@Override
		protected void onCancelled(String audioPath) {
			// Routes cancellation through onPostExecute so the loading dialog is dismissed and the
			// callback is told false.
			onPostExecute(audioPath);
		}

		@Override
		protected void onPreExecute() {
			// The loading dialog is cancelable; backing out of it cancels the task, and
			// onCancelled then reports false to the callback through onPostExecute.
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling with interruption can wake the blocked future in
						// doInBackground, which then returns null.
						DownloadAndPlayAudioTask.this.cancel(true);
					}
				});
		}
	}

	public static Set<Integer> getInboxOrganizationIDs() {
		Set<Integer> orgs;
		// With no saved follow list the inbox defaults to the single login organization, or a set
		// holding 0 when none is stored.
		if (SettingsManager.exists(Setting.InboxFollowing)) {
			orgs = SettingsManager.getIntegerSet(Setting.InboxFollowing);
		} else {
			orgs = newHashSet(SettingsManager.getInteger(Setting.LoginOrganization, 0));
		}
		return orgs;
	}

	@NonNull
	public static Set<Integer> getSelectedCalendarIDs(boolean cafeteria) {
		// The same setting holds two lists: a "_CAFETERIA" suffix selects cafeteria calendars, no
		// suffix the regular ones.
		return SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, cafeteria ? "_CAFETERIA" : "");
	}

	@NonNull
	public static Set<Integer> getSelectedFeedIDs(int mashID) {
		// Only the three mash IDs known to MashName are valid; any other value throws
		// IllegalArgumentException.
		switch(mashID) {
			case Constants.MASH_ID_NEWS:
				return SettingsManager.getIntegerSet(Setting.NewsSelected);
			case Constants.MASH_ID_SPORTS:
				return SettingsManager.getIntegerSet(Setting.SportsSelected);
			case Constants.MASH_ID_SUPER:
				return SettingsManager.getIntegerSet(Setting.SuperSelected);
			default:
				throw new IllegalArgumentException("Invalid Mash ID");
		}
	}

	@NonNull
	public static Set<Integer> getSelectedMediaSources() {
		return SettingsManager.getIntegerSet(Setting.MediaSourcesSelected);
	}

	@NonNull
	public static Boolean isPublicInfoEnabled() {
		// The parent app never shows public info, whatever the stored setting says.
		return !isParentApp() && SettingsManager.getBoolean(Setting.PublicInfoEnabled, false);
	}

	public static LoadOrgSourcesAsyncTask loadOrgSources(Integer orgID, EnumSet<SourceSelection.SourceType> types,
														 PLCallback<Void, Void> callback) {
		LoadOrgSourcesAsyncTask task = new LoadOrgSourcesAsyncTask(orgID, types, callback);
		// Runs on the pooled executor, so several organizations can load at once.
		executePooledAsyncTask(task);
		return task;
	}

	public static boolean sourceTypeIsEnabled(SourceSelection.SourceType sourceType) {
		boolean enabled = true;
		List<String> protectedSourceTypes = SettingsManager.getStringList(Setting.ProtectedSourceTypes);
		// A type listed as protected is enabled only for a logged-in user; unlisted types are
		// always enabled.
		if (protectedSourceTypes.contains(sourceType.name())) {
			enabled = PLUtil.isLoggedIn();
		}
		return enabled;
	}

	public static String substringAfterLast(String input, String separator) {
		// The separator is a regular expression, and split drops trailing empty parts. Example:
		// "a/b/c" with "/" gives "c", and "a/b/" gives "b".
		List<String> parts = newArrayList(input.split(separator));
		return parts.get(parts.size() - 1);
	}

	public static int toDP(int value) {
		// Converts dp to pixels by the screen density, truncating. Example: density 2.0 and 16
		// gives 32.
		return (int)(PLApplication.getContext().getResources().getDisplayMetrics().density * value);
	}

	public static int CalculateNumberOfColumns(Context c, int pixelSize) {
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		float width = metrics.widthPixels;
		float dpWidth = width / metrics.density;
		// Truncates to whole columns. Example: 1080 px wide at density 3.0 is 360 dp; with a size
		// of 120 that gives 3 columns.
		return (int)(dpWidth / pixelSize);
	}

	public static String getInitials(String name) {
		// Requires a non-empty name, since charAt(0) throws otherwise.
		String initials = "" + name.charAt(0);
		// Takes the first character after the last space. Example: "Ana Lee" gives "AL". A name
		// with no space gives idx 0, so the first letter repeats ("Ana" gives "AA"), and a
		// trailing space adds nothing.
		int idx = name.lastIndexOf(" ") + 1;
		if (idx < name.length()) {
			initials += name.charAt(idx);
		}

		return initials;
	}

	public static class LoadOrgSourcesAsyncTask extends AsyncTask<Void, Void, Void> {
		private Integer orgID;
		private EnumSet<SourceSelection.SourceType> types;
		private PLCallback<Void, Void> callback;

		public LoadOrgSourcesAsyncTask(Integer orgID, EnumSet<SourceSelection.SourceType> types, PLCallback<Void, Void> callback) {
			this.orgID = orgID;
			this.callback = callback;
			this.types = types;
		}

		/**
		 * Deletes this organization's rows of one source kind that the latest server response did
		 * not include.
		 */
		private <T> void deleteSources(Dao<T, Integer> dao, Organization organization,
									   List<Integer> feedIDsToKeep, Integer mashID, boolean calendars) throws SQLException {
			DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
			Where<T, Integer> w = deleteBuilder.where();
			// The task's orgID, since the organization may not be stored yet (null).
			w.eq("organizationID", orgID);
			// The mash ID limits feed deletion to one section; for calendars only native ones are
			// removed, matching the import, which skips every other type.
			if (mashID != null) {
				w.and().eq("mashID", mashID);
			} else if (calendars) {
				w.and().eq("type", "NATIVE");
			}
			// An empty keep list drops the NOT IN clause, so every matching row for the
			// organization is deleted. Example: keep [4, 7] for news removes the organization's
			// news feeds other than 4 and 7.
			if (!feedIDsToKeep.isEmpty())
				w.and().notIn("_id", feedIDsToKeep);
			PreparedDelete<T> d = deleteBuilder.prepare();
			PLLog.debug("[QUERY] " + d.getStatement());
			int deleted = dao.delete(d);
			PLLog.debug("[QUERY] Deleted " + deleted + " records.");
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Nothing is fetched or changed unless the org-sources timestamp is stale; a failed
			// request (null) also leaves the database untouched.
			if (isResourceStale(Resource.ORG_SOURCES, orgID)) {
				final JSONObject sources = Api.OrganizationSourcesGet(orgID, new VolleyFuture<JSONObject>()).getOrNull();
				// All four source kinds are upserted and pruned inside one database block.
				if (sources != null) DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
					@Nullable
					@Override
					public Object databaseTransaction(@NonNull Data db) throws SQLException {
						List<Integer> sourceIDsToKeep = new ArrayList<>();

						Dao<Feed, Integer> feedDao = db.getFeeds();
						Dao<MediaSource, Integer> mediaSourceDao = db.getMediaSources();
						Dao<Cal, Integer> calendarDao = db.getCalendars();
						Dao<CafeteriaMenu, Integer> menuDao = db.getCafeteriaMenus();
						// May be null when the organization is not stored locally; the model
						// builders receive it as given.
						Organization organization = db.getOrganizations().queryForId(orgID);

						JSONArray arr = sources.optJSONArray("feeds");
						if (arr != null) {
							// One keep list is reused and cleared before each section, so a
							// section absent from the response keeps its existing rows.
							sourceIDsToKeep.clear();
							for (int i = 0; i < arr.length(); i++) {
								JSONObject e = arr.optJSONObject(i);
								if (e != null) {
									Feed f = Feed.fromJSON(e, organization);
									if (f != null) {
										feedDao.createOrUpdate(f);
										sourceIDsToKeep.add(f.getId());
									}
								}
							}

							PLUtil.setUpdatedTime(Resource.FEEDS, orgID, "news");
							PLUtil.setUpdatedTime(Resource.FEEDS, orgID, "sports");

							// The same keep list serves both deletions because each deletion is
							// narrowed by mash ID, so IDs from the other section simply do not
							// match.
							deleteSources(feedDao, organization, sourceIDsToKeep, Constants.MASH_ID_NEWS, false);
							deleteSources(feedDao, organization, sourceIDsToKeep, Constants.MASH_ID_SPORTS, false);
						}

						arr = sources.optJSONArray("media");
						if (arr != null) {
							sourceIDsToKeep.clear();
							for (int i = 0; i < arr.length(); i++) {
								JSONObject e = arr.optJSONObject(i);
								if (e != null) {
									MediaSource s = MediaSource.fromJSON(e, organization);
									if (s != null) {
										mediaSourceDao.createOrUpdate(s);
										sourceIDsToKeep.add(s.getId());
									}
								}
							}

							PLUtil.setUpdatedTime(Resource.COMMUNITY_MEDIA_SOURCES, orgID);
							deleteSources(mediaSourceDao, organization, sourceIDsToKeep, null, false);
						}

						arr = sources.optJSONArray("calendars");
						if (arr != null) {
							sourceIDsToKeep.clear();
							for (int i = 0; i < arr.length(); i++) {
								JSONObject e = arr.optJSONObject(i);
								if (e != null) {
									// Comparison is lowercased, so "Native" and "NATIVE" both
									// pass.
									String calendarType = e.optString("calendarType").toLowerCase();
									//Currently only support Native calendars
									if(!calendarType.equals("native"))
										continue;

									Cal c;
									int calendarID = e.optInt("calendarID");
									// Existing calendars are updated in place so fields not
									// carried in the JSON survive; new ones are built from the
									// JSON.
									if (calendarDao.idExists(calendarID)) {
										c = calendarDao.queryForId(calendarID);
										c.updateFromJSON(e);
									} else {
										c = Cal.fromJSON(e, organization);
									}

									if (c != null) {
										sourceIDsToKeep.add(c.getId());
										c.insertOrUpdate(calendarDao);
									}
								}
							}
							PLUtil.setUpdatedTime(Resource.CALENDARS, orgID, "native");
							deleteSources(calendarDao, organization, sourceIDsToKeep,null, true);
						}

						arr = sources.optJSONArray("menus");
						if(arr != null) {
							boolean firstLoad = false;
							Set<Integer> selectedIDs = new HashSet<>();
							Set<Integer> inboxOrgs = getInboxOrganizationIDs();
							// A first load is one where no menu selection has ever been saved.
							if(!SettingsManager.exists(Setting.CafeteriaMenusSelected)) {
								firstLoad = true;
							}
							sourceIDsToKeep.clear();
							for (int i = 0; i < arr.length(); ++i) {
								JSONObject e = arr.optJSONObject(i);
								if (e != null) {
									CafeteriaMenu menu;
									int menuID = e.optInt("id");
									if (menuDao.idExists(menuID)) {
										menu = menuDao.queryForId(menuID);
										menu.updateFromJson(e, organization);
									} else {
										menu = CafeteriaMenu.fromJSON(e, organization);
									}
									// On first load, menus belonging to an organization the inbox
									// follows are selected by default.
									if(firstLoad && inboxOrgs.contains(menu.getOrganization().getId())){
										selectedIDs.add(menu.getId());
									}

									menuDao.createOrUpdate(menu);
									sourceIDsToKeep.add(menu.getId());
								}
							}

							PLUtil.setUpdatedTime(Resource.CAFETERIA_MENUS, orgID);
							// The default selection is saved only on first load, so a later sync
							// never overrides the user's choice.
							if(firstLoad){
								SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, selectedIDs);
							}

							deleteSources(menuDao, organization, sourceIDsToKeep, null, false);
						}

						return null;
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// The callback is invoked without a null check, so callers must supply one.
			callback.onPostExecute(aVoid);
		}
	}

	public static class SelectOrgsSourcesTask extends AsyncTask<Void, Void, Void> {

		private Map<SourceSelection.SourceType, List<Integer>> sourceTypeListMap;
		private PLCallback<Void, Void> callback;

		public SelectOrgsSourcesTask(Map<SourceSelection.SourceType, List<Integer>> sourceTypeListMap, PLCallback<Void, Void> callback){
			this.sourceTypeListMap = sourceTypeListMap;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Each entry replaces the whole saved selection for its type. Data timestamps are
			// cleared first so the next screen load refetches, and a broadcast tells listeners to
			// refresh.
			for(SourceSelection.SourceType type : sourceTypeListMap.keySet()){
				Set<Integer> sourceIDs = PLUtil.newHashSet(sourceTypeListMap.get(type));
				switch (type){
					case NOTIFICATIONS:
                        clearUpdatedTime(Resource.INBOX);
						Set<Integer> orgIDsToDisable = SettingsManager.getIntegerSet(Setting.InboxFollowing);
						SettingsManager.setIntegerSet(Setting.InboxFollowing, sourceIDs);
						// Orgs present before but missing now get alert triggers turned off, and
						// all current ones are turned on. Example: old {1,2,3}, new {2,4} disables
						// {1,3} and enables {2,4}.
						orgIDsToDisable.removeAll(sourceIDs);
						if(orgIDsToDisable.size() != 0){
							Api.AlertTriggersPutAnonymous(orgIDsToDisable, false, VolleyListener.stringNoop);
						}
						if(!sourceIDs.isEmpty()){
							Api.AlertTriggersPutAnonymous(sourceIDs, true, VolleyListener.stringNoop);
						}
						sendBroadcast("BROADCAST_INBOX_CHANGED");
						break;
					case MENUS:
						clearUpdatedTime(Resource.CAFETERIA_MENU_DAYS);
						SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, sourceIDs);
						sendBroadcast("BROADCAST_MENUS_CHANGED");
						break;
					case CALENDAR:
						clearUpdatedTime(Resource.CALENDAR_EVENTS);
						SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", sourceIDs);
						sendBroadcast("BROADCAST_CALENDAR_CHANGED");
						break;
					case CAFETERIA:
						// Cafeteria calendars use the "_CAFETERIA" key variant and their own
						// timestamp, but share the calendar broadcast with regular calendars.
						clearUpdatedTime(Resource.CALENDAR_EVENTS, "CAFETERIA");
						SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA", sourceIDs);
						sendBroadcast("BROADCAST_CALENDAR_CHANGED");
						break;
					case NEWS:
						PLUtil.clearUpdatedTime(PLUtil.Resource.FEED_ENTRY_IDS, MashName(Constants.MASH_ID_NEWS));
						SettingsManager.setIntegerSet(Setting.NewsSelected, sourceIDs);
						sendBroadcast("BROADCAST_NEWS_CHANGED");
						break;
					case SPORTS:
						PLUtil.clearUpdatedTime(PLUtil.Resource.FEED_ENTRY_IDS, MashName(Constants.MASH_ID_SPORTS));
						SettingsManager.setIntegerSet(Setting.SportsSelected, sourceIDs);
						sendBroadcast("BROADCAST_SPORTS_CHANGED");
						break;
					// Marketplace and flyer selections clear no timestamp; only the setting and
					// broadcast change.
					case MARKETPLACE:
						SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, sourceIDs);
						sendBroadcast("BROADCAST_MARKETPLACE_CHANGED");
						break;
					case FLYERS:
						SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, sourceIDs);
						sendBroadcast("BROADCAST_FLYER_CHANGED");
						break;
					case MEDIA:
						clearUpdatedTime(Resource.COMMUNITY_MEDIA);
						SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, sourceIDs);
						sendBroadcast("BROADCAST_MEDIA_CHANGED");
						break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			callback.onPostExecute(aVoid);
		}
	}
}
