/*
 * Drives the social-page and tip-line screens under Robolectric, opening each from the home screen
 * and polling with waitFor wherever loading or saving happens off the calling thread. Activities
 * that a screen starts for a result are built separately from the captured intent, and their
 * result is handed back by hand with receiveResult. The tip-line tests fill TipLine's fields, go
 * through the category dialog, the school chooser, the location fix and the photo picker, and then
 * read the dialog that submitting produces. Private helpers set field text, submit while idling
 * the main looper, and find a list row by its text.
 */
package com.melnofen.community.wcasd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import static com.melnofen.community.wcasd.MediaFlyersMarketplaceTest.fromHome;
import static com.melnofen.community.wcasd.MediaFlyersMarketplaceTest.homeButton;
import static com.melnofen.community.wcasd.MediaFlyersMarketplaceTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 40-41: the district's social pages and the tip line, opened from the home screen.
 */
public class SocialTipLineTest extends ServerTestBase
{
    /** The district's schools as the setup wizard leaves them stored. */
    private static void schoolsStored() throws Exception
    {
        // The wait ends only once exactly five organizations are stored, which is the count the
        // server data yields; tests that list schools call this first.
        Organization.fetchAllFromServer();
        waitFor(() -> DatabaseUtil.queryForAll(Organization.class).size() == 5);
    }

    @Test
    public void aFacebookPageIsShownAndAnotherChosen() throws Exception
    {
        schoolsStored();
        SocialMedia social = fromHome(SocialMedia.class, "Facebook");
        // The WebView is taken as the first child of the root layout, so adding a view in front of
        // it in the layout breaks this lookup.
        WebView web = (WebView) ((ViewGroup) social.findViewById(R.id.root)).getChildAt(0);
        assertEquals("https://facebook.wcasd.example/wcasd", shadowOf(web).getLastLoadedUrl());
        // The settings action does not switch pages in place; it starts the selector for a result.
        menu(social, R.id.ab_settings);
        Intent change = shadowOf(social).getNextStartedActivityForResult().intent;
        assertEquals(WebViewSelector.class.getName(), change.getComponent().getClassName());
        WebViewSelector selector = Robolectric.buildActivity(WebViewSelector.class, change).setup().get();
        RecyclerView list = (RecyclerView) selector.findViewById(android.R.id.list);
        // The selector fills its list asynchronously, so the test waits for both an adapter and at
        // least one attached child before rowWith scans the list.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        rowWith(list, "WCHS on Facebook").performClick();
        assertTrue(selector.isFinishing());
        // The result code carries the chosen page's id, 8 here, rather than RESULT_OK; that same
        // number ends up under the facebook_selected setting.
        assertEquals(8, shadowOf(selector).getResultCode());
        // Passing that code back by hand makes the screen load the chosen page and store the
        // choice, as the next two assertions check.
        shadowOf(social).receiveResult(change, 8, null);
        assertEquals("https://facebook.wcasd.example/wchs", shadowOf(web).getLastLoadedUrl());
        assertEquals(8, SettingsManager.getInteger(Setting.fromKey("facebook_selected"), -1));
    }

    @Test
    public void youTubeOpensItsChannelOutsideTheApp() throws Exception
    {
        // Built directly with only the type extra, instead of from the home screen, the YouTube
        // screen finishes at once without starting any activity.
        SocialMedia early = Robolectric.buildActivity(SocialMedia.class, new Intent().putExtra("type", "youtube")).setup().get();
        assertEquals(null, shadowOf(early).getNextStartedActivity());
        assertTrue(early.isFinishing());
        // Opened from the home screen, it hands the channel to an external ACTION_VIEW intent and
        // finishes without showing itself.
        SocialMedia social = fromHome(SocialMedia.class, "YouTube");
        Intent view = shadowOf(social).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://video.wcasd.example/wildcats", view.getDataString());
        assertTrue(social.isFinishing());
    }

