/*
 * An immutable snapshot of one tag's read status, captured at construction: visibility, total
 * reads, last read time, an I/Q RSSI pair and an array of per-slot read counts. Only this package
 * can construct it. The getters return copies of the date and the history array, while the
 * constructor stores the array it is given. toString and getReadHistoryString render the snapshot
 * as text, and the text depends on visibility and on whether a history exists.
 */
package com.nordalio.api;

import java.text.DecimalFormat;
import java.util.Date;

public class UgiTagReadState
{
     public UgiTag getTag()
    {
        return tag;
    }
    public Date getTimestamp()
    {
        return timestamp;
    }

    public boolean isVisible()
    {
        return isVisible;
    }

    public int getTotalReads()
    {
        return totalReads;
    }
    public Date getMostRecentRead()
    {
        // Returns a copy, so a caller that changes the Date cannot alter this snapshot.
        return new Date(mostRecentRead.getTime());
    }
    public double getMostRecentRssiI()
    {
        return mostRecentRssiI;
    }
    public double getMostRecentRssiQ()
    {
        return mostRecentRssiQ;
    }
    public int[] getReadHistory()
    {
        // Returns a clone, or null when the snapshot carries no history; UgiTagCell relies on that
        // null to hide its graph.
        return readHistory!=null ? readHistory.clone() : null;
    }

    @Override
    public String toString()
    {
        // Elapsed time is measured when toString is called, not when the snapshot was taken, so
        // repeated calls on one snapshot give growing values. For example, 1234 ms becomes 1.234
        // seconds and is formatted as "1.23".
        long sinceLastRead = System.currentTimeMillis() - mostRecentRead.getTime();
        double sinceLastReadSeconds = sinceLastRead / 1000.0;
        String sinceLastReadString = twoDigitFormatter.format(sinceLastReadSeconds);

        String s;
        if (isVisible)
        {
            // When both RSSI values are exactly zero, they are treated as unavailable and left out
            // of the text.
            String rssiText = mostRecentRssiI==0 && mostRecentRssiQ==0 ? "" : ("rssi: " + mostRecentRssiI+ "dB/" + mostRecentRssiQ + "dB, ");
            s = tag + ": most recent " + sinceLastReadString + " seconds ago, " + rssiText + "history: " + getReadHistoryString();
        }
        else
        {
            s = tag + ": not seen for " + sinceLastReadString + " seconds";
        }
        return s;
    }

    public String getReadHistoryString()
    {
        String s;
        if (readHistory!=null)
        {
            if (isVisible)
            {
                StringBuilder sb = new StringBuilder();
                for (int numReads : readHistory)
                {
                    // Writes one character per slot: '.' for none, a digit for 1 to 9, and '*' for
                    // 10 or more. For example, {0, 3, 12} renders as ".3*".
                    sb.append(numReads==0 ? '.' : numReads<10 ? (char)('0' + numReads) : '*');
                }
                s = sb.toString();
            }
            else
            {
                s = "Not visible";
            }
        }
        else
        {
            s = "No read history";
        }
        return s;
    }

    //region package
    //---------------------------------------------------------------------------------------------------------------------
    UgiTagReadState(UgiTag _tag, boolean _isVisible, int _totalReads, long _mostRecentRead, double _mostRecentRssiI, double _mostRecentRssiQ, int[] _readHistory)
    {
        tag = _tag;
        // The timestamp records when this snapshot was made, which is separate from
        // mostRecentRead, the time the tag was last read.
        timestamp = new Date();
        totalReads = _totalReads;
        mostRecentRead = new Date(_mostRecentRead);
        mostRecentRssiI = _mostRecentRssiI;
        mostRecentRssiQ = _mostRecentRssiQ;
        isVisible = _isVisible;
        // The array is kept by reference, so later writes to it by the caller would show through
        // this snapshot.
        readHistory = _readHistory;
    }
    //---------------------------------------------------------------------------------------------------------------------
    //endregion

    //region private
    //---------------------------------------------------------------------------------------------------------------------
    // One per snapshot: a DecimalFormat is not safe to share between threads
    private final DecimalFormat twoDigitFormatter = new DecimalFormat("#.##");

    private final UgiTag tag;
    private final Date timestamp;
    private final boolean isVisible;
    private final int totalReads;
    private final Date mostRecentRead;
    private final double mostRecentRssiI;
    private final double mostRecentRssiQ;
    private final int[] readHistory;
    //---------------------------------------------------------------------------------------------------------------------
    //endregion
}
