/*
 * Describes an organization as an ORMLite row built from server JSON, and runs the shared load of
 * the organization list. loadOrganizationsWithCompletion keeps a callback under a tag and starts a
 * LoadOrganizationsTask only when none is running; the task fetches from the server when the
 * SCHOOLS resource is stale, replaces the stored set in one transaction, reads all rows back
 * sorted, and on the main thread hands a copy to each callback registered by then, emptying the
 * map. The static list helpers turn queries or lists into flat lists where a header string
 * precedes its organizations, for sectioned lists. Equality and hashing rest on id alone, ordering
 * on name and then id.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.DownloadRequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * A school or other organization of the district (also used to show a business).
 */
@DatabaseTable(tableName = "Organization")
public class Organization implements Serializable, Comparable<Organization>
{
    /**
     * Receives the sorted list, or null when the database read returned null; each callback gets
     * its own copy.
     */
    public interface OrganizationsLoadedCallback
    {
        void organizationsLoaded(List<Organization> organizations);
    }

    /**
     * fetchingOrgImage is called only when the image must be downloaded, before the request is
     * queued; orgImageLoaded follows from the cache at once or from a successful response.
     */
    public interface OrgImageLoadedCallback
    {
        void orgImageLoaded(Organization org, File image, boolean thumbnail);

        void fetchingOrgImage(Organization org, boolean thumbnail);
    }

    private static final long serialVersionUID = 1L;
    /**
     * TYPE_ORDER and TYPE_HEADERS are parallel arrays: the type at an index gets the header at the
     * same index, and this order is the section order of getSortedOrgListFromOrgs.
     */
    private static final String[] TYPE_ORDER = {"HIGH", "MIDDLE", "ELEMENTARY"};
    private static final String[] TYPE_HEADERS = {"High Schools", "Middle Schools", "Elementary Schools"};
    /**
     * Pending callbacks by tag; registering again under a tag replaces the earlier callback. Every
     * access locks the map because it is filled from callers' threads and drained in
     * onPostExecute.
     */
    private static final Map<String, OrganizationsLoadedCallback> loadedCallbacks = new HashMap<>();
    /**
     * The current load, checked by startLoading so a second task is not started while it runs.
     */
    private static LoadOrganizationsTask loadTask;

    /**
     * Boxed id that equals, hashCode and compareTo call methods on, so it must be set before an
     * object is compared, hashed or put in a set.
     */
    @DatabaseField(id = true, columnName = "_id")
    private Integer id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String shortName;
    @DatabaseField
    private String type;
    @DatabaseField
    private String thumbnail;
    @DatabaseField
    private String image;
    @DatabaseField
    private String addressLine1;
    @DatabaseField
    private String addressLine2;
    @DatabaseField
    private String city;
    @DatabaseField
    private String state;
    @DatabaseField
    private String zip;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String url;
    /**
     * Both stay null unless the JSON has both keys, so getLocation gives null for an organization
     * without a full position.
     */
    @DatabaseField
    private Double latitude;
    @DatabaseField
    private Double longitude;
    @DatabaseField
    private String statusName;
    @DatabaseField
    private String statusDescription;
    @DatabaseField
    private String statusStartTime;

    /**
     * Used by ORMLite when reading rows and by withId; every field starts null.
     */
    Organization()
    {
    }

    public Organization(JSONObject o)
    {
        id = o.optInt("id");
        name = o.optString("name");
        // Falls back to the full name when the JSON has no shortName.
        shortName = o.optString("shortName", name);
        type = o.optString("type");
        thumbnail = o.optString("thumbnail");
        image = o.optString("image");
        addressLine1 = o.optString("addressLine1");
        addressLine2 = o.optString("addressLine2");
        city = o.optString("city");
        state = o.optString("state");
        // The JSON keys postCode and phoneNumber land in zip and phone.
        zip = o.optString("postCode");
        phone = o.optString("phoneNumber");
        url = o.optString("url");
        if (o.has("latitude") && o.has("longitude"))
        {
            latitude = o.optDouble("latitude");
            longitude = o.optDouble("longitude");
        }
        statusName = o.optString("statusName");
        statusDescription = o.optString("statusDescription");
        statusStartTime = o.optString("statusStartTime");
    }

