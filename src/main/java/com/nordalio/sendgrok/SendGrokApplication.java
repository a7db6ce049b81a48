/*
 * Sets up the Ugi library once per process: NordaLio-style alerts, the Ugi singleton, server debug
 * logging, and then the connection, which needs the singleton created first.
 */
package com.nordalio.sendgrok;

import android.app.Application;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiServer;
import com.nordalio.api.UgiUiUtil;

public class SendGrokApplication extends Application {

    @Override
    public void onCreate()
    {
        super.onCreate();

        UgiUiUtil.setUseNordaLioStyleAlerts(true);
        Ugi.createSingleton(this);
        UgiServer.getSingleton().setDebugLevel(UgiServer.DebugLevels.OneLine);
        UgiServer.getSingleton().setDebugLevel(UgiServer.DebugLevels.Data);

        Ugi.getSingleton().openConnection();
    }
}
