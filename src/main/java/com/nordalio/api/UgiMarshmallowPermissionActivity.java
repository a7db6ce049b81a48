package com.nordalio.api;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Started by UgiDefaultConfigurationUi.permissionNeeded: asks for the record-audio permission the
 * reader needs, finishes, and reports the answer through
 * UgiDefaultConfigurationUi.marshmallowPermissionsCallback.
 *
 * The answer is reported from onDestroy, which comes after the activity underneath has resumed,
 * so a failure alert has a UI delegate to show on. It has no layout of its own.
 */
public class UgiMarshmallowPermissionActivity extends Activity
{
    private static final int REQUEST_RECORD_AUDIO = 1;

    private boolean granted;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        {
            answer(true);
        }
        else if (savedInstanceState == null)
        {
            // Only on a fresh start. After the activity is recreated, the earlier request's result
            // still arrives in onRequestPermissionsResult, so asking again would ask twice.
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_RECORD_AUDIO)
        {
            // An empty result means the request was interrupted, which counts as a refusal
            answer(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void answer(boolean success)
    {
        granted = success;
        answered = true;
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // An instance destroyed before any answer, for example for recreation, reports nothing.
        // Only the instance that answered reports.
        if (answered)
        {
            UgiDefaultConfigurationUi.marshmallowPermissionsCallback(granted);
        }
    }
}
