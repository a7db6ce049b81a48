package com.nordalio.api;

/**
 * Static helpers that build reader configurations for Magnus sensor tags and decode the per-read
 * data those configurations return.
 */
public class UgiRfMicron
{
    /**
     * Anything other than None adds an on-chip RSSI select and a second per-read memory read to
     * the configuration.
     */
    public enum RssiLimitTypes
    {
        None,
        LessThanOrEqual,
        GreaterThanOrEqual
    }

    public enum MagnusModels
    {
        /**
         *  Memory bank is user bank, sensor code is read 1, on-chip Rssi is read 2.
         */
        Model401,

        /**
         *  Memory bank is reserved bank, sensor code is read 1, on-chip Rssi is read 2.
         */
        Model402,

        /**
         *  Memory bank is reserved bank, sensor code is read 1, on-chip Rssi is read 2.
         */
        Model403
    }


    /**
     *  <P>Returns the configuration that is needed to read the sensor value from the
     *        specified type of Magnus tag. If {@code rssiLimitType} is not RssiLimitTypes.None,
     *        the Magnus on-chip RSSI value will be provided as well, and tags are selected by
     *        comparing their on-chip RSSI against {@code limitRssiThreshold}.</P>
     *  <P>If not interested in the on-chip RSSI values, then specify RssiLimitTypes.None.</P>
     *  <P>Note: the return configuration makes appropriate changes to return detailed per-read data.</P>
     */
    public static UgiRfidConfiguration configToReadMagnusSensorValue(UgiRfidConfiguration config, MagnusModels model, RssiLimitTypes rssiLimitType, int limitRssiThreshold)
    {
        //  Start with the provided configuration; it probably has retries and timeouts that are pretty good for this project.
        //        We will append our very specific modifications.
        UgiRfidConfiguration.Builder cfg = new UgiRfidConfiguration.Builder(config)

                //  Force Tari 25
                .withForceTari25(true)

                //  Specify detailed per-read data. This requires both memory reads and destination memory banks.
                .withDetailedPerReadData(true)

                //  Read the main sensor value on the first read, and possibly the Magnus on-chip RSSI value.
                .withDetailedPerReadNumReads(1)
        ;

        //  Sensor code location per model:
        //        401: user bank, word 11
        //        402: reserved bank, word 11
        //        403: reserved bank, word 12
        if( model == MagnusModels.Model401 ) {
            // Only one of these branches runs. A null model matches none, so memory bank 1 and
            // word offset 1 stay as inherited from config.
            cfg =   cfg.withDetailedPerReadMemoryBank1(UgiRfidConfiguration.MemoryBank.User)
                    .withDetailedPerReadWordOffset1(0xb);
        } else if( model == MagnusModels.Model402 ) {
            cfg =   cfg.withDetailedPerReadMemoryBank1(UgiRfidConfiguration.MemoryBank.Reserved)
                    .withDetailedPerReadWordOffset1(0xb);
        } else if( model == MagnusModels.Model403 ) {
            cfg =   cfg.withDetailedPerReadMemoryBank1(UgiRfidConfiguration.MemoryBank.Reserved)
                    .withDetailedPerReadWordOffset1(0xc);
        }


        //  Should we add on-chip RSSI limiting
        if( rssiLimitType != RssiLimitTypes.None ) {

            //  If RSSI limiting is provided, then add those parameters. The select parameters and the sensor read parameters
            //        are very tied together for Magnus tags and must be specified at the same time.
            //  Bit 5 of the mask chooses greater-than-or-equal; the low bits hold the threshold.
            byte[] mask = new byte[1];
            // The threshold is not masked, so it must stay within 0..31 to leave bit 5 to the
            // comparison. Example: GreaterThanOrEqual with threshold 10 gives 0x20 | 0x0A = 0x2A.
            mask[0] = (byte) (((rssiLimitType == RssiLimitTypes.LessThanOrEqual) ? 0 : 1) << 5 | limitRssiThreshold);

            // Select offsets are in bits: 0xa0 is word 10 and 0xd0 is word 13 of user memory.
            // Setting two reads here overrides the single read set above.
            cfg =       cfg.withSelectMask(mask)                        // Simple one byte rssi masking...
                    .withSelectMaskBitLength(8)
                    .withSelectOffset((model == MagnusModels.Model403) ? 0xd0 : 0xa0)
                    .withSelectBank(UgiRfidConfiguration.MemoryBank.User)

                    .withDetailedPerReadNumReads(2);


            // Read 2 fetches the on-chip RSSI: user word 9 for Model401, and reserved word 13
            // (0xd) for both Model402 and Model403.
            if( model == MagnusModels.Model401 ) {
                cfg =   cfg.withDetailedPerReadMemoryBank2(UgiRfidConfiguration.MemoryBank.User)
                        .withDetailedPerReadWordOffset2(0x9);
            } else {
                cfg =   cfg.withDetailedPerReadMemoryBank2(UgiRfidConfiguration.MemoryBank.Reserved)
                        .withDetailedPerReadWordOffset2(0xd);
            }

        }

        return cfg.build();
    }


