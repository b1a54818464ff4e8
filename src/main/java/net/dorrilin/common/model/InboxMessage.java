/*
 * Holds one inbox message as an ORMLite row, passes it between Android components through a
 * Parcel, and builds or refreshes it from server JSON. fromJSON starts from an empty object and
 * fills it through updateFromJson, which keeps every field the JSON lacks, so a stored row can be
 * refreshed in place from a partial object. writeToParcel writes the fields in a fixed order that
 * createFromParcel reads back in the same order, with booleans as 0/1 ints. Attachments are kept
 * as a JSON string column and parsed again on each getAttachments call.
 */
package net.dorrilin.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of the inbox. A message deleted in the app stays as a row marked deleted, so the stream
 * keeps leaving it out.
 */
@DatabaseTable(tableName = "InboxMessage")
public class InboxMessage implements Parcelable
{
    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or moving
     * a field on one side only shifts every later read onto the wrong field.
     */
    public static final Creator<InboxMessage> CREATOR = new Creator<InboxMessage>()
    {
        @Override
        public InboxMessage createFromParcel(Parcel p)
        {
            InboxMessage m = new InboxMessage();
            m.id = p.readInt();
            m.subject = p.readString();
            m.content = p.readString();
            m.plainText = p.readString();
            m.date = p.readLong();
            // Booleans travel as ints, so any nonzero value reads as true; writeToParcel only ever
            // writes 0 or 1.
            m.read = p.readInt() != 0;
            m.anonymous = p.readInt() != 0;
            m.deleted = p.readInt() != 0;
            m.regarding = p.readString();
            m.regardingInitials = p.readString();
            m.regardingPictureUrl = p.readString();
            m.orgName = p.readString();
            m.orgThumbnailUrl = p.readString();
            m.organizationID = p.readInt();
            m.audioLength = p.readDouble();
            m.attachments = p.readString();
            return m;
        }

        @Override
        public InboxMessage[] newArray(int size)
        {
            return new InboxMessage[size];
        }
    };

    /**
     * The server's messageID is the primary key, so queryForId and createOrUpdate for the same
     * message reach one row.
     */
    @DatabaseField(id = true, columnName = "_id")
    private int id;
    @DatabaseField
    private String subject;
    @DatabaseField
    private String content;
    @DatabaseField
    private String plainText;
    /**
     * Epoch milliseconds; getDate wraps the value in a new DateTime on each call.
     */
    @DatabaseField
    private long date;
    @DatabaseField
    private boolean read;
    @DatabaseField
    private boolean anonymous;
    // Only DatabaseUtil.deleteInboxMessages sets it: a whole-row update from an object read before
    // the delete (a message's content arriving late) keeps the mark.
    @DatabaseField(readOnly = true, defaultValue = "false")
    private boolean deleted;
    @DatabaseField
    private String regarding;
    @DatabaseField
    private String regardingInitials;
    @DatabaseField
    private String regardingPictureUrl;
    @DatabaseField
    private String orgName;
    @DatabaseField
    private String orgThumbnailUrl;
    @DatabaseField
    private int organizationID;
    @DatabaseField
    private double audioLength;
    /**
     * The attachment array as JSON text; null means none.
     */
    @DatabaseField
    private String attachments;

    public int getId()
    {
        return id;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String s)
    {
        content = s;
    }

    public String getPlainText()
    {
        return plainText;
    }

    public void setPlainText(String s)
    {
        plainText = s;
    }

    public double getAudioLength()
    {
        return audioLength;
    }

    public void setAudioLength(double d)
    {
        audioLength = d;
    }

    public JSONArray getAttachments()
    {
        try
        {
            // A new array is parsed on each call, so changes to the returned array are not stored
            // unless passed back to setAttachments. Null and unparsable text both give an empty
            // array instead of an exception.
            return attachments == null ? new JSONArray() : new JSONArray(attachments);
        }
        catch (JSONException e)
        {
            return new JSONArray();
        }
    }

    public void setAttachments(JSONArray a)
    {
        // Null clears the column, after which getAttachments gives an empty array.
        attachments = a == null ? null : a.toString();
    }

    public DateTime getDate()
    {
        return new DateTime(date);
    }

    public boolean getRead()
    {
        return read;
    }

    public void setRead(boolean b)
    {
        read = b;
    }

    public boolean getAnonymous()
    {
        return anonymous;
    }

    public String getOrgName()
    {
        return orgName;
    }

    public String getOrgThumbnailUrl()
    {
        return orgThumbnailUrl;
    }

    public String getRegarding()
    {
        return regarding;
    }

    public String getRegardingInitials()
    {
        return regardingInitials;
    }

    public String getRegardingPictureUrl()
    {
        return regardingPictureUrl;
    }

    public static InboxMessage fromJSON(JSONObject o)
    {
        InboxMessage m = new InboxMessage();
        updateFromJson(m, o);
        return m;
    }

    /**
     * Takes the fields the JSON has and keeps the others; a message read here stays read.
     */
    public static void updateFromJson(InboxMessage m, JSONObject o)
    {
        // Each opt call falls back to the current value, so a key missing from the JSON leaves the
        // field as it was; for a new object from fromJSON that means 0, false or null.
        m.id = o.optInt("messageID", m.id);
        m.subject = o.optString("subject", m.subject);
        m.content = o.optString("message", m.content);
        m.plainText = o.optString("plaintext", m.plainText);
        // Parsed only when the key is present, since this line has no current-value fallback.
        if (o.has("date"))
        {
            m.date = Data.parseTime(o.optString("date"));
        }
        // OR-ed with the current flag, so a JSON read of false, or no read key at all, never
        // clears it: stored true with JSON false stays true.
        m.read = m.read || o.optBoolean("read");
        m.anonymous = o.optBoolean("anonymous", m.anonymous);
        m.regarding = o.optString("regarding", m.regarding);
        m.regardingInitials = o.optString("regardingInitials", m.regardingInitials);
        m.regardingPictureUrl = o.optString("regardingPictureUrl", m.regardingPictureUrl);
        m.orgName = o.optString("orgName", m.orgName);
        m.orgThumbnailUrl = o.optString("orgThumbnailUrl", m.orgThumbnailUrl);
        m.organizationID = o.optInt("organizationID", m.organizationID);
        m.audioLength = o.optDouble("audioLength", m.audioLength);
        // Checked with has so a missing key keeps the stored attachments; a key present but not
        // holding an array makes optJSONArray return null, which clears them.
        if (o.has("attachments"))
        {
            m.setAttachments(o.optJSONArray("attachments"));
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags)
    {
        p.writeInt(id);
        p.writeString(subject);
        p.writeString(content);
        p.writeString(plainText);
        p.writeLong(date);
        p.writeInt(read ? 1 : 0);
        p.writeInt(anonymous ? 1 : 0);
        // updateFromJson never touches deleted, so the parcel is what carries the stored mark to a
        // copy in another component.
        p.writeInt(deleted ? 1 : 0);
        p.writeString(regarding);
        p.writeString(regardingInitials);
        p.writeString(regardingPictureUrl);
        p.writeString(orgName);
        p.writeString(orgThumbnailUrl);
        p.writeInt(organizationID);
        p.writeDouble(audioLength);
        p.writeString(attachments);
    }
}
