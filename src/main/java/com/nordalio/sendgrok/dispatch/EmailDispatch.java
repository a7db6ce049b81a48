/*
 * Sends a batch of scanned tags to an email relay service, which mails them to one address.
 * doneAddingTags snapshots the added tags and builds a request URL from the address, grokker id,
 * timestamp and developer credentials. It also builds a JSON array of tag lines as the body and
 * puts both into one params map. doSend posts that map asynchronously behind a waiting indicator,
 * and handleUrlResponse uses the status code to report success, offer retry or send later, or
 * queue the map for doSendQueued. A queued action later replays that same map, so its "url" and
 * "tags" keys must stay in step.
 */
package com.nordalio.sendgrok.dispatch;

import android.location.Location;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;
import com.nordalio.sendgrok.SendGrokActivity;
import com.nordalio.ui.UgiQueuedActions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;

public class EmailDispatch extends HttpBatchDispatch {
    private static final String TAG = "EmailDispatch";

    private static final String HTTP_CONTENT_TYPE_JSON = "application/json";

    /**
     * The endpoint can be replaced through the "sendgrok.email.url" system property; the literal
     * is used when that property is unset.
     */
    private static final String PRODUCTION_EMAIL_URL = System.getProperty("sendgrok.email.url", "https://api.mail-relay.example/connect/email2");

    private static final String DEV_EMAIL_URL = "https://api.mail-relay.example/connect/email2";

    private static final String NORDALIO_API_DEVELOPER_KEY = "YOUR_API_DEVELOPER_KEY";
    private static final String NORDALIO_API_DEVELOPER_ID = "YOUR_API_DEVELOPER_ID";

    /**
     * Checked non-empty both in the builder and in the constructor, so a builder whose
     * withEmailAddress was never called still fails at build time.
     */
    private final String mEmailAddress;    // The address to send the email to

    /**
     * Caller should use {@link EmailDispatch.Builder} to construct
     * {@link EmailDispatch} objects
     */
    private EmailDispatch(
            DateTime scanStartTime,
            String grokkerId,
            String emailAddress,
            int tidBytes,
            int userBytes,
            SendGrokActivity sendGrokActivity,
            Map<UgiTag, Location> locations,
            boolean interactive,
            boolean hasDoneUrl) {
        super(sendGrokActivity, scanStartTime, grokkerId, tidBytes, userBytes, locations, interactive, hasDoneUrl);
        // Checked after the super call, so a missing grokker id or activity fails first through
        // the parent's checks.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(emailAddress), "Must provide an email address to send to.");
        mEmailAddress = emailAddress;
    }

    /**
     * Sends all added tags as a JSON array to the email service.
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
            final Map<String, String> params = new HashMap<String, String>();
            // The timestamp comes from getTimestamp, which gives the scan start time in the
            // device's default zone in yyyy-MM-dd-HH:mm:ss form.
            String url = PRODUCTION_EMAIL_URL + "?" +
                    "address=" + UrlEscapers.urlFormParameterEscaper().escape(mEmailAddress) + "&" +
                    "grokkerId=" + mGrokkerId + "&" +
                    "timestamp=" + getTimestamp() + "&" +
                    "apiDeveloperId=" + NORDALIO_API_DEVELOPER_ID + "&" +
                    "apiDeveloperKey=" + UrlEscapers.urlFormParameterEscaper().escape(NORDALIO_API_DEVELOPER_KEY);
            params.put("url", url);
            JSONArray result = new JSONArray();
            for (UgiTag tag : tags) {
                // Each element is the parent's comma-separated tag line, so TID, user bytes and
                // location appear only when they are configured.
                result.put(stringForTag(tag));
            }
            params.put("tags", result.toString());
            final int numTags = tags.size();
            doSend(continuation, params, numTags);
        }
    }

    private void doSend(final DispatchContinuation continuation, final Map<String, String> params, final int numTags) {
        // The indicator is hidden in the completion before the response is handled, and each retry
        // calls this method again, which shows it anew.
        UgiUiUtil.showWaiting(mSendGrokActivity, "sending email");
        Util.loadUrlAsync(params.get("url"), "POST", params.get("tags").getBytes(), HTTP_CONTENT_TYPE_JSON, false, new Util.LoadUrlCompletion() {
            @Override
            public void exec(byte[] responseData, int responseCode, String responseMessage) {
                UgiUiUtil.hideWaiting();
                handleUrlResponse(responseCode, responseData, responseMessage, params, numTags, continuation);
            }
        });
    }

    private void handleUrlResponse(
            final int responseCode,
            final byte[] responseData,
            final String responseMessage,
            final Map<String, String> params,
            final int numTags,
            final DispatchContinuation continuation) {
        // Interactive dispatches talk to the user; non-interactive ones never show a dialog and
        // queue any failure instead.
        if (mInteractive) {
            if (responseCode == 200) {
                // With a done URL the success dialog is skipped and the continuation runs at once.
                if (mHasDoneUrl) {
                    if (null != continuation) {
                        continuation.exec(true);
                    }
                } else {
                    UgiUiUtil.showOk(
                            mSendGrokActivity,
                            "Email Send Result",
                            String.format(Locale.getDefault(), "Success! Emailed %d tags", numTags),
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
                // A status of 0 is reported as a refused connection; any other status shows the
                // server's status message.
                String text = responseCode == 0/* most likely Connection Refused */ ? "connection refused" : responseMessage;

