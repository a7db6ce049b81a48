/*
 * Runs one RFID scan session at a time and sends what it finds. The scan options come from the
 * default SharedPreferences, from the settings screen or from a URI whose host is "action". A
 * start goes through startInventoryIfPossible, then the location permission and location startup
 * when enabled, then startInventory. startInventory picks a Dispatch builder, and
 * callStartInventory begins the inventory through the Ugi singleton and may schedule timed
 * restarts. Found tags are appended to mTagList, which backs the on-screen list, and each one is
 * handed to mDispatch. Stopping tells the dispatch no more tags are coming, then either opens a
 * done URL filled with the count and EPCs or runs a caller's completion.
 */
package com.nordalio.sendgrok;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiEpc;
import com.nordalio.api.UgiFooterView;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiTagCell;
import com.nordalio.api.UgiTitleView;
import com.nordalio.api.UgiUiActivity;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;
import com.nordalio.sendgrok.dispatch.ClipboardDispatch;
import com.nordalio.sendgrok.dispatch.Dispatch;
import com.nordalio.sendgrok.dispatch.EmailDispatch;
import com.nordalio.sendgrok.dispatch.HttpBatchDispatch;
import com.nordalio.sendgrok.dispatch.HttpPerTagDispatch;
import com.nordalio.sendgrok.dispatch.NoneDispatch;
import com.nordalio.ui.UgiLocation;
import com.nordalio.ui.UgiQueuedActions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Registers itself as the inventory delegate, so the reader library calls inventoryTagFound for
 * each new tag and inventoryDidStop when a scan ends. The fields below carry session state between
 * those callbacks and the footer buttons.
 */
public class SendGrokActivity extends UgiUiActivity implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryTagFoundListener, UgiInventoryDelegate.InventoryDidStopListener {
    /**
     * Request code used when opening ResponseWebViewActivity; onActivityResult acts only on
     * results carrying this code.
     */
    private static final int RESPONSE_WEB_VIEW_REQUEST = 1;
    /**
     * Name of the cached logo image inside the app's files directory. It is written after
     * downloading the URL in pref_logo and read whenever the title is rebuilt.
     */
    private static final String LOGO_FILE = "logo.png";
    private static final String TAG = "SendGrokActivity";

    /**
     * Set to the newest instance in onCreate and never cleared, so getInstance returns null only
     * before the first onCreate.
     */
    private static SendGrokActivity instance = null;

    public static SendGrokActivity getInstance() { return instance; }

    private OurListAdapter mTagListAdapter;

    /**
     * resumed follows onResume/onPause and decides whether the queued-action loop tries to send or
     * just waits.
     */
    private boolean resumed;
    /**
     * started is true from callStartInventory until a stop begins; updateUI uses it to choose
     * every footer button.
     */
    private boolean started;
    /**
     * Done URL and no-send flag for the current session, stored by startInventory.
     * afterStopInventory reads doneUrl, and the timed restart reuses noSend.
     */
    private String doneUrl;
    private boolean noSend;

    /**
     * Planned stop time of the current timed-restart cycle, or 0 for none. Setting it to 0 or
     * replacing it also disarms an already scheduled stop, because that stop runs only while this
     * value still equals its own time.
     */
    private long mPreviousEndTimestamp;
    /**
     * Wall-clock time the current scan began; the elapsed-time display counts from here.
     */
    private long mStartTimestamp;
    private Dispatch mDispatch = null;
    /**
     * Null unless pref_location was on at the last start. When present it maps each found tag to
     * the fix current when it was first seen, and the same map is handed to the dispatch builder.
     */
    private Map<UgiTag, Location> mLocations;

