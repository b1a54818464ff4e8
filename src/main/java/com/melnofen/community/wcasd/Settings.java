/*
 * Builds the settings screen as a RecyclerView list of SettingRow entries, choosing rows in
 * onCreate from the app type, login state and the "fromInbox" extra, then fills in the language
 * name and alert triggers from two background tasks. Every tap goes through onItemSelected, which
 * dispatches on the tapped row's view ID to a dialog, an intent or an alert toggle. Alert triggers
 * are kept as JSONObjects in alertTriggers, keyed by alertType. Toggles and threshold picks change
 * those objects in place, then UpdateTrigger saves the whole map and sends the changed trigger to
 * the API. SettingsAdapter keeps a SparseArray from row ID to row next to its row list, so rows
 * can be found, inserted after or removed by ID.
 */
package com.melnofen.community.wcasd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.innovattic.font.FontEditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.UserDeliveryPreferences;
import net.dorrilin.common.util.Function;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for managing app settings.
 */
public class Settings extends PLRecyclerViewActivity
{
   /**
    * Both links end with the running package name. rateThisApp tries MARKET_LINK first and opens
    * PLAY_STORE_LINK in a browser only when nothing handles the market scheme. These static fields
    * are computed when the class loads, so PLApplication.getContext() must already return a
    * context by then.
    */
   private static final String MARKET_LINK = "market://details?id=" + PLApplication.getContext().getPackageName();
   private static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=" + PLApplication.getContext().getPackageName();

   /**
    * Assigned in onCreate before any method that reads it can run, including setLanguageName,
    * getLanguageName and both background tasks' UI callbacks.
    */
   private SettingsAdapter adapter;
   /**
    * Filled by FetchAlertTriggers with each trigger keyed by its "alertType" string. Toggles and
    * threshold dialogs change these same objects, and UpdateTrigger serializes them. An alert type
    * missing from this map never gets a row.
    */
   private Map<String, JSONObject> alertTriggers = new HashMap<>();
   /**
    * Kept only so onDestroy can cancel the task. It stays null when the user is not logged in or
    * the app is the parent app.
    */
   private FetchAlertTriggers fetchTriggers;
   /**
    * Kept only so onDestroy can cancel the task. It stays null in the parent app, where onCreate
    * never starts it.
    */
   private FetchLanguages fetchLanguages;
   /**
    * Each entry has "id" and "name" keys. The list stays empty until FetchLanguages swaps in a
    * filled list, and changeLanguage reads an empty list as "not loaded".
    */
   private List<Map> languages = new ArrayList<>();
   /**
    * Share text for event notes. onCreate sets it only when at least one note exists, which is
    * also the only case in which the notes row that calls sendNotes is added.
    */
   private String notes;
   /**
    * Position the alerts header takes in the list. It stays 0 when no row comes before that
    * header, and the message dialog's OK handler then skips scrolling.
    */
   private int scrollToRow = 0;
   /**
    * Counts version-row taps toward the hidden five-tap menu in versionTapped.
    */
   private int versionTappedCount = 0;

