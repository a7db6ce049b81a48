/*
 * Dialog preference for the HTTP send settings: a URL, an extra parameter, and a choice between
 * one request per batch or one per item. Binding loads the stored values, using batch mode when
 * none is stored, and the explanation text follows the checked radio button. Closing with the
 * positive button writes all four keys in one edit.
 */
package com.nordalio.sendgrok.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nordalio.sendgrok.R;

public class HttpDialogPreference extends DialogPreference {
    private View mDialogView;

    public HttpDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private HttpDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Not persistent, because the dialog reads and writes its own fixed keys.
        setPersistent(false);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Kept for updateExplanationText and onDialogClosed, which look up their fields in it
        // after binding.
        mDialogView = view;
        EditText httpUrlField = (EditText)view.findViewById(R.id.settings_http_dialog_url);
        EditText httpExtraParamField = (EditText)view.findViewById(R.id.settings_http_dialog_extra_parameter);
        RadioGroup batchTypeGroup = (RadioGroup)view.findViewById(R.id.settings_http_dialog_batch_group);
        SharedPreferences prefs = getSharedPreferences();
        httpUrlField.setText(prefs.getString("pref_http_url", null));
        httpExtraParamField.setText(prefs.getString("pref_http_extra_param", null));
        batchTypeGroup.check(prefs.getBoolean("pref_http_batch", true)
                ? R.id.http_dialog_per_batch
                : R.id.http_dialog_per_item);
        // Called once here for the initial mode, then again by the listener on every change.
        updateExplanationText();

        batchTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateExplanationText();
            }
        });
    }

    private void updateExplanationText() {
        RadioGroup batchTypeGroup = (RadioGroup)mDialogView.findViewById(R.id.settings_http_dialog_batch_group);
        TextView explanation = (TextView)mDialogView.findViewById(R.id.settings_http_dialog_explanation);
        // Only the per-item button selects the per-item text. Any other checked id, including
        // none, shows the batch text.
        explanation.setText(batchTypeGroup.getCheckedRadioButtonId() == R.id.http_dialog_per_item
                ? R.string.settings_http_dialog_url_per_item_explanation
                : R.string.settings_http_dialog_url_batch_explanation);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            EditText httpUrlField = (EditText)mDialogView.findViewById(R.id.settings_http_dialog_url);
            EditText httpExtraParamField = (EditText)mDialogView.findViewById(R.id.settings_http_dialog_extra_parameter);
            RadioGroup batchTypeGroup = (RadioGroup)mDialogView.findViewById(R.id.settings_http_dialog_batch_group);
            // Both booleans come from the same checked id. For example, per-item checked stores
            // pref_http_batch false and pref_http_per_item true.
            int batchId = batchTypeGroup.getCheckedRadioButtonId();
            SharedPreferences prefs = getSharedPreferences();
            prefs.edit()
                    .putString("pref_http_url", httpUrlField.getText().toString())
                    .putBoolean("pref_http_batch", batchId == R.id.http_dialog_per_batch)
                    .putBoolean("pref_http_per_item", batchId == R.id.http_dialog_per_item)
                    .putString("pref_http_extra_param", httpExtraParamField.getText().toString())
                    .apply();
        }
    }
}
