/*
 * Sends each scanned tag in its own HTTP POST, to a URL made by filling the EPC, TID, USER and
 * LOCATION placeholders of the base URL with that tag's values. Each response callback removes the
 * tag from the shared pending list mToSend and records it as a success or a failure. In
 * interactive mode, failures are collected. Once doneAddingTags has stored the continuation and
 * the pending list is empty, a dialog offers retry, send later or cancel. Otherwise failures go
 * straight to the UgiQueuedActions queue, whose later retries run the static doSendQueued.
 */
package com.nordalio.sendgrok.dispatch;

import android.location.Location;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;
import com.nordalio.sendgrok.SendGrokActivity;
import com.nordalio.ui.UgiQueuedActions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
public class HttpPerTagDispatch extends HttpBatchDispatch {
    private static final String TAG = "HttpPerItemDispatch";
    private static final String EPC_PLACEHOLDER = "EPC";
    private static final String TID_PLACEHOLDER = "TID";
    private static final String USER_PLACEHOLDER = "USER";
    private static final String LOCATION_PLACEHOLDER = "LOCATION";

    /**
     * Tags whose POST returned 200. Its size gives the counts in the result dialog, and it is
     * cleared before a retry or a send-later.
     */
    private final CopyOnWriteArrayList<UgiTag> mSuccess = new CopyOnWriteArrayList<>();
    /**
     * Kept only in interactive mode, so that the last response callback or a dialog button can
     * finish the run. It stays null until doneAddingTags stores it.
     */
    private DispatchContinuation mFinalContinuation = null;

    /**
     * Holds a failed tag together with the HTTP status and the response body it got.
     */
    private static class FailedSend {
        final UgiTag mTag;
        final int mReturnCode;
        final byte[] mResponse;
        FailedSend(UgiTag tag, int returnCode, byte[] response) {
            this.mTag = tag;
            this.mReturnCode = returnCode;
            this.mResponse = response;
        }
    }
    private final CopyOnWriteArrayList<FailedSend> mFailed = new CopyOnWriteArrayList<>();

    private HttpPerTagDispatch(SendGrokActivity uiContext, DateTime scanStartTime, String grokkerId, String url,
            int tidBytes, int userBytes, Map<UgiTag, Location> locations, boolean interactive, boolean hasDoneUrl,
            String extraParameter, String extraParameterValue) {
        super(uiContext, scanStartTime, grokkerId, url, tidBytes, userBytes, locations, interactive, hasDoneUrl,
                extraParameter, extraParameterValue);
    }

    /**
     * Starts one asynchronous POST with no body to the tag's own URL. The params map holds that
     * URL under "url", which is the form doSendQueued reads, so the same map can be queued if a
     * non-interactive send fails.
     */
    @Override
    protected void tagAdded(final UgiTag tag) {
        final Map<String, String> params = new HashMap<>();
        params.put("url", buildUrl(tag));

        Util.loadUrlAsync(params.get("url"), "POST", null, "text/plain", false, new Util.LoadUrlCompletion() {
            @Override
            public void exec(byte[] data, int returnCode, String responseMessage) {
                // The tag is removed first, whatever the outcome, so the emptiness check below can
                // tell when the last reply has arrived.
                mToSend.remove(tag);

                if (returnCode == 200) {
                    mSuccess.add(tag);
                    Log.i(TAG, tag.getEpc().toString() + " successfully sent!");
                    // A non-empty response body is attached to the tag as extra info, and the
                    // visible tag list is refreshed to show it.
                    if (data != null) {
                        String additional = new String(data);
                        if (additional.length() > 0) {
                            addTagAdditionalInfo(tag, additional);
                            mSendGrokActivity.updateTagList();
                        }
                    }
                } else {
                    Log.i(TAG, tag.getEpc().toString() + " failed.");
                    if (mInteractive) {
                        mFailed.add(new FailedSend(tag, returnCode, data));
                    } else {
                        // Non-interactive failures are queued at once for a later retry through
                        // doSendQueued.
                        UgiQueuedActions.getSingleton().queueAction(mSendGrokActivity, HttpPerTagDispatch.class, "doSendQueued", params);
                        mSendGrokActivity.updateTitleText();
                    }
                }
                // Results are only reported once doneAddingTags has kept the continuation; until
                // then it is doneAddingTags that finishes the run.
                if (mToSend.isEmpty() && mFinalContinuation != null) {
                    if (mInteractive) {
                        showFinalResults();
                    } else if (mFinalContinuation != null) {
                        mFinalContinuation.exec(true);
                    }
                }
            }
        });
    }

    /**
     * In interactive mode the continuation is kept. Results are shown now if nothing is pending;
     * otherwise a waiting indicator stays up until the last callback shows them. In
     * non-interactive mode the continuation runs at once with true, without waiting for pending
     * POSTs.
     */
    @Override
    public void doneAddingTags(DispatchContinuation finalContinuation) {
        if (mInteractive) {
            if (mToSend.isEmpty()) {
                mFinalContinuation = finalContinuation;
                showFinalResults();
            } else {
                mFinalContinuation = finalContinuation;
                UgiUiUtil.showWaiting(mSendGrokActivity, "sending tags");
            }
        } else {
            mFinalContinuation = null;
            if (finalContinuation != null) {
                finalContinuation.exec(true);
            }
        }
    }