    @Test
    public void aTipIsSubmittedWithItsChoicesAndPhoto() throws Exception
    {
        // Both permissions are granted up front so that the location and photo steps are not
        // stopped by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled so that the fix simulated later for that provider reaches the screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TipLine tip = fromHome(TipLine.class, "Tip Line");
        // Opening the tip line first shows an emergency notice, which is dismissed so that later
        // dialogs become the latest one.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("If this is an emergency, call 911.", shadowOf(notice).getMessage().toString());
        notice.dismiss();

        tip.findViewById(R.id.tip_category).performClick();
        // The category button opens a list dialog, and the item at index 1 reads Safety Concern.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Safety Concern", ((TextView) tip.findViewById(R.id.category)).getText().toString());

        tip.findViewById(R.id.tip_target_organization).performClick();
        // The school comes from a separate chooser started for a result, and its result intent is
        // returned with RESULT_OK.
        Intent choose = shadowOf(tip).getNextStartedActivityForResult().intent;
        TipLineOrgChooser chooser = Robolectric.buildActivity(TipLineOrgChooser.class, choose).setup().get();
        RecyclerView orgs = (RecyclerView) chooser.findViewById(android.R.id.list);
        waitFor(() -> orgs.getAdapter() != null && orgs.getChildCount() > 0);
        rowWith(orgs, "Lincoln Middle School").performClick();
        shadowOf(tip).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        // Tapping the anonymity toggle shows the tipper section, which holds the name and phone
        // fields filled in next.
        tip.findViewById(R.id.tip_anonymous).performClick();
        assertEquals(View.VISIBLE, tip.findViewById(R.id.tip_tipper).getVisibility());
        type(tip, R.id.name, "Pat Jordan");
        type(tip, R.id.phone, "(610) 555-2101");
        type(tip, R.id.tip_text, "Someone is smoking behind the gym.");

        // The location button waits for a fix; once the simulated one is delivered and the main
        // looper runs, the map is shown.
        tip.findViewById(R.id.tip_location).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.96);
        here.setLongitude(-75.6);
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, tip.findViewById(R.id.tip_map).getVisibility());

        // The photo is copied to a temporary file so the picker result can carry a file URI; the
        // source file sits next to the directory named by the server.data property.
        File picked = File.createTempFile("picked", ".png");
        Files.copy(new File(new File(System.getProperty("server.data")).getParentFile(), "files/photo.png").toPath(), picked.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        menu(tip, R.id.ab_camera);
        Intent add = shadowOf(tip).getNextStartedActivityForResult().intent;
        shadowOf(tip).receiveResult(add, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The snapshot view appears only after the picked image has loaded, which happens
        // asynchronously.
        waitFor(() -> tip.findViewById(R.id.tip_snapshot).getVisibility() == View.VISIBLE);

        tip.findViewById(R.id.tip_submit).performClick();
        // Validation errors also show a dialog, so the wait is specifically for one titled
        // Success.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && "Success".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog receipt = ShadowAlertDialog.getLatestAlertDialog();
        // The receipt names the tip number, the category, the chosen school, the tipper's name and
        // whether a photo came with it.
        assertEquals("Thank you. Your tip #1 (Safety Concern) for Lincoln Middle School was received from Pat Jordan with a photo.",
            shadowOf(receipt).getMessage().toString());
        // Confirming the receipt finishes the screen once the main looper has run the click.
        receipt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tip.isFinishing());
    }

    /**
     * Idles the main looper once and returns the latest dialog, which is still the older one if
     * submitting showed nothing; this is enough for the checks that are refused before anything is
     * sent.
     */
    private static AlertDialog submit(TipLine tip) throws Exception
    {
        tip.findViewById(R.id.tip_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Sets the text directly, with no focus change or key events.
     */
    private static void type(Activity activity, int id, String text)
    {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void theTipsChecksRefuseAnEmptyTipAndMissingOrInvalidContact() throws Exception
    {
        // With TipLineForceIdentity on, the anonymity toggle is hidden, and name and contact are
        // required without tapping anything.
        startServerWithSettings("TipLineForceIdentity", true);
        schoolsStored();
        TipLine tip = fromHome(TipLine.class, "Tip Line");
        assertEquals(View.GONE, tip.findViewById(R.id.tip_anonymous).getVisibility());
        // With nothing filled in, all three missing-field messages appear in one dialog, joined by
        // newlines in this order.
        assertEquals(tip.getString(R.string.please_provide_description) + "\n" + tip.getString(R.string.Please_provide_name) + "\n"
            + tip.getString(R.string.Please_provide_either_phone_or_email), shadowOf(submit(tip)).getMessage().toString());
        type(tip, R.id.tip_text, "A fight is planned after school.");
        type(tip, R.id.name, "Pat Jordan");
        type(tip, R.id.phone, "555-1234");
        type(tip, R.id.email, "pat@mail");
        // Both fields are filled but malformed: the phone has seven digits and the email has no
        // domain. Only the two validity messages appear, and the missing-contact message does not.
        assertEquals(tip.getString(R.string.Please_provide_a_valid_phone_number) + "\n" + tip.getString(R.string.Please_provide_a_valid_email_address),
            shadowOf(submit(tip)).getMessage().toString());
        // An eleven-digit number with a leading 1 passes, and clearing the email drops its check.
        // The tip then goes through with the default category and the district as its target,
        // since neither was chosen.
        type(tip, R.id.phone, "1 (610) 555-2101");
        type(tip, R.id.email, "");
        tip.findViewById(R.id.tip_submit).performClick();
        waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Thank you."));
        assertEquals("Thank you. Your tip #1 (Bullying) for West County Area School District was received from Pat Jordan.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aTipWithoutASchoolAsksForOne() throws Exception
    {
        // 999 matches no stored organization, and no schools are fetched in this test, so the
        // screen starts with no school chosen.
        SettingsManager.setInteger(Setting.TipLineOrganization, 999);
        TipLine tip = fromHome(TipLine.class, "Tip Line");
        assertEquals("No organization selected", ((TextView) tip.findViewById(R.id.organization)).getText().toString());
        type(tip, R.id.tip_text, "A fight is planned after school.");
        // The refusal message is built from the organization label PLUtil gives.
        assertEquals(tip.getString(R.string.Select_placeholder, PLUtil.getOrgLabel(false)), shadowOf(submit(tip)).getMessage().toString());
    }

    @Test
    public void theSchoolSearchIsOfferedOnceTheSchoolsAreLoaded() throws Exception
    {
        // Only create has run, so the schools are not loaded yet and the search item starts
        // hidden. Once the lifecycle has finished and the adapter is set, a fresh menu shows the
        // item.
        ActivityController<TipLineOrgChooser> opened = Robolectric.buildActivity(TipLineOrgChooser.class).create();
        RoboMenu menu = new RoboMenu(opened.get());
        opened.get().onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_search).isVisible());
        TipLineOrgChooser chooser = opened.start().resume().visible().get();
        waitFor(() -> ((RecyclerView) chooser.findViewById(android.R.id.list)).getAdapter() != null);
        RoboMenu loaded = new RoboMenu(chooser);
        chooser.onCreateOptionsMenu(loaded);
        assertTrue(loaded.findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void theDraftAndContactAreKeptUntilTheTipIsSent() throws Exception
    {
        schoolsStored();
        // The same intent opens both screens, so the second one differs only by what the first one
        // stored.
        Intent open = homeButton("Tip Line");
        ActivityController<TipLine> first = Robolectric.buildActivity(TipLine.class, open).setup();
        TipLine tip = first.get();
        assertEquals("West County Area School District", ((TextView) tip.findViewById(R.id.organization)).getText().toString());
        tip.findViewById(R.id.tip_anonymous).performClick();
        type(tip, R.id.tip_text, "Half written");
        type(tip, R.id.name, "Pat");
        type(tip, R.id.phone, "610.555.2101");
        type(tip, R.id.email, "pat@");
        // Destroying the first screen saves the draft. The phone is kept as digits only, with its
        // dots stripped to ten digits, and the incomplete email is not stored at all.
        first.pause().stop().destroy();
        assertEquals("6105552101", SettingsManager.getString(Setting.TipLinePhone, null));
        assertEquals(null, SettingsManager.getString(Setting.TipLineEmail, null));

        ActivityController<TipLine> second = Robolectric.buildActivity(TipLine.class, open).setup();
        tip = second.get();
        // Reopening restores the draft text, the shown tipper section, the name and the cleaned
        // phone.
        assertEquals("Half written", ((TextView) tip.findViewById(R.id.tip_text)).getText().toString());
        assertEquals(View.VISIBLE, tip.findViewById(R.id.tip_tipper).getVisibility());
        assertEquals("Pat", ((TextView) tip.findViewById(R.id.name)).getText().toString());
        assertEquals("6105552101", ((TextView) tip.findViewById(R.id.phone)).getText().toString());
        tip.findViewById(R.id.tip_submit).performClick();
        waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Thank you."));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        second.pause().stop().destroy();
        // After a successful send the stored draft is emptied, and anonymity is written as false;
        // the default of true passed here proves it was actually stored.
        assertEquals("", SettingsManager.getString(Setting.TipLineTip, null));
        assertFalse(SettingsManager.getBoolean(Setting.TipLineAnonymous, true));
    }

    /** The shown row of the list that has a text view with the text. */
    private static View rowWith(RecyclerView list, String text)
    {
        // Only rows currently attached to the RecyclerView are searched, so rows scrolled out of
        // view are missed. The platform's text search matches on containment and ignores case, the
        // first matching row wins, and no match fails the test.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty())
            {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + text);
    }
}
