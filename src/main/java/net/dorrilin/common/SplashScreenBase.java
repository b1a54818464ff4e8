/*
 * Shows the splash layout, runs the subclass's setup and GCM registration on the main thread, then
 * picks the next screen in a background task and opens it on the main thread. The choice runs in
 * order. With no valid virtual host the user chooses a district. Otherwise the user logs in when
 * the subclass says a login is needed and no one is logged in. In every other case the home screen
 * opens. The splash finishes after starting whichever screen was chosen.
 */
package net.dorrilin.common;

import android.os.Bundle;

/**
 * Launcher screen: shows the splash, runs the subclass's setup, then decides off the main thread
 * (checkNeedsLogin may block on the network) whether to choose a district, log in or go home.
 */
public abstract class SplashScreenBase extends PLActivity
{
    protected abstract void setup();

    protected abstract Boolean checkNeedsLogin();

    protected abstract void goToLogin();

    protected abstract void goToHomeScreen();

    protected abstract void goToChooseDistrict();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        setup();
        PLUtil.GCMRegister();

        PLUtil.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final boolean chooseDistrict = !PLUtil.validateString(PLUtil.getVirtualHost());
                // Because && stops at the first false, checkNeedsLogin is called only when a
                // virtual host is set. It runs on the background thread, so it may block without
                // freezing the splash.
                final boolean login = !chooseDistrict && checkNeedsLogin() && !PLUtil.isLoggedIn();
                PLUtil.executeOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (chooseDistrict)
                        {
                            goToChooseDistrict();
                        }
                        else if (login)
                        {
                            goToLogin();
                        }
                        else
                        {
                            goToHomeScreen();
                        }
                        // finish runs after each of the three branches, so Back from the next
                        // screen does not return to the splash.
                        finish();
                    }
                });
            }
        });
    }
}