    /**
     *  <P>Returns the raw perReadData that is the the Magnus value. The meaning of the value depends on the
     *        model - see the data sheet.</P>
     */
    public static int getMagnusSensorCode(UgiInventory.DetailedPerReadData perReadData)
    {
        return	perReadData.getReadData1();
    }


    /**
     *  <P>Returns the Magnus on-chip RSSI value. This is only provided if requested on the config
     *        to read the sensor value.</P>
     */
    public static int getMagnusOnChipRssi(UgiInventory.DetailedPerReadData perReadData)
    {
        // Read 2 is configured only when rssiLimitType is not None; otherwise this value does not
        // come from an on-chip RSSI read.
        return	perReadData.getReadData2();
    }


    /**
     *  <P>Returns the per-read configuration to read the temperature from the Magnus tag. The
     *        provided configuration should have appropriate retry and timeout information.</P>
     */
    public static UgiRfidConfiguration configToReadMagnusTemperature(UgiRfidConfiguration config)
    {
        //  Start with the provided configuration; it probably has retries and timeouts that are pretty good for this project.
        //        We will append our very specific modifications.
        final UgiRfidConfiguration.Builder cfg = new UgiRfidConfiguration.Builder(config)

                //  Force Tari 25
                .withForceTari25(true)

                //  Delay after select
                .withDelayAfterSelect(true)

                //  Request 24 user bytes; the calibration words are in the last 6 of them.
                .withMinUserBytes(24)
                .withMaxUserBytes(24)

                //  Specify empty select criteria.
                .withSelectMask(new byte[0])
                .withSelectMaskBitLength(0)

                //  Select at word 14 of user memory
                .withSelectOffset(14*16)
                .withSelectBank(UgiRfidConfiguration.MemoryBank.User)

                //  Specify detailed per-read data. This requires both memory reads and destination memory banks.
                .withDetailedPerReadData(true)

                //  Read the main sensor value on the first read (the one and only)
                .withDetailedPerReadNumReads(1)

                //  The temperature code is read from the reserved memory bank, word 14.
                .withDetailedPerReadMemoryBank1(UgiRfidConfiguration.MemoryBank.Reserved)
                .withDetailedPerReadWordOffset1(14)


                //  Set the initial power level to the desired start point.
                .withInitialPowerLevel(25.0)

                //  Never go below 23dBm.
                .withMinPowerLevel(23.0)

                //  Never go above 27dBm.
                .withMaxPowerLevel(27.0)
        ;

        return cfg.build();
    }


    /**
     *  <P>Returns the temperature from the Magnus tag. This value is in degrees celsius, or -999 if
     *        the raw sensor value is 0.</P>
     */
    public static double getMagnusTemperature(final UgiTag tag, final UgiInventory.DetailedPerReadData perReadData)
    {
        double temperature;

        if( perReadData.getReadData1() == 0 ) {
            //  A raw value of 0 is treated as invalid.
            Ugi.log("UgiRfMicron.getMagnusTemperature: raw data is 0, invalid");
            temperature = -999;
        } else {
            //  Decode the calibration values from the last three words of the user bytes
            final byte[] userBytes = tag.getUserBytes();
            // Needs at least 24 user bytes, as configToReadMagnusTemperature requests; fewer makes
            // the indexing throw ArrayIndexOutOfBoundsException. Bytes 18..23 are user words
            // 9..11, read big-endian.
            final int cc0h = (userBytes[18] & 0xff) << 8 | (userBytes[19] & 0xff);
            final int cc0l = (userBytes[20] & 0xff) << 8 | (userBytes[21] & 0xff);
            final int cc0m = (userBytes[22] & 0xff) << 8 | (userBytes[23] & 0xff);
            // The 48 bits split into slope0L (12 bits), slope0H (11), slope1L (12) and slope1H
            // (11); the lowest 2 bits of cc0m are not used.
            final int slope0L = cc0h >> 4;
            final int slope0H = (cc0h & 0xf) << 7 | (cc0l >> 9);
            final int slope1L = (cc0l & 0x1ff) << 3 | (cc0m >> 13);
            final int slope1H = (cc0m >> 2) & 0x7ff;

            //  Linear interpolation between the two calibration points:
            //        temperature = slope0H + (rawTemperature - slope0L) * (slope1H - slope0H) / (slope1L - slope0L)
            //        The result is in tenths of a degree with an offset of 80 degrees.
            temperature
                    = Math.round(
                            slope0H
                                    + (perReadData.getReadData1() - slope0L)
                                    * (slope1H - slope0H) / (slope1L - slope0L)
                                    - 800)
                            / 10.0;

        }

        // The interpolation runs in int arithmetic, so the division truncates before Math.round,
        // and equal slope1L and slope0L throw ArithmeticException. Example: slope0L 1000, slope0H
        // 1000, slope1L 2000, slope1H 1500 and raw 1500 give 1000 + 500*500/1000 = 1250, minus 800
        // = 450, so 45.0.
        return temperature;
    }

}
