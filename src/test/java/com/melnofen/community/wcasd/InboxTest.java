/*
 * Robolectric tests of the inbox, the message pager, the alert list and push handling, run against
 * the test server as a parent account. openInbox gets its start intent by clicking "Messages" on a
 * real HomeScreen, logging in first when asked. rows, tap and list measure the RecyclerView at a
 * fixed size so that view holders exist for the positions being read. server() queries the test
 * server directly with the parent's bearer token, so a test can see what the app changed remotely,
 * while waitFor polls for asynchronous effects. push runs GCMIntentService on a background thread
 * and waits for it to end; posted and opens read what the shadowed NotificationManager holds.
 */
package com.melnofen.community.wcasd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PDFViewer;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.InboxMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;

import static com.melnofen.community.wcasd.HomeScreenTest.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 18-22: the inbox with its alert types, bulk delete, reading a message, the alerts of one
 * type and pushes, against the district server as the parent Pat Jordan (account 101).
 */
public class InboxTest extends ServerTestBase
{
    private Inbox inbox;
    private ActivityController<Inbox> inboxScreen;

    /** The inbox is left, so that it is not on screen for the next test's pushes. */
    @After
    public void leaveInbox()
    {
        if (inboxScreen != null)
        {
            inboxScreen.pause();
        }
    }

    // ---- helpers

    private Intent fromHome(String label, boolean loggedIn) throws Exception
    {
        // The login must be in place before HomeScreen is built, because the home screen builds
        // its buttons for the login state it finds.
        if (loggedIn)
        {
            PLUtil.setAuthToken("tok-parent-101");
            PLUtil.setMyAccountID(101);
        }
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        waitFor(() -> button(home, label) != null);
        button(home, label).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private Inbox openInbox(boolean loggedIn) throws Exception
    {
        // Using the intent the Messages button started means the inbox receives exactly the extras
        // the home screen adds.
        inboxScreen = Robolectric.buildActivity(Inbox.class, fromHome("Messages", loggedIn)).setup();
        inbox = inboxScreen.get();
        // The adapter is only set once the first load finishes, so it is polled for before any
        // rows are read.
        waitFor(() -> inbox.getAdapter() != null);
        return inbox;
    }

    private static RecyclerView list(Activity a, int id)
    {
        return list(a.findViewById(id));
    }

    private static RecyclerView list(View v)
    {
        RecyclerView list = (RecyclerView) v;
        // An unattached RecyclerView has no size under Robolectric; measuring it at exactly 480 by
        // 4000 pixels and laying it out creates holders for the rows that fit in that height, and
        // rows beyond it would have no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Each row's main text: header, alert type, message subject or the row itself. */
    private List<String> rows()
    {
        // For each row the loop moves into the first of header_text, alert_type and msg_subject
        // that the row contains; a row with none of them is cast to TextView itself and fails if
        // it is not one.
        RecyclerView list = list(inbox, android.R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            for (int id : new int[]{R.id.header_text, R.id.alert_type, R.id.msg_subject})
            {
                if (row.findViewById(id) != null)
                {
                    row = row.findViewById(id);
                }
            }
            texts.add(((TextView) row).getText().toString());
        }
        return texts;
    }

    private Intent tap(int position)
    {
        // The return is null when the click starts nothing, as in edit mode, where a tap only
        // selects the row.
        list(inbox, android.R.id.list).findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(inbox).getNextStartedActivity();
    }

    /**
     * Clicks the positive button of the most recent dialog, then drains the main looper so the
     * work posted by the click runs before the caller asserts.
     */
    static void confirm()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the server now answers the parent. */
    private String server(String path) throws Exception
    {
        // The request goes around the app to the test server's port under the API prefix; the
        // Scanner's \A delimiter reads the whole body as one token, and an empty body would throw
        // NoSuchElementException.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/v1" + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer tok-parent-101");
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in).useDelimiter("\\A"))
        {
            return s.next();
        }
    }