    private final Handler mTimeUiHandler = new Handler();
    /**
     * Repaints the elapsed time and re-posts itself every second. callStartInventory starts it and
     * afterStopInventory removes it.
     */
    private final Runnable mTimeUiUpdateTask = new Runnable() {
        @Override
        public void run() {
            updateTimeUi(System.currentTimeMillis() - mStartTimestamp);
            mTimeUiHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Tags in the order they were first reported. The list adapter reads this list directly, so
     * every change must be followed by updateCountAndList or updateTagList.
     */
    private List<UgiTag> mTagList = new ArrayList<>();

    /**
     * Continuations waiting for the web view to return, keyed by the string passed as
     * continuationKey. onActivityResult removes each entry when it runs it.
     */
    private HashMap<String, Runnable> continuationMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published before any UI work so getInstance already sees this activity.
        instance = this;

        setContentView(R.layout.activity_send_grok);

        setDisplayDialogIfDisconnected(true);

        UgiTitleView titleView = (UgiTitleView) findViewById(R.id.title_view);
        configureTitleViewNavigation(titleView);
        titleView.setCenterTitle(true);
        titleView.setDisplayWaveAnimationWhileScanning(true);

        mTagListAdapter = new OurListAdapter();
        ListView listView = (ListView) findViewById(R.id.tag_list_view);
        listView.setAdapter(mTagListAdapter);

        // Shows any logo cached from an earlier run without downloading it again. updateUI then
        // sets the idle footer, because started is still false.
        updateTitleViewForLogoChange();
        updateUI();
    }

    @Override
    public void onResume () {
        super.onResume();
        // Set before the retry loop starts so its first pass actually tries the queue instead of
        // only waiting.
        resumed = true;

        attemptQueuedActionsEveryMinute();

        // A launching URI is handled once. Clearing the intent data stops the same URI from
        // rerunning its action on later resumes.
        Uri intentUri = getIntent().getData();
        if (intentUri != null) {
            handleIntentUri(intentUri);
            getIntent().setData(null);
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        resumed = false;
    }

    /**
     * Runs for as long as the activity exists by rescheduling itself. While resumed, it tries the
     * queued actions and waits 60 s after they finish before trying again. While paused, it only
     * checks again after 10 s, so sending resumes at most 10 s after a resume.
     */
    private void attemptQueuedActionsEveryMinute() {
        if (resumed) {
            UgiQueuedActions.getSingleton().attemptQueuedActions(this, new UgiQueuedActions.QueuedActionsCompletion() {
                public void exec(int count, int successCount) {
                    if (count > 0) {
                        Log.i("SendGrok", "attemptQueuedActions: " + successCount + "/" + count + " successful");
                    }
                    // The title shows how many actions are still queued, so it is refreshed
                    // whenever at least one was sent.
                    if (successCount > 0) {
                        updateTitleText();
                    }
                    Util.runOnMainThreadDelayed(60000, new Runnable() {
                        public void run() {
                            attemptQueuedActionsEveryMinute();
                        }
                    });
                }
            });
        }
        else {
            Util.runOnMainThreadDelayed(10000, new Runnable() {
                public void run() {
                    attemptQueuedActionsEveryMinute();
                }
            });
        }
    }

    /**
     * Called when the logo setting changes. The cached file is deleted first, so the title drops
     * the old image at once; if pref_logo is empty no download starts and the title stays
     * text-only.
     */
    public void logoChanged() {
        File logoFile = new File(getFilesDir(), LOGO_FILE);
        logoFile.delete();
        loadLogoIfExistsAndNotLoaded();
        updateTitleViewForLogoChange();
    }

    private void loadLogoIfExistsAndNotLoaded() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The setting holds the logo's URL. Nothing happens when it is missing or empty.
        String logo = sharedPref.getString("pref_logo", null);
        if (!Strings.isNullOrEmpty(logo)) {
            Util.loadUrlAsync(logo, "GET", null, null, true, new Util.LoadUrlCompletion() {
                public void exec(byte[] bytes, int responseCode, String responseMessage) {
                    if (responseCode != 200) {
                        // A response code of 0 means no HTTP response arrived, so a fixed message
                        // replaces the empty server message.
                        String message = (responseCode == 0) ? "Connection refused" : responseMessage;
                        // The retry button reruns the whole download; the empty cancel label goes
                        // with a null cancel action.
                        UgiUiUtil.showOkCancel(SendGrokActivity.this, "cannot load logo", message, "retry", "", new Runnable() {
                            public void run() {
                                loadLogoIfExistsAndNotLoaded();
                            }
                        }, null);
                    }
                    else {
                        try {
                            // Only a 200 response is saved. Once the file is written the title is
                            // rebuilt from it; a write failure is only logged.
                            Util.byteArrayToFile(new File(getFilesDir(), LOGO_FILE), bytes);
                            updateTitleViewForLogoChange();
                        }
                        catch (IOException ex) {
                            Log.e("", "Exception writing logo", ex);
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the title image from the cached file. A missing or undecodable file gives a null
     * drawable, which removes the image, and the text is then chosen to match.
     */
    private void updateTitleViewForLogoChange() {
        Drawable d = null;
        File logoFile = new File(getFilesDir(), LOGO_FILE);
        if (logoFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
            if (bitmap != null) {
                d = new BitmapDrawable(getResources(), bitmap);
            }
        }
        UgiTitleView titleView = (UgiTitleView) findViewById(R.id.title_view);
        titleView.setTitleImage(d);
        updateTitleText();
    }

    /**
     * Picks the title text from whether an image is shown and the queued count. For example, with
     * an image and 3 queued it reads "3 queued"; with an image and none queued the text is empty.
     */
    public void updateTitleText() {
        UgiTitleView titleView = (UgiTitleView) findViewById(R.id.title_view);
        int queuedCount = UgiQueuedActions.getSingleton().getQueuedCount(this);
        if (titleView.doesTitleImageExist()) {
            if (queuedCount > 0) {
                titleView.setTheTitle(queuedCount + " queued");
            }
            else {
                titleView.setTheTitle("");
            }
        } else {
            if (queuedCount > 0) {
                titleView.setTheTitle("Send Grok: " + queuedCount + " queued");
            }
            else {
                titleView.setTheTitle("Send Grok by ExampleCo");
            }
        }
    }

    /**
     * Sets all three footer buttons from started and the pause state. Each button that changes
     * state calls updateUI again, so the footer always matches the session.
     */
    private void updateUI() {
        UgiFooterView footer = (UgiFooterView) findViewById(R.id.footer);

        // Read before branching but used only in the started branches, which count on an active
        // inventory existing while started is true.
        final UgiInventory inventory = Ugi.getSingleton().getActiveInventory();

        if (started) {
            if (inventory.isPaused()) {
                footer.setLeft("resume", new Runnable() {
                    public void run() {
                        inventory.resumeInventory();
                        updateUI();
                    }
                });
            }
            else {
                footer.setLeft("pause", new Runnable() {
                    public void run() {
                        inventory.pauseInventory();
                        updateUI();
                    }
                });
            }
        }
        else {
            footer.setLeft("info", new Runnable() {
                public void run() {
                    UgiUiUtil.showVersionAlert(SendGrokActivity.this, null, false);
                }
            });
        }

        if (started) {
            footer.setCenter("stop", new Runnable() {
                public void run() {
                    // Clearing the restart timestamp first cancels any scheduled automatic stop,
                    // so a manual stop ends the session instead of starting a new cycle.
                    mPreviousEndTimestamp = 0;
                    stopInventoryWithCompletion(null);
                    updateUI();
                }
            });
        }
        else {
            footer.setCenter("start", new Runnable() {
                public void run() {
                    // A manual start begins a fresh restart grid measured from its own start time.
                    // The done URL is null and sending is on.
                    mPreviousEndTimestamp = 0;
                    startInventoryIfPossible(null, false);
                }
            });
        }

        if (started) {
            // Configuration stays hidden while scanning, so settings cannot change in the middle
            // of a session.
            footer.setRight(null, null);
        }
        else {
            footer.setRight("configure", new Runnable() {
                public void run() {
                    showSettings();
                }
            });
        }
    }

    /**
     * Splits elapsed milliseconds into parts. For example, 3,725,000 ms gives 3725 s: seconds 5,
     * minutes 62 % 60 = 2, hours 1, shown as "01:02:05". Under one hour only mm:ss is shown, and
     * hours wrap after 24.
     */
    private void updateTimeUi(long msElapsed) {
        int seconds = (int)(msElapsed / 1000) % 60 ;
        int minutes = (int)((msElapsed / (1000*60)) % 60);
        int hours   = (int)((msElapsed / (1000*60*60)) % 24);

        TextView time_elapsed = (TextView) findViewById(R.id.time_value);
        if (hours > 0) {
            time_elapsed.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
        }
        else {
            time_elapsed.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
        }
    }

    /**
     * Opens settings, asking first for the stored password when one is set. A wrong entry offers
     * "try again", which reruns this method and prompts again. A null or empty password opens
     * settings directly.
     */
    private void showSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final String password = sharedPref.getString("pref_password", null);
        if (password != null && password.length() > 0) {
            UgiUiUtil.showTextInput(getContext(), "Password", "A password has been set. You must enter the password to change configuration", "", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, new UgiUiUtil.ShowTextInputCompletion() {
                public void exec(String value) {
                    if (value.equals(password)) {
                        showSettingsContinuation();
                    }
                    else {
                        UgiUiUtil.showOkCancel(SendGrokActivity.this, "Password", "This password is incorrect", "try again", "", new Runnable() {
                            public void run() {
                                showSettings();
                            }
                        }, null);
                    }
                }
            }, null, null);
        }
        else {
            showSettingsContinuation();
        }
    }

    private void showSettingsContinuation() {
        startActivityWithTransition(SettingsActivity.class);
    }

    /**
     * These hold the start arguments while the permission dialog is up, because the result arrives
     * in a separate callback with no arguments of its own.
     */
    private String startInventoryIfPossible_doneUrl;
    private boolean startInventoryIfPossible_noSend;

    /**
     * Entry point for the start button and the URL scan action. With noSend, configuration is not
     * checked. With location on, the start waits for the permission and then a location fix; below
     * API 23 no runtime check is made.
     */
    public void startInventoryIfPossible(String doneUrl, boolean noSend) {
        if (noSend || validateConfiguration()) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean location = sharedPref.getBoolean("pref_location", false);
            if (location) {
                if (Build.VERSION.SDK_INT >= 23 && getContext().checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                    startInventoryIfPossible_doneUrl = doneUrl;
                    startInventoryIfPossible_noSend = noSend;
                    // Returns here so the start continues only from onRequestPermissionsResult,
                    // which matches this same request code.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0x1234);
                    return;
                }
                startInventoryAfterLocationPermissions(doneUrl, noSend);
            }
            else {
                startInventory(doneUrl, noSend);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0x1234) {
            Log.i("", "onRequestPermissionsResult: grantResults.length = " + grantResults.length);
            // An empty result means the request was dismissed. Both that and a denial leave the
            // scan unstarted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startInventoryAfterLocationPermissions(startInventoryIfPossible_doneUrl, startInventoryIfPossible_noSend);
            }
        }
    }

    /**
     * Shows a cancellable waiting dialog while location services start, and starts the scan only
     * if they report success. Cancelling the dialog cancels the startup, and the per-second
     * callback updates the dialog text.
     */
    public void startInventoryAfterLocationPermissions(final String doneUrl, final boolean noSend) {
        UgiUiUtil.showWaiting(getContext(), "Getting location", new Runnable() {
            public void run() {
                UgiLocation.cancelStartLocationServices();
            }
        });
        // Location startup runs from a later main-thread pass, after the waiting dialog has been
        // requested, rather than inside this call.
        Util.runOnMainThreadDelayed(10, new Runnable() {
            public void run() {
                UgiLocation.startLocationServices(getContext(), new UgiLocation.StartLocationServicesCompletion() {
                    public void exec(boolean success) {
                        UgiUiUtil.hideWaiting();
                        if (success) {
                            startInventory(doneUrl, noSend);
                        }
                    }
                }, new UgiLocation.StartLocationServicesEachSecond() {
                    public void exec(String message) {
                        UgiUiUtil.updateWaiting(message);
                    }
                });
            }
        });
    }

    /**
     * Checks the delivery methods in the same order startInventory uses: HTTP, then email, then
     * clipboard. It returns true when the first enabled one has what it needs. For example, HTTP
     * on with an empty URL shows the URL message and returns false, even if email is also
     * configured.
     */
    private boolean validateConfiguration() {
        String title = "Missing configuration";
        String message = null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean sendDataByHttp = sharedPref.getBoolean("pref_send_data_by_http", false);
        boolean sendDataByEmail = sharedPref.getBoolean("pref_send_data_by_email", false);
        boolean sendDataByClipboard = sharedPref.getBoolean("pref_send_data_by_clipboard", false);
        if (sendDataByHttp) {
            String url = sharedPref.getString("pref_http_url", null);
            if (!Strings.isNullOrEmpty(url)) {
                return true;
            }
            message = "Please update the HTTP URL via the settings system. Tap the gear symbol in the title bar above to bring up settings.";
        }
        else if (sendDataByEmail) {
            String address = sharedPref.getString("pref_email", null);
            if (!Strings.isNullOrEmpty(address)) {
                return true;
            }
            message = "Please provide an email address via the settings system. Tap the gear symbol in the title bar above to bring up settings.";
        }
        else if (sendDataByClipboard) {
            return true;
        }

        UgiUiUtil.showOk(getContext(), title, message, "", null);

        return false;
    }

    /**
     * Resets the list and reads the settings. It then builds the dispatch for the first enabled
     * method (no-send, HTTP, email, clipboard) and starts the scan through it. If an inventory is
     * already active, only the list is cleared. If no method is enabled, no scan starts.
     */
    private void startInventory(String doneUrl, boolean noSend) {
        this.doneUrl = doneUrl;
        this.noSend = noSend;

        // Reset internal state
        mTagList.clear();
        // The list is emptied before anything else, so the screen shows zero even when the start
        // is refused below.
        updateCountAndList();

        Ugi ugi = Ugi.getSingleton();
        if (ugi.getActiveInventory() != null) {
            Log.w(TAG, "Already has an active inventory; not restarting one.");
        } else {
            int grokkerId = Ugi.getSingleton().getReaderSerialNumber();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            // TID and user byte counts are used only when their switches are on; otherwise 0 is
            // passed on.
            int tidBytes = 0;
            if (sharedPref.getBoolean("pref_tid", false)) {
                tidBytes = sharedPref.getInt("pref_tid_value", 0);
            }
            int userBytes = 0;
            if (sharedPref.getBoolean("pref_user", false)) {
                userBytes = sharedPref.getInt("pref_user_value", 0);
            }
            boolean restartSecondsExists = sharedPref.getBoolean("pref_restart_seconds", false);

            mLocations = null;
            boolean location = sharedPref.getBoolean("pref_location", false);
            if (location) {
                // A fresh map for each session, so locations never carry over from an earlier
                // scan.
                mLocations = new HashMap<UgiTag, Location>();
            }

            // Timed restarts make a session non-interactive; the flag goes to every dispatch
            // builder.
            boolean interactive = (!restartSecondsExists);

            if (noSend) {
                sendDataByNone(interactive, grokkerId, tidBytes, userBytes, mLocations);
                return;
            }

            if (sharedPref.getBoolean("pref_send_data_by_http", false)) {
                sendDataByHttp(interactive, grokkerId, tidBytes, userBytes, mLocations);
                return;
            }

            if (sharedPref.getBoolean("pref_send_data_by_email", false)) {
                sendDataByEmail(interactive, grokkerId, tidBytes, userBytes, mLocations);
                return;
            }

            if (sharedPref.getBoolean("pref_send_data_by_clipboard", false)) {
                sendDataByClipboard(interactive, grokkerId, tidBytes, userBytes, mLocations);
                return;
            }
        }
    }

    /**
     * Starts the reader with the current configuration, marks the session started and starts the
     * clock. When timed restart is on, it schedules an automatic stop followed by a new
     * startInventory with the same noSend.
     */
    private void callStartInventory() {
        Ugi ugi = Ugi.getSingleton();
        ugi.startInventory(this, getRfidConfiguration());

        started = true;
        updateUI();

        mStartTimestamp = System.currentTimeMillis();
        mTimeUiHandler.post(mTimeUiUpdateTask);

        int restartSeconds = 0;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (sharedPref.getBoolean("pref_restart_seconds", false)) {
            restartSeconds = sharedPref.getInt("pref_restart_seconds_value", 0);
        }

        if (restartSeconds > 0) {
            // Stop times are laid on a fixed grid, so cycles do not drift. For example, with 30 s
            // and a start at T the first stop is planned at T+30000. The next cycle builds on that
            // planned time, giving T+60000, however long the stop and restart took.
            final long stopAtTime = ((mPreviousEndTimestamp > 0) ? mPreviousEndTimestamp : mStartTimestamp) + restartSeconds*1000;
            mPreviousEndTimestamp = stopAtTime;
            Util.runOnMainThreadDelayed(stopAtTime - System.currentTimeMillis(), new Runnable() {
                public void run() {
                    // Runs only if no manual stop, disconnect cancel or newer cycle has replaced
                    // the planned time since this was scheduled.
                    if (mPreviousEndTimestamp == stopAtTime) {
                        // While a done URL is pending, afterStopInventory opens it instead of
                        // running this completion, so the restart cycle ends there.
                        stopInventoryWithCompletion(new Runnable() {
                            @Override
                            public void run() {
                                startInventory(null, noSend);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void disconnectedDialogCancelled() {
        // A cancelled disconnect dialog ends the session for good: the restart grid is cleared
        // before stopping.
        mPreviousEndTimestamp = 0;
        stopInventoryWithCompletion(null);
    }

    private void sendDataByNone(boolean interactive, int grokkerId, int tidBytes, int userBytes, Map<UgiTag, Location> locationMap) {
        // The dispatch is set before the scan starts, because inventoryTagFound and the list
        // adapter call it without a null check.
        mDispatch = new NoneDispatch.Builder()
                .withInteractive(interactive)
                .withGrokkerId(Integer.toString(grokkerId))
                .withScanStartTime(new DateTime())
                .withTidBytes(tidBytes)
                .withUserBytes(userBytes)
                .withLocations(locationMap)
                .withSendGrokActivity((SendGrokActivity)getContext())
                .build();

        callStartInventory();
    }

    private void sendDataByHttp(boolean interactive, int grokkerId, int tidBytes, int userBytes, Map<UgiTag, Location> locationMap) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean httpBatch = sharedPref.getBoolean("pref_http_batch", false);
        String extraParam = sharedPref.getString("pref_http_extra_param", null);
        String httpUrl = sharedPref.getString("pref_http_url", null);
        
        // A per-tag builder is held in a batch builder variable. The shared with-methods return
        // the batch builder type, so the chain below compiles for both.
        HttpBatchDispatch.Builder builder;
        if (httpBatch) {
            builder = new HttpBatchDispatch.Builder();
        }
        else {
            builder = new HttpPerTagDispatch.Builder();
        }
        builder.withUrl(httpUrl)
                .withTidBytes(tidBytes)
                .withUserBytes(userBytes)
                .withLocations(locationMap)
                .withGrokkerId(Integer.toString(grokkerId))
                .withInteractive(interactive)
                .withHasDoneUrl(doneUrl != null)
                .withSendGrokActivity((SendGrokActivity)getContext());

        // With no extra parameter the scan starts at once. Otherwise it waits until the user
        // supplies the value, and the scan start time is taken only then.
        if (Strings.isNullOrEmpty(extraParam)) {
            mDispatch = builder
                    .withScanStartTime(new DateTime())
                    .build();
            callStartInventory();
        }
        else {
            // Copied into a final local so the anonymous completion can use it.
            final HttpBatchDispatch.Builder capturedBuilder = builder;
            getValueForExtraParam(extraParam, new GetValueForExtraParamCompletion() {
                public void exec(String paramName, String value) {
                    mDispatch = capturedBuilder.withExtraParameter(paramName, value)
                            .withScanStartTime(new DateTime())
                            .build();
                    callStartInventory();
                }
            });
        }
    }

    private void sendDataByEmail(boolean interactive, int grokkerId, int tidBytes, int userBytes, Map<UgiTag, Location> locationMap) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String emailAddress = sharedPref.getString("pref_email", null);
        // Email dispatch needs only the stored address; the scan starts straight after the build.
        mDispatch = new EmailDispatch.Builder()
                .withEmailAddress(emailAddress)
                .withGrokkerId(Integer.toString(grokkerId))
                .withScanStartTime(new DateTime())
                .withTidBytes(tidBytes)
                .withUserBytes(userBytes)
                .withLocations(locationMap)
                .withSendGrokActivity((SendGrokActivity)getContext())
                .withInteractive(interactive)
                .withHasDoneUrl(doneUrl != null)
                .build();

        callStartInventory();
    }

    private void sendDataByClipboard(boolean interactive, int grokkerId, int tidBytes, int userBytes, Map<UgiTag, Location> locationMap) {
        // Clipboard dispatch needs no destination settings.
        mDispatch = new ClipboardDispatch.Builder()
                .withGrokkerId(Integer.toString(grokkerId))
                .withScanStartTime(new DateTime())
                .withTidBytes(tidBytes)
                .withUserBytes(userBytes)
                .withLocations(locationMap)
                .withSendGrokActivity((SendGrokActivity)getContext())
                .withInteractive(interactive)
                .withHasDoneUrl(doneUrl != null)
                .build();

        callStartInventory();
    }

    /**
     * If no inventory is active, it only refreshes the footer, and the completion is dropped.
     * Otherwise it clears started, shows a waiting dialog and stops the reader. Once stopped, the
     * dispatch is told no more tags are coming, and afterStopInventory runs after it answers.
     */
    private void stopInventoryWithCompletion(final Runnable completion) {
        Ugi ugi = Ugi.getSingleton();
        final UgiInventory inventory = ugi.getActiveInventory();
        if (inventory == null) {
            Log.w(TAG, "No active inventory, so not stopping.");
            updateUI();
        } else {
            started = false;

            UgiUiUtil.showWaiting(getContext(), "Stopping inventory");

            inventory.stopInventory(new UgiInventory.StopInventoryCompletion() {
                @Override
                public void exec() {
                    UgiUiUtil.hideWaiting();

                    if (mDispatch != null) {
                        // The ok flag is not used; afterStopInventory runs whether the dispatch
                        // succeeded or not.
                        mDispatch.doneAddingTags(new Dispatch.DispatchContinuation() {
                            public void exec(boolean ok) {
                                afterStopInventory(completion);
                            }
                        });
                    } else {
                        Log.e(TAG, "No dispatch system?!");
                        afterStopInventory(completion);
                    }
                }
            });
        }
    }

    /**
     * Finishes a session: stops the clock, stops location services if enabled and refreshes the
     * footer. It then opens the done URL or, only when there is none, runs the completion.
     */
    private void afterStopInventory(Runnable completion) {
        mTimeUiHandler.removeCallbacks(mTimeUiUpdateTask);

        boolean location = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_location", false);
        if (location) {
            UgiLocation.stopLocationServices();
        }

        updateUI();

        if (doneUrl != null) {
            StringBuilder sb = new StringBuilder();
            for (UgiTag tag : mTagList) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(epcToDisplayString(tag.getEpc(), getContext()));
            }
            // COUNT is replaced first, then EPC, using display-form EPCs joined by commas. For
            // example, with two tags, "n=COUNT&e=EPC" becomes "n=2&e=3000AA,3000BB".
            String urlSubst = doneUrl.replace("COUNT", "" + mTagList.size()).replace("EPC", sb.toString());
            try {
                Uri uri = Uri.parse(urlSubst);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception ex) {
                Log.e(TAG, "doneUrl: " + doneUrl, ex);
                UgiUiUtil.showOk(getContext(), "url error", "bad doneUrl: " + doneUrl, "", null);
            }

            // Cleared so the URL is opened once; later stops fall back to their completions.
            doneUrl = null;
        } else if (completion != null) {
            completion.run();
        }
    }

    /**
     * Builds the reader configuration from settings. A maximum of exactly 1 tag selects the
     * single-find preset; any other value selects the inventory-distance preset.
     */
    private UgiRfidConfiguration getRfidConfiguration() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        int volume = sharedPref.getInt("pref_volume", 100);
        int power = sharedPref.getInt("pref_power", 100);
        int maxEpcs = 0;
        if (sharedPref.getBoolean("pref_max_epcs", false)) {
            maxEpcs = sharedPref.getInt("pref_max_epcs_value", 0);
        }

        UgiRfidConfiguration.Builder builder = new UgiRfidConfiguration.Builder((maxEpcs == 1) ? UgiRfidConfiguration.SINGLE_FIND : UgiRfidConfiguration.INVENTORY_DISTANCE);
        // The volume setting is a percentage, 0 to 100, turned into 0.0 to 1.0.
        builder.withVolume(volume / 100.0);

        double minPowerLevel = UgiRfidConfiguration.getMinAllowablePowerLevel();
        double powerFactor = power / 100.0;
        double defaultInitialPowerLevel = UgiRfidConfiguration.INVENTORY_DISTANCE.getInitialPowerLevel();
        double defaultMinPowerLevel = UgiRfidConfiguration.INVENTORY_DISTANCE.getMinPowerLevel();
        double defaultMaxPowerLevel = UgiRfidConfiguration.INVENTORY_DISTANCE.getMaxPowerLevel();
        // All three levels are scaled between the lowest allowed level and the inventory-distance
        // defaults. For example, with a minimum of 10, a default of 30 and power 50, the level is
        // 10 + 20 × 0.5 = 20. Power 100 keeps the defaults and 0 puts every level at the minimum,
        // whichever preset was picked.
        double initialPowerLevel = minPowerLevel + (defaultInitialPowerLevel - minPowerLevel) * powerFactor;
        double minLevel = minPowerLevel + (defaultMinPowerLevel - minPowerLevel) * powerFactor;
        double maxPowerLevel = minPowerLevel + (defaultMaxPowerLevel - minPowerLevel) * powerFactor;
        builder.withInitialPowerLevel(initialPowerLevel)
                .withMinPowerLevel(minLevel)
                .withMaxPowerLevel(maxPowerLevel);

        if (sharedPref.getBoolean("pref_tid", false)) {
            int tidBytes = sharedPref.getInt("pref_tid_value", 0);
            // Min and max are set to the same value, so exactly that many TID bytes are requested;
            // 0 leaves the preset unchanged.
            if (tidBytes != 0) {
                builder.withMinTidBytes(tidBytes)
                        .withMaxTidBytes(tidBytes);
            }
        }

        if (sharedPref.getBoolean("pref_user", false)) {
            int userBytes = sharedPref.getInt("pref_user_value", 0);
            if (userBytes != 0) {
                builder.withMinUserBytes(userBytes)
                        .withMaxUserBytes(userBytes);
            }
        }

        if (sharedPref.getBoolean("pref_max_rounds", false)) {
            int maxRoundsPerSecond = sharedPref.getInt("pref_max_rounds_value", 0);
            builder.withMaxRoundsPerSecond(maxRoundsPerSecond);
        }

        return builder.build();
    }

    /**
     * Adds each newly reported tag to the list, records its location when available, passes it to
     * the dispatch and stops the scan at the tag limit. The limit is read from settings on every
     * call.
     */
    @Override
    public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] detailedPerReads) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        int maxEpcs = 0;
        if (sharedPref.getBoolean("pref_max_epcs", false)) {
            maxEpcs = sharedPref.getInt("pref_max_epcs_value", 0);
        }

        // Tags that arrive after the limit but before the stop completes are dropped. For example,
        // with a limit of 5, the fifth tag triggers the stop below and a sixth is only logged.
        if (maxEpcs > 0 && mTagList.size() == maxEpcs) {
            Log.i(TAG, "Found tag " + tag.getEpc().toString() + " after reaching max, ignoring");
            return;
        }

        mTagList.add(tag);

        if (mLocations != null) {
            // A tag gets an entry only if a fix exists at that moment; tags found without one are
            // left out of the map.
            Location location = UgiLocation.getLocation();
            if (location != null) {
                mLocations.put(tag, location);
            }
        }

        mDispatch.addTag(tag);

        updateCountAndList();

        if (maxEpcs > 0 && mTagList.size() == maxEpcs) {
            stopInventoryWithCompletion(null);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateCountAndList() {
        updateTagList();

        int count = mTagList.size();

        TextView count_value = (TextView) findViewById(R.id.count_value);
        count_value.setText(Integer.toString(count));
    }

    /**
     * Normal completion and lost connection take no action here. Any other code is treated as an
     * abnormal end: the session is finished without a completion and the error is shown.
     */
    @Override
    public void inventoryDidStop(int error) {
        switch (error) {
            case UGI_INVENTORY_COMPLETED_LOST_CONNECTION:
            case UGI_INVENTORY_COMPLETED_OK:
            // ok
            break;

            default:
                started = false;

                afterStopInventory(null);

                UgiUiUtil.showInventoryError(getContext(), error);
        }
    }

    /*
     * UI Components
     */

    public void updateTagList() {
        mTagListAdapter.notifyDataSetChanged();
    }

    /**
     * The row adapter for mTagList. IDs come from the EPC hash and are declared stable. Positions
     * past the end give a null item and ID 0.
     */
    private class OurListAdapter extends BaseAdapter {
        public boolean hasStableIds() { return true; }
        public int getCount() { return mTagList.size(); }
        public Object getItem(int position) { return (position < mTagList.size()) ? mTagList.get(position) : null; }
        public long getItemId(int position) { return (position < mTagList.size()) ? mTagList.get(position).getEpc().hashCode() : 0; }

        /**
         * Reuses convertView as a tag cell, which holds because this adapter creates only that
         * type. Dispatch-provided info wins over the plain EPC. Without it, user bytes are shown
         * in preference to TID bytes.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            UgiTagCell listItem = null;
            if (convertView != null) {
                listItem = (UgiTagCell) convertView;
            } else {
                listItem = new UgiTagCell(getContext(), null);
            }

            if (position < mTagList.size()) {
                final UgiTag tag = mTagList.get(position);

                listItem.setDisplayTag(tag);
                listItem.setThemeColor(getThemeColor());

                String title = null;
                String detail = null;

                // Rows are drawn with mDispatch, so the list is valid only after some dispatch has
                // been built.
                final Dispatch.TagAdditionalInfo tai = mDispatch.getTagAdditionalInfo(tag);
                listItem.setOnClickListener(null);  // a reused row keeps no other tag's action
                if (tai == null) {
                    title = epcToDisplayString(tag.getEpc(), getContext());
                    if (tag.getUserBytes() != null) {
                        detail = "USER: " + Util.byteArrayToString(tag.getUserBytes());
                    } else if (tag.getTidBytes() != null) {
                        detail = "TID: " + Util.byteArrayToString(tag.getTidBytes());
                    }
                }
                else {
                    title = tai.displayString;
                    if (tai.detailString != null) {
                        detail = tai.detailString;
                    }

                    // Only rows whose dispatch info has an action text become clickable; clicking
                    // one shows that text through showResponse.
                    if (tai.actionString != null) {
                        listItem.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                showResponse(tai.actionString, null, null);
                            }
                        });
                    }
                }

                listItem.setTitle(title);
                listItem.setDetail(detail);
            }

            return listItem;
        }
    }

    /**
     * Receives the parameter name and the value the user entered or picked.
     */
    private interface GetValueForExtraParamCompletion {
        void exec(String paramName, String paramValue);
    }

    /**
     * Reads an extra-parameter spec of the form name|prompt|choice,choice. For example,
     * "site|Which site?|north,south" shows a choice list, while "site" alone asks for text under
     * "enter a value for site:". An empty prompt part keeps the default prompt. Java's split drops
     * trailing empty parts, so "site|" counts as a bare name.
     */
    private void getValueForExtraParam(String extraParam, final GetValueForExtraParamCompletion completion) {
        String[] components = extraParam.split("\\|");
        final String name = components[0];

        String[] choices = null;
        String prompt = String.format(Locale.getDefault(), "enter a value for %s:", name);
        if (components.length > 1) {
            if (components[1].length() > 0) {
                prompt = components[1];
            }

            if (components.length > 2) {
                choices = components[2].split(",");
            }
        }

        if (choices != null) {
            UgiUiUtil.showChoices(getContext(), choices, -1, prompt, "start", true, new UgiUiUtil.ShowChoicesCompletion() {
                public void exec(int whichChoice, String value) {
                    completion.exec(name, value);
                }
            }, null, null);
        }
        else {
            UgiUiUtil.showTextInput(getContext(), "Additional info", prompt, "start", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, new UgiUiUtil.ShowTextInputCompletion() {
                public void exec(String value) {
                    completion.exec(name, value);
                }
            }, null, null);
        }
    }

    /**
     * Lower-cases the response and strips CR, LF and surrounding blanks only to decide how to show
     * it; the original text is what gets shown. A URL opens in the web view, an HTML document is
     * rendered there, and anything else goes in an OK dialog.
     */
    public void showResponse(String response, String title, Runnable completion) {
        String trimmed = response.toLowerCase()
                .replaceAll("\n", "")
                .replaceAll("\r", "")
                .trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            showResponseWebView(response, null, completion);
        } else if (trimmed.startsWith("<!doctype html")) {
            showResponseWebView(null, response, completion);
        } else {
            UgiUiUtil.showOk(this, title, response, "", completion);
        }
    }

    /**
     * Opens the web view activity with a URI whose query carries the URL or HTML and, when there
     * is a continuation, a key. The key is the current time in milliseconds, under which the
     * continuation is stored in continuationMap.
     */
    private void showResponseWebView(String urlString, String html, Runnable continuation) {
        String continuationKey = null;
        if (continuation != null) {
            continuationKey = "" + (new Date()).getTime();
            continuationMap.put(continuationKey, continuation);
        }

        Uri.Builder uriBuilder = new Uri.Builder();

        if (urlString != null) {
            uriBuilder.appendQueryParameter("urlString", urlString);
        }

        if (html != null) {
            uriBuilder.appendQueryParameter("html", html);
        }

        if (continuationKey != null) {
            uriBuilder.appendQueryParameter("continuationKey", continuationKey);
        }

        startActivityWithTransition(ResponseWebViewActivity.class, uriBuilder.build(), RESPONSE_WEB_VIEW_REQUEST);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESPONSE_WEB_VIEW_REQUEST:
                if (data != null) {
                    String continuationKey = data.getAction();
                    // Removing the entry means each continuation runs at most once. A missing or
                    // unknown key runs nothing.
                    Runnable continuation = continuationMap.remove(continuationKey);
                    if (continuation != null) {
                        continuation.run();
                    }
                }
                break;

            default:
                // nothing
        }
    }

    /**
     * URL Intent processing
     */

    private void handleIntentUri(Uri uri) {
        // Only a URI whose host is "action" is accepted. The path without its leading slash names
        // the action, so "/scan" gives "scan", and the query parameters become the settings to
        // apply.
        if ("action".equals(uri.getHost())) {
            final Map<String, String> params = new HashMap<String, String>();
            // No path gives an empty action, which urlAction reports as a bad action
            final String action = uri.getPath() == null || uri.getPath().isEmpty() ? "" : uri.getPath().substring(1);

            Set<String> queryParameterNames = uri.getQueryParameterNames();
            for (String name : queryParameterNames) {
                // For a name given more than once, getQueryParameter returns only the first value.
                String value = uri.getQueryParameter(name);
                params.put(name, value);
            }

            // The action runs from a later main-thread pass, after onResume has finished.
            Util.runOnMainThreadDelayed(10, new Runnable() {
                public void run() {
                    urlAction(action, params);
                }
            });
        }
        else {
            UgiUiUtil.showOk(this, "url error", "malformed url host: " + uri.getHost(), "", null);
        }
    }

    /**
     * Maps the four action names to two switches: scan starts a scan afterwards, and setDefaults
     * clears all settings before the parameters are applied. Any other name shows "bad action".
     */
    private void urlAction(String action, Map<String, String> params) {
        boolean recognizedAction = false;
        boolean scan = false;
        boolean setDefaults = false;
        switch (action) {
            case "scan":
                recognizedAction = true;
                scan = true;
                break;
            case "configure":
                recognizedAction = true;
                break;
            case "resetScan":
                recognizedAction = true;
                scan = true;
                setDefaults = true;
                break;
            case "resetConfigure":
                recognizedAction = true;
                setDefaults = true;
                break;
            default:
                // nothing
        }

        if (recognizedAction) {
            // One-element arrays act as output parameters filled in by overrideFromUrlParams.
            String[] doneUrl = new String[1];
            boolean[] noSend = new boolean[1];

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String oldLogo = sharedPreferences.getString("pref_logo", "");
            String error = overrideFromUrlParams(params, setDefaults, doneUrl, noSend);
            // apply() updates the in-memory preferences at once, so this read already sees a logo
            // changed by the parameters.
            String newLogo = sharedPreferences.getString("pref_logo", "");
            if (!newLogo.equals(oldLogo)) {
                logoChanged();
            }

            if (error != null) {
                UgiUiUtil.showOk(this, "url error", error, "", null);
            }
            else if (scan) {
                startInventoryIfPossible(doneUrl[0], noSend[0]);
            }
            else {
                UgiUiUtil.showOk(this, "configured", "Send Grok configured successfully", "", null);
            }
        } else {
            UgiUiUtil.showOk(this, "url error", "bad action: " + action, "", null);
        }
    }

    /**
     * Checks the password, then copies each recognised parameter into a preferences editor. It
     * returns the first error message, or null on success. The editor is applied only at the end,
     * so any error, including a bad password, leaves every setting unchanged, even a requested
     * reset.
     */
    private String overrideFromUrlParams(Map<String, String> params, boolean setDefaults, String[] doneUrl, boolean[] noSend) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String passwordParam = params.get("password");
        String passwordPrefs = sharedPreferences.getString("pref_password", null);
        boolean passwordOk = true;
        // The password is satisfied when none is stored, when the stored one is empty, or when the
        // "password" parameter matches it exactly.
        if (passwordPrefs != null && passwordPrefs.length() != 0 && !passwordPrefs.equals(passwordParam)) {
            passwordOk = false;
        }
        String passwordNotOkString = (passwordPrefs != null) ? "Password is incorrect" : "Password required";

        if (setDefaults) {
            if (passwordOk) {
                // clear() on an editor is done before its puts when applied, so the parameters
                // below survive a reset.
                editor.clear();
            }
            else {
                return passwordNotOkString;
            }
        }

        for (String key : params.keySet()) {
            String valueString = params.get(key);
            // Unparsable numbers fall back to -99999, which fails every range check below and
            // produces an error.
            int valueInt = -99999;
            try {
                valueInt = Integer.parseInt(valueString);
            } catch (NumberFormatException ex) {
                // ok
            }
            double valueDouble = -99999;
            try {
                valueDouble = Double.parseDouble(valueString);
            } catch (NumberFormatException ex) {
                // ok
            }
            char firstChar = valueString.isEmpty() ? 0 : valueString.toLowerCase().charAt(0);
            // True when the first letter is t or y, or a digit 1 to 9, so "Yes" and "1" are true
            // and "false", "no", "0" and an empty value are false.
            boolean valueBool = firstChar == 't' || firstChar == 'y' || (firstChar >= '1' && firstChar <= '9');

            switch (key) {
                case "password":
                    // OKed above
                    break;

                case "type":
                    if (passwordOk) {
                        switch (valueString) {
                            case "http":
                                editor.putBoolean("pref_send_data_by_http", true);
                                editor.putBoolean("pref_send_data_by_email", false);
                                editor.putBoolean("pref_send_data_by_clipboard", false);
                                break;
                            case "email":
                                editor.putBoolean("pref_send_data_by_http", false);
                                editor.putBoolean("pref_send_data_by_email", true);
                                editor.putBoolean("pref_send_data_by_clipboard", false);
                                break;
                            case "clipboard":
                                editor.putBoolean("pref_send_data_by_http", false);
                                editor.putBoolean("pref_send_data_by_email", false);
                                editor.putBoolean("pref_send_data_by_clipboard", true);
                                break;
                            case "none":
                                // "none" changes no setting; it makes this one launch skip
                                // validation and use the no-send dispatch.
                                noSend[0] = true;
                                break;
                            default:
                                return "Bad type: " + valueString;
                        }
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "url":
                    if (passwordOk) {
                        editor.putString("pref_http_url", valueString);
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "format":
                    if (passwordOk) {
                        switch (valueString) {
                            case "batch":
                                editor.putBoolean("pref_http_batch", true);
                                break;
                            case "each":
                                editor.putBoolean("pref_http_batch", false);
                                break;
                            default:
                                return "Bad format: " + valueString;
                        }
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "extra":
                    if (passwordOk) {
                        editor.putString("pref_http_extra_param", valueString);
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "address":
                    if (passwordOk) {
                        editor.putString("pref_email", valueString);
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "volume":
                    if (passwordOk) {
                        if (valueInt >= 0 && valueInt <= 100) {
                            editor.putInt("pref_volume", valueInt);
                        }
                        else {
                            return "Bad volume: " + valueString;
                        }
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "power":
                    if (passwordOk) {
                        if (valueInt >= 0 && valueInt <= 100) {
                            editor.putInt("pref_power", valueInt);
                        }
                        else {
                            return "Bad power: " + valueString;
                        }
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "tid":
                    if (passwordOk) {
                        // Accepts even counts from 0 to 128, so 12 passes and 13 fails. 0 turns
                        // the TID option off.
                        if (valueInt >= 0 && valueInt <= 128 && (valueInt & 0x1) != 0x1) {
                            editor.putBoolean("pref_tid", valueInt > 0);
                            editor.putInt("pref_tid_value", valueInt);
                        }
                        else {
                            return "Bad tid: " + valueString;
                        }
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "user":
                    if (passwordOk) {
                        if (valueInt >= 0 && valueInt <= 128 && (valueInt & 0x1) != 0x1) {
                            editor.putBoolean("pref_user", valueInt > 0);
                            editor.putInt("pref_user_value", valueInt);
                        }
                        else {
                            return "Bad user: " + valueString;
                        }
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "location":
                    if (passwordOk) {
                        editor.putBoolean("pref_location", valueBool);
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "epcDisplay":
                    if (passwordOk) {
                        editor.putString("pref_epc_display", valueString);
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "maxRoundsPerSecond":
                    if (passwordOk) {
                        if (valueInt >= 0 && valueInt <= 60) {
                            editor.putBoolean("pref_max_rounds", valueInt > 0);
                            editor.putInt("pref_max_rounds_value", valueInt);
                        }
                        else {
                            return "Bad maxRoundsPerSecond: " + valueString;
                        }
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "restartMinutes":
                    if (passwordOk) {
                        // Accepts 0 to 60 minutes and stores whole seconds, so 1.5 becomes 90; 0
                        // turns timed restart off.
                        if (!(valueDouble < 0.0) && !(valueDouble > 60.0)) {
                            editor.putBoolean("pref_restart_seconds", valueDouble > 0);
                            editor.putInt("pref_restart_seconds_value", (int)(valueDouble*60.0));
                        }
                        else {
                            return "Bad restartMinutes: " + valueString;
                        }
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "max":
                    if (passwordOk) {
                        if (valueInt >= 0) {
                            editor.putBoolean("pref_max_epcs", valueInt > 0);
                            editor.putInt("pref_max_epcs_value", valueInt);
                        }
                        else {
                            return "Bad max: " + valueString;
                        }
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "logo":
                    if (passwordOk) {
                        editor.putString("pref_logo", valueString);
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                case "done":
                    // The done URL needs no password, because it is not saved and affects only
                    // this launch.
                    doneUrl[0] = valueString;
                    break;

                case "setPassword":
                    if (passwordOk) {
                        // Needs the current password. Combined with a reset, the editor clears
                        // everything and then stores this new password.
                        editor.putString("pref_password", valueString);
                    }
                    else {
                        return passwordNotOkString;
                    }
                    break;

                default:
                    // Any unknown key rejects the whole URL.
                    return "Bad paramater: " + key;
            }
        }

        editor.apply();

        return null;
    }

    /**
     * Formats an EPC for display using pref_epc_display; a null EPC gives an empty string. Epc and
     * any unrecognised mode keep the full text. Icar15 and Icar16 keep the last 15 or 16
     * characters, so a 24-character EPC shows only its last 16.
     */
    public static String epcToDisplayString(UgiEpc epc, Context context) {
        String result = "";
        if (epc == null) {
            result = "";
        }
        else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String epcDisplay = sharedPref.getString("pref_epc_display", "Epc");
            result = epc.toString();
            displaySwitch:
            switch (epcDisplay) {
                case "Epc":
                    // done
                    break;
                case "Icar15":
                    if (result.length() > 15) {
                        result = result.substring(result.length() - 15);
                    }
                    break;
                case "Icar16":
                    if (result.length() > 16) {
                        result = result.substring(result.length() - 16);
                    }
                    break;
                case "Ascii":
                    StringBuilder sb = new StringBuilder();
                    // Ascii mode reads the hex text two digits at a time. A 00 byte ends the text
                    // and any byte of 0x80 or above leaves the EPC unchanged. For example, "4869"
                    // followed by zeros shows "Hi".
                    for (int i = 0; i < result.length(); i += 2) {
                        String sub = result.substring(i, i+2);
                        int ch = Integer.parseInt(sub, 16);
                        if (ch == 0) {
                            break;
                        }
                        else if (ch >= 128) {
                            // not ASCII: keep the EPC as it is
                            break displaySwitch;
                        }
                        sb.append((char) ch);
                    }
                    // If the first byte is 00 nothing is collected, and the EPC text is kept
                    // rather than showing an empty title.
                    if (sb.length() > 0) {
                        result = sb.toString();
                    }
                    break;
            }
        }
        return result;
    }
}
