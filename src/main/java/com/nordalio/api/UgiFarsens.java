package com.nordalio.api;

/**
 * The {@link UgiFarsens} class helps you work with Farsens brand tags.
 */
public class UgiFarsens
{
    /**
     * The sensitivity range used with the {@link UgiFarsens#readKineo completion} handler of {@link UgiFarsens#readKineo}.
     */
    private static final int RangeSpan = 4;

    /**
     * One 16-bit word to write into user memory during setup: offset is the address passed to
     * writeTag, data is the word value (only its low 16 bits are sent), and name is the text shown
     * through the status callback while the write runs.
     */
    private static class UgiFarsensSetup
    {
        int offset;
        int data;
        String name;

        UgiFarsensSetup(int offset, int data, String name)
        {
            this.offset = offset;
            this.data = data;
            this.name = name;
        }
    }

    /**
     * Handler for {@link UgiFarsens#readFenixVortexTemperature}.
     */
    public interface UgiFarsensReadFenixVortexTemperatureCompletion
    {
        /**
         * @param result reports either {@link UgiInventory.TagAccessReturnValues#OK} on success, or some error
         * @param temperature the temperature read from the tag, in degrees C
         */
        void run(UgiInventory.TagAccessReturnValues result, float temperature);
    }

    /**
     * Status callback used with various methods in {@link UgiFarsens}.
     */
    public interface UgiFarsensStatusCallback
    {
        /**
         * @param status a string describing current operation state
         */
        void run(String status);
    }

    /**
     * Handler for {@link UgiFarsens#readFenixVortexPressure}.
     */
    public interface UgiFarsensReadFenixVortexPressureCompletion
    {
        /**
         * @param result reports either {@link UgiInventory.TagAccessReturnValues#OK} on success, or some error
         * @param pressure the pressure read from the tag
         */
        void run(UgiInventory.TagAccessReturnValues result, float pressure);
    }

    /**
     * Handler for {@link UgiFarsens#readKineo}.
     */
    public interface UgiFarsensReadKineoCompletion
    {
        /**
         * @param result reports either {@link UgiInventory.TagAccessReturnValues#OK} on success, or some error
         * @param x the acceleration in the X direction, in g's, scaled by {@link UgiFarsens#RangeSpan}
         * @param y the acceleration in the Y direction, in g's, scaled by {@link UgiFarsens#RangeSpan}
         * @param z the acceleration in the Z direction, in g's, scaled by {@link UgiFarsens#RangeSpan}
         */
        void run(UgiInventory.TagAccessReturnValues result, float x, float y, float z);
    }

    /**
     * Handler for {@link UgiFarsens#readTitan}.
     */
    public interface UgiFarsensReadTitanCompletion
    {
        /**
         * @param result reports either {@link UgiInventory.TagAccessReturnValues#OK} on success, or some error
         * @param tagIsUsable set to true if the tag can be used; that is, if its internal state is still OK
         * @param relayIsPosition1 the relay state on the tag: true if relay is at position 1, or false if relay is at position 2
         */
        void run(UgiInventory.TagAccessReturnValues result, boolean tagIsUsable, boolean relayIsPosition1);
    }

    /**
     * Handler for {@link UgiFarsens#writeTitan}.
     */
    public interface UgiFarsensWriteTitanCompletion
    {
        /**
         * @param result reports either {@link UgiInventory.TagAccessReturnValues#OK} on success, or some error
         */
        void run(UgiInventory.TagAccessReturnValues result);
    }

    /**
     * Called exactly once when a setup sequence ends: with the first failing write result, or with
     * OK after the last write.
     */
    private interface DoSetupCompletion
    {
        void run(UgiInventory.TagAccessReturnValues result);
    }

    /**
     * Splits the low 16 bits big-endian, high byte first; for example 0x0094 becomes {0x00, 0x94}.
     * Bits above 16 are dropped.
     */
    private static byte[] dataFromWord(int word)
    {
        return new byte[]{ (byte)((word >> 8) & 0xff), (byte)(word & 0xff) };
    }

