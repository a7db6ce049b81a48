package com.nordalio.api;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * Alerts, prompts, the waiting indicator and the disconnected alert used by the app and by the
 * default configuration UI, plus the color helpers the views share.
 *
 * Every alert is built with a {@link UgiDialog.Builder} and shown through the current
 * {@link UiDelegate}. A button title of "" means the default word for that button (OK, Cancel) and
 * null means no such button. The show methods return the dialog as an opaque handle for
 * {@link #hideUI} and {@link #updateAlert}.
 */
public class UgiUiUtil
{
    /**
     * Marker for "no color set": a fully transparent value that no theme or text color uses. Views
     * holding it fall back to the UI delegate's colors.
     */
    @ColorInt public static final int NULL_COLOR = 0x00010203;

    /**
     * What UgiUiUtil needs from the app: the colors to draw with, a context, and a way to show a
     * dialog. UgiUiActivity implements it and installs itself while resumed.
     */
    public interface UiDelegate
    {
        @ColorInt int getUiThemeColor();
        @ColorInt int getUiTextColorOnThemeColor();
        void showDialog(Dialog dialog);
        Context getContext();
    }

    public interface ShowChoicesCompletion
    {
        void exec(int choiceIndex, String choice);
    }

    /**
     * Runs when the done button is pressed on a choice; the chooser stays up until the given
     * completion is run.
     */
    public interface ShowChoicesConfirmationCompletion
    {
        void exec(int choiceIndex, String choice, Runnable completion);
    }

    public interface ShowTextInputCompletion
    {
        void exec(String value);
    }

    /**
     * Decides, for the text currently entered, whether the OK button of a text input is enabled.
     */
    public interface ShowTextInputEnableOkCompletion
    {
        boolean exec(String value);
    }

    /**
     * Called for each view; a non-null return stops the traversal and is returned by
     * traverseSubviews.
     */
    public interface TraverseSubviewsCallback
    {
        View exec(View v);
    }

    /**
     * Null until an activity installs itself; show then calls Dialog.show directly.
     */
    private static UiDelegate uiDelegate;
    private static boolean useNordaLioStyleAlerts = false;

    /**
     * Read by UgiDefaultConfigurationUi: with NordaLio style alerts the region chooser shows its
     * message below the header.
     */
    public static void setUseNordaLioStyleAlerts(boolean b)
    {
        useNordaLioStyleAlerts = b;
    }

    public static boolean getUseNordaLioStyleAlerts()
    {
        return useNordaLioStyleAlerts;
    }

    public static UiDelegate getUiDelegate()
    {
        return uiDelegate;
    }

    public static void setUiDelegate(UiDelegate d)
    {
        uiDelegate = d;
    }

    //
    // Alerts
    //

    /**
     * Alert with an OK button. With okTitle null the alert has no button and cannot be dismissed by
     * the user; it stays until hideUI.
     */
    public static Object showOk(Context context, String title, String message, String okTitle, Runnable completion)
    {
        // Never cancelable, so the back key does not close it.
        UgiDialog.Builder builder = new UgiDialog.Builder(context)
                .withTitle(title)
                .withMessage(message)
                .withOkString(buttonTitle(context, okTitle, android.R.string.ok))
                .withOkCompletion(completion)
                .withCancelable(false);
        return show(builder);
    }

    public static Object showOkCancel(Context context, String title, String message, String okTitle, String cancelTitle, Runnable completion, Runnable cancelCompletion)
    {
        // A null neutral title leaves out the middle button.
        return showOkNeutralCancel(context, title, message, okTitle, null, cancelTitle, completion, null, cancelCompletion);
    }

    /**
     * Alert with up to three buttons. The back key counts as cancel only when there is a cancel
     * button.
     */
    public static Object showOkNeutralCancel(Context context, String title, String message, String okTitle, String neutralTitle, String cancelTitle, Runnable completion, Runnable neutralCompletion, Runnable cancelCompletion)
    {
        // An empty neutral title also becomes the platform OK word, the same as the OK button's.
        // The alert is cancelable exactly when a cancel title is given.
        UgiDialog.Builder builder = new UgiDialog.Builder(context)
                .withTitle(title)
                .withMessage(message)
                .withOkString(buttonTitle(context, okTitle, android.R.string.ok))
                .withNeutralString(buttonTitle(context, neutralTitle, android.R.string.ok))
                .withCancelString(buttonTitle(context, cancelTitle, android.R.string.cancel))
                .withOkCompletion(completion)
                .withNeutralCompletion(neutralCompletion)
                .withCancelCompletion(cancelCompletion)
                .withCancelable(cancelTitle != null);
        return show(builder);
    }

    public static Object showChoices(Context context, String[] choices, int initialSelectedIndex, String message, String doneButtonTitle, boolean tapOutsideToCancel, ShowChoicesCompletion completion, ShowChoicesConfirmationCompletion confirmationCompletion, Runnable cancelCompletion)
    {
        return showChoices(context, choices, initialSelectedIndex, null, message, doneButtonTitle, tapOutsideToCancel, completion, confirmationCompletion, cancelCompletion);
    }

    /**
     * List of choices with a done button. initialSelectedIndex -1 starts with nothing selected, and
     * the done button does nothing until a choice is tapped. With tapOutsideToCancel the chooser can
     * be cancelled by the back key or a tap outside, which runs cancelCompletion.
     */
    public static Object showChoices(Context context, String[] choices, int initialSelectedIndex, String header, String message, String doneButtonTitle, boolean tapOutsideToCancel, final ShowChoicesCompletion completion, final ShowChoicesConfirmationCompletion confirmationCompletion, Runnable cancelCompletion)
    {
        // choices must not be null: Arrays.asList throws on a null array, and the list it returns
        // is a view of the caller's array.
        UgiDialog.Builder builder = new UgiDialog.Builder(context)
                .withTitle(header)
                .withMessage(message)
                .withChoices(Arrays.asList(choices))
                .withInitialChoice(initialSelectedIndex)
                .withOkString(buttonTitle(context, doneButtonTitle, android.R.string.ok))
                .withCancelable(tapOutsideToCancel)
                .withCanceledOnTouchOutside(tapOutsideToCancel)
                .withCancelCompletion(cancelCompletion)
                .withChoicesConfirmationCompletion(new UgiDialog.ChoicesConfirmationCompletion()
                {
                    @Override
                    public void exec(int index, String selectedText, Runnable verifiedCompletion)
                    {
                        // Nothing chosen yet: the chooser stays up
                        if (index < 0)
                            return;
                        // Without a confirmation step the choice is accepted at once.
                        if (confirmationCompletion != null)
                            confirmationCompletion.exec(index, selectedText, verifiedCompletion);
                        else
                            verifiedCompletion.run();
                    }
                })
                .withChoiceCompletion(new UgiDialog.ChoicesCompletion()
                {
                    @Override
                    public void exec(int index, String selectedText)
                    {
                        // A null completion is allowed; the choice is then not reported.
                        if (completion != null)
                            completion.exec(index, selectedText);
                    }
                });
        return show(builder);
    }

    /**
     * Text prompt with an OK and a Cancel button. initialText null starts with an empty field.
     * enableOkCompletion, if given, decides for the entered text whether OK is enabled.
     */
    public static Object showTextInput(Context context, String title, String message, String okTitle, String initialText, int inputType, final ShowTextInputCompletion completion, final ShowTextInputEnableOkCompletion enableOkCompletion, Runnable cancelCompletion)
    {
        // Unlike okTitle, the Cancel label cannot be changed or left out.
        UgiDialog.Builder builder = new UgiDialog.Builder(context)
                .withTitle(title)
                .withMessage(message)
                .withInitialEditText(initialText != null ? initialText : "")
                .withInputType(inputType)
                .withOkString(buttonTitle(context, okTitle, android.R.string.ok))
                .withCancelString(context.getString(android.R.string.cancel))
                .withCancelCompletion(cancelCompletion)
                .withTextInputCompletion(new UgiDialog.TextInputCompletion()
                {
                    @Override
                    public void exec(String text)
                    {
                        if (completion != null)
                            completion.exec(text);
                    }
                });
        // Without enableOkCompletion no check is installed on the field.
        if (enableOkCompletion != null)
        {
            builder.withEnableForEditTextCompletion(new UgiDialog.EnableForEditTextCompletion()
            {
                @Override
                public boolean exec(String editText)
                {
                    return enableOkCompletion.exec(editText);
                }
            });
        }
        return show(builder);
    }

    /**
     * Closes an alert returned by one of the show methods; closing one that is already closed does
     * nothing.
     */
    public static void hideUI(Object alert)
    {
        // null or any other non-Dialog handle is ignored.
        if (alert instanceof Dialog)
        {
            ((Dialog) alert).dismiss();
        }
    }

    /**
     * Replaces the message of an alert returned by one of the show methods.
     */
    public static void updateAlert(Object alert, String message)
    {
        // Only a UgiDialog can change its message; any other handle is left as it is.
        if (alert instanceof UgiDialog)
        {
            ((UgiDialog) alert).setMessage(message);
        }
    }

    /**
     * The reader's inventory stopped with an error: result is the code passed to
     * UgiInventoryDelegate.InventoryDidStopListener.inventoryDidStop.
     */
    public static void showInventoryError(Context context, int result)
    {
        String message;
        switch (result)
        {
            // All hardware faults share one message and differ only in the error number shown.
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_SPI_NOT_WORKING:
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_ENABLE_PIN_NOT_WORKING:
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_INTERRUPT_PIN_NOT_WORKING:
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_WRONG_CHIP_VERSION:
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_CRYSTAL_NOT_STABLE:
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_PLL_NOT_LOCKED:
                message = "The reader has a hardware problem (error " + result + ")";
                break;
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_BATTERY_TOO_LOW:
                // The only message taken from the string resources.
                message = Ugi.getString(R.string.UgiInventoryErrorBatteryLow);
                break;
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_TEMPERATURE_TOO_HIGH:
                message = "The reader is too hot. Let it cool down and try again.";
                break;
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_NOT_PROVISIONED:
                message = "The reader is not provisioned";
                break;
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_REGION_NOT_SET:
                message = "The reader's region is not set. Set the region in the settings.";
                break;
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_ERROR_SENDING:
                message = "Error communicating with the reader";
                break;
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_LOST_CONNECTION:
                message = "Lost the connection to the reader";
                break;
            // Codes with no message of their own are still shown, with their number.
            default:
                message = "Inventory stopped with error " + result;
        }
        // "" gives the platform OK word; nothing runs when it is pressed.
        showOk(context, "Inventory error", message, "", null);
    }

    /**
     * The SDK version and, with a reader connected, the reader's firmware version and serial
     * number. Both callers pass no title and no details: the alert is titled "Version".
     */
    public static void showVersionAlert(Context context, String title, boolean showDetails)
    {
        Ugi ugi = Ugi.getSingleton();
        StringBuilder sb = new StringBuilder();
        sb.append("SDK version: ")
                .append(ugi.getSdkVersionMajor()).append('.').append(ugi.getSdkVersionMinor()).append('.').append(ugi.getSdkVersionBuild());
        // Firmware version and serial number are asked for only while connected.
        if (ugi.isConnected())
        {
            sb.append("\nReader firmware version: ")
                    .append(ugi.getFirmwareVersionMajor()).append('.').append(ugi.getFirmwareVersionMinor()).append('.').append(ugi.getFirmwareVersionBuild());
            sb.append("\nReader serial number: ").append(ugi.getReaderSerialNumber());
        }
        else
        {
            sb.append("\nReader not connected");
        }
        showOk(context, "Version", sb.toString(), "", null);
    }

    //
    // Waiting indicator: at most one at a time
    //

    private static Dialog waitingDialog;

    public static void showWaiting(Context context, String message)
    {
        showWaiting(context, message, null);
    }

    /**
     * Shows a spinner with the message, replacing any waiting indicator already shown. With a
     * cancelCompletion the indicator has a Cancel button (and the back key cancels); cancelling
     * hides the indicator and runs cancelCompletion.
     */
    public static void showWaiting(Context context, String message, final Runnable cancelCompletion)
    {
        // Only one indicator is tracked. The old one must be closed before the reference is
        // replaced, or it would stay up with nothing able to hide it.
        hideWaiting();
        UgiDialog.Builder builder = new UgiDialog.Builder(context)
                .withMessage(message)
                .withActivityIndicator(true)
                .withCancelable(cancelCompletion != null);
        // Without a completion there is no Cancel button, and the back key does not close the
        // spinner.
        if (cancelCompletion != null)
        {
            builder.withCancelString(context.getString(android.R.string.cancel))
                    .withCancelCompletion(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Cleared before the completion runs, so a showWaiting call inside it
                            // keeps its new indicator instead of losing it.
                            waitingDialog = null;
                            cancelCompletion.run();
                        }
                    });
        }
        waitingDialog = show(builder);
    }

    public static void updateWaiting(String message)
    {
        // Does nothing when no indicator is up, including after it was cancelled.
        if (waitingDialog != null)
        {
            updateAlert(waitingDialog, message);
        }
    }

    public static void hideWaiting()
    {
        if (waitingDialog != null)
        {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    //
    // Disconnected alert
    //

    private static boolean disconnectedAlertStarted;
    private static Ugi disconnectedListenerUgi;
    private static Context disconnectedAlertContext;
    private static Runnable disconnectedAlertCancelCompletion;
    private static Dialog disconnectedAlert;

    /**
     * From now until stopDisconnectedAlert, an alert is up whenever the reader is not connected and
     * goes away when it connects. Its Cancel button closes it and runs cancelCompletion.
     */
    public static void startDisconnectedAlert(Context context, Runnable cancelCompletion)
    {
        // Stored before updateDisconnectedAlert, which builds the alert with this context and
        // completion.
        disconnectedAlertContext = context;
        disconnectedAlertCancelCompletion = cancelCompletion;
        disconnectedAlertStarted = true;
        // One listener for the life of the Ugi singleton
        if (disconnectedListenerUgi != Ugi.getSingleton())
        {
            disconnectedListenerUgi = Ugi.getSingleton();
            // This listener is never removed. After stopDisconnectedAlert it keeps running, but
            // with disconnectedAlertStarted false it can only close an alert.
            Ugi.getSingleton().addConnectionStateListener(new Ugi.ConnectionStateListener()
            {
                @Override
                public void connectionStateChanged(Ugi.ConnectionStates connectionState)
                {
                    updateDisconnectedAlert(connectionState == Ugi.ConnectionStates.CONNECTED);
                }
            });
        }
        // Shows the alert at once if the reader is already disconnected.
        updateDisconnectedAlert(Ugi.getSingleton().isConnected());
    }

    public static void stopDisconnectedAlert()
    {
        // Clearing the flag first makes the update below close any alert whatever the connection
        // state. The context is dropped only after that.
        disconnectedAlertStarted = false;
        updateDisconnectedAlert(true);
        disconnectedAlertContext = null;
        disconnectedAlertCancelCompletion = null;
    }

    private static void updateDisconnectedAlert(boolean connected)
    {
        final boolean wantAlert = disconnectedAlertStarted && !connected;
        // At most one alert: further disconnected events while it is up change nothing.
        if (wantAlert && disconnectedAlert == null)
        {
            UgiDialog.Builder builder = new UgiDialog.Builder(disconnectedAlertContext)
                    .withTitle("Reader not connected")
                    .withMessage("Waiting for the reader to connect")
                    .withActivityIndicator(true)
                    .withCancelString(disconnectedAlertContext.getString(android.R.string.cancel))
                    .withCancelCompletion(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Cleared so the next disconnected event builds a new alert.
                            disconnectedAlert = null;
                            // Read when the button is pressed, so after stopDisconnectedAlert the
                            // button runs nothing.
                            Runnable cancelCompletion = disconnectedAlertCancelCompletion;
                            if (cancelCompletion != null)
                                cancelCompletion.run();
                        }
                    });
            disconnectedAlert = show(builder);
        }
        else if (!wantAlert && disconnectedAlert != null)
        {
            disconnectedAlert.dismiss();
            disconnectedAlert = null;
        }
    }

    //
    // Building and showing
    //

    /**
     * "" is the default word for the button, null stays null (no button).
     */
    private static String buttonTitle(Context context, String title, int defaultResId)
    {
        if (title == null)
            return null;
        return title.length() == 0 ? context.getString(defaultResId) : title;
    }

    private static Dialog show(UgiDialog.Builder builder)
    {
        Dialog dialog = builder.build();
        // Read once, so a delegate change during the call cannot split the null check from the
        // use.
        UiDelegate d = uiDelegate;
        if (d != null)
            d.showDialog(dialog);
        else
            dialog.show();
        return dialog;
    }

    //
    // Views and colors
    //

    /**
     * Calls callback on view and then on every view below it, depth first, until the callback
     * returns non-null; returns that view, or null.
     */
    public static View traverseSubviews(View view, TraverseSubviewsCallback callback)
    {
        // The view itself is tested before its children, so a match deep in an earlier child wins
        // over later siblings.
        View result = callback.exec(view);
        if (result != null)
            return result;
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                result = traverseSubviews(group.getChildAt(i), callback);
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * Perceived brightness from 0 (black) to 1 (white), for example 0.42 for #446bcd.
     */
    public static double getColorLuminance(@ColorInt int color)
    {
        // The weights add up to 1, so white gives exactly 1.0 and black 0; alpha does not count.
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
    }

    /**
     * Mixes the color with white; fraction is the share of the color kept (1 = unchanged, 0 =
     * white), so 0.2 gives a pale tint and 0.8 a slightly lighter shade. Alpha is kept.
     */
    @ColorInt
    public static int lightenColor(@ColorInt int color, double fraction)
    {
        // Example: red 100 with fraction 0.2 gives 255 - (int) (155 * 0.2) = 224. The cast
        // truncates, so results lean lighter. Keep fraction within 0 to 1, because components are
        // not clamped.
        return Color.argb(Color.alpha(color),
                255 - (int) ((255 - Color.red(color)) * fraction),
                255 - (int) ((255 - Color.green(color)) * fraction),
                255 - (int) ((255 - Color.blue(color)) * fraction));
    }

    /**
     * Mixes the color with black; fraction is the share of the color kept (1 = unchanged, 0 =
     * black), so 0.9 is one 10% step darker. Alpha is kept.
     */
    @ColorInt
    public static int darkenColor(@ColorInt int color, double fraction)
    {
        // Example: 200 with fraction 0.9 gives 180. Truncation rounds toward black; keep fraction
        // within 0 to 1.
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * fraction),
                (int) (Color.green(color) * fraction),
                (int) (Color.blue(color) * fraction));
    }

    /**
     * Darkens the color in 10% steps until it reads as text on a light background (luminance at
     * most 0.5); a color that is already dark enough is returned unchanged.
     */
    @ColorInt
    public static int modifyColorToBeSufficientlyDarkForText(@ColorInt int color)
    {
        // Each step lowers every nonzero channel, so the loop ends. White takes seven steps (255,
        // 229, 206, 185, 166, 149, 134, 120) and ends at luminance 0.47.
        while (getColorLuminance(color) > 0.5)
        {
            color = darkenColor(color, 0.9);
        }
        return color;
    }
}
