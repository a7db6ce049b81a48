/*
 * Delivers a batch of scanned tags by copying them to the system clipboard instead of sending a
 * request. It reuses the tag line format of its HTTP batch parent through stringForTag. Tags
 * arrive through the inherited addTag until doneAddingTags snapshots them, writes one plain-text
 * clip and then runs the continuation, always reporting success. A success dialog comes in between
 * only when the dispatch is interactive and has no done URL.
 */
package com.nordalio.sendgrok.dispatch;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.sendgrok.SendGrokActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

public class ClipboardDispatch extends HttpBatchDispatch {
    private static final String TAG = "ClipboardDispatch";

    /**
     * Caller should use {@link ClipboardDispatch.Builder} to construct
     * {@link ClipboardDispatch} objects
     */
    private ClipboardDispatch(
            DateTime scanStartTime,
            String grokkerId,
            int tidBytes,
            int userBytes,
            SendGrokActivity sendGrokActivity,
            Map<UgiTag, Location> locations,
            boolean interactive,
            boolean hasDoneUrl) {
        // Uses the parent constructor that takes no URL, so this type never needs withUrl on its
        // builder.
        super(sendGrokActivity, scanStartTime, grokkerId, tidBytes, userBytes, locations, interactive, hasDoneUrl);
    }

    /**
     * Copies all added tags to the clipboard, one per line.
     */
    @Override
    public void doneAddingTags(final DispatchContinuation continuation) {
        List<UgiTag> tags = new ArrayList<UgiTag>(mToSend); // make our own snapshot here so tags can keep being added
        if (tags.isEmpty()) {
            Log.i(TAG, "No tags to send, done.");
            if (null != continuation) {
                continuation.exec(true);
            }
        } else {
            StringBuilder sb = new StringBuilder();
            for (UgiTag tag : tags) {
                // The separator goes before every line but the first, so the clip has no trailing
                // newline; three tags give two '\n' characters.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(stringForTag(tag));
            }
            ClipboardManager clipboard = (ClipboardManager) mSendGrokActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Send Grok", sb.toString());
            clipboard.setPrimaryClip(clip);

            // Only the interactive case without a done URL shows a dialog; in every other case the
            // continuation runs at once, reporting success.
            if (mInteractive) {
                if (mHasDoneUrl) {
                    if (null != continuation) {
                        continuation.exec(true);
                    }
                } else {
                    UgiUiUtil.showOk(
                            mSendGrokActivity,
                            "Success",
                            String.format(Locale.getDefault(), "Copied %d tags to the clipboard", tags.size()),
                            "",
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (null != continuation) {
                                        continuation.exec(true);
                                    }
                                }
                            });
                }
            } else {
                if (null != continuation) {
                    continuation.exec(true);
                }
            }
        }
    }

    public static class Builder extends HttpBatchDispatch.Builder {
        @Override
        public ClipboardDispatch build() {
            // Passes no URL or extra parameter, so anything set through withUrl or
            // withExtraParameter on this builder is ignored.
            return new ClipboardDispatch(
                    mScanStartTime,
                    mGrokkerId,
                    mTidBytes,
                    mUserBytes,
                    mSendGrokActivity,
                    mLocations,
                    mInteractive,
                    mHasDoneUrl);
        }
    }
}
