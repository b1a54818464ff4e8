/*
 * Shows one class from the JSON string in the "class" extra as labeled detail rows titled with the
 * course name. The student row opens AccountInfo for the accountID extra, 0 when absent, and the
 * teacher row composes an e-mail only when an address exists. Unparsable JSON is logged and leaves
 * the list empty.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A student's class from an academic alert: course, school, grade and the teacher's e-mail; the
 * student's name opens their account.
 */
public class AccountClass extends PLActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DetailList details = new DetailList(this);
        setContentView(details);
        try
        {
            JSONObject course = new JSONObject(getIntent().getStringExtra("class"));
            String email = course.optString("teacherContactEmail");
            setTitle(course.optString("courseName"));
            // The grade row prefers gradeDisplay, falls back to the raw grade, and ends up empty
            // when neither is present.
            details.add(getString(R.string.detail_student), course.optString("studentName"),
                    new Intent(this, AccountInfo.class).putExtra("accountID", getIntent().getIntExtra("accountID", 0)))
                .add(getString(R.string.detail_class), course.optString("courseName"), null)
                .add(getString(R.string.detail_organization), course.optString("orgName"), null)
                .add(getString(R.string.detail_grade), course.optString("gradeDisplay", course.optString("grade")), null)
                .add(getString(R.string.detail_teacher), email, PLUtil.validateString(email)
                        ? new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)) : null);
        }
        catch (JSONException e)
        {
            PLLog.printStackTrace(e);
        }
    }
}
