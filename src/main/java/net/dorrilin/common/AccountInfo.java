/*
 * Requests one account by the accountID extra and, when the answer arrives, shows it as detail
 * rows titled with the name. The e-mail and phone rows get compose and dial intents only when
 * non-empty. Unless the inDirectory extra is true, one more row opens UserDeliveryPreferences for
 * the same account. A failed request shows the loading error instead.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.VolleyError;

import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;

import org.json.JSONObject;

/**
 * A person's profile: name, title, organization, e-mail and phone. For the user's own accounts
 * (not opened from the directory) it also leads to the delivery preferences.
 */
public class AccountInfo extends PLActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final DetailList details = new DetailList(this);
        setContentView(details);
        // Defaults to 0 when absent; the same id is substituted into the ACCOUNT resource and
        // forwarded to the preferences screen.
        final int accountID = getIntent().getIntExtra("accountID", 0);
        final boolean inDirectory = getIntent().getBooleanExtra("inDirectory", false);
        // The rows are added only inside onResponse, so the list stays empty until the account
        // arrives.
        JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT, new VolleyListener<JSONObject>(this)
        {
            @Override
            public void onResponse(JSONObject account)
            {
                super.onResponse(account);
                String email = account.optString("email");
                String phone = account.optString("phoneNumber");
                setTitle(account.optString("name"));
                details.add(getString(R.string.detail_name), account.optString("name"), null)
                    .add(getString(R.string.detail_title), account.optString("title"), null)
                    .add(getString(R.string.detail_organization), account.optString("orgName"), null)
                    .add(getString(R.string.detail_email), email, PLUtil.validateString(email)
                            ? new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)) : null)
                    .add(getString(R.string.detail_phone), phone, PLUtil.validateString(phone)
                            ? new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)) : null);
                // Profiles opened from the directory carry inDirectory and get no preferences row.
                if (!inDirectory)
                {
                    details.add(getString(R.string.edit_delivery_preferences), null,
                            new Intent(AccountInfo.this, UserDeliveryPreferences.class).putExtra("accountID", accountID));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                super.onErrorResponse(error);
                showError(getString(R.string.loading_error));
            }
        }).withSubstitutions(accountID).buildAndAdd();
    }
}
