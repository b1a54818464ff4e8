/*
 * Plugs this app into the shared district chooser: login is required when it is forced or public
 * info is off, and the next screen is either Login or HomeScreen.
 */
package com.melnofen.community.wcasd;

import android.content.Intent;
import android.os.Bundle;

import net.dorrilin.common.ChooseDistrictBase;

public class ChooseDistrict extends ChooseDistrictBase
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Boolean organizationRequiresLogin()
    {
        return PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled();
    }

    @Override
    protected void goToLogin()
    {
        startActivity(new Intent(this, Login.class));
    }

    @Override
    protected void goToHomescreen()
    {
        startActivity(new Intent(this, HomeScreen.class));
    }
}
