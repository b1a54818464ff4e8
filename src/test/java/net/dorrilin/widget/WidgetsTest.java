/*
 * Builds ProfileIcon and MessageAudioPlayer in code and checks how they show initials, size and
 * crop a picture, and load and play message audio from the shared test server. Playback runs on
 * Robolectric's ShadowMediaPlayer, whose create listener keeps every MediaPlayer in creation
 * order, so a test can ask whether the first or a later one is playing. The player's audio
 * listener counts finished loads, and the tests wait on that count. Downloads are counted from the
 * request lines the server received, and live threads named LoadAudioThread are counted to see
 * that loading threads end.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnofen.community.wcasd.R;

import net.dorrilin.common.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The profile icon and the message audio player, as a layout or a caller's code builds them.
 */
public class WidgetsTest extends ServerTestBase
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Index 0 is the player of the first load; a reload after closing adds index 1.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Raised once each time the player reports a load, including a failed one.
     */
    private int loads;

    // ---- helpers

    /** A player built in code for a message, whose loads are counted and players kept. */
    private MessageAudioPlayer player(int messageId)
    {
        // Every audio source reports a 1500 ms length and no preparation delay, so playback can
        // start as soon as a load is done.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MessageAudioPlayer player = new MessageAudioPlayer(context);
        player.setMessageAudioListener(() -> loads++);
        // Init starts a load by itself: the tests see loads reach 1 without any press.
        player.init(messageId, 1.5);
        return player;
    }

    private long audioRequests(int messageId)
    {
        // A prefix match, so a request to the message's audio path counts whatever follows it.
        return server.received.stream().filter(r -> r.startsWith("GET /api/v1/inbox/" + messageId + "/audio")).count();
    }

    private static long loadThreads()
    {
        // Only threads still alive count, so the number falls back once a load thread finishes.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("LoadAudioThread")).count();
    }

    // ---- ProfileIcon

    @Test
    public void aProfileIconBuiltInCodeShowsInitialsAtTheSizeItsParentGives()
    {
        ProfileIcon icon = new ProfileIcon(context);
        icon.init("PJ", null, null);
        assertEquals("PJ", ((TextView) icon.findViewById(R.id.message_initials)).getText().toString());

        FrameLayout parent = new FrameLayout(context);
        parent.addView(icon);
        // The FrameLayout gives the child match-parent parameters, so an exact 48 px on each axis
        // must reach the icon unchanged.
        parent.measure(View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        assertEquals(48, icon.getMeasuredWidth());
        assertEquals(48, icon.getMeasuredHeight());
    }

    @Test
    public void aWideProfileIconCropsThePictureToItsOwnShape()
    {
        // A 60 by 40 px icon has a 3:2 shape.
        ProfileIcon icon = new ProfileIcon(context, Robolectric.buildAttributeSet().addAttribute(R.attr.profileWidth, "60px")
                .addAttribute(R.attr.profileHeight, "40px").addAttribute(R.attr.profileType, "Person").build());
        icon.init("PJ", "http://127.0.0.1:" + server.port() + "/files/person.png", null);

        // The picture as the image loader hands it over.
        ImageView image = (ImageView) icon.findViewById(R.id.message_image);
        // A square 120 by 120 px bitmap, handed over as the image loader would.
        image.setImageBitmap(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888));
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        // Cropping to 3:2 keeps the full 120 px width and cuts the height to 120 × 40 / 60 = 80
        // px.
        assertEquals(80, shown.getHeight());
    }

    // ---- MessageAudioPlayer

    @Test
    public void anAudioPlayerBuiltInCodeLoadsAndPlays() throws Exception
    {
        MessageAudioPlayer player = player(1);
        waitFor(() -> loads == 1);
        // Start is pressed only after the load is done, so playback begins at once.
        player.findViewById(R.id.btnStart).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.message_audio_play_row).getVisibility());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void pressesWhileTheAudioLoadsDownloadItOnceOnAThreadThatEnds() throws Exception
    {
        // Taken before this player exists, so load threads left over from other tests are not
        // counted.
        long threads = loadThreads();
        MessageAudioPlayer player = player(1);
        player.findViewById(R.id.btnStart).performClick();
        // Both presses come while the load started by init is still running.
        player.findViewById(R.id.btnPlay).performClick();
        // Waiting for the thread count too makes sure the load thread has ended, not just
        // reported.
        waitFor(() -> loads == 1 && loadThreads() <= threads);
        // Neither press while loading starts another download.
        assertEquals(1, audioRequests(1));
    }

    @Test
    public void aClosedPlayerLoadsAgainAndPlaysOnPlay() throws Exception
    {
        MessageAudioPlayer player = player(1);
        waitFor(() -> loads == 1);
        player.findViewById(R.id.btnStart).performClick();
        // Closing drops the loaded audio, so the next play press must load it again.
        player.closePlayer();

        player.findViewById(R.id.btnPlay).performClick();
        // The reload makes a second MediaPlayer, which the next press plays.
        waitFor(() -> loads == 2);
        player.findViewById(R.id.btnPlay).performClick();
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void aFailedDownloadEndsTheWaitAndPlayTriesAgain() throws Exception
    {
        // The server has no audio for message 2.
        MessageAudioPlayer player = player(2);
        waitFor(() -> loads == 1);
        player.findViewById(R.id.btnStart).performClick();
        // The failed first try still counts as a load; pressing start then fetches again, giving
        // two requests and two loads.
        waitFor(() -> audioRequests(2) == 2 && loads == 2);
    }
}
