package com.melnofen.community.wcasd;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.widget.HomeScreenButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8-10: the community stream opened from the home screen, its cards and its sources.
 */
public class CommunityStreamTest extends ServerTestBase
{
    private CommunityStream stream;
    private RecyclerView list;

    private CommunityStream openStream() throws Exception
    {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        waitFor(() -> home.findViewById(R.id.home_grid) != null && ((ViewGroup) home.findViewById(R.id.home_grid)).getChildCount() > 1);
        ViewGroup grid = (ViewGroup) home.findViewById(R.id.home_grid);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            HomeScreenButton button = (HomeScreenButton) grid.getChildAt(i);
            if ("Stream".equals(button.getLabel().getText().toString()))
            {
                button.performClick();
            }
        }
        stream = Robolectric.buildActivity(CommunityStream.class, shadowOf(home).getNextStartedActivity()).setup().get();
        list = (RecyclerView) stream.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && stream.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE);
        return stream;
    }

    private static void texts(View v, List<String> out)
    {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
        {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private View card(int position)
    {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> cardTexts(int position)
    {
        List<String> out = new ArrayList<>();
        texts(card(position), out);
        return out;
    }

    @Test
    public void explore() throws Exception
    {
        SettingsManager.setIntegerSet(Setting.NewsSelected, new java.util.HashSet<>(Arrays.asList(1, 2, 3)));
        SettingsManager.setIntegerSet(Setting.SportsSelected, new java.util.HashSet<>(Arrays.asList(4, 5)));
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", new java.util.HashSet<>(Arrays.asList(1, 2, 3)));
        SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, new java.util.HashSet<>(Arrays.asList(1, 2, 4)));
        openStream();
        int n = list.getAdapter().getItemCount();
        for (int i = 0; i < n; i++)
        {
            System.out.println("CARD " + i + " " + cardTexts(i));
        }
        waitFor(() -> list.getAdapter().getItemCount() > n);
        System.out.println("AFTER " + list.getAdapter().getItemCount());
    }
}
