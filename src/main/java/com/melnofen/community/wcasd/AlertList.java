/*
 * Shows one type of alert in a list, marks alerts as viewed, opens the matching detail screen on
 * tap, and reports the number of unviewed alerts back to the calling screen through the activity
 * result. onCreate calls initialize, which reads the intent extras, sets the title and starts
 * LoadAlertsTask. The task blocks on the request off the UI thread, builds the adapter, then
 * installs it on the UI thread and rebuilds the menu. The menu offers delete-all and
 * mark-all-viewed only once rows exist. mUnviewedCount is written by the background load and then
 * changed by taps and menu actions, and each change is sent back with setUnviewedCountResult.
 */
package com.melnofen.community.wcasd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertList extends PLRecyclerViewActivity {
    /**
     * Same code as RESULT_OK, so the plain setResult in initialize and setUnviewedCountResult
     * differ only in whether an intent carrying the count is attached.
     */
    private static final int RESULT_ALERTS_VIEWED = RESULT_OK;

    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private LoadAlertsTask mLoadAlertsTask;
    /**
     * mAlertType serves three roles: it picks the title, it keys the array read from the response,
     * and it keys the count extra in the result intent.
     */
    private String mAlertType, mSectionID, cafeteriaLink;
    private int mStudentPersonID, mOrganizationID,
            mUnviewedCount = -1;  // -1 while the unviewed count is unknown.
    /**
     * mLoadFailed is set only when the request itself fails, not when the JSON cannot be parsed.
     */
    private boolean isCafeteriaBalance, mLoadFailed;
    /**
     * Created on the background thread in doInBackground and stays null until then, which
     * onCreateOptionsMenu allows for.
     */
    private AlertListAdapter mAlertListAdapter;

    @Override
    protected String getAnalyticsViewTitle() {
        String title = "";
        switch (mAlertType) {
            case "ClassGradeUpdate":
                title = "Class grade update";
                break;
            case "AssignmentGraded":
                title = "Assignment update";
                break;
            case "MissingAssignment":
                title = "Missing assignment";
                break;
            case "LowAssignmentScore":
                title = "Low score";
                break;
            case "ClassGradeDropped":
                title = "Class grade drop";
                break;
            case "CafeteriaBalance":
                title = "Cafeteria balance";
                break;
        }

        // For example, "MissingAssignment" gives "Alert List - Missing assignment", and a type not
        // listed above gives "Alert List - ".
        return "Alert List - " + title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Before loading finishes there is no adapter or no rows, so no items are added;
        // onPostExecute calls invalidateOptionsMenu so this runs again after the rows arrive.
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null && adapter.getItemCount() > 0) {
            menu.add(Menu.NONE, R.id.menu_trash, Menu.NONE, R.string.Delete_all_alerts).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(Menu.NONE, R.id.menu_edit, Menu.NONE, R.string.Mark_all_alerts_as_viewed).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts the thread, so a request blocked in get() ends with the
        // InterruptedException handled in doInBackground.
        if (mLoadAlertsTask != null) {
            mLoadAlertsTask.cancel(true);
        }
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
        // getRow hands back the row object the adapter holds, so the put below changes what the
        // next bind of this row shows.
        JSONObject jsonObject = mAlertListAdapter.getRow(position);
        // A row without an id is not marked, but the tap still opens a detail screen below.
        long alertID = jsonObject.optLong("id", -1);
        if (alertID != -1) {
            // Read before the row is marked, so only a row that was unviewed lowers the count.
            boolean wasViewed = jsonObject.optBoolean("viewed", true);
            try {
                jsonObject.put("viewed", true);
            } catch (JSONException ignored) {}

            // The server response is ignored; the local row and count are updated whatever the
            // request's outcome.
            Api.AlertSetViewed(alertID, true, VolleyListener.stringNoop);

            // Keep the unviewed count in step locally.
            if (mUnviewedCount > 0 && !wasViewed) {
                setUnviewedCountResult(--mUnviewedCount);
            }
            mAlertListAdapter.notifyItemChanged(position);
        }

        // For cafeteria alerts, a link from the response's alert detail takes precedence over the
        // account screen.
        if (isCafeteriaBalance) {
            if (PLUtil.validateString(cafeteriaLink)) {
                PLUtil.visitWebsite(cafeteriaLink, this);
            }
            else {
                Intent intent = new Intent(this, AccountInfo.class);
                // optInt gives 0 when the row has no studentAccountID.
                intent.putExtra("accountID", Integer.valueOf(jsonObject.optInt("studentAccountID")));
                startActivity(intent);
            }
        }
        else {
            boolean forAssignment = jsonObject.optBoolean("isAssignment", false);
            if (forAssignment) {
                Intent intent = new Intent(this, AccountAssignment.class);
                // The whole row is passed as a JSON string for the next screen to read.
                intent.putExtra("assignment", jsonObject.toString());
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(this, AccountClass.class);
                intent.putExtra("accountID", Integer.valueOf(jsonObject.optInt("studentAccountID")));
                intent.putExtra("class", jsonObject.toString());
                intent.putExtra("fromAlert", true);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_trash: {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.Confirm_delete_alerts)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes every alert of this type on the server and in the local
                                // stream items, sends -1 as the count under the alert-type key,
                                // and closes the screen.
                                PLUtil.analyticsTrackEvent(AlertList.this, "Delete alert type", mAlertType);
                                Api.AlertTypeDelete(mAlertType, VolleyListener.stringNoop);
                                StreamItem.deleteItemsForAlertType(mAlertType);

                                setUnviewedCountResult(-1);
                                finish();
                            }
                        })
                        .show();

                break;
            }
            case R.id.menu_edit:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.Confirm_mark_alerts_viewed)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the same type, student, section and organization filter the
                                // list was loaded with.
                                Api.AlertsSetViewed(mAlertType, true, mStudentPersonID, mSectionID, mOrganizationID, VolleyListener.stringNoop);

                                mUnviewedCount = 0;
                                setUnviewedCountResult(mUnviewedCount);

                                try {
                                    for (JSONObject row : mAlertListAdapter.getRows()) {
                                        row.put("viewed", true);
                                    }
                                } catch (JSONException ignored) {}
                                // Rebinding every row resets each one to the normal typeface and
                                // read background.
                                mAlertListAdapter.notifyDataSetChanged();
                            }
                        })
                        .show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void initialize() {
        // Missing int extras default to 0, and sectionID may be null; all four values are passed
        // unchanged to the API calls.
        mAlertType = getIntent().getStringExtra("alertType");
        mStudentPersonID = getIntent().getIntExtra("studentPersonID", 0);
        mSectionID = getIntent().getStringExtra("sectionID");
        mOrganizationID = getIntent().getIntExtra("organizationID", 0);

        // Without an alert type nothing is loaded, the title stays unchanged and no result is set.
        if (mAlertType != null) {
            isCafeteriaBalance = "CafeteriaBalance".equals(mAlertType);

            // Title shows the description of the alert type being listed.
            String title = "";
            switch (mAlertType) {
                case "ClassGradeUpdate":
                    title = getString(R.string.alert_description_class_grade_update);
                    break;
                case "AssignmentGraded":
                    title = getString(R.string.alert_description_assignment_graded);
                    break;
                case "MissingAssignment":
                    title = getString(R.string.alert_description_missing_assignment);
                    break;
                case "LowAssignmentScore":
                    title = getString(R.string.alert_description_low_score);
                    break;
                case "ClassGradeDropped":
                    title = getString(R.string.alert_description_class_grade_drop);
                    break;
                case "CafeteriaBalance":
                    title = getString(R.string.alert_description_cafeteria_balance);
                    break;
            }
            setTitle(title);

            mLoadAlertsTask = new LoadAlertsTask();
            PLUtil.executeSerialAsyncTask(mLoadAlertsTask);

            // Report that alerts may have been viewed, even before the count is known.
            setResult(RESULT_ALERTS_VIEWED);
        }
    }

    /**
     * Fields written in doInBackground (adapter, link, count, failure flag) are read in
     * onPostExecute, which AsyncTask runs on the UI thread after doInBackground returns.
     */
    private class LoadAlertsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any failure, whether interruption, a request error or malformed JSON, still leaves
            // an adapter, holding whatever rows were parsed before the failure, possibly none; a
            // failed request also puts an error in the empty list's text.
            ArrayList<JSONObject> rows = new ArrayList<>();
            // The VolleyFuture acts as the request's listener, so get() below blocks this
            // background thread until a response or an error arrives.
            ApiJsonObjectRequest request = Api.AlertsGet(mAlertType, mStudentPersonID, mSectionID, mOrganizationID, new VolleyFuture<JSONObject>());
            try {
                JSONObject response = request.get();

                try {
                    // The rows sit under "alerts" in an array named by the alert type; a missing
                    // key throws and leaves the rows empty.
                    JSONArray alerts = response.getJSONObject("alerts").getJSONArray(mAlertType);

                    for (int i = 0; i < alerts.length(); i++) {
                        JSONObject alert = alerts.getJSONObject(i);
                        rows.add(alert);
                    }

                    // Read after the rows so that a missing "alertDetail" still keeps the parsed
                    // rows; in that case cafeteriaLink and mUnviewedCount keep their earlier
                    // values.
                    JSONObject alertDetail = response.getJSONArray("alertDetail").getJSONObject(0);
                    cafeteriaLink = alertDetail.optString("cafeteriaLink", null);
                    // -1 when the key is absent, which onPostExecute treats as unknown and does
                    // not report.
                    mUnviewedCount = alertDetail.optInt("unviewedCount", -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (final InterruptedException | ExecutionException e) {
                PLLog.error("Error retrieving alerts", e);
                mLoadFailed = true;
            }

            mAlertListAdapter = new AlertListAdapter(rows);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A known count replaces the data-less result set in initialize, for example 4
            // unviewed alerts are sent back under the alert-type key.
            if (mUnviewedCount != -1) {
                AlertList.this.setUnviewedCountResult(mUnviewedCount);    // Return the unviewed count to the caller.
            }
            if (mLoadFailed) {
                // Set before the adapter so that the empty list shows this error text.
                setEmptyText(getString(R.string.unable_to_retrieve, getString(R.string.academic_alerts)));
            }
            setAdapter(mAlertListAdapter);
            showLoading(false);
            invalidateOptionsMenu();
        }
    }

    /**
     * Each call replaces the previous result, so the last one before the screen closes is what the
     * caller receives. For example, a load of 4 followed by two taps on unviewed rows leaves 2.
     */
    private void setUnviewedCountResult(int count) {
        Intent intent = new Intent();
        intent.putExtra(mAlertType, count);   // Keyed by the alert type so the caller can tell which count this is.
        setResult(RESULT_OK, intent);
    }

    /**
     * Holds the row JSON objects themselves, so the in-place edits made by the activity show on
     * the next bind.
     */
    class AlertListAdapter extends PLRecyclerViewAdapter<JSONObject, AlertListAdapter.ViewHolder> {

        public AlertListAdapter(List<JSONObject> rows) {
            super(rows);
        }

        class ViewHolder extends PLRecyclerViewHolder {
            TextView mainText, secondLine, thirdLine, detail;

            public ViewHolder(View itemView, int type) {
                super(itemView);

                // The cases fall through on purpose: type 3 finds all four views, type 2 skips
                // thirdLine, and type 1 finds only mainText and detail. Views not looked up stay
                // null, which onBindViewHolder checks before clearing them.
                switch (type) {
                    case 3:
                        thirdLine = (TextView) itemView.findViewById(R.id.text3);
                    case 2:
                        secondLine = (TextView) itemView.findViewById(android.R.id.text2);
                    case 1:
                        mainText = (TextView) itemView.findViewById(android.R.id.text1);
                        detail = (TextView) itemView.findViewById(R.id.detailText);
                    break;
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            AlertListAdapter.ViewHolder viewHolder = null;

            // getItemViewType only returns 1 to 3, so one of these cases always matches.
            switch (viewType) {
                case 1:
                    viewHolder = new AlertListAdapter.ViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), viewType);
                    break;
                case 2:
                    viewHolder = new AlertListAdapter.ViewHolder(inflater.inflate(R.layout.new_list_row_twoline_rightdetail, parent, false), viewType);
                    break;
                case 3:
                    viewHolder = new AlertListAdapter.ViewHolder(inflater.inflate(R.layout.new_list_row_threeline_rightdetail, parent, false), viewType);
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(AlertListAdapter.ViewHolder holder, int position) {
            JSONObject jsonObject = getRow(position);
            // A row without studentAccountID reads as 0 here, so whether it counts as the user's
            // own depends on getMyAccountID.
            boolean isMe = PLUtil.getMyAccountID() == jsonObject.optInt("studentAccountID");
            boolean isAssignment = jsonObject.optBoolean("isAssignment", false);

            // Recycled holders keep their old text, so the optional lines are cleared before the
            // branches below fill only some of them.
            if (holder.thirdLine != null)
                holder.thirdLine.setText("");
            if (holder.secondLine != null)
                holder.secondLine.setText("");

            String studentName = jsonObject.optString("studentName");

            // The text branches match the line counts from getItemViewType. For example, another
            // student's assignment alert fills all three lines with the student, the class and the
            // assignment.
            if (isCafeteriaBalance) {
                String orgName = jsonObject.optString("orgName");
                if (isMe) {
                    holder.mainText.setText(orgName);
                }
                else {
                    holder.mainText.setText(studentName);
                    holder.secondLine.setText(orgName);
                }
            }
            else {
                String className = jsonObject.optString("courseName");
                if (isAssignment) {
                    String assignmentName = jsonObject.optString("description");
                    // Falls back to the "type" field when the description is empty.
                    if (!PLUtil.validateString(assignmentName)) {
                        assignmentName = jsonObject.optString("type");
                    }
                    if (isMe) {
                        holder.mainText.setText(className);
                        holder.secondLine.setText(assignmentName);
                    }
                    else {
                        holder.mainText.setText(studentName);
                        holder.secondLine.setText(className);
                        holder.thirdLine.setText(assignmentName);
                    }
                }
                else {
                    if (isMe) {
                        holder.mainText.setText(className);
                    }
                    else {
                        holder.mainText.setText(studentName);
                        holder.secondLine.setText(className);
                    }
                }
            }

            String details;
            if (isCafeteriaBalance) {
                // For example, a balance of "12.50" gives "$12.50".
                details = "$" + jsonObject.optString("balance");
            }
            else {
                if (isAssignment) {
                    // Score is preferred, and grade is used only when the score is empty.
                    if (PLUtil.validateString(jsonObject.optString("score"))) {
                        details = jsonObject.optString("score");
                    } else {
                        details = jsonObject.optString("grade");
                    }
                }
                else {
                    details = jsonObject.optString("gradeDisplay");
                }
            }

            // Hidden when empty so a recycled row does not show a previous row's detail.
            if (PLUtil.validateString(details)) {
                holder.detail.setText(details);
                holder.detail.setVisibility(View.VISIBLE);
            }
            else {
                holder.detail.setVisibility(View.GONE);
            }

            // A row without "viewed" is drawn as read; an unviewed row gets bold text on a white
            // background.
            boolean read = jsonObject.optBoolean("viewed", true);
            if (read) {
                holder.mainText.setTypeface(null, Typeface.NORMAL);
                holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.InboxReadRowColor));
            } else {
                holder.mainText.setTypeface(null, Typeface.BOLD);
                holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.White));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the number of text lines the row needs.
            int lineCount = 1;
            JSONObject jsonObject = getRow(position);
            boolean isMe = PLUtil.getMyAccountID() == jsonObject.optInt("studentAccountID");
            boolean isAssignment = jsonObject.optBoolean("isAssignment", false);

            if (!isMe) {
                lineCount++;
            }
            if (isAssignment) {
                lineCount++;
            }

            return lineCount;
        }
    }

}
