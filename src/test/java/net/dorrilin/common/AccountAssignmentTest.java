/*
 * Opens AccountAssignment with an alert's JSON passed as a string extra and reads its rows by
 * title. Each row is a map whose line2 holds the value, and a field missing from the JSON leaves
 * its row out, which row reports as null.
 */
package net.dorrilin.common;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * An assignment from an academic alert.
 */
public class AccountAssignmentTest extends ServerTestBase
{
    @Test
    public void theAssignmentShowsItsScoreAndDueDate() throws Exception
    {
        JSONObject alert = new JSONObject().put("description", "Chapter 4 quiz").put("courseName", "Biology")
                .put("score", "62%").put("dueDate", "2026-12-14T23:59:00Z");
        AccountAssignment screen = Robolectric.buildActivity(AccountAssignment.class,
                new Intent().putExtra("assignment", alert.toString())).setup().get();
        assertEquals("62%", row(screen, "Score").get("line2"));
        // The due time is one minute before midnight UTC and is shown in the local zone, so the
        // pattern accepts either of two adjacent days.
        assertTrue(row(screen, "Due").get("line2").toString().matches("Dec 1[45], 2026"));
        assertNull(row(screen, "Teacher"));
    }
}
