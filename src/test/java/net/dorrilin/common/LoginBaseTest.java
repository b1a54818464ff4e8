/*
 * Exercises the Login screen against the test server. It covers password login and its failure
 * messages, Facebook login with two linked accounts, and Google login with and without a consent
 * step. It also covers the user-data load, the forgot-password link, the change-district menu
 * item, and intent extras that change the action bar and menu. Helpers build a fresh Login, fill
 * and submit the form, and read either the next started activity or the message of the latest
 * showing alert dialog, so tests poll with waitFor until one becomes non-null. Success means
 * HomeScreen was started and PLUtil then reports the expected token, login id and account id.
 */
package net.dorrilin.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.melnofen.community.wcasd.ChooseDistrict;
import com.melnofen.community.wcasd.GoogleAccountChooser;
import com.melnofen.community.wcasd.GoogleLoginWebView;
import com.melnofen.community.wcasd.HomeScreen;
import com.melnofen.community.wcasd.Login;
import com.melnofen.community.wcasd.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3-6: password login, Google and Facebook login, the help pages and changing district, all
 * through the app's Login screen.
 */
public class LoginBaseTest extends ServerTestBase
{
    /**
     * Facebook's current token is static, so it is reset after every test; otherwise a token set
     * by one test could log the next one in.
     */
    @After
    public void clearFacebook()
    {
        AccessToken.currentAccessToken = null;
    }

    /**
     * The Google account placed on the device by the Google tests and returned as the account
     * chooser's answer.
     */
    private final Account account = new Account("pat@example.com", "com.google");

    /** Turns Google login on and puts the test's Google account on the device. */
    private AccountManager googleAccountOnTheDevice()
    {
        SettingsManager.setBoolean(Setting.GoogleLogin, true);
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The shadow account manager keeps this account, so the login flow can find it and ask it
        // for a token.
        shadowOf(accounts).addAccount(account);
        return accounts;
    }

    /** Taps Google login, which opens the account chooser, and answers it with the test's account. */
    private Login chooseTheGoogleAccount()
    {
        Login login = login();
        login.findViewById(R.id.login_google).performClick();
        // A for-result start is recorded in both the for-result queue and the plain started queue;
        // both entries are taken here, so later started() checks see only what Login starts
        // afterward.
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(GoogleAccountChooser.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // RESULT_OK with the account under the "account" extra is the chooser reply Login reads to
        // continue with Google login.
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("account", account));
        return login;
    }

