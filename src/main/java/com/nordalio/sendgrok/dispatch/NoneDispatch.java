/*
 * Dispatch that sends nothing: tags are ignored as they arrive, and the run finishes at once with
 * success. Its Builder collects the settings the base constructor takes, leaving any unset one at
 * null, zero or false.
 */
package com.nordalio.sendgrok.dispatch;

import android.location.Location;

import com.nordalio.api.UgiTag;
import com.nordalio.sendgrok.SendGrokActivity;

import java.util.Map;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
public class NoneDispatch extends Dispatch {

    /**
     * Package-private, so code outside this package creates instances through the Builder.
     */
    NoneDispatch(SendGrokActivity uiContext, DateTime scanStartTime, String grokkerId, int tidBytes, int userBytes, Map<UgiTag, Location> locations, boolean interactive, boolean hasDoneUrl) {
        super(uiContext, scanStartTime, grokkerId, tidBytes, userBytes, locations, interactive, hasDoneUrl);
    }

    @Override
    protected void tagAdded(UgiTag tag) {
        // nothing to do
    }

    /**
     * Runs the continuation immediately with true, interactive or not. Unlike HttpPerTagDispatch
     * it does not check for null, so callers must pass a continuation.
     */
    @Override
    public void doneAddingTags(DispatchContinuation finalContinuation) {
        finalContinuation.exec(true);
    }

    /**
     * Standalone builder, not derived from the HTTP builders, with no URL or extra parameter
     * because nothing is sent. Each setter returns the builder so calls can be chained.
     */
    public static class Builder {
        SendGrokActivity mSendGrokActivity = null;
        String mGrokkerId;
        DateTime mScanStartTime = null;
        int mTidBytes = 0;
        int mUserBytes = 0;
        boolean mInteractive = false;
        boolean mHasDoneUrl = false;
        Map<UgiTag, Location> mLocations = null;

        public Builder withSendGrokActivity(SendGrokActivity sendGrokActivity) {
            mSendGrokActivity = sendGrokActivity;
            return this;
        }

        public Builder withGrokkerId(String grokkerId) {
            mGrokkerId = grokkerId;
            return this;
        }

        public Builder withScanStartTime(DateTime scanStartTime) {
            mScanStartTime = scanStartTime;
            return this;
        }

        public Builder withTidBytes(int tidBytes) {
            mTidBytes = tidBytes;
            return this;
        }

        public Builder withUserBytes(int userBytes) {
            mUserBytes = userBytes;
            return this;
        }

        public Builder withLocations(Map<UgiTag, Location> locations) {
            mLocations = locations;
            return this;
        }

        public Builder withInteractive(boolean interactive) {
            mInteractive = interactive;
            return this;
        }

        public Builder withHasDoneUrl(boolean hasDoneUrl) {
            mHasDoneUrl = hasDoneUrl;
            return this;
        }

        public NoneDispatch build() {
            return new NoneDispatch(mSendGrokActivity, mScanStartTime, mGrokkerId, mTidBytes, mUserBytes, mLocations, mInteractive, mHasDoneUrl);
        }
    }
}