                final boolean showRetry; // true if we should show the "retry" button
                // don't allow retry for "bad request" response from server
                if (responseCode == 400) {  // Bad Request
                    // A 400 means the request itself was rejected, so resending the same params
                    // would be rejected again; null labels are then passed for both retry and send
                    // later.
                    showRetry = false;
                } else {
                    showRetry = true;
                }

                String errorMessage = String.format(
                        Locale.getDefault(),
                        "Error %d (%s) while emailing tags.",
                        responseCode,
                        text);

                if (responseData != null) {
                    String responseText = new String(responseData);
                    // Short non-HTML bodies replace the formatted message: a 120-character plain
                    // error text is shown as it is, while a 600-character body or a page starting
                    // with <!DOCTYPE keeps the "Error 500 (...)" text.
                    if (responseText.length() < 400 && !responseText.startsWith("<!DOCTYPE")) {
                        errorMessage = responseText;
                    }
                }

                UgiUiUtil.showOkNeutralCancel(
                        mSendGrokActivity,
                        "error",
                        errorMessage,
                        showRetry ? "retry" : null,
                        showRetry ? "send later" : null,
                        "",
                        new Runnable() {
                            @Override
                            public void run() {
                                // Retry reuses the same params map, so the request is identical
                                // and the continuation stays pending until a later outcome.
                                doSend(continuation, params, numTags);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // Send later stores the params under this class and the method
                                // name "doSendQueued", so that string and the method name must
                                // stay in step.
                                UgiQueuedActions.getSingleton().queueAction(
                                        mSendGrokActivity,
                                        EmailDispatch.class,
                                        "doSendQueued", // method name
                                        params);
                                // Lets the title pick up the newly queued action, then reports
                                // failure because nothing has been sent yet.
                                mSendGrokActivity.updateTitleText();
                                if (null != continuation) {
                                    continuation.exec(false);
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // Cancel drops the batch: nothing is queued and failure is
                                // reported.
                                if (null != continuation) {
                                    continuation.exec(false);
                                }
                            }
                        });
            }
        } else {    // !mInteractive
            // put the action in the queue if the email failed.
            if (responseCode != 200) {
                UgiQueuedActions.getSingleton().queueAction(
                        mSendGrokActivity,
                        EmailDispatch.class,
                        "doSendQueued", // method name
                        params);
                // (try to) cause the title text to get updated with the # of queued email actions
                mSendGrokActivity.updateTitleText();
            }

            if (null != continuation) {
                // Reports success only for status 200, including when a failed batch has just been
                // queued.
                continuation.exec(responseCode == 200);
            }
        }
    }

    /**
     * Adds the required email address to the shared HTTP batch builder settings; build passes no
     * URL, so withUrl has no effect here.
     */
    public static class Builder extends HttpBatchDispatch.Builder {
        private String mEmailAddress;

        public Builder withEmailAddress(String emailAddress) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(emailAddress));
            mEmailAddress = emailAddress;
            return this;
        }

        @Override
        public EmailDispatch build() {
            return new EmailDispatch(
                    mScanStartTime,
                    mGrokkerId,
                    mEmailAddress,
                    mTidBytes,
                    mUserBytes,
                    mSendGrokActivity,
                    mLocations,
                    mInteractive,
                    mHasDoneUrl);
        }
    }

    /**
     * Replays a queued send from its params map, which must hold the "url" and "tags" entries
     * built in doneAddingTags; unlike doSend it shows no UI and reports only whether the status
     * was 200.
     */
    public static void doSendQueued(Object arg, final UgiQueuedActions.QueuedActionCompletion completion) {
        final Map<String, String> params = (Map<String, String>) arg;
        Util.loadUrlAsync(params.get("url"), "POST", params.get("tags").getBytes(), HTTP_CONTENT_TYPE_JSON, false, new Util.LoadUrlCompletion() {
            @Override
            public void exec(byte[] responseData, int responseCode, String responseMessage) {
                completion.exec(responseCode == 200);
            }
        });
    }
}
