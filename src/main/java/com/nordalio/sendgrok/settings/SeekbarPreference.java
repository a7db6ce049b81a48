/*
 * Preference shown as a seek bar with a value label, for one of six kinds of setting chosen by the
 * "type" XML attribute. Each kind fixes a minimum, maximum and step. The label is redrawn while
 * dragging. When the drag ends, the value is raised to the minimum, rounded down to the step and
 * persisted as an int. It starts from storage or the XML default, or 50 when neither gives one. It
 * goes into saved instance state only when the preference is not persistent.
 */
package com.nordalio.sendgrok.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordalio.sendgrok.R;

import java.util.Locale;

public class SeekbarPreference extends Preference {
    /**
     * Range of each kind as minimum, maximum and step. For example, TID runs from 2 to 128 in
     * steps of 2, and RestartSeconds from 10 seconds to an hour in steps of 10.
     */
    private enum Type {
        Volume(0, 100, 1),
        Power(5, 100, 1),
        TID(2, 128, 2),
        USER(2, 128, 2),
        MaxRounds(1, 60, 1),
        RestartSeconds(10, 60*60, 10),
        ;

        private final int mMin;
        private final int mMax;
        private final int mInterval;

        Type(int min, int max, int interval) {
            mMin = min;
            mMax = max;
            mInterval = interval;
        }
    }

    private final Type mType;
    private TextView mValue;
    private int mCurrentValue;

    public SeekbarPreference(Context context) {
        this(context, null);
    }
    public SeekbarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    private SeekbarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The type attribute arrives as a string "1" to "6". A missing or other value throws, so
        // each use in the preference XML must set it.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.SeekbarPreference, defStyle, 0);
        String type = attrArray.getString(R.styleable.SeekbarPreference_type);
        switch (type == null ? "" : type) {
            case "1":
                mType = Type.Volume;
                break;

            case "2":
                mType = Type.Power;
                break;

            case "3":
                mType = Type.TID;
                break;

            case "4":
                mType = Type.USER;
                break;

            case "5":
                mType = Type.MaxRounds;
                break;

            case "6":
                mType = Type.RestartSeconds;
                break;

            default:
                throw new IllegalArgumentException("SeekbarPreference type attribute not set. Check preferences.xml.");

        }
        attrArray.recycle();
    }

    private static void updatePowerProgress(TextView percent, int progress) {
        percent.setText(String.format(Locale.getDefault(), "%d%%", progress));
    }

    private static void updateVolumeProgress(TextView percent, int progress) {
        // A volume of zero is shown as "Off" instead of "0%".
        if (progress == 0) {
            percent.setText("Off");
        } else {
            percent.setText(String.format(Locale.getDefault(), "%d%%", progress));
        }
    }

    private static void updateBytesProgress(TextView bytes, int progress) {
        bytes.setText(String.format(Locale.getDefault(), "%d bytes", progress));
    }

    private static void updateNumberProgress(TextView number, int progress) {
        number.setText(String.format(Locale.getDefault(), "%d", progress));
    }

    private static void updateTimeProgress(TextView time, int progress) {
        // Splits seconds into minutes and seconds; for example, 125 becomes "02:05".
        time.setText(String.format(Locale.getDefault(), "%02d:%02d", progress / 60, progress % 60));
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.seekbar_preference, parent, false);

        mValue = (TextView)view.findViewById(R.id.seekbar_value);

        SeekBar seekbar = (SeekBar)view.findViewById(R.id.seekbar);
        // The bar runs from zero to the kind's maximum. The minimum is enforced only by the
        // adjustments in the listener.
        seekbar.setMax(mType.mMax);
        seekbar.incrementProgressBy(mType.mInterval);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label is adjusted, while the thumb stays where it was dragged. For
                // example, for TID a raw progress of 7 is shown as "6 bytes" and 1 as "2 bytes".
                progress = Math.max(mType.mMin, progress);
                progress = (progress / mType.mInterval) * mType.mInterval;     // limit to increments defined by mInterval.
                switch (mType) {
                    case Volume:
                        updateVolumeProgress(mValue, progress);
                        break;

                    case Power:
                        updatePowerProgress(mValue, progress);
                        break;

                    case TID:
                    case USER:
                        updateBytesProgress(mValue, progress);
                        break;

                    case MaxRounds:
                        updateNumberProgress(mValue, progress);
                        break;

                    case RestartSeconds:
                        updateTimeProgress(mValue, progress);
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // no-op
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies the same raise and rounding as the label before saving, so the stored
                // value matches what was shown.
                mCurrentValue = seekBar.getProgress();
                mCurrentValue = Math.max(mType.mMin, mCurrentValue);
                mCurrentValue = (mCurrentValue / mType.mInterval) * mType.mInterval;
                persistInt(mCurrentValue);
            }
        });

        // Places the thumb at the value set by onSetInitialValue or restored from saved state.
        seekbar.setProgress(mCurrentValue);
        return view;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // Takes the default from XML, or 50 when the attribute gives no integer.
        return typedArray.getInteger(index, 50);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue set, the stored int is read, falling back to 50. Otherwise the default
        // is taken and persisted at once, so storage then holds it.
        if (restoreValue) {
            mCurrentValue = getPersistedInt(50);
        } else {
            mCurrentValue = (Integer)defaultValue;
            persistInt(mCurrentValue);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = mCurrentValue;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other state class is left to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        // The value is set after the superclass state is restored. A view created afterwards shows
        // it through setProgress in onCreateView.
        mCurrentValue = myState.value;
    }

    /**
     * Carries the value through a Parcel for a non-persistent preference. writeToParcel writes it
     * after the superclass data, and the Parcel constructor reads it back in that same order.
     */
    private static class SavedState extends BaseSavedState {
        int value;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel source) {
            super(source);
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        /**
         * Creator required by the Parcelable contract to rebuild a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