    /**
     * A reference to the organization with the id, for storing a source that names it.
     */
    static Organization withId(int id)
    {
        // Only the id is set, which is all that equals and hashCode look at; every other field
        // stays null.
        Organization org = new Organization();
        org.id = id;
        return org;
    }

    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getShortName()
    {
        return shortName;
    }

    public String getType()
    {
        return type;
    }

    public String getThumbnail()
    {
        return thumbnail;
    }

    public void setImage(String url)
    {
        image = url;
    }

    public String getAddressLine1()
    {
        return addressLine1;
    }

    public String getAddressLine2()
    {
        return addressLine2;
    }

    public String getCity()
    {
        return city;
    }

    public String getState()
    {
        return state;
    }

    public String getZip()
    {
        return zip;
    }

    public String getPhone()
    {
        return phone;
    }

    public String getUrl()
    {
        return url;
    }

    public Location getLocation()
    {
        if (latitude == null || longitude == null)
        {
            return null;
        }
        // The provider name is left empty; only the coordinates matter to callers of this
        // Location.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public String getStatusName()
    {
        return statusName;
    }

    public String getStatusDescription()
    {
        return statusDescription;
    }

    public String getStatusStartTime()
    {
        return statusStartTime;
    }

    public String getFilterString()
    {
        // Joined with spaces so one substring search covers name, short name and city; a null part
        // appears as the text null.
        return name + " " + shortName + " " + city;
    }

    /**
     * Hands over the cached thumbnail or full image at once; otherwise reports the fetch, downloads
     * it and hands it over when it arrives.
     */
    public void fetchImage(final boolean thumbnail, final OrgImageLoadedCallback cb)
    {
        // The chosen URL is looked up in the file cache first; if a file exists, the callback runs
        // at once on the caller's thread and no request is made.
        String imageUrl = thumbnail ? this.thumbnail : image;
        File file = PLUtil.getCachedFile(imageUrl);
        if (file.exists())
        {
            cb.orgImageLoaded(this, file, thumbnail);
            return;
        }
        // Reported before the request is queued, so the caller can show progress before the
        // listener delivers the downloaded file.
        cb.fetchingOrgImage(this, thumbnail);
        try
        {
            DownloadRequestBuilder.with(PLUtil.HttpMethod.GET, new URL(imageUrl), new VolleyListener<File>()
            {
                @Override
                public void onResponse(File response)
                {
                    cb.orgImageLoaded(Organization.this, response, thumbnail);
                }
            }).buildAndAdd();
        }
        catch (MalformedURLException e)
        {
            // A malformed URL is only logged; after fetchingOrgImage the callback hears nothing
            // more.
            PLLog.error("Bad image url " + imageUrl, e);
        }
    }

    @Override
    public int compareTo(Organization o)
    {
        // Case-insensitive name first, then id, so organizations with equal names still have a
        // fixed order and only equal ids compare as 0, matching equals: Lincoln with id 5 sorts
        // before lincoln with id 9.
        int c = name.compareToIgnoreCase(o.name);
        return c != 0 ? c : id.compareTo(o.id);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Organization && id.equals(((Organization) o).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    /**
     * Loads the organizations (from the server when the stored ones are stale) and hands them to
     * the callback kept under the tag, unless it was cancelled meanwhile.
     */
    public static void loadOrganizationsWithCompletion(String tag, OrganizationsLoadedCallback cb)
    {
        synchronized (loadedCallbacks)
        {
            // Registered before startLoading, so a task already running will still hand its result
            // to this callback when it drains the map in onPostExecute.
            loadedCallbacks.put(tag, cb);
        }
        startLoading();
    }

    public static void cancelOrgLoadedCallback(String tag)
    {
        synchronized (loadedCallbacks)
        {
            loadedCallbacks.remove(tag);
        }
    }

    /**
     * Refetches every organization from the server.
     */
    public static void fetchAllFromServer()
    {
        // Clears the SCHOOLS updated time that the task reads through isResourceStale before
        // deciding on a server fetch; if a load is already running, startLoading starts no new
        // task.
        PLUtil.clearUpdatedTime(PLUtil.Resource.SCHOOLS);
        startLoading();
    }

    /**
     * Static synchronized, so two callers cannot both find no running task and start two.
     */
    private static synchronized void startLoading()
    {
        if (!PLUtil.asyncTaskIsRunning(loadTask))
        {
            loadTask = PLUtil.executePooledAsyncTask(new LoadOrganizationsTask());
        }
    }

    /**
     * Stores the server's organizations and deletes those it no longer returns.
     */
    private static void storeOrganizations(final JSONArray orgs)
    {
        // One transaction, so the upserts, the delete of ids the server dropped and the new
        // updated time are written together.
        DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>()
        {
            @Override
            public Object databaseTransaction(Data db) throws SQLException
            {
                Dao<Organization, Integer> dao = db.getOrganizations();
                List<Integer> ids = new ArrayList<>();
                for (int i = 0; i < orgs.length(); i++)
                {
                    Organization org = new Organization(orgs.optJSONObject(i));
                    // createOrUpdate is keyed on _id, so an existing row is overwritten with every
                    // field from the JSON.
                    dao.createOrUpdate(org);
                    ids.add(org.id);
                }
                DeleteBuilder<Organization, Integer> delete = dao.deleteBuilder();
                // Removes each stored row whose id the response did not contain: stored 1, 2, 3
                // with a response of 2, 3, 4 leaves 2, 3, 4.
                delete.where().notIn("_id", ids);
                delete.delete();
                // Set inside the transaction after the rows, so the resource is marked fresh only
                // together with the stored data.
                PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
                return null;
            }
        });
    }

    private static class LoadOrganizationsTask extends AsyncTask<Void, Void, List<Organization>>
    {
        @Override
        protected List<Organization> doInBackground(Void... voids)
        {
            if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS))
            {
                try
                {
                    // The future's get blocks this background thread until the request answers;
                    // only a stale resource leads to this network call.
                    storeOrganizations(Api.OrganizationsGet(true, new VolleyFuture<JSONArray>()).get());
                }
                catch (InterruptedException | ExecutionException e)
                {
                    // After a failure the stored rows are still read and delivered below, so
                    // callbacks get the older list.
                    PLLog.error("Loading organizations failed", e);
                }
            }
            // Read whether or not a fetch happened; a null result is passed on to the callbacks as
            // null.
            List<Organization> orgs = DatabaseUtil.queryForAll(Organization.class);
            if (orgs != null)
            {
                Collections.sort(orgs);
            }
            return orgs;
        }

        @Override
        protected void onPostExecute(List<Organization> orgs)
        {
            List<OrganizationsLoadedCallback> callbacks;
            synchronized (loadedCallbacks)
            {
                // Copied and cleared under the lock so the callbacks run outside it; a callback
                // that registers again lands in the emptied map for a later load, and one
                // cancelled before this point gets nothing.
                callbacks = new ArrayList<>(loadedCallbacks.values());
                loadedCallbacks.clear();
            }
            for (OrganizationsLoadedCallback cb : callbacks)
            {
                // Each callback gets its own ArrayList, so one sorting or trimming its list leaves
                // the others untouched.
                cb.organizationsLoaded(orgs == null ? null : new ArrayList<>(orgs));
            }
        }
    }

