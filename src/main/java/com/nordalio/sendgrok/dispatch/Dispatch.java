package com.nordalio.sendgrok.dispatch;

import android.location.Location;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.nordalio.api.UgiEpc;
import com.nordalio.api.UgiTag;
import com.nordalio.sendgrok.SendGrokActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * A {@link Dispatch} consists of a {@link SendGrokActivity} context, a collection of
 * {@link UgiTag}s to be dispatched plus settings to be used when composing the {@link UgiTag}s
 * into objects (such as the inclusion of the {@link UgiTag}'s "TID" or "user" value).
 *
 * Usage: Construct {@link Dispatch} instances via a Builder, passing in
 * UgiTags as they are decoded/received. Then call {@link #doneAddingTags} when done.
 */
abstract public class Dispatch {

    /**
     * success_not_error is true when the dispatch finished or had nothing to send, and false when
     * it was queued or cancelled.
     */
    public interface DispatchContinuation {
        public void exec(boolean success_not_error);
    }

    public static class TagAdditionalInfo {
        public String displayString;
        public String detailString;
        public String actionString;
    }

    /**
     * Prints e.g. 2020-03-05-14:07:09; the date and the time are joined by '-', not 'T' or a
     * space.
     */
    private static final DateTimeFormatter DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .appendYear(4, 4)
            .appendLiteral('-')
            .appendMonthOfYear(2)
            .appendLiteral('-')
            .appendDayOfMonth(2)
            .appendLiteral('-')
            .appendHourOfDay(2)
            .appendLiteral(':')
            .appendMinuteOfHour(2)
            .appendLiteral(':')
            .appendSecondOfMinute(2)
            .toFormatter();

    /**
     * Copy-on-write so the dispatchers can iterate while addTag keeps appending from another
     * callback.
     */
    final CopyOnWriteArrayList<UgiTag> mToSend = new CopyOnWriteArrayList<UgiTag>();
    /**
     * Keyed by EPC, not by UgiTag, so two tag objects with the same EPC share one entry.
     */
    private Map<UgiEpc, TagAdditionalInfo> tagAdditionalInfoMap = new HashMap<>();

    final String mGrokkerId;
    final int mTidBytes;
    final int mUserBytes;
    final SendGrokActivity mSendGrokActivity;
    private final DateTime mScanStartTime;
    final Map<UgiTag, Location> mLocations;
    final boolean mInteractive;   // set false iff we shouldn't pop up any dialogs (so we're called from a headless context)
    final boolean mHasDoneUrl;    // set true iff we have a non-empty "done" url parameter

    /**
     * Returns the proper timestamp String to use in composing the URL based on the
     * scan's start time and the default time zone.
     */
    String getTimestamp() {
        // Converts the scan start to local wall-clock time, whatever zone the DateTime was created
        // in.
        return DATETIME_FORMATTER.withZone(DateTimeZone.getDefault()).print(mScanStartTime.toInstant());
    }

    /**
     * Returns the proper timestamp String to use in composing the URL based on the
     * scan's start time, printed with the formatter's own zone.
     */
    String getGmttime() {
        // With no zone on the formatter, Joda prints in the default zone as well, so this matches
        // getTimestamp unless DATETIME_FORMATTER is given a zone.
        return DATETIME_FORMATTER.print(mScanStartTime.toInstant());
    }

    Dispatch(
            SendGrokActivity uiContext,
            DateTime scanStartTime,
            String grokkerId,
            int tidBytes,
            int userBytes,
            Map<UgiTag, Location> locations,
            boolean interactive,
            boolean hasDoneUrl) {
        // Rejects null and "" for the grokker id; tidBytes and userBytes are not checked, and only
        // values above zero add output.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(grokkerId));
        mGrokkerId = grokkerId;
        mTidBytes = tidBytes;
        mUserBytes = userBytes;
        mSendGrokActivity = Preconditions.checkNotNull(uiContext);
        mScanStartTime = Preconditions.checkNotNull(scanStartTime);
        mLocations = locations;
        mInteractive = interactive;
        mHasDoneUrl = hasDoneUrl;
    }

    /**
     * Do not call more than once for the same tag.
     */
    public void addTag(UgiTag tag) {
        mToSend.add(tag);

        tagAdded(tag);
    }

    /**
     * Allow subclasses to receive any last-minute notifications before processing.
     */
    protected abstract void tagAdded(UgiTag tag);

    /**
     * Call when all tags have been added; send/save the batch of tags.
     * This is a virtual method so subclasses can do whatever they want with the tags.
     *
     * @param continuation could be null for no continuation, otherwise will be called when Dispatch is done sending
     *                     or any retries have been exhausted.
     */
    public abstract void doneAddingTags(DispatchContinuation continuation);

    /**
     * Returns any {@link TagAdditionalInfo} recorded for the given {@link UgiTag}'s EPC,
     * or null if none was recorded.
     */
    public TagAdditionalInfo getTagAdditionalInfo(UgiTag tag) {
        return tagAdditionalInfoMap.get(tag.getEpc());
    }

    /**
     * Splits on the first two newlines: "A\nB\nC\nD" gives display "A", detail "B" and action
     * "C\nD". An empty action stays null, and a later call for the same EPC replaces the entry.
     */
    void addTagAdditionalInfo(UgiTag tag, String info) {
        TagAdditionalInfo tagInfo = new TagAdditionalInfo();
        int pos = info.indexOf('\n');
        if (pos == -1) {
            tagInfo.displayString = info;
        } else {
            tagInfo.displayString = info.substring(0, pos);
            String detailAndAction = info.substring(pos + 1);
            pos = detailAndAction.indexOf('\n');
            if (pos == -1) {
                tagInfo.detailString = detailAndAction;
            } else {
                tagInfo.detailString = detailAndAction.substring(0, pos);
                String actionText = detailAndAction.substring(pos + 1);
                if (actionText.length() > 0) {
                    tagInfo.actionString = actionText;
                }
            }
        }
        tagAdditionalInfoMap.put(tag.getEpc(), tagInfo);
    }

}
