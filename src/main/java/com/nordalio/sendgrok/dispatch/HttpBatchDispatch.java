package com.nordalio.sendgrok.dispatch;

import android.location.Location;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;
import com.nordalio.api.UgiServer;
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

/**
 * Packages up all tags into a single POST request to the given URL.
 *
 * Lines look like this:
 * 1234,76,55
 */
public class HttpBatchDispatch extends NoneDispatch {
    private static final String TAG = "HttpBatchDispatch";

    private final String mUrl;    // The (base) URL of the Connect dispatch
    private final String mExtraParameter;                 // Extra URL parameter to include
    private final String mExtraParameterValue;            // Value of the extra URL parameter

    /**
     * Caller should use {@link HttpBatchDispatch.Builder} to construct
     * {@link HttpBatchDispatch} objects
     */
    HttpBatchDispatch(
            SendGrokActivity sendGrokActivity,
            DateTime scanStartTime,
            String grokkerId,
            int tidBytes,
            int userBytes,
            Map<UgiTag, Location> locations,
            boolean interactive,
            boolean hasDoneUrl) {
        super(sendGrokActivity, scanStartTime, grokkerId, tidBytes, userBytes, locations, interactive, hasDoneUrl);
        mExtraParameter = null;
        mExtraParameterValue = null;
        // This constructor is for subclasses that never call buildUrl; buildUrl would throw on a
        // null mUrl.
        mUrl = null;    // not required for this sub-class
    }

    /**
     * Caller should use {@link HttpBatchDispatch.Builder} to construct
     * {@link HttpBatchDispatch} objects
     */
    HttpBatchDispatch(
            SendGrokActivity sendGrokActivity,
            DateTime scanStartTime,
            String grokkerId,
            String url,
            int tidBytes,
            int userBytes,
            Map<UgiTag, Location> locations,
            boolean interactive,
            boolean hasDoneUrl,
            String extraParameter,
            String extraParameterValue) {
        super(sendGrokActivity, scanStartTime, grokkerId, tidBytes, userBytes, locations, interactive, hasDoneUrl);
        // A null or empty URL fails here, when build() runs, not when the request is sent.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(url), "Must provide a URL to send to.");
        mUrl = url;
        mExtraParameter = extraParameter;
        mExtraParameterValue = extraParameterValue;
    }

    /*
     * This callback is a no-op. This dispatch only sends all tags after the last is scanned.
     */
    @Override
    protected void tagAdded(UgiTag tag)
    {
    }

    /**
     * Sends all added tags in a single POST request.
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

            params.put("url", buildUrl());
            params.put("data", buildRequestData(tags));

            final int numTags = tags.size();
            doSend(continuation, params, numTags);
        }
    }

    private void doSend(final DispatchContinuation continuation, final Map<String, String> params, final int numTags) {
        UgiUiUtil.showWaiting(mSendGrokActivity, "sending tags");

        Util.loadUrlAsync(params.get("url"), "POST", params.get("data").getBytes(), "text/plain", false, new Util.LoadUrlCompletion() {
            @Override
            public void exec(byte[] responseData, int responseCode, String responseMessage) {
                UgiUiUtil.hideWaiting();
                handleUrlResponse(responseData, responseCode, responseMessage, params, numTags, continuation);
            }
        });
    }

    private void handleUrlResponse(
            final byte[] responseData,
            final int responseCode,
            final String responseMessage,
            final Map<String, String> params,
            final int numTags,
            final DispatchContinuation continuation) {
        if (mInteractive) {
            if (responseCode == 200) {
                String reply = null;
                // A non-empty server reply is always shown, even with a done url; only the
                // generated "Sent N tags." text is skipped when there is one.
                boolean force = true;   // force showing of reply string even if we have no done url
                if (null != responseData) {
                    reply = new String(responseData);
                    if (reply.length() == 0) {
                        reply = null;
                    }
                }
                if (null == reply) {
                    reply = String.format(Locale.getDefault(), "Sent %d tags.", numTags);
                    force = false;  // since we make up this string, we don't force its showing if there's no done url
                }

                if (mHasDoneUrl && !force) {
                    if (null != continuation) {
                        continuation.exec(true);
                    }
                } else {
                    mSendGrokActivity.showResponse(reply, "success", new Runnable() {
                        @Override
                        public void run() {
                            if (null != continuation) {
                                continuation.exec(true);
                            }
                        }
                    });
                }
            } else {
                String text = responseCode == 0/* most likely Connection Refused */ ? "Connection refused" : responseMessage;

                String errorMessage = String.format(
                        Locale.getDefault(),
                        "Error %d (%s) while sending tags.",
                        responseCode,
                        text);

                if (null != responseData) {
                    String responseText = new String(responseData);
                    // Any non-empty body becomes the error text, including HTML pages;
                    // EmailDispatch filters these out and this class does not.
                    if (responseText.length() > 0) {
                        errorMessage = responseText;
                    }
                }