    /**
     * Hides the waiting indicator and reports the outcome. With no failures, an OK dialog runs the
     * continuation with true. Otherwise the user chooses; for example, 8 successes and 2 failures
     * give "Sent 8 out of 10 tags."
     */
    private void showFinalResults() {
        UgiUiUtil.hideWaiting();

        if (mFailed.isEmpty()) {
            UgiUiUtil.showOk(mSendGrokActivity, "Per Tag Send Result",
                    String.format(Locale.getDefault(), "Success! Sent %d tags.", mSuccess.size()),
                    "",
                    new Runnable() {
                        @Override
                        public void run() {
                            if (mFinalContinuation != null) {
                                mFinalContinuation.exec(true);
                            }
                        }
                    });
        } else {
            UgiUiUtil.showOkNeutralCancel(mSendGrokActivity, "error",
                    String.format(Locale.getDefault(), "Sent %d out of %d tags.  Retry sending the failed tags?",
                            mSuccess.size(), mFailed.size() + mSuccess.size()),
                    "retry",
                    "send later",
                    "",
                    new Runnable() {    // "Retry"
                        @Override
                        public void run() {
                            // Retry resets the success count so the next dialog counts only the
                            // retried tags. It rebuilds the pending list from the failures before
                            // any resend starts, and clears the failures so only new ones are
                            // recorded. It then waits again through doneAddingTags with the same
                            // continuation.
                            mSuccess.clear();
                            mToSend.clear();
                            for (FailedSend send : mFailed) {
                                mToSend.add(send.mTag);
                            }
                            mFailed.clear();
                            for (UgiTag tag : mToSend) {
                                tagAdded(tag);
                            }
                            doneAddingTags(mFinalContinuation);
                        }
                    },
                    new Runnable() {    // "Send Later"
                        @Override
                        public void run() {
                            // Send later queues a POST for each failed tag's URL and ends the run
                            // with false.
                            mSuccess.clear();
                            mToSend.clear();
                            for (FailedSend send : mFailed) {
                                Map<String, String> params = new HashMap<>();
                                params.put("url", buildUrl(send.mTag));
                                UgiQueuedActions.getSingleton().queueAction(mSendGrokActivity, HttpPerTagDispatch.class, "doSendQueued", params);

                                mSendGrokActivity.updateTitleText();
                            }
                            mFailed.clear();
                            if (mFinalContinuation != null) {
                                mFinalContinuation.exec(false);
                            }
                        }
                    },
                    new Runnable() {    // "Cancel"
                        @Override
                        public void run() {
                            // Cancel ends the run with false without queueing anything.
                            if (mFinalContinuation != null) {
                                mFinalContinuation.exec(false);
                            }
                        }
                    } );
        }
    }

    /**
     * Starts from the base class URL and replaces every occurrence of each placeholder word with
     * the tag's value, escaped for a URL path segment.
     */
    private String buildUrl(UgiTag tag) {
        String url = super.buildUrl();

        // A null string from either conversion becomes empty below, which removes the TID or USER
        // placeholder from the URL.
        String tidString = Util.byteArrayToString(tag.getTidBytes());
        String userString = Util.byteArrayToString(tag.getUserBytes());
        url = url.replace(EPC_PLACEHOLDER, com.google.common.net.UrlEscapers.urlPathSegmentEscaper().escape(SendGrokActivity.epcToDisplayString(tag.getEpc(), mSendGrokActivity)));
        url = url.replaceAll(TID_PLACEHOLDER, UrlEscapers.urlPathSegmentEscaper().escape(Strings.nullToEmpty(tidString)));
        url = url.replaceAll(USER_PLACEHOLDER, UrlEscapers.urlPathSegmentEscaper().escape(Strings.nullToEmpty(userString)));
        if (mLocations != null) {
            final Location location = mLocations.get(tag);
            // If no location is recorded for the tag, the LOCATION placeholder stays in the URL
            // unchanged.
            if (location != null) {
                // Four decimals, e.g. 37.12345,-122.5 gives "37.1235,-122.5000"; the values are
                // comma-separated, so the decimal separator must stay '.'.
                final String fmt = "%.4f,%.4f";
                url = url.replaceAll(LOCATION_PLACEHOLDER, UrlEscapers.urlPathSegmentEscaper().escape(String.format(Locale.US, fmt, location.getLatitude(), location.getLongitude())));
            }
        }

        return url;
    }

    /**
     * Run by the action queue for each queued send. It needs only the URL stored under "url" and
     * reports success to the completion only for status 200.
     */
    public static void doSendQueued(Object paramsObject, final UgiQueuedActions.QueuedActionCompletion completion) {
        @SuppressWarnings("unchecked")
        final Map<String, String> params = (Map<String, String>)paramsObject;
        final String url = params.get("url");

        Util.loadUrlAsync(url, "POST", null, "text/plain", false, new Util.LoadUrlCompletion() {
            @Override
            public void exec(byte[] data, int returnCode, String responseMessage) {
                completion.exec(returnCode == 200);
            }
        });
    }

    /**
     * Builds a per-tag dispatch from the settings collected by HttpBatchDispatch.Builder.
     */
    public static class Builder extends HttpBatchDispatch.Builder {
        @Override
        public HttpPerTagDispatch build() {
            return new HttpPerTagDispatch(mSendGrokActivity, mScanStartTime, mGrokkerId, mUrl, mTidBytes, mUserBytes, mLocations, mInteractive, mHasDoneUrl, mExtraParameter, mExtraParameterValue);
        }
    }
}
