/*
 * Dialog preference that edits the "pref_email" string in the shared preferences directly. The
 * stored address fills the field when the dialog is bound, and it is written back only when the
 * dialog closes with the positive button.
 */
package com.nordalio.sendgrok.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.nordalio.sendgrok.R;

public class EmailDialogPreference extends DialogPreference {
    private View mDialogView;

    public EmailDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    private EmailDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Not persistent, because the value is read and written under the fixed "pref_email" key
        // rather than this preference's own key.
        setPersistent(false);
    }


    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Kept so onDialogClosed can read the field after binding.
        mDialogView = view;
        EditText emailAddress = (EditText)view.findViewById(R.id.settings_email_dialog_address);
        SharedPreferences prefs = getSharedPreferences();
        emailAddress.setText(prefs.getString("pref_email", null));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            EditText emailAddress = (EditText)mDialogView.findViewById(R.id.settings_email_dialog_address);
            SharedPreferences prefs = getSharedPreferences();
            // apply() writes in the background. A cancelled dialog leaves the stored address as it
            // was.
            prefs.edit()
                    .putString("pref_email", emailAddress.getText().toString())
                    .apply();
        }
    }
}