                // Unlike email, retry is offered for every status, including 400.
                UgiUiUtil.showOkNeutralCancel(
                        mSendGrokActivity,
                        "error",
                        errorMessage,
                        "retry",
                        "send later",
                        "",
                        new Runnable() {
                            @Override
                            public void run() {
                                doSend(continuation, params, numTags);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                UgiQueuedActions.getSingleton().queueAction(
                                        mSendGrokActivity,
                                        HttpBatchDispatch.class,
                                        "doSendQueued", // method name
                                        params);
                                // (try to) cause the title text to get updated with the # of queued dispatch actions
                                mSendGrokActivity.updateTitleText();
                                if (null != continuation) {
                                    continuation.exec(false);
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                if (null != continuation) {
                                    continuation.exec(false);
                                }
                            }
                        });
            }
        } else {    // !mInteractive
            // put the action in the queue if the dispatch failed.
            if (responseCode != 200) {
                UgiQueuedActions.getSingleton().queueAction(
                        mSendGrokActivity,
                        HttpBatchDispatch.class,
                        "doSendQueued", // method name
                        params);
                // (try to) cause the title text to get updated with the # of queued dispatch actions
                mSendGrokActivity.updateTitleText();
            }

            if (null != continuation) {
                continuation.exec(responseCode == 200);
            }
        }
    }

    /**
     * Returns the final URL to use for this {@link HttpBatchDispatch}
     *
     * @return the fully-composed URL to use for this {@link HttpBatchDispatch}
     * based on placeholders used in the Builder={@link Builder#withUrl(String)} value
     */
    String buildUrl() {
        // replaceAll treats the placeholders as regex and the replacement as a pattern in which
        // '$' and '\' are special. The timestamp contains neither, but a grokker id containing
        // them would break or alter the replacement.
        String url = mUrl.
                replaceAll("GROKKER_ID", mGrokkerId).
                replaceAll("TIMESTAMP", getTimestamp()).
                replaceAll("GMTTIME", getGmttime());
        if (!Strings.isNullOrEmpty(mExtraParameter)) {
            StringBuilder sb = new StringBuilder();
            sb.append(url);
            // The check is against the template, not the substituted URL; a '?' brought in by a
            // grokker id would not count.
            sb.append(mUrl.lastIndexOf('?') != -1 ? '&' : '?');
            sb.append(UrlEscapers.urlFormParameterEscaper().escape(mExtraParameter));
            sb.append('=');
            if (!Strings.isNullOrEmpty(mExtraParameterValue)) {
                // The value goes through UgiServer.urlEncode while the name uses Guava's escaper.
                // A null or empty value still writes "name=".
                sb.append(UgiServer.urlEncode(mExtraParameterValue));
            }
            url = sb.toString();
        }
        return url;
    }

    /**
     * Returns the final data to include in the body of the HTTP request.
     *
     * @param tags the snapshot of the tags to send
     * @return a string containing all of the tags to be "sent" by this {@link Dispatch}
     */
    private String buildRequestData(List<UgiTag> tags) {
        StringBuilder sb = new StringBuilder();
        for (UgiTag tag : tags) {
            sb.append(stringForTag(tag));
            // Every line, including the last, ends with '\n', e.g. "E1,T1\nE2,T2\n".
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * @return a string that depends on object state. Child sub-classes may override
     * and make use of mTidBytes, mUserBytes, or mLocations.
     */
    String stringForTag(final UgiTag tag) {
        StringBuilder sb = new StringBuilder();
        sb.append(SendGrokActivity.epcToDisplayString(tag.getEpc(), mSendGrokActivity));

        if (mTidBytes > 0) {
            sb.append(',');
            sb.append(Util.byteArrayToString(tag.getTidBytes()));
        }
        if (mUserBytes > 0) {
            sb.append(',');
            sb.append(Util.byteArrayToString(tag.getUserBytes()));
        }
        if (null != mLocations) {
            // Looked up by UgiTag, so only the same tag objects that were recorded will match.
            Location loc = mLocations.get(tag);
            if (null != loc) {
                sb.append(String.format(
                        Locale.US,    // fields are comma-separated, so the decimal separator must stay '.'
                        ",%.4f,%.4f",
                        loc.getLatitude(),
                        loc.getLongitude()));
            }
        }

        return sb.toString();
    }

    public static class Builder extends NoneDispatch.Builder {
        String mUrl;
        String mExtraParameter;
        String mExtraParameterValue;

        public Builder withUrl(String url) {
            mUrl = url;
            return this;
        }

        public Builder withExtraParameter(String extraParameterName, String extraParameterValue) {
            mExtraParameter = extraParameterName;
            mExtraParameterValue = extraParameterValue;
            return this;
        }

        @Override
        public HttpBatchDispatch build() {
            // Unlike the subclasses, this build() uses the constructor that requires a URL.
            return new HttpBatchDispatch(
                    mSendGrokActivity, mScanStartTime, mGrokkerId, mUrl, mTidBytes, mUserBytes, mLocations, mInteractive, mHasDoneUrl, mExtraParameter, mExtraParameterValue);
        }
    }

    /**
     * The replay entry point for queued batch sends; it needs "url" and "data" keys, shows no UI,
     * and counts only a 200 response as success.
     */
    public static void doSendQueued(Object arg, final UgiQueuedActions.QueuedActionCompletion completion) {
        final Map<String, String> params = (Map<String, String>) arg;
        Util.loadUrlAsync(params.get("url"), "POST", params.get("data").getBytes(), "text/plain", false, new Util.LoadUrlCompletion() {
            @Override
            public void exec(byte[] responseData, int responseCode, String responseMessage) {
                completion.exec(responseCode == 200);
            }
        });
    }
}
