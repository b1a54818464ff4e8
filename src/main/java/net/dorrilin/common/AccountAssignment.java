/*
 * Shows one assignment, passed as a JSON string in the "assignment" extra, as labeled rows in a
 * DetailList titled with its description. The due date is reformatted for display, and the teacher
 * row opens an e-mail composer when an address is present. Unparsable JSON is logged and leaves
 * the list empty.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One assignment from an academic alert: what, for which class and student, its score and due date.
 */
public class AccountAssignment extends PLActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DetailList details = new DetailList(this);
        setContentView(details);
        try
        {
            JSONObject assignment = new JSONObject(getIntent().getStringExtra("assignment"));
            String email = assignment.optString("teacherContactEmail");
            String due = assignment.optString("dueDate");
            setTitle(assignment.optString("description"));
            // Rows are added in display order through the chaining add; a null value or null
            // intent is passed on to DetailList as is. An empty due date gives a null value
            // instead of being parsed; otherwise it is parsed and shown as "MMM d, yyyy".
            details.add(getString(R.string.detail_assignment), assignment.optString("description"), null)
                .add(getString(R.string.detail_class), assignment.optString("courseName"), null)
                .add(getString(R.string.detail_student), assignment.optString("studentName"), null)
                .add(getString(R.string.detail_score), assignment.optString("score"), null)
                .add(getString(R.string.detail_due), PLUtil.validateString(due)
                        ? DateUtil.formatDateTime(DateUtil.parseDateTime(due), "MMM d, yyyy") : null, null)
                .add(getString(R.string.detail_teacher), email, PLUtil.validateString(email)
                        ? new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)) : null);
        }
        catch (JSONException e)
        {
            PLLog.printStackTrace(e);
        }
    }
}
