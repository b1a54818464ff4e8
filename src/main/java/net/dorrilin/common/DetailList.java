package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plain list of two-line rows (a label and its value) that the detail screens show. A row's
 * action, an Intent to start or a Runnable, runs when the row is tapped.
 */
class DetailList extends ListView implements AdapterView.OnItemClickListener
{
    private final List<Map<String, Object>> rows = new ArrayList<>();

    DetailList(Context context)
    {
        super(context);
        setAdapter(new SimpleAdapter(context, rows, R.layout.new_list_row_twoline,
                new String[] {"line1", "line2"}, new int[] {android.R.id.text1, android.R.id.text2}));
        setOnItemClickListener(this);
    }

    /**
     * Adds a row unless it has neither a value nor an action.
     */
    DetailList add(CharSequence line1, CharSequence line2, Object action)
    {
        if (action != null || (line2 != null && line2.length() > 0))
        {
            Map<String, Object> row = new HashMap<>();
            row.put("line1", line1);
            row.put("line2", line2);
            row.put("action", action);
            rows.add(row);
            ((SimpleAdapter) getAdapter()).notifyDataSetChanged();
        }
        return this;
    }

    void clear()
    {
        rows.clear();
        ((SimpleAdapter) getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Object action = rows.get(position).get("action");
        if (action instanceof Intent)
        {
            // A web address without a scheme, or a device with no dialer or map, has no app to open it.
            try
            {
                getContext().startActivity((Intent) action);
            }
            catch (ActivityNotFoundException e)
            {
                PLLog.printStackTrace(e);
            }
        }
        else if (action instanceof Runnable)
        {
            ((Runnable) action).run();
        }
    }
}
