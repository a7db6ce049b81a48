/*
 * Base activity that registers itself with the Ugi singleton at each lifecycle step, relays
 * connection and inventory changes to overridable hooks, and drives a disconnected alert. onResume
 * makes the activity the UgiUiUtil delegate and adds a connection listener and an inventory
 * listener. onPause removes both listeners and clears the delegate only if it is still this
 * activity, so a delegate set by a newer activity survives. updateDisconnectedDialog alone starts
 * or stops the alert, using disconnectedStarted to pair each start with one stop. Theme colors are
 * pushed into title and footer views found under the window's decor view, and UgiUiUtil reads them
 * back through the delegate methods.
 */
package com.nordalio.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.view.View;
import android.view.Window;

public abstract class UgiUiActivity extends Activity implements UgiUiUtil.UiDelegate {
    /**
     * Default theme color, returned both by getThemeColor and by the delegate method
     * getUiThemeColor.
     */
    @ColorInt private int themeColor = Color.parseColor("#446bcd");
    @ColorInt private int textColorOnThemeColor = Color.WHITE;
    /**
     * True from a startDisconnectedAlert call until its matching stopDisconnectedAlert, so the
     * alert is never started twice in a row.
     */
    private boolean disconnectedStarted;
    /**
     * Master switch for the disconnected alert; while it is false the alert is never wanted.
     */
    private boolean displayDialogIfDisconnected;
    /**
     * When true, the alert is wanted whenever the master switch is on, even if no inventory is
     * active or the active one is paused.
     */
    private boolean displayDialogIfDisconnectedEvenIfNotRunningInventory;
    /**
     * Token returned by addInventoryStateListener, kept so onPause can pass it back to remove
     * exactly that listener.
     */
    private Object objFromAddInventoryStateListener;
    private Ugi.ConnectionStateListener connectionStateListener;

    /**
     * Both values are passed to Ugi in onCreate; subclasses override them to change rotation
     * handling.
     */
    public boolean ugiShouldHandleRotation() { return true; }
    public boolean ugiAllowRotationOnTablet() { return true; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ugi.getSingleton().activityOnCreate(this, ugiShouldHandleRotation(), ugiAllowRotationOnTablet());

        // Android requires window features to be requested before content is set, so subclasses
        // must call setContentView only after this super.onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //NoTitleBar
    }

    @Override
    public void onDestroy() {
        Ugi.getSingleton().activityOnDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Ugi.getSingleton().activityOnResume(this);

        super.onResume();

        // For ugiUiUtil
        UgiUiUtil.setUiDelegate(this);

        // Added on every resume and removed in onPause, like the inventory listener below.
        connectionStateListener = new Ugi.ConnectionStateListener() {
            @Override
            public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
                UgiUiActivity.this.connectionStateChanged();
            }
        };
        // The listener drops the new state value and only calls the no-argument
        // connectionStateChanged hook.
        Ugi.getSingleton().addConnectionStateListener(connectionStateListener);

