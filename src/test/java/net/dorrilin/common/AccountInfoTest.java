/*
 * Opens AccountInfo while logged in with a parent token and waits for the Name row, since the
 * profile loads asynchronously. A directory person, 105 with inDirectory set, shows name and title
 * but no delivery preferences row. Account 101, opened without the flag, offers that row, and its
 * action starts UserDeliveryPreferences with the same account id.
 */
package net.dorrilin.common;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A person's profile, from the directory or the user's own.
 */
public class AccountInfoTest extends ServerTestBase
{
    @Test
    public void aDirectoryPersonShowsTheirContactsButNoDeliveryPreferences() throws Exception
    {
        PLUtil.setAuthToken("tok-parent-101");
        AccountInfo info = Robolectric.buildActivity(AccountInfo.class, new Intent().putExtra("accountID", 105).putExtra("inDirectory", true)).setup().get();
        waitFor(() -> row(info, "Name") != null);
        assertEquals("Chris Walker", row(info, "Name").get("line2"));
        assertEquals("Athletic Director", row(info, "Title").get("line2"));
        assertNull(row(info, info.getString(R.string.edit_delivery_preferences)));
    }

    @Test
    public void theUsersOwnAccountLeadsToTheDeliveryPreferences() throws Exception
    {
        PLUtil.setAuthToken("tok-parent-101");
        AccountInfo info = Robolectric.buildActivity(AccountInfo.class, new Intent().putExtra("accountID", 101)).setup().get();
        waitFor(() -> row(info, "Name") != null);
        Intent prefs = (Intent) row(info, info.getString(R.string.edit_delivery_preferences)).get("action");
        assertEquals(UserDeliveryPreferences.class.getName(), prefs.getComponent().getClassName());
        assertEquals(101, prefs.getIntExtra("accountID", 0));
    }
}
