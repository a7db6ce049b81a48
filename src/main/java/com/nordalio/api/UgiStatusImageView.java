/*
 * Android ImageView that shows the reader's connection, activity and battery state as an icon. It
 * subscribes to periodic reports from Ugi only while it is attached to a window, visible and not
 * in the layout editor. onAttachedToWindow, onDetachedFromWindow and setVisibility all end in
 * updateReporting. That method compares the wanted state with isReporting and either starts a
 * subscription, keeping its handle, or ends it with that handle. Each report picks a drawable from
 * the connection state, the ongoing operation, the power source, the temperature flags and the
 * battery percentage. The color chooses between the white variants with a tint and the plain
 * icons.
 */
package com.nordalio.api;

import static com.nordalio.api.UgiUiUtil.NULL_COLOR;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 *  <P>Represents the full presence state of the device. This incorporates the connection state and the power
 *        state (like the battery).</P>
 *  <P>This is fully self-managed - simply instantiate this class and place it in your view hierarchy. It will automatically handle
 *        the incoming state changes and update the visual state of this view. If the view is never attached to the view hierarchy, it
 *        will not register with the Ugi plumbing to receive updates.</P>
 *  <P>The visual portion of this view is an icon showing either not connected, attempting to connect,
 *        busy or scanning, or the current power state with an approximate battery level.</P>
 */
public class UgiStatusImageView extends ImageView
{
    /**
     *  <p>Sets the color of this graphic. When set, the icon is drawn with this color as a color filter.</p>
     *  <p>Use {@link UgiUiUtil#NULL_COLOR} to indicate "do not change the color of this view".
     */
    public void setColor(@ColorInt int newColor)
    {
        // Takes effect on the next report, because only the report callback reads it; the icon on
        // screen is not redrawn now.
        this.color = newColor;
    }

    @ColorInt
    public int getColor()
    {
        return this.color;
    }

    public void setDisplayVersionInfoOnTouch(boolean display)
    {
        // Read on every touch, so the change applies at once.
        this.displayVersionInfoOnTouch = display;
    }

    public boolean getDisplayVersionInfoOnTouch()
    {
        return this.displayVersionInfoOnTouch;
    }


    //
    //  CONSTRUCTION
    //


    @ColorInt private int color;
    private boolean displayVersionInfoOnTouch;
    /**
     * Handle returned when reporting starts; it is passed back to end reporting and is meaningful
     * only while isReporting is true.
     */
    private Object reportingHandle;
    /**
     * Records whether a subscription is active, so that each start is matched by exactly one end.
     */
    private boolean isReporting;
    /**
     * Set by the attach and detach callbacks before they call updateReporting, which reads it.
     */
    private boolean isAttachedToWindow;

