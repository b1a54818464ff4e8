/*
 * Opens AccountClass from an alert's JSON, with the fromAlert flag and an account id as extras. It
 * checks the title, the grade row and the intents behind two rows: the Student row carries the
 * account id through, and the Teacher row becomes a mailto intent built from the teacher's contact
 * email.
 */
package net.dorrilin.common;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/**
 * A class from an academic alert.
 */
public class AccountClassTest extends ServerTestBase
{
    @Test
    public void theClassShowsItsGradeAndLeadsToTheStudentAndTeacher() throws Exception
    {
        JSONObject alert = new JSONObject().put("courseName", "Algebra II").put("studentName", "Sam Jordan")
                .put("gradeDisplay", "B+").put("teacherContactEmail", "tlee@wcasd.example");
        AccountClass screen = Robolectric.buildActivity(AccountClass.class, new Intent().putExtra("class", alert.toString())
                .putExtra("fromAlert", true).putExtra("accountID", 201)).setup().get();
        assertEquals("Algebra II", screen.getTitle().toString());
        assertEquals("B+", row(screen, "Grade").get("line2"));
        assertEquals(201, ((Intent) row(screen, "Student").get("action")).getIntExtra("accountID", 0));
        assertEquals("mailto:tlee@wcasd.example", ((Intent) row(screen, "Teacher").get("action")).getData().toString());
    }
}
