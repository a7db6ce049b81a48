/*
 * A settings screen built from R.xml.preferences: checkboxes decide which value rows appear, the
 * three data-sending checkboxes act as one choice, and button rows call into the Ugi singleton.
 * onCreateView reads the stored flags, looks up the hideable rows once into fields, adds or
 * removes them from their categories, then attaches this fragment as every row's listener.
 * onPreferenceChange then keeps the rows in step as boxes are ticked, and
 * onSharedPreferenceChanged refreshes the URL and email summaries after values are saved. Both
 * callbacks use the fields that onCreateView fills in.
 */
package com.nordalio.sendgrok.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;
import com.nordalio.sendgrok.R;
import com.nordalio.sendgrok.SendGrokActivity;

/**
 * One instance serves as the click, change and shared-preference listener for all rows,
 * dispatching on the preference key.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private final static String TAG = "SettingsFragment";
	
	/**
	 * Each constant is used both with findPreference and as a SharedPreferences key, so it must
	 * equal a key declared in the preferences XML, or the lookups and casts below fail.
	 */
	public static final String CONNETION_TROUBLESHOOTING_BUTTON = "connection_troubleshooting_button";
	public static final String SET_AUDIO_BUTTON = "set_audio_button";
	public static final String SET_REGION_BUTTON = "set_region_button";
	public static final String LOGO_PREFERENCE = "pref_logo";
	public static final String USER_PREFERENCE = "pref_user";
	public static final String TID_PREFERENCE = "pref_tid";
	public static final String TID_VALUE_PREFERENCE = "pref_tid_value";
	public static final String USER_VALUE_PREFERENCE = "pref_user_value";
	public static final String MAX_ROUNDS_PER_SECOND_PREFERENCE = "pref_max_rounds";
	public static final String MAX_ROUNDS_PER_SECOND_VALUE_PREFERENCE = "pref_max_rounds_value";
	public static final String RESTART_SECONDS_PREFERENCE = "pref_restart_seconds";
	public static final String RESTART_SECONDS_VALUE_PREFERENCE = "pref_restart_seconds_value";
	public static final String MAX_EPCS_PREFERENCE = "pref_max_epcs";
	public static final String MAX_EPCS_VALUE_PREFERENCE = "pref_max_epcs_value";
	public static final String DATA_SEND_HTTP_PREFERENCE = "pref_send_data_by_http";
	public static final String DATA_SEND_EMAIL_PREFERENCE = "pref_send_data_by_email";
	public static final String DATA_SEND_CLIPBOARD_PREFERENCE = "pref_send_data_by_clipboard";
	public static final String HTTP_PREFERENCE = "pref_http";
	public static final String HTTP_EXTRA_PARAM_PREFERENCE = "pref_http_extra_param";
	public static final String HTTP_URL_PREFERENCE = "pref_http_url";
	public static final String EMAIL_ADDRESS_PREFERENCE = "pref_email";
	/**
	 * Keys of the two PreferenceCategory groups that showOrHidePreference adds rows to and removes
	 * them from.
	 */
	private static final String GENERAL_CATEGORY = "pref_header_general_category";
	private static final String DATA_SENDING_CATEGORY = "pref_header_data_sending_category";
	public static final String EPC_DISPLAY_PREFERENCE = "pref_epc_display";
	public static final String POWER_VALUE_PREFERENCE = "pref_power";
	public static final String HTTP_BATCH_PREFERENCE = "pref_http_batch";
	public static final String HTTP_PER_ITEM_PREFERENCE = "pref_http_per_item";
	public static final String LOCATION_PREFERENCE = "pref_location";
	public static final String VOLUME_VALUE_PREFERENCE = "pref_volume";
	
	/**
	 * These rows can be removed from the screen, so they are held here and reused by the change
	 * callbacks instead of being looked up again.
	 */
	private Preference mTidValueUi;
	private Preference mUserValueUi;
	private Preference mMaxRoundsValueUi;
	private Preference mRestartSecondsValueUi;
	private Preference mMaxEpcsValueUi;
	private Preference mHttpUrlUi;
	private Preference mEmailUi;

	/**
	 * Kept in fields so that choosing one sending mode can uncheck the other two.
	 */
	private CheckBoxPreference mDataSendHttpCheckbox;
	private CheckBoxPreference mDataSendEmailCheckbox;
	private CheckBoxPreference mDataSendClipboardCheckbox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before any getPreferenceScreen or findPreference call, which would otherwise
		// return null.
		addPreferencesFromResource(R.xml.preferences);
		
		// The same listener is registered again in onResume, and registering an already-registered
		// listener adds no second entry.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// While paused, saved changes no longer refresh the summaries; onCreateView rereads them
		// when the view is rebuilt.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	//When the fragment appears
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View newView = super.onCreateView(inflater, container, savedInstanceState);// this is what updates the fragment with your preferences
	
		SharedPreferences sharedPref = getPreferenceScreen().getSharedPreferences();

		//Which parameters to show
		boolean showTid = sharedPref.getBoolean(TID_PREFERENCE, false);
		boolean showUser = sharedPref.getBoolean(USER_PREFERENCE, false);
		boolean showMaxRounds = sharedPref.getBoolean(MAX_ROUNDS_PER_SECOND_PREFERENCE, false);
		boolean showRestartSeconds = sharedPref.getBoolean(RESTART_SECONDS_PREFERENCE, false);
		boolean showMaxEpcs = sharedPref.getBoolean(MAX_EPCS_PREFERENCE, false);
		boolean sendDataByHttp = sharedPref.getBoolean(DATA_SEND_HTTP_PREFERENCE, true);
		boolean sendDataByEmail = sharedPref.getBoolean(DATA_SEND_EMAIL_PREFERENCE, false);
		//Do not allow Http and email together
		if( sendDataByEmail && sendDataByHttp )
		{
			sendDataByEmail = false;
		}
		
		// The casts assume each of these keys is declared as a CheckBoxPreference.
		CheckBoxPreference tidCheckbox = (CheckBoxPreference)findPreference(TID_PREFERENCE);
		CheckBoxPreference userCheckbox = (CheckBoxPreference)findPreference(USER_PREFERENCE);
		CheckBoxPreference maxRoundsCheckbox = (CheckBoxPreference)findPreference(MAX_ROUNDS_PER_SECOND_PREFERENCE);
		CheckBoxPreference restartSecondsCheckbox = (CheckBoxPreference)findPreference(RESTART_SECONDS_PREFERENCE);
		CheckBoxPreference maxEpcsCheckbox = (CheckBoxPreference)findPreference(MAX_EPCS_PREFERENCE);
		mDataSendHttpCheckbox = (CheckBoxPreference)findPreference(DATA_SEND_HTTP_PREFERENCE);
		mDataSendEmailCheckbox = (CheckBoxPreference)findPreference(DATA_SEND_EMAIL_PREFERENCE);
		mDataSendClipboardCheckbox = (CheckBoxPreference)findPreference(DATA_SEND_CLIPBOARD_PREFERENCE);
		// A row hidden by an earlier view of this fragment is out of the screen, where
		// findPreference can't find it, so the rows are looked up once, while all are in it.
		if (mTidValueUi == null) {
			mTidValueUi = findPreference(TID_VALUE_PREFERENCE);
			mUserValueUi = findPreference(USER_VALUE_PREFERENCE);
			mMaxRoundsValueUi = findPreference(MAX_ROUNDS_PER_SECOND_VALUE_PREFERENCE);
			mRestartSecondsValueUi = findPreference(RESTART_SECONDS_VALUE_PREFERENCE);
			mMaxEpcsValueUi = findPreference(MAX_EPCS_VALUE_PREFERENCE);
			mHttpUrlUi = findPreference(HTTP_PREFERENCE);
			mEmailUi = findPreference(EMAIL_ADDRESS_PREFERENCE);
		}

		// Each call adds the row when its flag is true and removes it otherwise; for example,
		// showTid false takes the TID value row out of the general category.
		showOrHidePreference(showTid, mTidValueUi, GENERAL_CATEGORY);
		showOrHidePreference(showUser, mUserValueUi, GENERAL_CATEGORY);
		showOrHidePreference(showMaxRounds, mMaxRoundsValueUi, GENERAL_CATEGORY);
		showOrHidePreference(showRestartSeconds, mRestartSecondsValueUi, GENERAL_CATEGORY);
		showOrHidePreference(showMaxEpcs, mMaxEpcsValueUi, GENERAL_CATEGORY);
		showOrHidePreference(sendDataByHttp, mHttpUrlUi, DATA_SENDING_CATEGORY);
		showOrHidePreference(sendDataByEmail, mEmailUi, DATA_SENDING_CATEGORY);
		// These listeners are attached after showOrHidePreference. Removed rows keep their
		// listener, so re-adding them needs no re-wiring.
		mHttpUrlUi.setOnPreferenceChangeListener(this);
		mEmailUi.setOnPreferenceChangeListener(this);
		tidCheckbox.setOnPreferenceChangeListener(this);
		userCheckbox.setOnPreferenceChangeListener(this);
		maxRoundsCheckbox.setOnPreferenceChangeListener(this);
		restartSecondsCheckbox.setOnPreferenceChangeListener(this);
		maxEpcsCheckbox.setOnPreferenceChangeListener(this);
		mTidValueUi.setOnPreferenceChangeListener(this);
		mUserValueUi.setOnPreferenceChangeListener(this);
		mMaxRoundsValueUi.setOnPreferenceChangeListener(this);
		mRestartSecondsValueUi.setOnPreferenceChangeListener(this);
		mMaxEpcsValueUi.setOnPreferenceChangeListener(this);
		mDataSendHttpCheckbox.setOnPreferenceChangeListener(this);
		mDataSendEmailCheckbox.setOnPreferenceChangeListener(this);
		mDataSendClipboardCheckbox.setOnPreferenceChangeListener(this);
		// Button rows react to clicks rather than value changes; the logo row is the exception,
		// since its change is what matters.
		findPreference(SET_REGION_BUTTON).setOnPreferenceClickListener(this);
		findPreference(SET_AUDIO_BUTTON).setOnPreferenceClickListener(this);
		findPreference(CONNETION_TROUBLESHOOTING_BUTTON).setOnPreferenceClickListener(this);
		findPreference(LOGO_PREFERENCE).setOnPreferenceChangeListener(this);
		
		//Fill in summary text fields
		String emailSummaryString = sharedPref.getString(EMAIL_ADDRESS_PREFERENCE, null);
		if( Strings.isNullOrEmpty(emailSummaryString) )
		{
			emailSummaryString = getString(R.string.data_send_email_summary);
		}
		mEmailUi.setSummary(emailSummaryString);

		String httpSummaryString = sharedPref.getString(HTTP_URL_PREFERENCE, null);
		if( Strings.isNullOrEmpty(httpSummaryString) )
		{
			httpSummaryString = getString(R.string.data_send_http_summary);
		}
		mHttpUrlUi.setSummary(httpSummaryString);
		
		return newView;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.i(TAG, "Preference changed: " + key);
		
		//Only the HTTP URL and email address update their summaries
		switch (key) {
		// The summary of the row found under HTTP_PREFERENCE shows the value stored under
		// HTTP_URL_PREFERENCE; clearing the URL to "" brings back the hint.
		case HTTP_URL_PREFERENCE: {
				String summaryString = getString(R.string.data_send_http_summary); //default hint
				String httpUrl = sharedPreferences.getString(key, null);
				if( !Strings.isNullOrEmpty(httpUrl) )
				{
					summaryString = httpUrl;
				}
				mHttpUrlUi.setSummary(summaryString);
			} break;
		case EMAIL_ADDRESS_PREFERENCE: {
				String summaryString = getString(R.string.data_send_email_summary); //default hint
				String emailAddress = sharedPreferences.getString(key, null);
				if( !Strings.isNullOrEmpty(emailAddress) )
				{
					summaryString = emailAddress;
				}
				mEmailUi.setSummary(summaryString);
			} break;
		default: {
				//Nothing
			} break;
		}
	}
	
	/**
	 * A null row is skipped. Adding a row that is already in the group, or removing one that is
	 * absent, leaves the group unchanged, so callers may repeat a state without checking it first.
	 */
	private void showOrHidePreference(boolean show, Preference preference, String categoryKey) {
		if( null!=preference )
		{
			// The category is looked up on each call; only rows are ever removed, so the
			// categories can always be found.
			PreferenceCategory group = (PreferenceCategory)findPreference(categoryKey);
			
			if( show )
			{
				group.addPreference(preference);
			}
			else
			{
				group.removePreference(preference);
			}
		}
	}
	
	//The fragment implements the listener
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		Ugi ugi = null;
		switch (key) {
		case SET_AUDIO_BUTTON: {
				Ugi.getSingleton().invokeAudioJackLocation();
			} break;
		// Region setting needs a connected reader whose firmware allows it; each failed condition
		// shows its own OK dialog instead.
		case SET_REGION_BUTTON: {
				ugi = Ugi.getSingleton();
				// The firmware check is made only after the connection check succeeds.
				if( ugi.isConnected() )
				{
					if( ugi.getUserCanSetRegion() )
					{
						ugi.invokeSetRegion();
					}
					else
					{
						UgiUiUtil.showOk(getActivity(), "Set region", "This firmware version does not support region setting. Please update the firmware first.", "", null);
					}
				}
				else
				{
					UgiUiUtil.showOk(getActivity(), "Set region", "Connect your Grokker to set its region", "", null);
				}
			} break;
		case CONNETION_TROUBLESHOOTING_BUTTON: {
				Ugi.getSingleton().invokeAudioReconfiguration();
			} break;
		default: break;
		}
		return true;
	}

	//When a listener is implemented, use onPreferenceChange to update the effect rather than the key in onSharedPreferenceChanged 
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The boolean returned decides whether newValue is saved; returning false leaves the
		// preference as it was.
		String key = preference.getKey();
		switch (key) {
		case TID_PREFERENCE: {
				// The cast unboxes the Boolean that a checkbox passes as its new value.
				showOrHidePreference((boolean)newValue, mTidValueUi, GENERAL_CATEGORY);
			} break;
		case USER_PREFERENCE: {
				showOrHidePreference((boolean)newValue, mUserValueUi, GENERAL_CATEGORY);
			} break;
		case MAX_ROUNDS_PER_SECOND_PREFERENCE: {
				showOrHidePreference((boolean)newValue, mMaxRoundsValueUi, GENERAL_CATEGORY);
			} break;
		case RESTART_SECONDS_PREFERENCE: {
				showOrHidePreference((boolean)newValue, mRestartSecondsValueUi, GENERAL_CATEGORY);
			} break;
		case MAX_EPCS_PREFERENCE: {
				showOrHidePreference((boolean)newValue, mMaxEpcsValueUi, GENERAL_CATEGORY);
			} break;
		// setChecked saves the other boxes directly without going through onPreferenceChange, so
		// this method is not re-entered. Returning newValue refuses an uncheck: tapping a ticked
		// HTTP box passes false, the box stays ticked and the HTTP row stays visible, so one mode
		// remains chosen.
		case DATA_SEND_HTTP_PREFERENCE: {
				mDataSendEmailCheckbox.setChecked(false);
				mDataSendClipboardCheckbox.setChecked(false);
				showOrHidePreference(true, mHttpUrlUi, DATA_SENDING_CATEGORY);
				showOrHidePreference(false, mEmailUi, DATA_SENDING_CATEGORY);
				return (boolean)newValue;
			}
		case DATA_SEND_EMAIL_PREFERENCE: {
				mDataSendHttpCheckbox.setChecked(false);
				mDataSendClipboardCheckbox.setChecked(false);
				// Email mirrors the HTTP case: its address row is shown and the URL row is hidden.
				showOrHidePreference(true, mEmailUi, DATA_SENDING_CATEGORY);
				showOrHidePreference(false, mHttpUrlUi, DATA_SENDING_CATEGORY);
				return (boolean)newValue;
			}
		// The clipboard mode has no settings row, so both the URL and email rows are hidden.
		case DATA_SEND_CLIPBOARD_PREFERENCE: {
				mDataSendHttpCheckbox.setChecked(false);
				mDataSendEmailCheckbox.setChecked(false);
				showOrHidePreference(false, mHttpUrlUi, DATA_SENDING_CATEGORY);
				showOrHidePreference(false, mEmailUi, DATA_SENDING_CATEGORY);
				return (boolean)newValue;
			}
		case LOGO_PREFERENCE: {
				//Delay briefly so the activity picks up the new logo value
				Util.runOnMainThreadDelayed(10L, new Runnable() {
					@Override
					public void run() {
						SendGrokActivity.getInstance().logoChanged();
					}
				});
			} break;
		default: {
				//Nothing
			} break;
		}
		// Every other key, including the detail value rows and the show or hide checkboxes, is
		// accepted and saved as entered.
		return true;
	}

}
