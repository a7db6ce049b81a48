/*
 * Shows the settings screen by inflating its layout and giving the shared title bar its navigation
 * and a centered "settings" title.
 */
package com.nordalio.sendgrok;

import android.os.Bundle;

import com.nordalio.api.UgiTitleView;
import com.nordalio.api.UgiUiActivity;

public class SettingsActivity extends UgiUiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        UgiTitleView utv = (UgiTitleView) findViewById(R.id.title_view);
        configureTitleViewNavigation(utv);
        utv.setCenterTitle(true);
        utv.setTheTitle("settings");
    }
}
