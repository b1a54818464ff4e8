package com.melnofen.community.wcasd;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.widget.HomeScreenButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 28-31: community media, flyers and the marketplace, opened from the home screen.
 */
public class MediaFlyersMarketplaceTest extends ServerTestBase
{
    /**
     * Starts the home screen, clicks the button with the label and builds the screen it starts.
     */
    static <T extends Activity> T fromHome(Class<T> type, String label) throws Exception
    {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ViewGroup grid = (ViewGroup) home.findViewById(R.id.home_grid);
        View[] button = new View[1];
        waitFor(() ->
        {
            for (int i = 0; i < grid.getChildCount(); i++)
            {
                if (label.equals(((HomeScreenButton) grid.getChildAt(i)).getLabel().getText().toString()))
                {
                    button[0] = grid.getChildAt(i);
                }
            }
            return button[0] != null;
        });
        button[0].performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the menu item as the action bar would, with the intent the screen gave it. */
    static void menu(Activity activity, int id)
    {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rows(Activity activity, int id)
    {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static View row(Activity activity, int id, int position) throws Exception
    {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void mediaIsBrowsedSharedAndOpened() throws Exception
    {
        SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, new HashSet<>(Arrays.asList(1, 2, 3)));
        Media media = fromHome(Media.class, "Media");
        waitFor(() -> rows(media, android.R.id.list) == 5);
        View first = row(media, android.R.id.list, 0);
        assertEquals("Opening night in the gym", ((TextView) first.findViewById(R.id.description)).getText().toString());
        first.findViewById(R.id.share_image).performClick();
        Intent share = shadowOf(media).getNextStartedActivity();
        assertEquals("https://wchs.wcasd.example/photos/504", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        first.findViewById(R.id.media_image).performClick();
        Intent view = shadowOf(media).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:" + server.port() + "/files/photo.png", view.getDataString());
        menu(media, R.id.ab_settings);
        Intent settings = shadowOf(media).getNextStartedActivity();
        assertEquals(SourceSelection.class.getName(), settings.getComponent().getClassName());
        assertEquals(Arrays.asList("MEDIA"), settings.getStringArrayListExtra("types"));
    }
}
