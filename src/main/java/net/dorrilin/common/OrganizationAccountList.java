/*
 * Lists the people of one organization in a directory. onCreate fills a DetailList from a
 * DIRECTORY_SEARCH request, with the intent's directoryID substituted into the resource,
 * organizationID from orgID and an empty search string; extras that are absent give 0. Each person
 * of each role group becomes a row whose intent opens AccountInfo with the account id and
 * inDirectory true. An empty-results label is added only after a successful response, and a failed
 * request shows a toast through showError.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;

import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The people of one organization in a directory, by role; a person opens their AccountInfo.
 */
public class OrganizationAccountList extends PLActivity
{
    private DetailList accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        accounts = new DetailList(this);
        setContentView(accounts);
        JsonObjectRequestBuilder.with(PLUtil.Resource.DIRECTORY_SEARCH, new VolleyListener<JSONObject>(this)
        {
            @Override
            public void onResponse(JSONObject response)
            {
                super.onResponse(response);
                JSONArray roleGroups = response.optJSONArray("roleGroups");
                for (int i = 0; roleGroups != null && i < roleGroups.length(); i++)
                {
                    JSONObject group = roleGroups.optJSONObject(i);
                    // A group without an accounts array adds no rows.
                    JSONArray people = group.optJSONArray("accounts");
                    for (int j = 0; people != null && j < people.length(); j++)
                    {
                        JSONObject person = people.optJSONObject(j);
                        Intent intent = new Intent(OrganizationAccountList.this, AccountInfo.class);
                        intent.putExtra("accountID", person.optInt("accountID"));
                        intent.putExtra("inDirectory", true);
                        // The subtitle is the person's title when validateString accepts it,
                        // otherwise the group's roleName; an empty title under a role group named
                        // R shows R.
                        accounts.add(person.optString("sortName"), PLUtil.validateString(person.optString("title"))
                                ? person.optString("title") : group.optString("roleName"), intent);
                    }
                }
                // Inflated with a null parent, so its size comes from addContentView; it is laid
                // over the list and set as its empty view, so it shows only when no rows were
                // added.
                TextView empty = (TextView) getLayoutInflater().inflate(R.layout.textview_fullscreen, null);
                empty.setText(R.string.no_results);
                addContentView(empty, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                accounts.setEmptyView(empty);
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                super.onErrorResponse(error);
                showError(getString(R.string.loading_error));
            }
        }).withSubstitutions(getIntent().getIntExtra("directoryID", 0))
            .addParam("organizationID", getIntent().getIntExtra("orgID", 0))
            .addParam("searchString", "")
            .buildAndAdd();
    }
}
