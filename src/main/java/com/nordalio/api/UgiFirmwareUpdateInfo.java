package com.nordalio.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A {@link UgiFirmwareUpdateInfo} object contains information about a firmware update file.
 */
public class UgiFirmwareUpdateInfo
{
    private final Ugi ugi;

    private final String name;
    public String getName()                 { return name; }

    private final int protocol;
    public int getProtocol()                { return protocol; }

    private final String notes;
    public String getNotes()                { return notes; }

    private Ugi.CompatibilityValues compatibilityValue;
    public Ugi.CompatibilityValues getCompatibilityValue()   { return compatibilityValue; }

    private final String compatibilityString;
    private final Collection<Integer> readerSerialNumbers;

    private final int softwareVersionMajor;
    public int getSoftwareVersionMajor()     { return softwareVersionMajor; }

    private final int softwareVersionMinor;
    public int getSoftwareVersionMinor()     { return softwareVersionMinor; }

    private final int softwareVersionBuild;
    public int getSoftwareVersionBuild()     { return softwareVersionBuild; }

    private final int compatibilityMajor;
    public int getCompatibilityMajor()     { return compatibilityMajor; }

    private final int compatibilityMinor;
    public int getCompatibilityMinor()      { return compatibilityMinor; }

    private final int compatibilityBuild;
    public int getCompatibilityBuild()      { return compatibilityBuild; }

    private final Date sofwareVersionDate;
    public Date getSofwareVersionDate()     { return sofwareVersionDate; }

    /**
     * Version fields are final and are set exactly once here. The compatibilityValue field is not
     * set by this constructor body; it is filled in by updateCompatibility at the end.
     */
    UgiFirmwareUpdateInfo(Ugi ugiArg, String nameArg, int protocolArg, String compatibilityStringArg, String notesArg, Collection<Integer> readerSerialNumbersArg)
    {
        super();

        Object[] ugiValues;

        ugi = ugiArg;
        name = nameArg;
        protocol = protocolArg;

        compatibilityString = compatibilityStringArg;
        notes = notesArg;
        readerSerialNumbers = readerSerialNumbersArg;

        // parse filename and compatibility info
        //
        ugiValues = Jni.FirmwareCheckCompatibility(name, compatibilityString);
        // ugiValues[0] indexes Ugi.CompatibilityValues.TABLE. Indexes 2–7 hold the software and
        // compatibility version numbers, and index 8 holds the date string.
        final Ugi.CompatibilityValues compatibilityValue = Ugi.CompatibilityValues.TABLE[(int)ugiValues[0]];

        // For an INVALID file all version numbers are zero and the date is null, so callers must
        // handle a null date.
        if (compatibilityValue == Ugi.CompatibilityValues.INVALID) {
            softwareVersionMajor = 0;
            softwareVersionMinor = 0;
            softwareVersionBuild = 0;
            compatibilityMajor = 0;
            compatibilityMinor = 0;
            compatibilityBuild = 0;
            sofwareVersionDate = null;
        } else {
            softwareVersionMajor = (int)ugiValues[2];
            softwareVersionMinor = (int)ugiValues[3];
            softwareVersionBuild = (int)ugiValues[4];
            compatibilityMajor = (int)ugiValues[5];
            compatibilityMinor = (int)ugiValues[6];
            compatibilityBuild = (int)ugiValues[7];

            final String dateString = (String)ugiValues[8];
            Date d;
            try {
                // The date is parsed as month-day-year and taken as midnight in the America/Denver
                // time zone. Locale.US fixes the parsing rules.
                SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("America/Denver"));
                d = df.parse(dateString);
            } catch (ParseException ex) {
                Ugi.log("Can't parse firmware update date: " + dateString, ex);
                // An unparsable date falls back to the current time instead of failing
                // construction.
                d = new Date();
            }
            sofwareVersionDate = d;
        }

        // Must run after the version fields are set, because the serial-number path builds a
        // version string from them.
        updateCompatibility();
    }

    /**
     * Recomputes compatibilityValue for the current reader. A null serial list skips straight to
     * the native check. A non-null list makes the file INCOMPATIBLE unless it contains the
     * reader's serial number, or unless it contains 1 and the required version's parts begin
     * major.minor.build: for example, "1.2" matches "1.2.7" but not "1.20.0".
     */
    void updateCompatibility()
    {
        // first, check to see if we have a list of serial numbers that this can work with
        // note that if the serial number itself doesn't indicate we can use this, consider
        // the list via the "new way" (version string)
        //
        if (readerSerialNumbers != null)
        {
            boolean canUse = false;
            if (readerSerialNumbers.contains(ugi.getReaderSerialNumber()))
            {
                canUse = true;
            }
            else if (ugi.requiredFirmwareVersion != null && readerSerialNumbers.contains(1))
            {
                String thisVersionString = softwareVersionMajor + "." + softwareVersionMinor + "." + softwareVersionBuild;
                if ((thisVersionString + ".").startsWith(ugi.requiredFirmwareVersion + "."))
                {
                    canUse = true;
                }
            }

            if (!canUse)
            {
                compatibilityValue = Ugi.CompatibilityValues.INCOMPATIBLE;
                return;
            }
        }

        // else, this version number can only be used by devices that match this value
        //
        Object[] ugiValues = Jni.FirmwareCheckCompatibility(name, compatibilityString);

        compatibilityValue = Ugi.CompatibilityValues.TABLE[(int)ugiValues[0]];
    }

    @Override
    public String toString()
    {
        return "UgiFirmwareUpdateInfo: " + name + ", " + protocol + ", " + notes + ", compatibility " + compatibilityString;
    }
}
