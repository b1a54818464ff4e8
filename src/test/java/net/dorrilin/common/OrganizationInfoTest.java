/*
 * Opens the organization details screen in two modes: by orgID, where rows appear only after
 * loading, and with a whole Organization passed in, where rows are there right after setup. Rows
 * are looked up by label, with the shown value under line2 and the tap intent under action. The
 * second test also follows the static isOnScreen flag across a pause.
 */
package net.dorrilin.common;

import android.content.Intent;

import net.dorrilin.common.model.Organization;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * An organization's details, by id (loaded with the organizations) or passed whole.
 */
public class OrganizationInfoTest extends ServerTestBase
{
    @Test
    public void anOrganizationGivenByIDIsLoadedAndCanBeCalled() throws Exception
    {
        OrganizationInfo info = Robolectric.buildActivity(OrganizationInfo.class, new Intent().putExtra("orgID", 2)).setup().get();
        waitFor(() -> row(info, "Phone") != null);
        assertEquals("West County High School", row(info, "Name").get("line2"));
        Intent call = (Intent) row(info, "Phone").get("action");
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The phone row opens the dialer with the number as a tel URI rather than placing the
        // call.
        assertEquals("tel:(610) 555-0200", call.getData().toString());
    }

    @Test
    public void aPassedBusinessIsShownAtOnceWithoutEmptyRows() throws Exception
    {
        // Only id, name and url are set, so fields such as the phone must produce no row at all.
        Organization business = new Organization(new JSONObject().put("id", 900).put("name", "Corner Cafe").put("url", "https://cafe.example"));
        ActivityController<OrganizationInfo> controller = Robolectric.buildActivity(OrganizationInfo.class,
                new Intent().putExtra("org", business).putExtra("isBusiness", true)).setup();
        OrganizationInfo info = controller.get();
        assertEquals("https://cafe.example", row(info, "Website").get("line2"));
        assertNull(row(info, "Phone"));
        // isOnScreen is static: it is true while the activity is resumed and false once it is
        // paused.
        assertTrue(OrganizationInfo.isOnScreen);
        controller.pause();
        assertFalse(OrganizationInfo.isOnScreen);
    }
}
