/*
 * Opens the people list for org 2 in directory 1 and waits for its rows to load from the test
 * server. It then checks one person's second line and the profile intent behind the row, and that
 * a person outside the organization has no row.
 */
package net.dorrilin.common;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The people of one organization in a directory.
 */
public class OrganizationAccountListTest extends ServerTestBase
{
    @Test
    public void thePeopleOfTheOrganizationOpenTheirProfiles() throws Exception
    {
        OrganizationAccountList list = Robolectric.buildActivity(OrganizationAccountList.class,
                new Intent().putExtra("orgID", 2).putExtra("directoryID", 1).putExtra("title", "West County High School")).setup().get();
        waitFor(() -> row(list, "Walker, Chris") != null);
        assertEquals("Athletic Director", row(list, "Walker, Chris").get("line2"));
        Intent profile = (Intent) row(list, "Walker, Chris").get("action");
        // The profile intent carries the person's account id and is flagged as opened from a
        // directory.
        assertEquals(105, profile.getIntExtra("accountID", 0));
        assertTrue(profile.getBooleanExtra("inDirectory", false));
        assertNull(row(list, "Brooks, Dana"));
    }
}