    private Login login()
    {
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    private void logIn(Login login, String username, String password)
    {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    private static String started(Activity activity)
    {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // Peeks rather than pops, so repeated polling by waitFor does not use up the entry the
        // assertion then reads.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String dialogMessage()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Progress dialogs and dismissed dialogs count as no message, so waitFor keeps polling
        // past the loading spinner until a real message dialog shows.
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void aWrongPasswordIsRefusedAndLeavesTheUserLoggedOut() throws Exception
    {
        Login login = login();
        logIn(login, "parent", "wrong");
        waitFor(() -> dialogMessage() != null);
        assertEquals(login.getString(R.string.invalid_login_info), dialogMessage());
        // A refused login must leave no logged-in state behind.
        assertFalse(PLUtil.isLoggedIn());
    }

    @Test
    public void anAccountWithoutAppAccessGetsTheAdminMessage() throws Exception
    {
        Login login = login();
        // This account authenticates but is expected to be turned away with the no-access message
        // instead of being logged in.
        logIn(login, "admin", "admin123");
        waitFor(() -> dialogMessage() != null);
        assertEquals(login.getString(R.string.no_access_admin), dialogMessage());
        assertFalse(PLUtil.isLoggedIn());
    }

    @Test
    public void theRightPasswordLogsInLoadsTheUserAndGoesHome() throws Exception
    {
        Login login = login();
        logIn(login, "parent", "parent123");
        waitFor(() -> started(login) != null);
        assertEquals(HomeScreen.class.getName(), started(login));
        // The token, login id, account id, organization set and stored account row all come from
        // the server's answer for this user: account 101, a member of org 4.
        assertEquals("tok-parent-101", PLUtil.getAuthToken());
        assertEquals("parent", PLUtil.getLoginID());
        assertEquals(101, PLUtil.getMyAccountID());
        assertTrue(SettingsManager.getIntegerSet(Setting.MyOrgs).contains(4));
        assertEquals("Pat Jordan", DatabaseUtil.queryForId(net.dorrilin.common.model.Account.class, 101).getName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookLoginWithTwoLinkedAccountsLetsTheUserChooseOne() throws Exception
    {
        SettingsManager.setBoolean(Setting.FacebookLogin, true);
        // The current access token is set directly, so tapping Facebook login goes straight to the
        // server, which has two accounts linked to this token.
        AccessToken.currentAccessToken = new AccessToken("fb-family");
        Login login = login();
        login.findViewById(R.id.login_facebook).performClick();
        waitFor(() -> dialogMessage() != null);
        // A message dialog here is the account choice; clicking its content view picks an account,
        // and the login that follows is wc101 with account id 101.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.content).performClick();
        waitFor(() -> started(login) != null);
        assertEquals(HomeScreen.class.getName(), started(login));
        assertEquals("wc101", PLUtil.getLoginID());
        assertEquals(101, PLUtil.getMyAccountID());
    }

    @Test
    public void googleLoginWithTheDevicesAccountLogsIn() throws Exception
    {
        AccountManager accounts = googleAccountOnTheDevice();
        // A token is already stored for this scope, so no consent step is expected before the
        // server login.
        accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email", "google-parent");
        Login login = chooseTheGoogleAccount();
        waitFor(() -> started(login) != null);
        assertEquals(HomeScreen.class.getName(), started(login));
        assertEquals("tok-parent-101", PLUtil.getAuthToken());
    }

    @Test
    public void googleLoginGoesOnAfterTheUserConsents() throws Exception
    {
        AccountManager accounts = googleAccountOnTheDevice();
        // Here no token is stored up front, so Login is expected to start a consent activity for
        // result before it can go on.
        shadowOf(accounts).addAuthenticator("com.google");
        Login login = chooseTheGoogleAccount();
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(login).getNextStartedActivityForResult();
        // Removes the same start from the plain queue as well, so started() later sees only
        // HomeScreen.
        shadowOf(login).getNextStartedActivity();
        // The token is stored before the consent result is delivered, so it is there when Login
        // continues after RESULT_OK.
        accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email", "google-parent");
        shadowOf(login).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> started(login) != null);
        assertEquals(HomeScreen.class.getName(), started(login));
        assertEquals("tok-parent-101", PLUtil.getAuthToken());
    }

    @Test
    public void theGoogleSignInPageLoadsPagesWithoutATitle()
    {
        // The stand-in WebView's title is the URL it loaded, so the page finishes before any URL is loaded.
        GoogleLoginWebView google = Robolectric.buildActivity(GoogleLoginWebView.class).create().get();
        // The page's WebView is the first child of the content frame.
        WebView browser = (WebView) ((ViewGroup) google.findViewById(android.R.id.content)).getChildAt(0);
        // A finished page with this URL must not close the activity.
        shadowOf(browser).getWebViewClient().onPageFinished(browser, "https://accounts.google.com/o/oauth2/auth");
        assertFalse(google.isFinishing());
    }

    @Test
    public void aFailedUserDataLoadDropsTheToken() throws Exception
    {
        PLUtil.setAuthToken("not-a-token");
        Login login = login();
        // GetUserData is run directly with a token the server rejects; the failure must show the
        // error dialog and remove the stored token.
        login.new GetUserData().execute();
        waitFor(() -> dialogMessage() != null);
        assertEquals(login.getString(R.string.error_logging_in), dialogMessage());
        assertNull(PLUtil.getAuthToken());
    }

    @Test
    public void forgotPasswordOpensTheDistrictsPage() throws Exception
    {
        Login login = login();
        login.findViewById(R.id.forgotPasswordLink).performClick();
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(CustomLink.class.getName(), page.getComponent().getClassName());
        // The link opens CustomLink inside the app with the chosen host's forgot-password page
        // over https.
        assertEquals("https://" + PLUtil.getVirtualHost() + "/main/login/forgot-password", page.getStringExtra("url"));
    }

    @Test
    public void changeDistrictFromTheMenuGoesBackToTheDistrictChooser() throws Exception
    {
        Login login = login();
        assertTrue(shadowOf(login).clickMenuItem(R.id.menu_change_district));
        waitFor(() -> started(login) != null);
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(ChooseDistrict.class.getName(), chooser.getComponent().getClassName());
        // With CLEAR_TOP, a chooser already in the back stack is brought forward and the screens
        // above it are closed instead of stacking a new one.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void fromTheSplashTheLoginHasNoUpButton()
    {
        // hideBack set to true removes the up affordance, while a Login built without it shows it.
        Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("hideBack", true)).setup().get();
        assertEquals(0, login.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue((login().getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void fromTheHomeScreenTheChangeDistrictItemIsHidden() throws Exception
    {
        // Opened with fromHomeScreen, the options menu must not contain the change-district item
        // at all.
        Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("fromHomeScreen", true)).setup().get();
        assertNull(shadowOf(login).getOptionsMenu().findItem(R.id.menu_change_district));
    }
}