   /**
    * Displays a confirmation dialog box to the user asking if they really want to change districts.  If yes is tapped,
    * broadcasts the change district request and closes the current activity.
    */
   public void changeDistrict() {
      PLUtil.getAlertDialogBuilder(Settings.this)
            .setTitle(R.string.are_you_sure)
            .setMessage(R.string.Are_you_sure_you_want_change_districts)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  PLUtil.analyticsTrackEvent(Settings.this, "Change district");
                  // Only the "yes" button gets here. The broadcast carries the request to the rest
                  // of the app, and this screen just closes itself.
                  PLUtil.sendBroadcast("BROADCAST_CHANGE_DISTRICT");
                  finish();
               }
            })
            .setNegativeButton(android.R.string.no, null)
            .show();
   }

   /**
    * Displays the list of available translation languages to the user and saves their selection.
    */
   @SuppressWarnings("deprecation")
   public void changeLanguage() {
      // The list is still empty if FetchLanguages is running or if its fetch failed.
      if (this.languages.size() == 0) {
         // translations not yet loaded
         CharSequence currentLanguageName = this.getLanguageName();
         // The row shows the loading text only while a fetch is in progress, and
         // FetchLanguages.onPostExecute replaces it when the fetch ends. So a tap during loading
         // does nothing, while a tap after a failed fetch shows the error. A null name means there
         // is no translation row at all, as in the inbox or parent-app layouts, and then nothing
         // is shown.
         if (currentLanguageName != null && !currentLanguageName.toString().equals(this.getString(R.string.loading))) {
            PLUtil.getAlertDialogBuilder(this)
                  .setMessage(R.string.error_occurred)
                  .setPositiveButton(android.R.string.ok, null)
                  .show();
         }
      } else {
         // Captured before the dialog opens so the click handler can use the device language code
         // when no language has been saved yet.
         final Locale curLocale = PLApplication.getContext().getResources().getConfiguration().locale;

         // collect the language names to show in the list
         List<String> languageNames = new ArrayList<>();
         // Names are added in list order, so the index the dialog passes back (item) points to the
         // same entry in languages.
         for (Map map : this.languages) {
            languageNames.add((String) map.get("name"));
         }

         AlertDialog.Builder builder = PLUtil.getAlertDialogBuilder(this);
         builder.setTitle(this.getString(R.string.Select_language))
               .setItems(languageNames.toArray(new String[languageNames.size()]), new DialogInterface.OnClickListener() {

                  public void onClick(final DialogInterface dialog, final int item) {
                     // With nothing saved, the device language code stands in as the old ID.
                     // Picking the language the device already uses is then not treated as a
                     // change, and no caches are cleared.
                     String oldLanguageID = SettingsManager.getString(Setting.SelectedLanguageID, "");
                     if (!PLUtil.validateString(oldLanguageID)) {
                        oldLanguageID = curLocale.getLanguage();
                     }
                     Map selectedLanguage = languages.get(item);
                     final String newLanguageID = (String) selectedLanguage.get("id");
                     // Both the ID and the name are saved before the comparison, so even an
                     // unchanged pick rewrites them.
                     SettingsManager.setString(Setting.SelectedLanguageID, newLanguageID);
                     SettingsManager.setString(Setting.SelectedLanguageName, (String) selectedLanguage.get("name"));

                     // Only a real change clears cached data and closes the screen. Picking the
                     // current language only dismisses the dialog.
                     if (!oldLanguageID.equals(newLanguageID)) {
                        // the language actually changed...
                        String newLanguageName = Settings.this.setLanguageName();
                        PLUtil.analyticsTrackEvent(Settings.this, "Auto translate", newLanguageName);

                        // clear out all of the cached web services results, since they were all in the old language...
                        DatabaseUtil.clearDatabase();
                        // The cached home screen file, the stored update times and the home-info
                        // request markers are dropped too, so the next requests fetch fresh data
                        // in the new language.
                        PLApplication.getContext().deleteFile("home_screen.json");
                        PLUtil.clearUpdatedTimes();
                        SettingsManager.delete(Setting.LastHomeInfoRequestDateTime);
                        SettingsManager.delete(Setting.MarqueeEntryIDs);
                        SettingsManager.delete(Setting.RequestedHomeInfoAfterLoggingIn);

                        // request the list of selected sources again
                        SettingsManager.setBoolean(Setting.ReturnSelectedSources, true);

                        // notify the app of the locale change
                        PLUtil.sendBroadcast("PL_LOCALE_CHANGE");
                        // The screen closes only after every cache is cleared and the broadcast is
                        // sent.
                        finish();
                     }
                  }
               })
               .setNegativeButton(this.getString(R.string.cancel), null)
               .create().show();
      }
   }

   /**
    * Adds the alert trigger rows to the settings list.  Also adds the "edit delivery preferences" row if the user is
    * logged in and has permission to edit their delivery preferences.
    */
   public void displayAlertSettings() {
      // Runs from FetchAlertTriggers.onPostExecute after the loading row is gone. Each row goes in
      // right below the previous one because index is pre-incremented. For example, with the
      // header at 2, delivery preferences lands at 3, Attendance at 4, and so on. The order of the
      // blocks below fixes the order on screen.
      boolean anyAlertsVisible = false;
      int index = this.adapter.indexOfId(R.id.heading_alerts);
      // The delivery-preferences row needs both a login and the "editMyDeliveryPreferences"
      // permission, and it also counts as a visible alert row.
      if (PLUtil.isLoggedIn() && PLUtil.checkPermission("editMyDeliveryPreferences")) {
         anyAlertsVisible = true;
         this.adapter.add(++index, SettingRow.textRow(R.id.edit_delivery_preferences, this.getString(R.string.edit_delivery_preferences)));
      }

      // Each block checks one fixed alertType key. Types absent from the map are skipped, and
      // types in the map that have no block here get no row.
      JSONObject trigger = this.alertTriggers.get("Attendance");
      if (trigger != null) {
         anyAlertsVisible = true;
         // The checkbox starts from the trigger's "mobile" flag, which is false when the key is
         // missing. toggleAlertUpdate later flips this row and that flag together.
         SettingRow row = SettingRow.checkboxRow(R.id.alert_attendance, this.getString(R.string.Attendance), trigger.optBoolean("mobile"));
         this.adapter.add(++index, row);
      }
      trigger = this.alertTriggers.get("MissingAssignment");
      if (trigger != null) {
         anyAlertsVisible = true;
         SettingRow row = SettingRow.checkboxRow(R.id.alert_missing_assignment, this.getString(R.string.Missing_Assignments), trigger.optBoolean("mobile"));
         this.adapter.add(++index, row);
      }
      trigger = this.alertTriggers.get("ClassGradeDropped");
      if (trigger != null) {
         anyAlertsVisible = true;
         boolean selected = trigger.optBoolean("mobile");
         SettingRow row = SettingRow.checkboxRow(R.id.alert_class_grade_dropped, this.getString(R.string.Class_grade_drop), selected);
         this.adapter.add(++index, row);
         // Only ClassGradeDropped, LowAssignmentScore and CafeteriaBalance have a threshold row.
         // It goes directly under its checkbox and only while the alert is enabled;
         // toggleAlertUpdate adds or removes it later.
         if (selected) {
            this.adapter.add(++index, this.getAlertThresholdRow("ClassGradeDropped"));
         }
      }
      trigger = this.alertTriggers.get("LowAssignmentScore");
      if (trigger != null) {
         anyAlertsVisible = true;
         boolean selected = trigger.optBoolean("mobile");
         SettingRow row = SettingRow.checkboxRow(R.id.alert_low_score, this.getString(R.string.Low_score), selected);
         this.adapter.add(++index, row);
         if (selected) {
            this.adapter.add(++index, this.getAlertThresholdRow("LowAssignmentScore"));
         }
      }
      trigger = this.alertTriggers.get("ClassGradeUpdate");
      if (trigger != null) {
         anyAlertsVisible = true;
         SettingRow row = SettingRow.checkboxRow(R.id.alert_class_grade_update, this.getString(R.string.Class_grade_update), trigger.optBoolean("mobile"));
         this.adapter.add(++index, row);
      }
      trigger = this.alertTriggers.get("AssignmentGraded");
      if (trigger != null) {
         anyAlertsVisible = true;
         SettingRow row = SettingRow.checkboxRow(R.id.alert_assignment_graded, this.getString(R.string.Assignment_graded), trigger.optBoolean("mobile"));
         this.adapter.add(++index, row);
      }
      trigger = this.alertTriggers.get("CafeteriaBalance");
      if (trigger != null) {
         anyAlertsVisible = true;
         boolean selected = trigger.optBoolean("mobile");
         SettingRow row = SettingRow.checkboxRow(R.id.alert_cafeteria_balance, this.getString(R.string.Cafeteria_balance), selected);
         this.adapter.add(++index, row);
         if (selected) {
            this.adapter.add(++index, this.getAlertThresholdRow("CafeteriaBalance"));
         }
      }

      // hide the "Alerts" header if there aren't any
      if (!anyAlertsVisible) {
         // Without any alert rows the header would stand alone, so it is removed by ID.
         this.adapter.removeRowById(R.id.heading_alerts);
      }
   }

   /**
    * Opens the delivery preferences screen for the current user.
    */
   public void editDeliverySettings() {
      Intent i = new Intent(this, UserDeliveryPreferences.class);
      // The account ID is passed as an Integer extra under "accountID".
      i.putExtra("accountID", PLUtil.<Integer>getMyAccountID());
      this.startActivity(i);
   }

   /**
    * Opens the SourceSelection Activity to allow the user to add schools to be included in the activity stream and
    * inbox.
    */
   public void followSchools() {
      Intent i = new Intent(this, SourceSelection.class);
      // Opened from the inbox, only the NOTIFICATIONS source type is offered; otherwise every
      // SourceType constant is passed by name.
      if (this.getIntent().hasExtra("fromInbox")) {
         i.putStringArrayListExtra("types", PLUtil.enumNames(SourceSelection.SourceType.NOTIFICATIONS));
      } else {
         i.putStringArrayListExtra("types", PLUtil.enumNames(SourceSelection.SourceType.class));
      }
      // The title reuses the follow-row text, with the organization label lower-cased.
      i.putExtra("title", this.getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase()));
      this.startActivity(i);
   }

   @Override
   protected String getAnalyticsViewTitle() {
      return "Settings";
   }

   /**
    * Returns the language name currently displayed to the user in the settings list.
    *
    * @return the language name currently displayed in the settings list.
    */
   @Nullable
   public CharSequence getLanguageName() {
      // Returns null when the screen has no translation row, which happens in the parent app or
      // when opened from the inbox.
      SettingRow row = this.adapter.getRowById(R.id.translation);
      return row != null ? row.getDetailText() : null;
   }

   /**
    * Displays a confirmation dialog box asking user if they truly want to log out and if yes is clicked broadcasts a
    * log out request and closes the current activity.
    */
   public void logout() {
      PLUtil.getAlertDialogBuilder(Settings.this)
            .setTitle(R.string.are_you_sure)
            .setMessage(R.string.Are_you_sure_you_want_to_log_out)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  PLUtil.analyticsTrackEvent(Settings.this, "Log out");
                  PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
                  finish();
               }
            })
            .setNegativeButton(android.R.string.no, null)
            .show();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The loading state covers only the synchronous building of rows below. It is turned off
      // right after the adapter is set, before either background task finishes.
      this.showLoading(true);

      boolean fromInbox = this.getIntent().hasExtra("fromInbox");
      boolean isParentApp = PLUtil.isParentApp();

      // Rows are shown in the order they are added here. Later inserts and removals go through the
      // adapter by row ID.
      List<SettingRow> rows = new ArrayList<>();

      // The parent app gets none of the follow, setup-wizard, alerts, translation or misc-header
      // rows, and it starts no background task.
      if (!isParentApp) {
         if (PLUtil.isPublicInfoEnabled()) {
            rows.add(SettingRow.textRow(R.id.follow_schools, this.getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase())));
         }
         if (PLUtil.isDeveloperMode()) {
            rows.add(SettingRow.textRow(R.id.setup_wizard, this.getString(R.string.Setup_Wizard)));
         }

         if (PLUtil.isLoggedIn()) {
            if (this.getIntent().hasExtra("alertMessage")) {
               // rows.size() is the position the alerts header is about to take. The dialog's OK
               // handler scrolls there once the message is dismissed.
               this.scrollToRow = rows.size();

               // show the passed message, then scroll to the alerts section
               PLUtil.getAlertDialogBuilder(this)
                     .setMessage(this.getIntent().getStringExtra("alertMessage"))
                     .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                           // listView comes from the superclass. Position 0 is already at the top,
                           // so no scroll is needed when the alerts header is the first row.
                           if (scrollToRow != 0) {
                              listView.smoothScrollToPosition(scrollToRow);
                              adapter.notifyDataSetChanged();
                           }
                        }
                     })
                     .show();
            }

            rows.add(SettingRow.headerRow(R.id.heading_alerts, this.getString(R.string.Alerts)));
            // Placeholder shown until FetchAlertTriggers.onPostExecute removes it by ID and puts
            // either the alert rows or an error row under the header.
            rows.add(SettingRow.loadingRow(R.id.loading, this.getString(R.string.loading)));
         }
      }

      // Opened from the inbox, the screen shows only the rows added above: follow schools, setup
      // wizard and alerts.
      if (!fromInbox) {
         if (!isParentApp) {
            rows.add(SettingRow.headerRow(R.id.heading_translation, this.getString(R.string.Auto_translate)));
            // The detail starts empty. setLanguageName fills it later in onCreate, and
            // FetchLanguages updates it again.
            rows.add(SettingRow.detailRow(R.id.translation, this.getString(R.string.Select_language), ""));

            rows.add(SettingRow.headerRow(R.id.heading_misc, this.getString(R.string.misc)));
         }

         if (PLUtil.isLoggedIn()) {
            // The logout row shows the current login ID as its detail text.
            rows.add(SettingRow.detailRow(R.id.logout, this.getString(R.string.Log_out), PLUtil.<String>getLoginID()));
         }

         if (!PLUtil.isBranded()) {
            rows.add(SettingRow.textRow(R.id.change_district, this.getString(R.string.change_district)));
         }

         int numNotes = PLUtil.getEventNotesCount();
         // The notes share text is built once here. A note count of 0 adds no row and leaves notes
         // null.
         if (numNotes > 0) {
            this.notes = PLUtil.getEventNotesShareString();
            rows.add(SettingRow.detailRow(R.id.notes, this.getString(R.string.Send_my_event_notes), this.getString(R.string.placeholder_notes, numNotes)));
         }

         rows.add(SettingRow.textDrawableRow(R.id.rate_app, this.getString(R.string.Rate_this_app), R.drawable.star_bar));
         rows.add(SettingRow.textDrawableRow(R.id.share_app, this.getString(R.string.Share_this_app), R.drawable.ic_menu_share_dark));
         rows.add(SettingRow.textDrawableRow(R.id.manage_app, this.getString(R.string.Manage_App), R.drawable.ic_menu_edit_dark));
         rows.add(SettingRow.versionRow(R.id.version, PLUtil.getFormattedVersionString()));
      }

      // The adapter indexes every row by its ID when it is built, so the ID lookups used later
      // work from the start.
      this.adapter = new SettingsAdapter(rows);
      this.setAdapter(this.adapter);

      this.showLoading(false);

      if (!isParentApp) {
         // Without a network connection the error dialog cannot be closed by touching outside it.
         // Any dismissal, whether OK or back, closes the whole screen. The background tasks below
         // are still started.
         if (!PLUtil.isNetworkOn()) {
            final Dialog dlg = PLUtil.getAlertDialogBuilder(this)
                  .setTitle(R.string.error)
                  .setMessage(this.getString(R.string.settings_not_available_without_internet))
                  .setNeutralButton(R.string.ok, null)
                  .show();
            dlg.setCanceledOnTouchOutside(false);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss(DialogInterface dialog) {
                  finish();
               }
            });
         }

         // Shows the saved language name, or the device language, straight away, before any
         // fetched list arrives.
         this.setLanguageName();
         this.fetchLanguages = new FetchLanguages();
         // Runs FetchLanguages on the pool that PLUtil.executePooledAsyncTask provides.
         PLUtil.executePooledAsyncTask(this.fetchLanguages);

         // Triggers are fetched only when logged in, which is also the only case in which the
         // alerts header and loading row exist.
         if (PLUtil.isLoggedIn()) {
            this.fetchTriggers = new FetchAlertTriggers();
            PLUtil.executePooledAsyncTask(this.fetchTriggers);
         }
      }
   }

   @Override protected void onDestroy() {
      // cancel(false) does not interrupt work already running, but a cancelled AsyncTask calls
      // onCancelled instead of onPostExecute, so the adapter is not updated after the screen is
      // destroyed.
      if (this.fetchTriggers != null) {
         this.fetchTriggers.cancel(false);
      }
      if (this.fetchLanguages != null) {
         this.fetchLanguages.cancel(false);
      }
      super.onDestroy();
   }

   @Override public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID) {
      // The switch uses the row's view ID, not its position, because inserted threshold and alert
      // rows move positions. The third argument to toggleAlertUpdate is the ID of that alert's
      // threshold row, or 0 when it has none. IDs with no case, such as headers, loading or error
      // rows, do nothing.
      SettingRow row = this.adapter.getRow(index);
      switch (row.getId()) {
         case R.id.alert_assignment_graded:
            this.toggleAlertUpdate(R.id.alert_assignment_graded, "AssignmentGraded", 0);
            break;
         case R.id.alert_attendance:
            this.toggleAlertUpdate(R.id.alert_attendance, "Attendance", 0);
            break;
         case R.id.alert_cafeteria_balance:
            this.toggleAlertUpdate(R.id.alert_cafeteria_balance, "CafeteriaBalance", R.id.alert_threshold_cb);
            break;
         case R.id.alert_class_grade_dropped:
            this.toggleAlertUpdate(R.id.alert_class_grade_dropped, "ClassGradeDropped", R.id.alert_threshold_cgd);
            break;
         case R.id.alert_class_grade_update:
            this.toggleAlertUpdate(R.id.alert_class_grade_update, "ClassGradeUpdate", 0);
            break;
         case R.id.alert_low_score:
            this.toggleAlertUpdate(R.id.alert_low_score, "LowAssignmentScore", R.id.alert_threshold_ls);
            break;
         case R.id.alert_missing_assignment:
            this.toggleAlertUpdate(R.id.alert_missing_assignment, "MissingAssignment", 0);
            break;
         case R.id.alert_threshold_cb:
            this.setCafeteriaBalanceThreshold();
            break;
         case R.id.alert_threshold_cgd:
            this.setClassGradeDropThreshold();
            break;
         case R.id.alert_threshold_ls:
            this.setLowScoreThreshold();
            break;
         case R.id.change_district:
            this.changeDistrict();
            break;
         case R.id.edit_delivery_preferences:
            this.editDeliverySettings();
            break;
         case R.id.follow_schools:
            this.followSchools();
            break;
         case R.id.logout:
            this.logout();
            break;
         case R.id.manage_app:
            this.openDeviceSettings();
            break;
         case R.id.rate_app:
            this.rateThisApp();
            break;
         case R.id.setup_wizard:
            this.startSetupWizard();
            break;
         case R.id.share_app:
            this.shareThisApp();
            break;
         case R.id.translation:
            this.changeLanguage();
            break;
         case R.id.version:
            this.versionTapped();
            break;
         case R.id.notes:
            this.sendNotes();
            break;
      }
   }

   /**
    * Opens the application details page on the device settings.
    */
   public void openDeviceSettings() {
      String packageName = PLApplication.getContext().getPackageName();
      // The action string is the platform's application-details settings action. The "package:"
      // URI selects this app's page.
      Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
      i.setData(Uri.parse("package:" + packageName));
      this.startActivity(i);
   }

   /**
    * Opens the Google Play store or prompts the user for which app they want to open to current app's details page.
    */
   public void rateThisApp() {
      PLUtil.analyticsTrackEvent(this, "Rate this app");
      try {
         // When no installed app handles the market scheme, startActivity throws
         // ActivityNotFoundException and the https link is tried instead.
         Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK));
         startActivity(i);
      } catch (ActivityNotFoundException e) {
         Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_LINK));
         startActivity(i);
      }
   }

   /**
    * Shows the items as a pick list. The row keeps the label exactly as picked, while the trigger
    * stores thresholdFunc's output, or the raw label when thresholdFunc is null. For example,
    * picking "$5" shows "$5" on the row and stores "5" under "threshold". The trigger is then sent
    * by UpdateTrigger.
    */
   public void selectAlertThreshold(final JSONObject trigger, @StringRes int title, final String[] items, final @IdRes int thresholdResID, final Function<String, String> thresholdFunc) {
      PLUtil.getAlertDialogBuilder(this)
            .setTitle(title)
            .setNegativeButton(android.R.string.cancel, null)
            .setItems(items, new DialogInterface.OnClickListener() {
               public void onClick(final DialogInterface dialog, final int item) {
                  try {
                     String threshold = items[item];
                     // The row is updated before the label is converted, so the on-screen text
                     // keeps its symbol.
                     setThreshold(thresholdResID, threshold);
                     if (thresholdFunc != null) {
                        threshold = thresholdFunc.apply(threshold);
                     }
                     trigger.put("threshold", threshold);
                  } catch (JSONException e) {
                     PLLog.error("Error saving threshold", e);
                  }
                  // Runs after the try block as well when put failed, so the trigger is sent in
                  // whatever state it was left.
                  PLUtil.execute(new UpdateTrigger(trigger));
               }
            }).show();
   }

   /**
    * Shares the user's event notes as plain text through an app chosen by the user.
    */
   public void sendNotes() {
      PLUtil.analyticsTrackEvent(this, "Share notes");

      Intent i = new Intent(Intent.ACTION_SEND);
      i.setType("text/plain");

      // On Lollipop and later the share target opens as its own document in recents. Older
      // versions use the deprecated flag that clears it when the task is reset. setFlags replaces
      // any flags set before.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         i.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
      } else {
         //noinspection deprecation
         i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      }

      // notes was built in onCreate, and the row that calls this method exists only when notes was
      // set.
      i.putExtra(Intent.EXTRA_TEXT, this.notes);
      this.startActivity(Intent.createChooser(i, this.getString(R.string.Send_using)));
   }

   public void setCafeteriaBalanceThreshold() {
      final JSONObject trigger = this.alertTriggers.get("CafeteriaBalance");
      // The labels carry a "$" that the function below strips before storing, so "$10" is stored
      // as "10". getAlertThresholdRow adds the "$" back for display.
      final String[] thresholds = {"$0", "$1", "$2", "$5", "$10", "$20"};
      this.selectAlertThreshold(trigger, R.string.Balance_drops_below, thresholds, R.id.alert_threshold_cb, new Function<String, String>() {
         @Override @Nullable public String apply(@Nullable final String input) {
            return input != null ? input.replace("$", "") : null;
         }
      });
   }

   public void setClassGradeDropThreshold() {
      final JSONObject trigger = this.alertTriggers.get("ClassGradeDropped");
      // The grade choices come from the trigger's own "thresholds" array and are stored unchanged,
      // since no function is passed.
      List<String> thresholds = PLUtil.stringListFromJSONArray(trigger.optJSONArray("thresholds"));
      final String[] items = thresholds.toArray(new String[thresholds.size()]);
      this.selectAlertThreshold(trigger, R.string.threshold_grade, items, R.id.alert_threshold_cgd, null);
   }

   /**
    * Determines the language name to display in the settings list by either fetching the currently-saved language name,
    * or using the system's default locale (i.e. when the app is launched for the first time and no language has been
    * saved from the translation list screen).  Displays and returns the determined language name.
    *
    * @return the determined language name to display in the settings list.
    */
   public String setLanguageName() {
      // A saved name always wins. An empty one falls back to the default locale's language name,
      // written in that same locale's language.
      String languageName = SettingsManager.getString(Setting.SelectedLanguageName, "");
      if (languageName.length() == 0) {
         Locale currentLocale = Locale.getDefault();
         languageName = currentLocale.getDisplayLanguage();
      }

      // The row is updated only when the translation row exists (index is not -1), but the name is
      // returned either way.
      int index = this.adapter.indexOfId(R.id.translation);
      if (index != -1) {
         SettingRow row = this.adapter.getRow(index);
         row.setDetailText(languageName);
         this.adapter.notifyItemChanged(index);
      }

      return languageName;
   }

   public void setLowScoreThreshold() {
      final JSONObject trigger = this.alertTriggers.get("LowAssignmentScore");
      List<String> thresholds = new ArrayList<>();
      // Counts down from 100 to 50 inclusive, giving 51 labels from "100%" to "50%". Picking "75%"
      // stores "75", and getAlertThresholdRow appends the "%" again.
      for (int i = 100; i > 49; i--) {
         thresholds.add(i + "%");
      }
      final String[] items = thresholds.toArray(new String[thresholds.size()]);
      this.selectAlertThreshold(trigger, R.string.threshold_score, items, R.id.alert_threshold_ls, new Function<String, String>() {
         @Override @Nullable public String apply(@Nullable final String input) {
            return input != null ? input.replace("%", "") : null;
         }
      });
   }

   private void setThreshold(@IdRes final int rowID, final CharSequence value) {
      // Does nothing when no row with that ID is in the list.
      SettingRow row = Settings.this.adapter.getRowById(rowID);
      if (row != null) {
         row.setThreshold(value);
         Settings.this.adapter.notifyItemChanged(Settings.this.adapter.indexOfId(rowID));
      }
   }

   /**
    * Displays the share intent chooser to allow the user to share the current app.
    */
   public void shareThisApp() {
      PLUtil.analyticsTrackEvent(this, "Share this app");
      // PLUtil builds the share intent, and it is wrapped in a chooser so the user picks the
      // target app.
      Intent i = PLUtil.createShareIntent(this);
      this.startActivity(Intent.createChooser(i, this.getString(R.string.Share_using)));
   }

   public void startSetupWizard() {
      Intent intent = new Intent(Settings.this, SetupWizard.class);
      Settings.this.startActivity(intent);
   }

   /**
    * Updates the row for the specified alertTriggers (based on the resID), updates the persisted trigger settings,
    * and makes a call to the api backend to send the updated setting.
    *
    * @param alertResID  ID of the trigger to update.
    * @param triggerName Name of the trigger to update.
    * @param enabledView ID of the threshold row shown while the trigger is enabled, or 0 if there is none.
    * @return true if the selected trigger is enabled; false otherwise.
    */
   public boolean toggleAlertUpdate(@IdRes int alertResID, String triggerName, @IdRes int enabledView) {
      // The checkbox row and the trigger's "mobile" flag are flipped separately. They stay in step
      // because displayAlertSettings built the checkbox from that same flag.
      int index = this.adapter.indexOfId(alertResID);
      SettingRow alertRow = this.adapter.getRow(index);
      alertRow.toggleChecked();
      this.adapter.notifyItemChanged(index);

      JSONObject trigger = this.alertTriggers.get(triggerName);
      // A missing "mobile" key reads as false, so the first toggle turns such a trigger on.
      boolean enabled = !trigger.optBoolean("mobile");
      try {
         trigger.put("mobile", enabled);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      // A threshold row ID of 0 means the alert has no threshold row, so only the checkbox
      // changes.
      if (enabledView != 0) {
         if (enabled) {
            // The threshold row is built from the trigger's current "threshold" and placed
            // directly under the alert row.
            this.adapter.addRowAfterId(this.getAlertThresholdRow(triggerName), alertResID);
         } else {
            this.adapter.removeRowById(enabledView);
         }
      }
      // The changed trigger is sent through PLUtil.execute. The returned state is ignored by
      // onItemSelected.
      PLUtil.execute(new UpdateTrigger(trigger));

      return enabled;
   }

   /**
    * Shows a dialog box to the user to modify local cache settings and enable or disable developer mode when the version
    * info is tapped five times in a row.
    */
   public void versionTapped() {
      // The counter goes up only on version taps and resets only when it reaches five. So any five
      // version taps during the screen's lifetime open the menu, even with other rows tapped in
      // between.
      this.versionTappedCount++;
      if (this.versionTappedCount == 5) {
         this.versionTappedCount = 0;

         String developerModeItem = PLUtil.isDeveloperMode() ? "Disable developer mode" : "Enable developer mode";
         new AlertDialog.Builder(this).setTitle("Misc")
               .setNegativeButton(android.R.string.cancel, null)
               .setItems(new String[]{"Change cache time", developerModeItem}, new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, final int item) {
                     if (item == 0) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);
                        alert.setTitle("Enter cache time in seconds");
                        // Shows the stored override in seconds, or "Default" when none is stored.
                        alert.setMessage("Current: " + (SettingsManager.exists(Setting.OverriddenStaleThreshold) ? SettingsManager.getInteger(Setting.OverriddenStaleThreshold, -1) : "Default"));

                        final EditText input = new FontEditText(Settings.this);
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        alert.setView(input);

                        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                              String value = input.getText().toString();
                              // A non-empty entry is saved as the override. An empty entry, like
                              // the "Default" button, deletes it.
                              if (PLUtil.validateString(value)) {
                                 SettingsManager.setInteger(Setting.OverriddenStaleThreshold, Integer.parseInt(value));
                              } else {
                                 SettingsManager.delete(Setting.OverriddenStaleThreshold);
                              }
                           }
                        });

                        alert.setNegativeButton(android.R.string.cancel, null);
                        alert.setNeutralButton("Default", new DialogInterface.OnClickListener() {
                           @Override public void onClick(final DialogInterface dialogInterface, final int i) {
                              SettingsManager.delete(Setting.OverriddenStaleThreshold);
                           }
                        });
                        alert.show();
                     } else if (item == 1) {
                        // Flips developer mode. The setup-wizard row depends on it only when
                        // onCreate next builds the list.
                        PLUtil.setDeveloperMode(!PLUtil.isDeveloperMode());
                     }
                  }
               }).show();
      }
   }

   /**
    * Returns null for alert types other than the three with thresholds, or when no trigger of that
    * type is loaded. The stored value is formatted for display: for example, "70" becomes "70%"
    * for a low score and "5" becomes "$5" for a balance, while a grade is shown as stored.
    */
   private SettingRow getAlertThresholdRow(String alertType) {
      SettingRow row = null;
      JSONObject trigger = this.alertTriggers.get(alertType);
      if (trigger != null) {
         switch (alertType) {
            case "ClassGradeDropped":
               row = SettingRow.thresholdRow(R.id.alert_threshold_cgd, this.getString(R.string.Grade_drops_below), trigger.optString("threshold"));
               break;
            case "LowAssignmentScore":
               row = SettingRow.thresholdRow(R.id.alert_threshold_ls, this.getString(R.string.Assignment_score_below), trigger.optString("threshold") + "%");
               break;
            case "CafeteriaBalance":
               row = SettingRow.thresholdRow(R.id.alert_threshold_cb, this.getString(R.string.Balance_drops_below), "$" + trigger.optString("threshold"));
               break;
         }
      }
      return row;
   }

   /**
    * Async tasks that retrieves/loads the alert triggers for the current user and district.  If the user is not logged in,
    * this is never executed.
    */
   private class FetchAlertTriggers extends AsyncTask<Void, Void, Boolean> {
      @Override
      protected Boolean doInBackground(Void... args) {
         // A stale resource is always fetched. Otherwise the saved array is used, with a fetch
         // only when nothing is saved. saved points at the stored array, and the reference check
         // below relies on that. An interrupted or failed fetch returns false, which leads to the
         // error row.
         JSONArray triggers;
         JSONArray saved = null;
         try {
            // Resource is named in full because the unqualified PLUtil in this file is the class
            // in this package, not the one that defines Resource.
            if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS)) {
               triggers = Api.AlertTriggersGet(new VolleyFuture<JSONArray>()).get();
            } else {
               triggers = saved = SettingsManager.getJsonArray(Setting.AlertTriggers);
               if (triggers == null) {
                  triggers = Api.AlertTriggersGet(new VolleyFuture<JSONArray>()).get();
               }
            }
         } catch (InterruptedException | ExecutionException e) {
            return false;
         }

         // Only fetched triggers are saved and timed; the saved copy keeps its own time.
         if (triggers != saved) {
            SettingsManager.setJsonArray(Setting.AlertTriggers, triggers);
            PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS);
         }

         // convert to map of JSONObjects, so access is easier and easier to update...
         for (int i = 0; i < triggers.length(); i++) {
            final JSONObject trigger = triggers.optJSONObject(i);
            // Triggers are keyed by "alertType". A later entry with the same type replaces the
            // earlier one.
            Settings.this.alertTriggers.put(trigger.optString("alertType"), trigger);
         }

         return true;
      }

      @Override protected void onPostExecute(final Boolean success) {
         // The loading row is removed whether or not the fetch succeeded.
         Settings.this.adapter.removeRowById(R.id.loading);
         if (success) {
            Settings.this.displayAlertSettings();
         } else {
            // If the web service call fails, show an error row under the alerts header...
            Settings.this.adapter.addRowAfterId(SettingRow.textRow(R.id.error, Settings.this.getString(R.string.error_loading_alerts)), R.id.heading_alerts);
         }
      }
   }

   /**
    * Async task to retrieve an up-to-date list of supported translation languages.
    */
   private class FetchLanguages extends AsyncTask<Void, Void, Boolean> {
      @Override
      protected Boolean doInBackground(Void... voids) {
         // The cached list is used unless it is missing or stale. publishProgress runs
         // onProgressUpdate on the UI thread, which shows the loading text before the network
         // call. getOrNull yields null on failure, and languages then stays empty.
         JSONArray jLanguages = SettingsManager.getJsonArray(Setting.TranslationLanguages);
         if (jLanguages == null || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.TRANSLATION_LANGUAGES)) {
            this.publishProgress();
            jLanguages = Api.TranslationLanguages(new VolleyFuture<JSONArray>()).getOrNull();
            if (jLanguages == null) {
               return false;
            }
            SettingsManager.setJsonArray(Setting.TranslationLanguages, jLanguages);
            PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.TRANSLATION_LANGUAGES);
         }

         // The list is filled here and then handed over whole, so the UI thread never reads it
         // half filled.
         List<Map> languages = new ArrayList<>();
         for (int i = 0; i < jLanguages.length(); i++) {
            JSONObject jLanguage = jLanguages.optJSONObject(i);
            Map<String, String> language = new HashMap<>();
            // Only "id" and "name" are kept for each language, which are the two keys
            // changeLanguage reads.
            language.put("id", jLanguage.optString("id"));
            language.put("name", jLanguage.optString("name"));
            languages.add(language);
         }
         Settings.this.languages = languages;

         return true;
      }

      @Override
      protected void onPostExecute(Boolean success) {
         // Runs on success and on failure alike and replaces the loading text. changeLanguage
         // relies on this to tell a failed fetch from one still running.
         Settings.this.setLanguageName();
      }

      @Override protected void onProgressUpdate(final Void... values) {
         super.onProgressUpdate(values);
         int index = Settings.this.adapter.indexOfId(R.id.translation);
         if (index != -1) {
            SettingRow row = Settings.this.adapter.getRow(index);
            row.setDetailText(Settings.this.getString(R.string.loading));
            Settings.this.adapter.notifyItemChanged(index);
         }
      }
   }

   /**
    * Runnable handed to PLUtil.execute after a toggle or threshold pick, holding the trigger that
    * changed.
    */
   private class UpdateTrigger implements Runnable {
      JSONObject trigger;

      public UpdateTrigger(final JSONObject trigger) {
         this.trigger = trigger;
      }

      @Override
      public void run() {
         // Rebuilds the saved array from every trigger in the map, in the map's iteration order,
         // so the stored copy matches all in-place changes, not just this one.
         JSONArray triggers = new JSONArray();
         for (JSONObject trigger : Settings.this.alertTriggers.values()) {
            triggers.put(trigger);
         }

         SettingsManager.setJsonArray(Setting.AlertTriggers, triggers);
         PLUtil.analyticsTrackEvent("Alert Settings - " + this.trigger.optString("shortDescription"), "Toggle alert " + (this.trigger.optBoolean("mobile") ? "on" : "off"));
         // The threshold is sent only when the trigger has a "threshold" key and is null
         // otherwise. The fourth argument is null on this call.
         Api.AlertTriggersPut(this.trigger.optString("alertType"), this.trigger.optBoolean("mobile"), this.trigger.has("threshold") ? this.trigger.optString("threshold") : null, null);

         // NewMessage and OrgStatusChange alerts are also sent with the IDs of the followed inbox organizations
         if ("NewMessage".equals(this.trigger.optString("alertType")) || "OrgStatusChange".equals(this.trigger.optString("alertType"))) {
            Api.AlertTriggersPut(this.trigger.optString("alertType"), this.trigger.optBoolean("mobile"), null, PLUtil.newArrayList(SettingsManager.getIntegerSet(Setting.InboxFollowing)));
         }
      }
   }

   /**
    * onCreateViewHolder maps the view-type int back to one of these constants by ordinal.
    */
   private enum RowType {
      HEADER, TEXT, TEXT_IMAGE, CHECKBOX, THRESHOLD, DETAIL, LOADING, VERSION
   }

   /**
    * Every add and remove path updates both the row list and rowIDs. Row IDs must be unique: a
    * second row with the same ID replaces the first in rowIDs, so ID lookups find only the newest.
    */
   private class SettingsAdapter extends PLRecyclerViewAdapter<SettingRow, SettingsViewHolder> {
      private SparseArray<SettingRow> rowIDs = new SparseArray<>();

      public SettingsAdapter(final List<SettingRow> rows) {
         super(rows);
         for (SettingRow row : rows) {
            this.rowIDs.put(row.getId(), row);
         }
      }

      @Override public void add(@NonNull final SettingRow row) {
         super.add(row);
         this.rowIDs.put(row.getId(), row);
         // The row is appended, so its position is the last index, size minus one.
         this.notifyItemInserted(this.rows.size() - 1);
      }

      @Override protected void add(int index, @NonNull final SettingRow row) {
         super.add(index, row);
         this.rowIDs.put(row.getId(), row);
         this.notifyItemInserted(index);
      }

      /**
       * Returns false when the anchor ID is not found, but the row is still appended at the end of
       * the list.
       */
      public boolean addRowAfterId(final SettingRow row, final @IdRes int id) {
         int index = this.indexOfId(id);
         boolean added;
         if (index != -1) {
            this.add(index + 1, row);
            added = true;
         } else {
            this.add(row);
            added = false;
         }
         return added;
      }

      @Nullable
      public SettingRow getRowById(final @IdRes int id) {
         return this.rowIDs.get(id);
      }

      /**
       * Returns -1 when no row is registered under the ID, because the lookup yields null.
       */
      public int indexOfId(final @IdRes int id) {
         SettingRow row = this.getRowById(id);
         return this.rows.indexOf(row);
      }

      @Override public boolean isRowEnabled(final int position) {
         // Only header rows are disabled; every other type reports as enabled.
         return this.getRow(position).type != RowType.HEADER;
      }

      /**
       * Each case uses only the views that SettingsViewHolder bound for that row type. Both are
       * chosen from the same RowType, so they always match.
       */
      @Override public void onBindViewHolder(final SettingsViewHolder holder, final int position) {
         SettingRow row = this.getRow(position);
         switch (row.type) {
            case HEADER:
               holder.text1.setText(row.getHeader());
               break;
            case TEXT:
               holder.text1.setText(row.getText());
               break;
            case TEXT_IMAGE:
               holder.text1.setText(row.getText());
               holder.imageView.setDefaultImageResId(row.getDrawable());
               // A null URL makes Volley's NetworkImageView show the default image resource set on
               // the line above.
               holder.imageView.setImageUrl(null, null);
               break;
            case CHECKBOX:
               holder.checkedTextView.setText(row.getText());
               holder.checkedTextView.setChecked(row.isChecked());
               break;
            case THRESHOLD:
               holder.text1.setText(row.getText());
               holder.text2.setText(row.getThreshold());
               break;
            case DETAIL:
               holder.text1.setText(row.getText());
               holder.text2.setText(row.getDetailText());
               break;
            case LOADING:
               holder.text1.setText(row.getText());
               break;
            case VERSION:
               holder.text1.setText(row.getText());
               break;
         }
      }

      @Override public SettingsViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
         // Each row type gets its own layout. The holder binds the views that layout provides.
         RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);
         LayoutInflater inflater = LayoutInflater.from(parent.getContext());
         SettingsViewHolder holder = null;
         switch (rowType) {
            case HEADER:
               holder = new SettingsViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
               break;
            case TEXT:
               holder = new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), rowType);
               break;
            case TEXT_IMAGE:
               holder = new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightimage, parent, false), rowType);
               break;
            case CHECKBOX:
               holder = new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_checkable_right, parent, false), rowType);
               break;
            case THRESHOLD:
               holder = new SettingsViewHolder(inflater.inflate(R.layout.settings_threshold_row, parent, false), rowType);
               break;
            case DETAIL:
               holder = new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), rowType);
               break;
            case LOADING:
               holder = new SettingsViewHolder(inflater.inflate(R.layout.list_row_loading, parent, false), rowType);
               break;
            case VERSION:
               holder = new SettingsViewHolder(inflater.inflate(R.layout.list_row_centered_wrap, parent, false), rowType);
               break;
         }
         return holder;
      }

      @Override public boolean remove(final SettingRow row) {
         // Drops the ID mapping before the list entry, so rowIDs never points at a row that is
         // gone.
         this.rowIDs.remove(row.getId());
         return super.remove(row);
      }

      @Override public boolean removeAll(final Collection<SettingRow> rows) {
         // Clears every row's ID mapping so rowIDs stays in step with the list.
         for (SettingRow row : rows) {
            this.rowIDs.remove(row.getId());
         }
         return super.removeAll(rows);
      }

      /**
       * Removes the row directly from the list and from rowIDs, then notifies the removal at its
       * old position. Returns false with no change when the ID is unknown.
       */
      public boolean removeRowById(final @IdRes int id) {
         boolean removed;
         int index = this.indexOfId(id);
         if (index != -1) {
            this.rows.remove(index);
            this.rowIDs.remove(id);
            this.notifyItemRemoved(index);
            removed = true;
         } else {
            removed = false;
         }
         return removed;
      }
   }

   private class SettingsViewHolder extends PLRecyclerViewHolder {
      TextView text1;
      NetworkImageView imageView;
      CheckedTextView checkedTextView;
      TextView text2;
      final RowType rowType;

      /**
       * Which fields are set depends on rowType, and the rest stay null. For header, text and
       * checkbox layouts the root view is the text view itself.
       */
      SettingsViewHolder(final View itemView, final RowType rowType) {
         super(itemView);
         this.rowType = rowType;
         switch (rowType) {
            case HEADER:
               this.text1 = (TextView) itemView;
               break;
            case TEXT:
               this.text1 = (TextView) itemView;
               break;
            case TEXT_IMAGE:
               this.text1 = (TextView) itemView.findViewById(android.R.id.text1);
               this.imageView = (NetworkImageView) itemView.findViewById(R.id.image);
               break;
            case CHECKBOX:
               this.checkedTextView = (CheckedTextView) itemView;
               break;
            case THRESHOLD:
               this.text1 = (TextView) itemView.findViewById(android.R.id.text1);
               this.text2 = (TextView) itemView.findViewById(R.id.detailText);
               break;
            case DETAIL:
               this.text1 = (TextView) itemView.findViewById(android.R.id.text1);
               this.text2 = (TextView) itemView.findViewById(R.id.detailText);
               break;
            case LOADING:
               this.text1 = (TextView) itemView.findViewById(android.R.id.text1);
               break;
            case VERSION:
               this.text1 = (TextView) itemView.findViewById(android.R.id.text1);
               // The version row gets gray text on a transparent background.
               this.text1.setTextColor(PLUtil.getColor(R.color.pl_gray));
               itemView.setBackgroundColor(PLUtil.getColor(android.R.color.transparent));
               break;
         }
      }

      @Override public boolean shouldDecorate() {
         // Header and version rows never get a divider. Any other row gets one unless the next row
         // is a header or threshold row, so an alert checkbox and its threshold row read as one
         // block. The last row, with no next row, gets a divider.
         boolean decorate = false;
         if (this.rowType != RowType.HEADER && this.rowType != RowType.VERSION) {
            SettingRow nextRow = this.getNextItem(Settings.this.adapter);
            if (nextRow == null || (nextRow.type != RowType.HEADER && nextRow.type != RowType.THRESHOLD)) {
               decorate = true;
            }
         }
         return decorate;
      }
   }

   /**
    * Details on a single row in the settings RecyclerView list.
    */
   private static class SettingRow extends RecyclerViewRow<RowType> {
      /**
       * The View ID of the SettingRow.
       */
      private @IdRes int id;
      /**
       * Detail item for row (detail text, threshold, checkbox value or drawable).
       */
      private Object detail;

      /**
       * data holds the main text, or the header text for headers. detail's type depends on the row
       * type. Each accessor checks the type and returns null, 0 or false instead of casting the
       * wrong object.
       */
      private SettingRow(@IdRes int id, RowType type, Object data) {
         super(type, data);
         this.id = id;
      }

      private SettingRow(@IdRes int id, RowType type, Object data, Object detail) {
         this(id, type, data);
         this.detail = detail;
      }

      public CharSequence getDetailText() {
         return this.type == RowType.DETAIL ? ((CharSequence) this.detail) : null;
      }

      public void setDetailText(CharSequence text) {
         if (this.type == RowType.DETAIL) {
            this.detail = text;
         }
      }

      @DrawableRes public int getDrawable() {
         // detail is the boxed int from textDrawableRow, unboxed here.
         return this.type == RowType.TEXT_IMAGE ? ((int) this.detail) : 0;
      }

      public CharSequence getHeader() {
         return this.type == RowType.HEADER ? ((CharSequence) this.data) : null;
      }

      public @IdRes int getId() {
         return this.id;
      }

      /**
       * Every type except a header returns data as its text.
       */
      public CharSequence getText() {
         return this.type != RowType.HEADER ? ((CharSequence) this.data) : null;
      }

      /**
       * Unlike the other setters, this one applies to every row type.
       */
      public void setText(CharSequence text) {
         this.data = text;
      }

      public CharSequence getThreshold() {
         return this.type == RowType.THRESHOLD ? ((CharSequence) this.detail) : null;
      }

      public void setThreshold(CharSequence text) {
         if (this.type == RowType.THRESHOLD) {
            this.detail = text;
         }
      }

      public boolean isChecked() {
         // Reports unchecked when the row is not a checkbox or detail is not a Boolean, and
         // toggleChecked below then leaves it unchanged.
         return this.type == RowType.CHECKBOX && this.detail != null && (this.detail instanceof Boolean) ? ((Boolean) this.detail) : false;
      }

      public void toggleChecked() {
         if (this.type == RowType.CHECKBOX && this.detail != null && (this.detail instanceof Boolean)) {
            this.detail = !((Boolean) this.detail);
         }
      }

      public static SettingRow checkboxRow(@IdRes int id, CharSequence text, Boolean checked) {
         return new SettingRow(id, RowType.CHECKBOX, text, checked);
      }

      public static SettingRow detailRow(@IdRes int id, CharSequence text, CharSequence detail) {
         return new SettingRow(id, RowType.DETAIL, text, detail);
      }

      public static SettingRow headerRow(@IdRes int id, CharSequence header) {
         return new SettingRow(id, RowType.HEADER, header);
      }

      public static SettingRow loadingRow(@IdRes int id, @Nullable CharSequence text) {
         // A null text falls back to the app's loading string.
         if (text == null) {
            text = PLApplication.getContext().getString(R.string.loading);
         }
         return new SettingRow(id, RowType.LOADING, text);
      }

      public static SettingRow textDrawableRow(@IdRes int id, CharSequence text, @DrawableRes int drawable) {
         return new SettingRow(id, RowType.TEXT_IMAGE, text, drawable);
      }

      public static SettingRow textRow(@IdRes final int id, CharSequence text) {
         return new SettingRow(id, RowType.TEXT, text);
      }

      public static SettingRow thresholdRow(@IdRes int id, CharSequence text, CharSequence threshold) {
         return new SettingRow(id, RowType.THRESHOLD, text, threshold);
      }

      public static SettingRow versionRow(@IdRes final int id, CharSequence text) {
         return new SettingRow(id, RowType.VERSION, text);
      }
   }
}