    public UgiStatusImageView(Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        this.color = NULL_COLOR;
        this.displayVersionInfoOnTouch = false;

        // Shown until the first report arrives, and also when the view never reports at all.
        setImageResource(R.drawable.ugi_battery_not_connected);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The alert opens only on ACTION_UP, only when the flag is set, and only when no
                // inventory is running or the running one is paused.
                if (displayVersionInfoOnTouch &&
                        (Ugi.getSingleton().getActiveInventory() == null || Ugi.getSingleton().getActiveInventory().isPaused()) &&
                        motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    UgiUiUtil.showVersionAlert(context, null, false);
                }
                // Returning true consumes every touch event, including ACTION_DOWN, which is what
                // lets this listener receive the later ACTION_UP.
                return true;
            }
        });
    }


    /**
     * Safe to call repeatedly, because it acts only when the wanted state differs from
     * isReporting, so repeated attach or visibility calls do not register twice.
     */
    private void updateReporting()
    {
        // isInEditMode is true inside the layout editor, which keeps the editor preview from
        // registering with Ugi.
        final boolean shouldBeReporting =
                isAttachedToWindow
                        && getVisibility() == VISIBLE
                        && !isInEditMode();
        if ( shouldBeReporting != this.isReporting ) {
            this.isReporting = shouldBeReporting;
            if( shouldBeReporting ) {

                // basically, we want to know when we're connected, and if we are connected and the scan state is changing or the battery is changing, we want to know.
                this.reportingHandle =
                        Ugi.getSingleton().reportConnectionStateAndBatteryInfoPeriodically(
                                new Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback() {
                                    @Override
                                    public void exec(
                                            Ugi.ConnectionStates connectionState,
                                            Ugi.OngoingOperations ongoingOperation,
                                            boolean batteryInformationIsValid,
                                            boolean externalPowerIsConnected,
                                            boolean isCharging,
                                            boolean canScan,
                                            boolean canGetBatteryWhileScanning,
                                            boolean temperatureAtOrAboveThreshold,
                                            boolean temperatureWithin5DegreesOfThreshold,
                                            boolean temperatureWithin10DegreesOfThreshold,
                                            boolean temperatureWithin20DegreesOfThreshold,
                                            int averagedBatteryPercentage,
                                            String statusDescription)
                                    {
                                        if( connectionState == Ugi.ConnectionStates.NOT_CONNECTED ) {
                                            // Every branch picks the white drawable when a color
                                            // is set, because the tint applied at the end of this
                                            // callback recolors that white art.
                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery_not_connected : R.drawable.ugi_battery_not_connected);
                                        } else if( connectionState == Ugi.ConnectionStates.CONNECTING ) {
                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery_connecting : R.drawable.ugi_battery_connecting);
                                            ((AnimationDrawable)getDrawable()).start();
                                        } else {
                                            boolean decodeBatteryData = false;

                                            // During an inventory, battery data is shown only if
                                            // the device can report it while scanning; otherwise
                                            // the scanning animation is shown. Any operation other
                                            // than an inventory or inactive shows the busy
                                            // animation.
                                            if( ongoingOperation == Ugi.OngoingOperations.INVENTORY ) {
                                                if( canGetBatteryWhileScanning ) {
                                                    decodeBatteryData = true;
                                                } else {
                                                    setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery_scanning : R.drawable.ugi_battery_scanning);
                                                    ((AnimationDrawable)getDrawable()).start();
                                                }
                                            } else if( ongoingOperation == Ugi.OngoingOperations.INACTIVE ) {
                                                decodeBatteryData = true;
                                            } else {
                                                setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery_busy : R.drawable.ugi_battery_busy);
                                                ((AnimationDrawable)getDrawable()).start();
                                            }

                                            if( decodeBatteryData ) {
                                                // When the battery data is not valid, the connected
                                                // animation is shown instead of a level.
                                                if( !batteryInformationIsValid ) {
                                                    setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery_connected : R.drawable.ugi_battery_connected);
                                                    ((AnimationDrawable)getDrawable()).start();
                                                } else if( externalPowerIsConnected ) {
                                                    // On external power, the icon shows either charging
                                                    // or fully charged, each with a heat variant.
                                                    if( isCharging ) {
                                                        // Only the at-or-above and within-10-degrees flags
                                                        // are used, and at-or-above is checked first, so a
                                                        // tag hotter than the threshold shows hot and not
                                                        // warm.
                                                        if( temperatureAtOrAboveThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery_charging_hot : R.drawable.ugi_battery_charging_hot);
                                                        } else if( temperatureWithin10DegreesOfThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery_charging_warm : R.drawable.ugi_battery_charging_warm);
                                                        } else {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery_charging : R.drawable.ugi_battery_charging);
                                                        }
                                                    } else {
                                                        if( temperatureAtOrAboveThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery_fully_charged_hot : R.drawable.ugi_battery_fully_charged_hot);
                                                        } else if( temperatureWithin10DegreesOfThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery_fully_charged_warm : R.drawable.ugi_battery_fully_charged_warm);
                                                        } else {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery_fully_charged : R.drawable.ugi_battery_fully_charged);
                                                        }
                                                    }
                                                } else {
                                                    // Maps the percentage to five steps: 59 / 20 gives
                                                    // 2, 19 gives 0, and 100 gives 5, which the clamp
                                                    // below lowers to 4.
                                                    int icon = averagedBatteryPercentage / 20;
                                                    if( icon > 4 ) {
                                                        icon = 4;
                                                    }
                                                    if( icon == 0 ) {
                                                        if( temperatureAtOrAboveThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery0_hot : R.drawable.ugi_battery0_hot);
                                                        } else if( temperatureWithin10DegreesOfThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery0_warm : R.drawable.ugi_battery0_warm);
                                                        } else {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery0 : R.drawable.ugi_battery0);
                                                        }
                                                    } else if( icon == 1 ) {
                                                        if( temperatureAtOrAboveThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery1_hot : R.drawable.ugi_battery1_hot);
                                                        } else if( temperatureWithin10DegreesOfThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery1_warm : R.drawable.ugi_battery1_warm);
                                                        } else {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery1 : R.drawable.ugi_battery1);
                                                        }
                                                    } else if( icon == 2 ) {
                                                        if( temperatureAtOrAboveThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery2_hot : R.drawable.ugi_battery2_hot);
                                                        } else if( temperatureWithin10DegreesOfThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery2_warm : R.drawable.ugi_battery2_warm);
                                                        } else {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery2 : R.drawable.ugi_battery2);
                                                        }
                                                    } else if( icon == 3 ) {
                                                        if( temperatureAtOrAboveThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery3_hot : R.drawable.ugi_battery3_hot);
                                                        } else if( temperatureWithin10DegreesOfThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery3_warm : R.drawable.ugi_battery3_warm);
                                                        } else {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery3 : R.drawable.ugi_battery3);
                                                        }
                                                    } else if( icon == 4 ) {
                                                        if( temperatureAtOrAboveThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery4_hot : R.drawable.ugi_battery4_hot);
                                                        } else if( temperatureWithin10DegreesOfThreshold ) {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery4_warm : R.drawable.ugi_battery4_warm);
                                                        } else {
                                                            setImageResource(color != NULL_COLOR ? R.drawable.ugi_white_battery4 : R.drawable.ugi_battery4);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Applied after every report, so a color set through
                                        // setColor shows here; NULL_COLOR clears any earlier tint.
                                        if( color != NULL_COLOR ) {
                                            setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                                        } else {
                                            setColorFilter(null);
                                        }
                                    }
                                });
            } else {
                // Ends the subscription with the handle kept when it started.
                Ugi.getSingleton().endReportConnectionStateAndBatteryInfoPeriodically(this.reportingHandle);
            }
        }
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        this.isAttachedToWindow = true;
        // The flag is set before updateReporting runs, because that method reads it.
        updateReporting();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        this.isAttachedToWindow = false;
        // Detaching always ends reporting if it was active, whatever the visibility.
        updateReporting();
    }

    @Override
    public void setVisibility(int visibility) {
        // Only a real change in visibility is passed on. updateReporting runs after
        // super.setVisibility so that it reads the new value. Both INVISIBLE and GONE stop
        // reporting.
        if (visibility != getVisibility()) {
            super.setVisibility(visibility);
            updateReporting();
        }
    }
}
