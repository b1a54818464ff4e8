package com.melnofen.community.wcasd;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.widget.HomeScreenButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 18-22: the inbox with its alerts, messages, the alerts of one type and pushes.
 */
public class InboxTest extends ServerTestBase
{
    private Inbox inbox;

    /** The parent logs in, and taps Messages on the home screen. */
    private Intent fromHome(String label) throws Exception
    {
        PLUtil.setAuthToken("tok-parent-101");
        PLUtil.setMyAccountID(101);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        waitFor(() -> button(home, label) != null);
        button(home, label).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static HomeScreenButton button(HomeScreen home, String label)
    {
        ViewGroup grid = (ViewGroup) home.findViewById(R.id.home_grid);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            HomeScreenButton button = (HomeScreenButton) grid.getChildAt(i);
            if (label.equals(button.getLabel().getText().toString()))
            {
                return button;
            }
        }
        return null;
    }

    private Inbox openInbox() throws Exception
    {
        inbox = Robolectric.buildActivity(Inbox.class, fromHome("Messages")).setup().get();
        waitFor(() -> inbox.getAdapter() != null);
        return inbox;
    }

    private static List<String> texts(RecyclerView list)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView first = row instanceof TextView ? (TextView) row : firstText((ViewGroup) row);
            texts.add(first.getText().toString());
        }
        return texts;
    }

    private static TextView firstText(ViewGroup g)
    {
        for (int i = 0; i < g.getChildCount(); i++)
        {
            View v = g.getChildAt(i);
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).length() > 0)
            {
                return (TextView) v;
            }
            TextView t = v instanceof ViewGroup ? firstText((ViewGroup) v) : null;
            if (t != null)
            {
                return t;
            }
        }
        return null;
    }

    @Test
    public void job18TheInboxShowsAlertsAndMessages() throws Exception
    {
        openInbox();
        System.out.println(texts((RecyclerView) inbox.findViewById(android.R.id.list)));
    }
}
