/*
 * Stores an account with one enabled email address, opens UserDeliveryPreferences for it, and
 * clicks the address's row to check that the database copy ends up disabled.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import net.dorrilin.common.model.Account;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Switching a delivery address off.
 */
public class UserDeliveryPreferencesTest extends ServerTestBase
{
    @Test
    public void unCheckingAnAddressTurnsItOff() throws Exception
    {
        Account.storeFromJSON(new JSONObject().put("id", 101).put("name", "Pat Jordan").put("deliveryAddresses", new JSONArray()
                .put(new JSONObject().put("id", 1).put("type", "EMAIL").put("value", "pat@mail.example").put("enabled", true))));
        // The accountID extra must match the stored account's id, 101.
        UserDeliveryPreferences prefs = Robolectric.buildActivity(UserDeliveryPreferences.class, new Intent().putExtra("accountID", 101)).setup().get();
        ListView list = (ListView) ((ViewGroup) prefs.findViewById(android.R.id.content)).getChildAt(0);
        // Each list item is the address value itself, and its row starts checked because the
        // address is enabled.
        assertEquals("pat@mail.example", list.getAdapter().getItem(0));
        assertTrue(list.isItemChecked(0));
        // The click toggles the check; reading the address back from the database shows the change
        // was written, not only shown.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(DatabaseUtil.executeBlock(db -> db.getDeliveryAddresses().queryForId(1)).isEnabled());
    }
}