    public static int colorForStatus(String statusName)
    {
        // Null and empty both mean no status and give green; a status whose lower-cased text
        // contains close, such as Closed, gives red; any other status gives orange (0xFFFFA500).
        String status = statusName == null ? "" : statusName.toLowerCase(Locale.US);
        if (status.isEmpty())
        {
            return Color.GREEN;
        }
        return status.contains("close") ? Color.RED : 0xFFFFA500;
    }

    public static String getStatusText(String statusName)
    {
        return statusName;
    }

    /**
     * The status with, when withDetails, its description and start time.
     */
    public static String getStatusText(String status, String description, String startTime, boolean withDetails)
    {
        // Each detail is appended only when withDetails is set and that part passes
        // validateString: Delayed, Snow and 7:00 give Delayed: Snow (7:00).
        StringBuilder text = new StringBuilder(getStatusText(status));
        if (withDetails && PLUtil.validateString(description))
        {
            text.append(": ").append(description);
        }
        if (withDetails && PLUtil.validateString(startTime))
        {
            text.append(" (").append(startTime).append(')');
        }
        return text.toString();
    }

    public static List<Object> getSortedOrgList(final PreparedQuery<Organization> q)
    {
        return getSortedOrgListFromOrgs(DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Organization>>()
        {
            @Override
            public List<Organization> databaseTransaction(Data db) throws SQLException
            {
                return db.getOrganizations().query(q);
            }
        }));
    }

    /**
     * The organizations by type (high, middle, elementary, then the other types), each type led by
     * its header string and sorted by name.
     */
    public static List<Object> getSortedOrgListFromOrgs(List<Organization> orgs)
    {
        // Sorted by compareTo before bucketing, so each section keeps name order.
        List<Organization> sorted = new ArrayList<>(orgs);
        Collections.sort(sorted);
        Map<String, List<Organization>> byHeader = new LinkedHashMap<>();
        // The three known headers go into the LinkedHashMap first to fix their order; any other
        // type is appended in the order its first organization appears by name.
        for (String header : TYPE_HEADERS)
        {
            byHeader.put(header, new ArrayList<Organization>());
        }
        for (Organization org : sorted)
        {
            String header = headerForType(org.type);
            if (!byHeader.containsKey(header))
            {
                byHeader.put(header, new ArrayList<Organization>());
            }
            byHeader.get(header).add(org);
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, List<Organization>> entry : byHeader.entrySet())
        {
            // Sections with no organizations, including unused known ones, add no header.
            if (!entry.getValue().isEmpty())
            {
                list.add(entry.getKey());
                list.addAll(entry.getValue());
            }
        }
        return list;
    }

    private static String headerForType(String type)
    {
        for (int i = 0; i < TYPE_ORDER.length; i++)
        {
            if (TYPE_ORDER[i].equals(type))
            {
                return TYPE_HEADERS[i];
            }
        }
        // An unknown type becomes a capitalised header, such as CHARTER becoming Charter; a type
        // failing validateString goes under Other.
        return PLUtil.validateString(type) ? type.charAt(0) + type.substring(1).toLowerCase(Locale.US) : "Other";
    }

    /**
     * Runs a query of sources joined with their organization (columns _id, name, orgID, orgName,
     * type) and returns each organization's name followed by its sources' rows.
     */
    public static List<Object> getSortedOrgListRawQuery(String sql)
    {
        List<Object> list = new ArrayList<>();
        Cursor c = DatabaseUtil.executeSelectQuery(sql);
        if (c == null)
        {
            // A null cursor gives an empty list.
            return list;
        }
        String orgName = null;
        while (c.moveToNext())
        {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            String rowOrgName = row.getAsString("orgName");
            // A header is added whenever orgName differs from the previous row's, so the SQL must
            // order rows by organization; otherwise one organization's name appears more than
            // once.
            if (!rowOrgName.equals(orgName))
            {
                orgName = rowOrgName;
                list.add(orgName);
            }
            list.add(row);
        }
        c.close();
        return list;
    }
}