    /**
     * Starts the setup chain at the first entry. data must hold at least one entry, or data[0]
     * throws before anything is written.
     */
    private static void doSetup(final UgiTag tag, final UgiFarsensStatusCallback statusCallback, final UgiFarsensSetup[] data, final DoSetupCompletion completion)
    {
        doSetup(tag, statusCallback, data, 0, completion);
    }

    /**
     * Writes data[index] and, only after that write succeeds, recurses for index + 1. The writes
     * therefore go out strictly in array order, one at a time. The first failure stops the chain
     * and is passed to completion.
     */
    private static void doSetup(final UgiTag tag, final UgiFarsensStatusCallback statusCallback, final UgiFarsensSetup[] data, final int index, final DoSetupCompletion completion)
    {
        final UgiFarsensSetup setup = data[index];

        if (statusCallback != null)
        {
            statusCallback.run(String.format(Ugi.getString(R.string.UgiFarsensTagWriting), setup.name));
        }

        tag.getInventory().writeTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, setup.offset, dataFromWord(setup.data), null, 0, (tagOfWrite, accessResult) -> {
            if (accessResult != UgiInventory.TagAccessReturnValues.OK)
            {
                completion.run(accessResult);
            }
            else
            {
                if (index < data.length - 1)
                {
                    // Continues with the tag handed back by the write completion, not the original
                    // tag object.
                    doSetup(tagOfWrite, statusCallback, data, index + 1, completion);
                }
                else
                {
                    completion.run(accessResult);
                }
            }
        } // tag write completion block
        );
    }

    /**
     * Initializes and reads the temperature from a Farsens brand Fenix Vortex temperature sensor tag.
     * @param tag the tag
     * @param statusCallback if non-null, called at approriate times with status text
     * @param completion the {@link UgiFarsensReadFenixVortexTemperatureCompletion completion handler} called after completion
     */
    public static void readFenixVortexTemperature(final UgiTag tag, final UgiFarsensStatusCallback statusCallback, final UgiFarsensReadFenixVortexTemperatureCompletion completion)
    {
        // Both sensor reads write the averaging mode word first and then the power mode word, and
        // only then read. A failed setup reports its error without reading.
        final UgiFarsensSetup[] setupData = new UgiFarsensSetup[]{
                new UgiFarsensSetup(0x00,   0x0017, Ugi.getString(R.string.UgiFarsensTagAveragingMode)),
                new UgiFarsensSetup(0x40,   0x0094, Ugi.getString(R.string.UgiFarsensTagPowerMode))};

        doSetup(tag, statusCallback, setupData, (result)-> {
            if (result != UgiInventory.TagAccessReturnValues.OK)
            {
                // On any failure the temperature is a placeholder 0.0; callers must check result
                // before using it.
                completion.run(result, 0.0f);
            }
            else
            {
                if (statusCallback != null)
                {
                    statusCallback.run(Ugi.getString(R.string.UgiFarsensTagReadingTemperature));
                }

                // Reads 4 bytes at 0x56 in user memory. Only bytes 1 and 3 carry the value.
                tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, 0x56, 4, 4, (tagTemperature, tempData, tempResult) -> {
                    if (tempResult != UgiInventory.TagAccessReturnValues.OK)
                    {
                        completion.run(tempResult, 0.0f);
                    }
                    else
                    {

                        // Byte 3 is the signed high byte and byte 1 the masked low byte, giving a
                        // signed 16-bit count. For example bytes 3 = 0x01 and 1 = 0xE0 give 480.
                        int rawTemp = tempData[3] << 8 | (tempData[1] & 0xff);
                        // 42.5 °C at zero, with 480 counts per degree: 480 gives 43.5 °C and -480
                        // gives 41.5 °C.
                        float tempC = (float)(42.5 + rawTemp / 480.0);
                        System.out.println(String.format("readFenixVortexTemperature: rawData: 0x%02x, 0x%02x, 0x%02x, 0x%02x >> rawTemp: %d >> tempC: %.1f", tempData[0], tempData[1], tempData[2], tempData[3], rawTemp, tempC));
                        completion.run(UgiInventory.TagAccessReturnValues.OK, tempC);
                    }
                } // temperature read completion
                );
            }
        }
        );
    }

    /**
     * Initializes and reads the pressure from a Farsens brand Fenix Vortex pressure sensor tag.
     * @param tag the tag
     * @param statusCallback if non-null, called at approriate times with status text
     * @param completion the {@link UgiFarsensReadFenixVortexPressureCompletion completion handler} called after completion
     */
    public static void readFenixVortexPressure(final UgiTag tag, final UgiFarsensStatusCallback statusCallback, final UgiFarsensReadFenixVortexPressureCompletion completion)
    {
        final UgiFarsensSetup[] setupData = new UgiFarsensSetup[] {
                new UgiFarsensSetup(0x00,   0x0017, Ugi.getString(R.string.UgiFarsensTagAveragingMode)),
                new UgiFarsensSetup(0x40,   0x0094, Ugi.getString(R.string.UgiFarsensTagPowerMode))};

        doSetup(tag, statusCallback, setupData, (result)-> {
                    if (result != UgiInventory.TagAccessReturnValues.OK)
                    {
                        completion.run(result, 0.0f);
                    }
                    else
                    {
                        if (statusCallback != null)
                        {
                            statusCallback.run(Ugi.getString(R.string.UgiFarsensTagReadingPressure));
                        }

                        // Reads 6 bytes at 0x50. Only the odd bytes 1, 3 and 5 carry the value.
                        tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, 0x50, 6, 6, (tagAmbient, pressureReadData, pressureReadResult) -> {
                            if (pressureReadResult != UgiInventory.TagAccessReturnValues.OK)
                            {
                                completion.run(pressureReadResult, 0.0f);
                            }
                            else
                            {
                                // Packs byte 5 as the top, 3 as the middle and 1 as the low byte
                                // of a 24-bit value, placed in bits 8–31. Byte 5 needs no mask
                                // because the shift by 24 pushes its sign bits out.
                                int rawPres = pressureReadData[5] << 24 | (pressureReadData[3] & 0xff) << 16 | (pressureReadData[1] & 0xff) << 8;
                                // arithmetic shift keeps the sign of the top byte
                                rawPres = rawPres >> 8;
                                // 4096 counts per unit: bytes 5 = 0x00, 3 = 0x10, 1 = 0x00 give
                                // rawPres 4096, which is 1.0.
                                float pres = (float)(rawPres / 4096.0);
                                System.out.println(String.format("readFenixVortexPressure: rawData: 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x >> rawPres: %d >> pres: %.1f", pressureReadData[0], pressureReadData[1], pressureReadData[2], pressureReadData[3], pressureReadData[4], pressureReadData[5], rawPres, pres));
                                completion.run(UgiInventory.TagAccessReturnValues.OK, pres);
                            }
                        } // pressureRead completion
                        );
                    }
                } // doSetup completion
        );
    }

    /**
     * Initializes and reads the orientation from a Farsens brand Kineo orientation sensor tag.
     * @param tag the tag
     * @param statusCallback if non-null, called at approriate times with status text
     * @param completion the {@link UgiFarsensReadKineoCompletion completion handler} called after completion
     */
    public static void readKineo(final UgiTag tag, final UgiFarsensStatusCallback statusCallback, final UgiFarsensReadKineoCompletion completion)
    {
        // Writes the range word before the power mode word. Note that these two differ from the
        // words used for the Fenix Vortex sensors.
        final UgiFarsensSetup[] setupData = new UgiFarsensSetup[] {
                new UgiFarsensSetup(0x46,   0x0000, Ugi.getString(R.string.UgiFarsensTagRange)),
                new UgiFarsensSetup(0x40,   0x005F, Ugi.getString(R.string.UgiFarsensTagPowerMode))};

        doSetup(tag, statusCallback, setupData, (result)-> {
                    if (result != UgiInventory.TagAccessReturnValues.OK)
                    {
                        completion.run(result, 0.0f, 0.0f, 0.0f);
                    }
                    else
                    {
                        if (statusCallback != null)
                        {
                            statusCallback.run(Ugi.getString(R.string.UgiFarsensTagReadingOrientation));
                        }

                        // Reads 12 bytes at 0x50, which hold three signed 16-bit axes. Each axis
                        // uses odd bytes only: X from 3/1, Y from 7/5, Z from 11/9.
                        tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, 0x50, 12, 12, (tagReaded, kineoRawData, kineoReadResult) -> {
                            if (kineoReadResult != UgiInventory.TagAccessReturnValues.OK)
                            {
                                completion.run(kineoReadResult, 0.0f, 0.0f, 0.0f);
                            }
                            else
                            {
                                int rawX = kineoRawData[3] << 8 | (kineoRawData[1] & 0xff);
                                int rawY = kineoRawData[7] << 8 | (kineoRawData[5] & 0xff);
                                int rawZ = kineoRawData[11] << 8 | (kineoRawData[9] & 0xff);
                                // Multiplies the count by RangeSpan and divides by 65536, so 16384
                                // gives 1.0 and -32768 gives -2.0. The int product stays within
                                // range, since it is at most 32767 * 4.
                                float X = (float)(rawX * RangeSpan / 65536.0);
                                float Y = (float)(rawY * RangeSpan / 65536.0);
                                float Z = (float)(rawZ * RangeSpan / 65536.0);

                                // Only bytes 0–5 of the 12 are logged.
                                System.out.println(String.format("readKineo: rawData: 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x >> rawX: %d, rawY: %d, rawZ: %d >> X: %.2f, Y: %.2f, Z: %.2f", kineoRawData[0], kineoRawData[1], kineoRawData[2], kineoRawData[3], kineoRawData[4], kineoRawData[5], rawX, rawY, rawZ, X, Y, Z));
                                completion.run(UgiInventory.TagAccessReturnValues.OK, X, Y, Z);
                            }
                        } // kineoRead completion
                        );
                    }
                } // doSetup completion
        );
    }

    /**
     * Reads the relay state from a Farsens brand Titan relay sensor tag.
     * @param tag the tag
     * @param statusCallback if non-null, called at approriate times with status text
     * @param completion the {@link UgiFarsensReadTitanCompletion completion handler} called after completion
     */
    public static void readTitan(final UgiTag tag, final UgiFarsensStatusCallback statusCallback, final UgiFarsensReadTitanCompletion completion)
    {
        if (statusCallback != null)
        {
            statusCallback.run(Ugi.getString(R.string.UgiFarsensTagReadingRelay));
        }

        // Reads 4 bytes at 0x0c. Only byte 3 decides the result.
        tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, 0x0c, 4, 4, (tagTitan, titanData, titanResult) -> {
                    if (titanResult != UgiInventory.TagAccessReturnValues.OK)
                    {
                        completion.run(titanResult, false, false);
                    }
                    else
                    {
                        // Byte 3 of 0x00 means usable and position 1, and 0xFF (-1 as a Java byte)
                        // means usable and position 2. Any other value reports both flags false.
                        boolean isValid = (titanData[3] == 0 || titanData[3] == -1) ? true : false;
                        boolean isPosition1 = (titanData[3] == 0) ? true : false;
                        System.out.println(String.format("readKineo: rawData: 0x%02x, 0x%02x, 0x%02x, 0x%02x >> isValid: %s, isPosition1: %s", titanData[0], titanData[1], titanData[2], titanData[3], isValid ? "YES" : "NO", isPosition1 ? "YES" : "NO"));
                        completion.run(UgiInventory.TagAccessReturnValues.OK, isValid, isPosition1);
                    }
                }
        );
    }

    /**
     * Writes the relay state to a Farsens brand Titan relay sensor tag.
     * @param tag the tag
     * @param setPosition1 if true, sets relay to position 1; otherwise sets to position 2
     * @param statusCallback if non-null, called at approriate times with status text
     * @param completion the {@link UgiFarsensWriteTitanCompletion completion handler} called after completion
     */
    public static void writeTitan(final UgiTag tag, final boolean setPosition1, final UgiFarsensStatusCallback statusCallback, final UgiFarsensWriteTitanCompletion completion)
    {
        if (statusCallback != null)
        {
            statusCallback.run(Ugi.getString(R.string.UgiFarsensTagSettingRelay));
        }

        // the relay is switched by reading the address for the wanted position
        tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, setPosition1 ? 0x10 : 0xe, 4, 4, (tagTitan, titanData, titanResult) -> {
                    // The data returned by the read is ignored; only the access result is passed
                    // on.
                    completion.run(titanResult);
                }
        );
    }
}