    private boolean viewedOnServer(String alertType, int index) throws Exception
    {
        // Walks the answer as alerts, then the array for the type, then the entry at index, and
        // reads its viewed flag.
        return new JSONObject(server("/alerts?alertType=" + alertType)).getJSONObject("alerts").getJSONArray(alertType).getJSONObject(index).getBoolean("viewed");
    }

    private String inboxOnServer() throws Exception
    {
        // The encoded query is the JSON array [1], so the answer also includes the anonymous
        // messages of organization 1.
        return server("/inbox?anonymousMessageOrganizationIDs=%5B1%5D");
    }

    private static <A extends Activity> A start(Class<A> screen, Intent intent)
    {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The view of the message page now shown. */
    static View page(MessageViewPager pager) throws Exception
    {
        waitFor(() -> shown(pager) != null);
        return shown(pager);
    }

    private static View shown(MessageViewPager pager)
    {
        // The pager's current item is mapped to a message id through the order of
        // DatabaseUtil.getInboxMessages; the matching fragment is returned only once its view
        // exists, and page() polls for that.
        int id = DatabaseUtil.getInboxMessages().get(((android.support.v4.view.ViewPager) pager.findViewById(R.id.article_pager)).getCurrentItem()).getId();
        for (Fragment f : pager.getSupportFragmentManager().getFragments())
        {
            if (((InboxMessage) f.getArguments().getParcelable("message")).getId() == id && f.getView() != null)
            {
                return f.getView();
            }
        }
        return null;
    }

    static String text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void push(String... extras) throws Exception
    {
        // Extras are given as alternating key and value strings; an odd count throws
        // ArrayIndexOutOfBoundsException.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2)
        {
            push.putExtra(extras[i], extras[i + 1]);
        }
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        // onHandleIntent is written for a worker thread, so it is run on a separate thread and the
        // test waits until that thread has ended.
        Thread delivery = new Thread(() -> service.onHandleIntent(push));
        delivery.start();
        waitFor(() -> !delivery.isAlive());
    }

    private static Notification posted(String tag, int id)
    {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives null when nothing was posted under this tag and id, which is how tests assert that
        // a push was not shown.
        return shadowOf(nm).getNotification(tag, id);
    }

    private static Intent opens(Notification n)
    {
        // The content intent may hold several intents; the last one is the screen the notification
        // opens.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    // ---- one test per job

    @Test
    public void job18TheInboxListsTheAlertTypesThenTheMessages() throws Exception
    {
        openInbox(true);
        // Rows come in order: the alerts header, one row per alert type, the inbox header, then
        // the messages; so position 2 is the missing-assignments type, sent as
        // "MissingAssignment", and position 8 is the second message, whose id is 3.
        assertEquals(Arrays.asList("Alerts", "Attendance", "Missing Assignments", "Class Grade Dropped", "Low Assignment Score",
                "Cafeteria Balance", "Inbox", "Winter break reminder", "Field trip permission slip", "Report cards are available"), rows());
        Intent alerts = tap(2);
        assertEquals(AlertList.class.getName(), alerts.getComponent().getClassName());
        assertEquals("MissingAssignment", alerts.getStringExtra("alertType"));
        Intent message = tap(8);
        assertEquals(MessageViewPager.class.getName(), message.getComponent().getClassName());
        assertEquals(3, message.getIntExtra("id", 0));
    }

    @Test
    public void job19EditingDeletesTheChosenAlertTypeAndMessages() throws Exception
    {
        openInbox(true);
        // The first edit click turns on selection; taps at 1, 7 and 8 select the attendance type
        // and two messages, and the second edit click asks to delete them.
        shadowOf(inbox).clickMenuItem(R.id.ab_edit);
        tap(1);
        tap(7);
        tap(8);
        shadowOf(inbox).clickMenuItem(R.id.ab_edit);
        confirm();
        assertEquals(Arrays.asList("Alerts", "Missing Assignments", "Class Grade Dropped", "Low Assignment Score",
                "Cafeteria Balance", "Inbox", "Report cards are available"), rows());
        // Of the two deleted messages only the one from the server leaves the server, and one
        // message is left in the local database.
        assertEquals(1, DatabaseUtil.getInboxMessages().size());
        waitFor(() -> !server("/alerts/count").contains("Attendance") && !inboxOnServer().contains("Field trip"));
        // An anonymous message is deleted here only.
        assertTrue(inboxOnServer().contains("Winter break reminder"));
    }

    @Test
    public void job20AMessageIsReadPagedThroughAndDeleted() throws Exception
    {
        openInbox(true);
        // The intent tapped from the inbox starts the pager, and page() waits until the fragment
        // for the shown message has a view.
        MessageViewPager pager = start(MessageViewPager.class, tap(8));
        View page = page(pager);
        assertEquals("Field trip permission slip", text(page, R.id.message_subject));
        assertEquals("Riley Jordan", text(page, R.id.message_sender));
        // The title counts from one: the message at pager index 1 of three shows "2 of 3".
        assertEquals("2 of 3", pager.getTitle().toString());
        waitFor(() -> new JSONArray(inboxOnServer()).getJSONObject(1).getBoolean("read"));

        // The attachments list is measured and laid out before its first row is read, otherwise
        // getChildAt(0) would find no child.
        list(page.findViewById(R.id.message_attachments)).getChildAt(0).findViewById(R.id.message_attach_row).performClick();
        Intent pdf = shadowOf(pager).getNextStartedActivity();
        assertEquals(PDFViewer.class.getName(), pdf.getComponent().getClassName());
        assertTrue(pdf.getStringExtra("url").endsWith("/files/flyer.pdf"));

        // Paging wraps around in both directions: next from 2 of 3 goes to 3 of 3 and then to 1 of
        // 3, and two previous steps from there return to 2 of 3.
        shadowOf(pager).clickMenuItem(R.id.ab_next);
        assertEquals("Report cards are available", text(page(pager), R.id.message_subject));
        shadowOf(pager).clickMenuItem(R.id.ab_next);
        assertEquals("1 of 3", pager.getTitle().toString());
        shadowOf(pager).clickMenuItem(R.id.ab_previous);
        shadowOf(pager).clickMenuItem(R.id.ab_previous);
        assertEquals("2 of 3", pager.getTitle().toString());

        shadowOf(pager).clickMenuItem(R.id.ab_trash);
        confirm();
        assertTrue(pager.isFinishing());
        // The index of the deleted message is returned as the result; passing it back through
        // receiveResult makes the inbox drop that row, leaving the other two messages at positions
        // 7 and 8.
        assertEquals(1, shadowOf(pager).getResultIntent().getIntExtra("deletedIndex", -1));
        waitFor(() -> !inboxOnServer().contains("Field trip"));
        shadowOf(inbox).receiveResult(new Intent(inbox, MessageViewPager.class), Activity.RESULT_OK, shadowOf(pager).getResultIntent());
        assertEquals(Arrays.asList("Winter break reminder", "Report cards are available"), rows().subList(7, 9));
    }

    @Test
    public void job20AMessageWithAudioPlaysIt() throws Exception
    {
        // Every audio source is reported as 1500 ms long with no preparation delay, so the player
        // is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // Logged out, the inbox shows the anonymous messages of the followed organizations 1 and
        // 5, and the first row is a message with audio.
        SettingsManager.setIntegerSet(Setting.InboxFollowing, new java.util.HashSet<>(Arrays.asList(1, 5)));
        openInbox(false);
        assertEquals("Two-hour delay at Oak Hill today", rows().get(0));
        MessageViewPager pager = start(MessageViewPager.class, tap(0));
        View page = page(pager);
        // Switcher child 1 is shown once the audio is ready; pressing start shows the play row in
        // place of the attachment row.
        waitFor(() -> ((ViewSwitcher) page.findViewById(R.id.switcher)).getDisplayedChild() == 1);
        page.findViewById(R.id.btnStart).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.message_audio_play_row).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.message_audio_attach_row).getVisibility());
    }

    @Test
    public void job21TheAlertsOfOneTypeAreMarkedViewedOpenedAndDeleted() throws Exception
    {
        openInbox(true);
        // Row 1 is the attendance type, which has two alerts; the first of them starts out
        // unviewed on the server.
        Intent open = tap(1);
        AlertList alerts = start(AlertList.class, open);
        waitFor(() -> alerts.getAdapter() != null);
        assertEquals(2, alerts.getAdapter().getItemCount());
        assertFalse(viewedOnServer("Attendance", 0));

        shadowOf(alerts).clickMenuItem(R.id.menu_edit);
        confirm();
        // Marking all as viewed returns 0 unviewed for the type; the default of -2 tells a missing
        // extra apart from any real count.
        assertEquals(0, shadowOf(alerts).getResultIntent().getIntExtra("Attendance", -2));
        waitFor(() -> viewedOnServer("Attendance", 0));

        View row = list(alerts, android.R.id.list).getChildAt(0);
        assertEquals("Sam Jordan", text(row, android.R.id.text1));
        row.performClick();
        Intent course = shadowOf(alerts).getNextStartedActivity();
        assertEquals(AccountClass.class.getName(), course.getComponent().getClassName());
        assertEquals(201, course.getIntExtra("accountID", 0));
        assertTrue(course.getBooleanExtra("fromAlert", false));
        assertEquals("Tardy to 1st period", new JSONObject(course.getStringExtra("class")).getString("description"));
        // The row opens the student's class (account 201) with fromAlert set and the alert's class
        // JSON, and that screen names the student.
        assertEquals("Sam Jordan", row(start(AccountClass.class, course), "Student").get("line2"));

        shadowOf(alerts).clickMenuItem(R.id.menu_trash);
        confirm();
        assertTrue(alerts.isFinishing());
        // After deleting the type the result holds -1 for it, and once the inbox gets that result
        // the row at position 1 becomes the next type.
        assertEquals(-1, shadowOf(alerts).getResultIntent().getIntExtra("Attendance", 0));
        waitFor(() -> !server("/alerts/count").contains("Attendance"));
        shadowOf(inbox).receiveResult(open, Activity.RESULT_OK, shadowOf(alerts).getResultIntent());
        assertEquals("Missing Assignments", rows().get(1));
    }

    @Test
    public void job22APushOfANewMessageOpensTheMessage() throws Exception
    {
        PLUtil.setAuthToken("tok-parent-101");
        PLUtil.setMyAccountID(101);
        // The pushed message is stored in the local database before the notification is posted
        // under tag NewMessage and id 1.
        push("alertType", "NewMessage", "alertBody", "Report cards are out", "accountID", "101", "messageID", "4");
        assertEquals("Report cards are available", DatabaseUtil.getInboxMessages().get(0).getSubject());
        Notification n = posted("NewMessage", 1);
        assertEquals("Report cards are out", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = opens(n);
        assertEquals(MessageViewPager.class.getName(), open.getComponent().getClassName());
        assertEquals(4, open.getIntExtra("id", 0));
        MessageViewPager pager = start(MessageViewPager.class, open);
        assertEquals("Report cards are available", text(page(pager), R.id.message_subject));
        // Opening the message through the notification's intent removes the active-notification
        // record for the type.
        assertTrue(DatabaseUtil.getActiveNotifications("NewMessage").isEmpty());
    }

    // ---- the rules the jobs rest on

    @Test
    public void anAnonymousMessageIsDeletedAndReadOnlyHere() throws Exception
    {
        openInbox(true);
        // Position 7 is the anonymous message; deleting it in the pager removes it locally (two of
        // three remain) with result index 0.
        MessageViewPager pager = start(MessageViewPager.class, tap(7));
        assertEquals("Winter break reminder", text(page(pager), R.id.message_subject));
        shadowOf(pager).clickMenuItem(R.id.ab_trash);
        confirm();
        assertEquals(0, shadowOf(pager).getResultIntent().getIntExtra("deletedIndex", -1));
        assertEquals(2, DatabaseUtil.getInboxMessages().size());
        // The check is that nothing changes on the server, so there is no condition to poll; the
        // fixed pause gives any request time to arrive before the server is read.
        Thread.sleep(300);
        JSONObject message = new JSONArray(inboxOnServer()).getJSONObject(0);
        assertEquals("Winter break reminder", message.getString("subject"));
        assertFalse(message.getBoolean("read"));
    }

    @Test
    public void alertTypesShowOnEveryLoadOnlyForAUserWhoMayConfigureThem() throws Exception
    {
        openInbox(true);
        // A reload sets a new adapter object, so waiting on reference inequality detects that it
        // finished; the alert types must still be listed after it.
        RecyclerView.Adapter first = inbox.getAdapter();
        inbox.reloadInbox();
        waitFor(() -> inbox.getAdapter() != first);
        assertEquals("Attendance", rows().get(1));
        // Clearing the token and the inbox update time makes the next open a fresh logged-out
        // load, which shows only the anonymous message with no headers or alert types.
        PLUtil.setAuthToken(null);
        PLUtil.clearUpdatedTime(PLUtil.Resource.INBOX);
        openInbox(false);
        assertEquals(Arrays.asList("Winter break reminder"), rows());
    }

    @Test
    public void aPushIsPostedOnceAndOnlyForTheLoggedInAccount() throws Exception
    {
        PLUtil.setAuthToken("tok-parent-101");
        PLUtil.setMyAccountID(101);
        // A push for another account posts nothing; two identical pushes for the logged-in account
        // leave one active record under tag Attendance and id 3.
        push("alertType", "Attendance", "alertBody", "Sam was tardy", "accountID", "102");
        assertNull(posted("Attendance", 3));
        push("alertType", "Attendance", "alertBody", "Sam was tardy", "accountID", "101");
        push("alertType", "Attendance", "alertBody", "Sam was tardy", "accountID", "101");
        assertEquals(1, DatabaseUtil.getActiveNotifications("Attendance").size());
        Intent open = opens(posted("Attendance", 3));
        assertEquals(AlertList.class.getName(), open.getComponent().getClassName());
        assertEquals("Attendance", open.getStringExtra("alertType"));
        AlertList alerts = start(AlertList.class, open);
        // The list is waited on until both alerts load; opening it must clear the active
        // attendance record.
        waitFor(() -> alerts.getAdapter() != null && alerts.getAdapter().getItemCount() == 2);
        assertTrue(DatabaseUtil.getActiveNotifications("Attendance").isEmpty());
    }

    @Test
    public void aSecondNewMessageOpensTheInboxAndAnOpenInboxJustReloads() throws Exception
    {
        PLUtil.setAuthToken("tok-parent-101");
        PLUtil.setMyAccountID(101);
        // A second NewMessage push replaces the first notification with a count of new messages,
        // and its intent opens the inbox instead of one message.
        push("alertType", "NewMessage", "alertBody", "Field trip permission slip", "accountID", "101", "messageID", "3");
        push("alertType", "NewMessage", "alertBody", "Report cards are available", "accountID", "101", "messageID", "4");
        Notification n = posted("NewMessage", 1);
        assertEquals("2 " + RuntimeEnvironment.getApplication().getString(R.string.new_messages), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Inbox.class.getName(), opens(n).getComponent().getClassName());

        openInbox(true);
        RecyclerView.Adapter shown = inbox.getAdapter();
        // With the inbox open, an alert push is not posted; the inbox reloads, which shows as a
        // new adapter.
        push("alertType", "ClassGradeDropped", "alertBody", "Chemistry grade dropped", "accountID", "101");
        assertNull(posted("ClassGradeDropped", 5));
        waitFor(() -> inbox.getAdapter() != shown);
    }

    @Test
    public void anOrgStatusPushOpensTheOrganization() throws Exception
    {
        push("alertType", "OrgStatusChange", "alertBody", "Oak Hill opens two hours late", "orgID", "5");
        // An organization status push is posted under tag OrgStatusChange and id 2 and opens
        // OrganizationInfo for the pushed orgID.
        Intent open = opens(posted("OrgStatusChange", 2));
        assertEquals(OrganizationInfo.class.getName(), open.getComponent().getClassName());
        assertEquals(5, open.getIntExtra("orgID", 0));
        assertEquals(1, DatabaseUtil.getActiveNotifications("OrgStatusChange").size());
        start(OrganizationInfo.class, open);
        // The record is cleared by work the screen posts, so the main looper is drained before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DatabaseUtil.getActiveNotifications("OrgStatusChange").isEmpty());
    }

    @Test
    public void anAlertOpensByItsKind() throws Exception
    {
        openInbox(true);
        // Position 2 is the missing-assignments type; its row shows class and assignment and opens
        // AccountAssignment with assignment id 2, after which the alert is viewed on the server.
        AlertList missing = start(AlertList.class, tap(2));
        waitFor(() -> missing.getAdapter() != null);
        View assignment = list(missing, android.R.id.list).getChildAt(0);
        assertEquals("Algebra II", text(assignment, android.R.id.text2));
        assertEquals("Chapter 5 Worksheet", text(assignment, R.id.text3));
        assignment.performClick();
        Intent open = shadowOf(missing).getNextStartedActivity();
        assertEquals(AccountAssignment.class.getName(), open.getComponent().getClassName());
        assertEquals(2, new JSONObject(open.getStringExtra("assignment")).getInt("id"));
        assertEquals("Algebra II", row(start(AccountAssignment.class, open), "Class").get("line2"));
        waitFor(() -> viewedOnServer("MissingAssignment", 0));

        // Position 5 is the cafeteria-balance type; its row shows the amount, and clicking it
        // starts a plain view intent for the lunch page's URL.
        AlertList alerts = start(AlertList.class, tap(5));
        waitFor(() -> alerts.getAdapter() != null);
        View row = list(alerts, android.R.id.list).getChildAt(0);
        assertEquals("Riley Jordan", text(row, android.R.id.text1));
        assertEquals("$3.25", text(row, R.id.detailText));
        row.performClick();
        assertEquals("https://wcasd.example/lunch", shadowOf(alerts).getNextStartedActivity().getDataString());
    }

    @Test
    public void aCafeteriaBalanceCardOpensTheLunchPageOfTheStudentItNames() throws Exception
    {
        PLUtil.setAuthToken("tok-parent-101");
        // The students from the /me answer are stored as accounts first, so the stream can match a
        // balance card to the student it names.
        JSONArray students = new JSONObject(server("/me")).getJSONArray("students");
        for (int i = 0; i < students.length(); i++)
        {
            Account.storeFromJSON(students.getJSONObject(i));
        }
        CommunityStream stream = start(CommunityStream.class, fromHome("Stream", true));
        RecyclerView list = (RecyclerView) stream.findViewById(android.R.id.list);
        // Cards are read only once items exist and the loading overlay is gone, so the list is not
        // scanned half-loaded.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && stream.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            // Each position is scrolled to and the list laid out before its holder is read; if no
            // card shows the title, nothing is clicked and the intent checks fail.
            list.scrollToPosition(i);
            View card = list(list).findViewHolderForAdapterPosition(i).itemView;
            if (shows(card, "Cafeteria balance"))
            {
                card.findViewById(R.id.card_header).performClick();
                break;
            }
        }
        Intent lunch = shadowOf(stream).getNextStartedActivity();
        assertEquals(CustomLink.class.getName(), lunch.getComponent().getClassName());
        assertEquals("https://lunch.wcasd.example/maple", lunch.getStringExtra("url"));
    }

    @Test
    public void openingAnAlertAlreadyViewedLeavesTheUnviewedCount() throws Exception
    {
        openInbox(true);
        AlertList alerts = start(AlertList.class, tap(1));
        waitFor(() -> alerts.getAdapter() != null);
        // Row 1 is already viewed, so opening it keeps the unviewed count at 1; opening the
        // unviewed row 0 lowers it to 0.
        list(alerts, android.R.id.list).getChildAt(1).performClick();
        assertEquals(1, shadowOf(alerts).getResultIntent().getIntExtra("Attendance", -2));
        list(alerts, android.R.id.list).getChildAt(0).performClick();
        assertEquals(0, shadowOf(alerts).getResultIntent().getIntExtra("Attendance", -2));
    }

    @Test
    public void beforeItsFirstLoadEndsTheInboxTakesAnAlertResultAndANetworkChange() throws Exception
    {
        // A no-op executor drops the AsyncTasks started during setup, so the first load never
        // finishes; the executor is restored before anything else runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        inboxScreen = Robolectric.buildActivity(Inbox.class).setup();
        ShadowPausedAsyncTask.overrideExecutor(null);
        Inbox early = inboxScreen.get();
        // The alert result and the network broadcast arrive while the inbox has no data; the
        // screen must cope with both and keep its edit item hidden.
        early.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("Attendance", 0));    // REQUEST_ALERT_DETAIL
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(early).getOptionsMenu().findItem(R.id.ab_edit).isVisible());
    }

    @Test
    public void aMessageBodyThatArrivesAfterItsScreenIsLeftIsLeftAlone() throws Exception
    {
        // The message exists only locally, so the pager can open id 99 while its load is held
        // back.
        CommunityDataUtil.insertInboxMessage(new JSONObject("{\"messageID\": 99, \"subject\": \"Gone\"}"));
        List<Runnable> held = new ArrayList<>();
        // Tasks are collected rather than run, and after the pager is destroyed they run on
        // another thread; draining the looper then delivers their results to the closed screen,
        // and the test passes if nothing throws.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<MessageViewPager> pager = Robolectric.buildActivity(MessageViewPager.class, new Intent().putExtra("id", 99)).setup();
        waitFor(() -> !held.isEmpty());
        ShadowPausedAsyncTask.overrideExecutor(null);
        pager.pause().stop().destroy();
        Thread load = new Thread(() -> held.forEach(Runnable::run));
        load.start();
        waitFor(() -> !load.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCancelledAudioDownloadClosesItsLoadingDialogAndTellsItsCaller() throws Exception
    {
        // null means the callback has not run yet; cancelling must still call it, with false, and
        // close the progress dialog.
        Boolean[] played = {null};
        com.melnofen.community.wcasd.PLUtil.downloadAndPlayAudio(Robolectric.buildActivity(Activity.class).setup().get(), 1, new PLCallback<Boolean, Void>()
        {
            @Override
            public void onPostExecute(Boolean result)
            {
                played[0] = result;
            }
        }).cancelPlayback();
        waitFor(() -> played[0] != null);
        assertFalse(played[0]);
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSchoolsSourcesLoadBeforeTheSchoolIsStored() throws Exception
    {
        boolean[] done = {false};
        // Sources for school 2 are loaded before any school record is stored; the news feeds must
        // still be saved under the mash for organization 1 with school 2.
        com.melnofen.community.wcasd.PLUtil.loadOrgSources(2, EnumSet.of(SourceSelection.SourceType.NEWS), new PLCallback<Void, Void>()
        {
            @Override
            public void onPostExecute(Void result)
            {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        assertFalse(DatabaseUtil.getFeedsInMash(1, Collections.singletonList(2)).isEmpty());
    }

    private static boolean shows(View v, String text)
    {
        // A depth-first search of the view tree that stops at the first TextView whose text equals
        // the argument.
        boolean found = v instanceof TextView && text.equals(((TextView) v).getText().toString());
        for (int i = 0; !found && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            found = shows(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }
}
