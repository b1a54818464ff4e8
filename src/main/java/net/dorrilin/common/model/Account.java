/*
 * Builds an account from the server's user data and stores it with its id, name and cafeteria JSON
 * kept as text. storeFromJSON writes the account and replaces its delivery addresses inside one
 * database block. The cafeteria lookups parse the stored text again on each call.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

/**
 * A person's account: the user or one of the students the user follows.
 */
@DatabaseTable(tableName = "Account")
public class Account
{
    /**
     * The server's id is the key, so createOrUpdate overwrites the row of an account that is
     * already stored.
     */
    @DatabaseField(id = true, columnName = "_id")
    private int id;
    @DatabaseField
    private String name;
    /**
     * JSON object text keyed by organization id written as a string. Each value is an app object
     * or a url string.
     */
    @DatabaseField
    private String cafeteria;

    public String getName()
    {
        return name;
    }

    public boolean hasCafeteriaAppOrUrl(int organizationID)
    {
        // The key is the id as text, so organization 12 is looked up under "12".
        return cafeteriaJSON().has(String.valueOf(organizationID));
    }

    /**
     * The organization's cafeteria app (a JSONObject for ExternalApp.launch) or web page (a String).
     */
    public Object getCafeteriaAppOrUrl(int organizationID)
    {
        return cafeteriaJSON().opt(String.valueOf(organizationID));
    }

    /**
     * Text that fails to parse yields an empty object, so the lookups report no cafeteria instead
     * of throwing.
     */
    private JSONObject cafeteriaJSON()
    {
        try
        {
            return new JSONObject(cafeteria);
        }
        catch (JSONException e)
        {
            return new JSONObject();
        }
    }

    /**
     * Stores the account of the user data JSON with its delivery addresses, replacing the addresses
     * stored before.
     */
    public static Account storeFromJSON(final JSONObject o)
    {
        final Account account = new Account();
        account.id = o.optInt("id");
        account.name = o.optString("name");
        JSONObject cafeteria = o.optJSONObject("cafeteria");
        // A missing cafeteria object is stored as "{}", which cafeteriaJSON parses to an empty
        // object.
        account.cafeteria = cafeteria == null ? "{}" : cafeteria.toString();
        // First stores the account, then deletes every stored address of the account, then creates
        // the ones in the JSON. Addresses the server no longer sends therefore disappear locally.
        return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Account>()
        {
            @Override
            public Account databaseTransaction(Data db) throws SQLException
            {
                db.getAccounts().createOrUpdate(account);
                Dao<DeliveryAddress, Integer> addresses = db.getDeliveryAddresses();
                addresses.delete(addresses.queryForEq("accountID", account.id));
                JSONArray list = o.optJSONArray("deliveryAddresses");
                // A missing "deliveryAddresses" array creates nothing, leaving the account with no
                // addresses.
                for (int i = 0; list != null && i < list.length(); i++)
                {
                    addresses.createOrUpdate(DeliveryAddress.fromJSON(list.optJSONObject(i), account.id));
                }
                return account;
            }
        });
    }
}
