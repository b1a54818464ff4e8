/*
 * Holds a phone number or e-mail address belonging to an account, built from JSON with its owning
 * account id supplied by the caller. Its enabled flag can be changed locally before the object is
 * saved again.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

import java.util.Locale;

/**
 * A phone number or e-mail address an account receives messages at.
 */
@DatabaseTable(tableName = "DeliveryAddress")
public class DeliveryAddress
{
    public enum Type
    {
        PHONE, EMAIL
    }

    @DatabaseField(id = true, columnName = "_id")
    private int id;
    /**
     * This comes from the fromJSON argument, not from the JSON.
     */
    @DatabaseField
    private int accountID;
    @DatabaseField
    private Type type;
    @DatabaseField
    private String value;
    @DatabaseField
    private boolean enabled;

    public int getId()
    {
        return id;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getValue()
    {
        return value;
    }

    static DeliveryAddress fromJSON(JSONObject o, int accountID)
    {
        DeliveryAddress a = new DeliveryAddress();
        a.id = o.optInt("id");
        a.accountID = accountID;
        // "email" becomes EMAIL. A missing or unknown "type" makes valueOf throw
        // IllegalArgumentException.
        a.type = Type.valueOf(o.optString("type").toUpperCase(Locale.US));
        a.value = o.optString("value");
        a.enabled = o.optBoolean("enabled");
        return a;
    }
}
