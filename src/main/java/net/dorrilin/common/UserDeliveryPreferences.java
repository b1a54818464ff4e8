/*
 * Lists the stored delivery addresses of the account passed in the "accountID" extra as a
 * multiple-choice list, with each row checked when its address is enabled. On each tap the new
 * state is stored locally and sent to the server in a PUT request whose reply is ignored. The
 * ListView rows and the addresses list share indexes, so the click position picks the matching
 * address.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.StringRequestBuilder;

/**
 * The e-mail addresses and phone numbers an account's messages are delivered to, each switched on
 * or off here; a change is stored and sent to the server.
 */
public class UserDeliveryPreferences extends PLActivity implements AdapterView.OnItemClickListener
{
    private ListView list;
    private List<DeliveryAddress> addresses;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.edit_delivery_preferences);
        // Without the extra the id is 0, so the query looks for the addresses of account 0.
        final int accountID = getIntent().getIntExtra("accountID", 0);
        addresses = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<DeliveryAddress>>()
        {
            @Override
            public List<DeliveryAddress> databaseTransaction(Data db) throws SQLException
            {
                return db.getDeliveryAddresses().queryForEq("accountID", accountID);
            }
        });
        // A null result from the database block becomes an empty list. The loops below and
        // onItemClick then work over an empty screen instead of failing.
        if (addresses == null)
        {
            addresses = new ArrayList<>();
        }
        List<String> labels = new ArrayList<>();
        for (DeliveryAddress address : addresses)
        {
            labels.add(address.getValue());
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        // Check marks follow the list order. For example, with two addresses where only the second
        // is enabled, only row 1 is checked.
        for (int i = 0; i < addresses.size(); i++)
        {
            list.setItemChecked(i, addresses.get(i).isEnabled());
        }
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        DeliveryAddress address = addresses.get(position);
        // In CHOICE_MODE_MULTIPLE the ListView toggles the row before calling the click listener,
        // so isItemChecked already gives the new state.
        address.setEnabled(list.isItemChecked(position));
        DatabaseUtil.update(address);
        // The address id fills the resource's url substitution, and stringNoop ignores the reply.
        StringRequestBuilder.with(PLUtil.Resource.DELIVERY_ADDRESS_PUT, VolleyListener.stringNoop)
            .withSubstitutions(address.getId())
            .addParam("enabled", address.isEnabled())
            .buildAndAdd();
    }
}
