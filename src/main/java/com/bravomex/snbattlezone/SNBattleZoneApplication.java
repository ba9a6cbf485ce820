package com.bravomex.snbattlezone;

import android.app.Application;

import com.bravomex.snbattlezone.classes.ApiConfig;
import com.onesignal.OneSignal;

/**
 * Starts OneSignal once per process, before any activity calls OneSignal.login.
 */
public class SNBattleZoneApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.initWithContext(this, ApiConfig.ONESIGNAL_APP_ID);
    }
}