        // On each inventory change the alert is re-evaluated first and the subclass hook runs
        // second, so the hook sees the alert already in its new state.
        objFromAddInventoryStateListener = Ugi.getSingleton().addInventoryStateListener(new Runnable() {
            @Override
            public void run() {
                updateDisconnectedDialog();
                inventoryStateChanged();
            }
        });
        // Evaluated once here because the inventory may already be running on resume, and no state
        // change would otherwise trigger the alert.
        updateDisconnectedDialog();
    }

    @Override
    public void onPause() {
        Ugi.getSingleton().activityOnPause(this);

        // ugiUiUtil
        updateDisconnectedDialog();

        // Removes the listeners added in onResume; the fields stay null until the next onResume
        // replaces them.
        Ugi.getSingleton().removeInventoryStateListener(objFromAddInventoryStateListener);
        objFromAddInventoryStateListener = null;
        Ugi.getSingleton().removeConnectionStateListener(connectionStateListener);
        connectionStateListener = null;

        // For ugiUiUtil
        if (UgiUiUtil.getUiDelegate() == this)
            UgiUiUtil.setUiDelegate(null);

        super.onPause();
    }

    /**
     * Hook called after each inventory state change while the activity is resumed; empty by
     * default.
     */
    public void inventoryStateChanged() {
    }

    /**
     * Hook called on each connection state change while the activity is resumed; empty by default.
     */
    public void connectionStateChanged() {
    }

    /** Called when the title view's back button is pressed; goes back by default.
     */
    public void backButtonPressed() {
        goBack();
    }

    public void goBack() {
        goBack(Activity.RESULT_OK, null);
    }

    public void goBack(int resultCode) {
        goBack(resultCode, null);
    }

    /**
     * Sets the result, finishes, then plays the slide-right pair, the reverse of the slide-left
     * pair used by startActivityWithTransition.
     */
    public void goBack(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
        overridePendingTransition(R.anim.ugi_slide_enter_left, R.anim.ugi_slide_exit_right);
    }

    public void configureTitleViewNavigation(UgiTitleView titleView) {
        // A root activity has nothing to go back to, so its title view gets no back-button
        // completion.
        if (isTaskRoot() == false) {
            titleView.setBackButtonCompletion(new Runnable() {
                @Override
                public void run() {
                    backButtonPressed();
                }
            });
        }
    }

    public void startActivityWithTransition(Class activity) {
        Intent intent = new Intent(this, activity);
        startActivity(intent);
        overridePendingTransition(R.anim.ugi_slide_enter_right, R.anim.ugi_slide_exit_left);
    }

    public void startActivityWithTransition(Class activity, int requestCode) {
        Intent intent = new Intent(this, activity);
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.ugi_slide_enter_right, R.anim.ugi_slide_exit_left);
    }

    public void startActivityWithTransition(Class activity, Uri uri) {
        // The intent has a null action, the Uri as its data, and an explicit component set to the
        // given class.
        Intent intent = new Intent(null, uri, this, activity);
        startActivity(intent);
        overridePendingTransition(R.anim.ugi_slide_enter_right, R.anim.ugi_slide_exit_left);
    }

    public void startActivityWithTransition(Class activity, Uri uri, int requestCode) {
        Intent intent = new Intent(null, uri, this, activity);
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.ugi_slide_enter_right, R.anim.ugi_slide_exit_left);
    }


    @ColorInt
    public int getThemeColor() {
        return themeColor;
    }

    /**
     * Stores the color and applies it to every footer and title view currently under the decor
     * view; views added later are not touched here.
     */
    public void setThemeColor(@ColorInt final int themeColor) {
        this.themeColor = themeColor;
        UgiUiUtil.traverseSubviews(getWindow().getDecorView(), new UgiUiUtil.TraverseSubviewsCallback() {
            @Override
            public View exec(View v) {
                if (v instanceof UgiFooterView) {
                    UgiFooterView fv = (UgiFooterView) v;
                    fv.setThemeColor(themeColor);
                }
                if (v instanceof UgiTitleView) {
                    UgiTitleView tv = (UgiTitleView) v;
                    tv.setThemeColor(themeColor);
                }
                return null;
            }
        });
    }

    @ColorInt
    public int getTextColorOnThemeColor() {
        return textColorOnThemeColor;
    }

    /**
     * Only title views take this color; footer views are not updated here.
     */
    public void setTextColorOnThemeColor(@ColorInt final int textColorOnThemeColor) {
        this.textColorOnThemeColor = textColorOnThemeColor;
        UgiUiUtil.traverseSubviews(getWindow().getDecorView(), new UgiUiUtil.TraverseSubviewsCallback() {
            @Override
            public View exec(View v) {
                if (v instanceof UgiTitleView) {
                    UgiTitleView tv = (UgiTitleView) v;
                    tv.setTextColorOnThemeColor(textColorOnThemeColor);
                }
                return null;
            }
        });
    }

    public boolean isDisplayDialogIfDisconnected() {
        return displayDialogIfDisconnected;
    }

    /**
     * Both setters re-evaluate the alert at once, so a toggle takes effect without waiting for a
     * state change.
     */
    public void setDisplayDialogIfDisconnected(boolean displayDialogIfDisconnected) {
        this.displayDialogIfDisconnected = displayDialogIfDisconnected;
        updateDisconnectedDialog();
    }

    public boolean isDisplayDialogIfDisconnectedEvenIfNotRunningInventory() {
        return displayDialogIfDisconnectedEvenIfNotRunningInventory;
    }

    public void setDisplayDialogIfDisconnectedEvenIfNotRunningInventory(boolean displayDialogIfDisconnectedEvenIfNotRunningInventory) {
        this.displayDialogIfDisconnectedEvenIfNotRunningInventory = displayDialogIfDisconnectedEvenIfNotRunningInventory;
        updateDisconnectedDialog();
    }

    private void updateDisconnectedDialog() {
        UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        // Example: with displayDialogIfDisconnected true and the even-if flag false, a paused
        // active inventory gives false, so a shown alert is stopped; once it is unpaused this
        // gives true and the alert starts again.
        final boolean wantDialog = displayDialogIfDisconnected && (displayDialogIfDisconnectedEvenIfNotRunningInventory
                || (inventory != null && !inventory.isPaused()));
        if (wantDialog) {
            if (!disconnectedStarted) {
                // The Runnable routes cancellation of the alert to the disconnectedDialogCancelled
                // hook.
                UgiUiUtil.startDisconnectedAlert(this, new Runnable() {
                    @Override
                    public void run() {
                        disconnectedDialogCancelled();
                    }
                });

                disconnectedStarted = true;
            }
        } else {
            if (disconnectedStarted) {
                UgiUiUtil.stopDisconnectedAlert();

                disconnectedStarted = false;
            }
        }
    }

    /**
     * Hook for subclasses, reached through the Runnable passed to startDisconnectedAlert.
     */
    public void disconnectedDialogCancelled() {
        // Do nothing
    }

    // UgiUiUtil
    @Override @ColorInt
    public int getUiThemeColor() {
        return themeColor;
    }

    @Override @ColorInt
    public int getUiTextColorOnThemeColor() {
        return textColorOnThemeColor;
    }

    @Override
    public void showDialog(Dialog dialog) {
        // Delegate method that UgiUiUtil uses to display dialogs; this shows the dialog at once.
        dialog.show();
    }

    @Override
    public Context getContext() {
        // The activity itself serves as the Context for UgiUiUtil.
        return this;
    }
}
