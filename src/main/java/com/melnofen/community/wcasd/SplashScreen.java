/*
 * Fills in the launch steps of SplashScreenBase: counting launches for the share popup, resetting
 * data after an upgrade, refreshing organization info, deciding whether login is required, and
 * starting the login, home or district screen.
 */
package com.melnofen.community.wcasd;

import android.content.Intent;
import android.os.Bundle;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.SplashScreenBase;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.VolleyFuture;

public class SplashScreen extends SplashScreenBase {

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if ( !SettingsManager.getBoolean(Setting.SharePopupShown, false)) {
            // The count rises by one per creation, from 0 to 1 on the first launch, and stops once
            // SharePopupShown is true.
            int launchCount = SettingsManager.getInteger(Setting.SharePopupLaunchCount, 0) + 1;
            PLLog.debug("** Share Popup Launch Count: " + launchCount);
            SettingsManager.setInteger(Setting.SharePopupLaunchCount, launchCount);
        }
    }

    @Override
    protected void setup() {
        Data.resetDatabaseOnUpgrade();
    }

    @Override
    protected Boolean checkNeedsLogin() {
        // Organization info is refetched only with a valid virtual host, a network and stale
        // school info; the fetched result, or null, goes to processOrgAnonInfo.
        if(PLUtil.validateString(PLUtil.getVirtualHost()) && PLUtil.isNetworkOn()
                && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.SCHOOL_INFO)) {
            Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet(new VolleyFuture<>()).getOrNull());
        }
        return PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled();
    }

    @Override
    protected void goToLogin() {
        Intent i = new Intent(this, Login.class);
        i.putExtra("hideBack", true);
        startActivity(i);
    }

    @Override
    protected void goToHomeScreen() {
        startActivity(new Intent(this, HomeScreen.class));
    }

    @Override
    protected void goToChooseDistrict() {
        startActivity(new Intent(this, ChooseDistrict.class));
    }
}
