/*
 * STAND-IN (test code, not part of the product): one simulated UHF RFID tag in the field of the
 * simulated reader of ShadowJni, which replaces the missing native library "ugrokitapi" and the
 * audio-jack RFID reader it drives. It holds the tag's four Gen2 memory banks and answers reads,
 * writes, locks, kills and EPC programming on them. Offsets of reads and writes are byte offsets
 * into a bank (the Reserved bank holds the kill password at 0..3 and the access password at
 * 4..7); word offsets (detailed per-read data) are 16-bit words; select offsets are bits.
 *
 * A tag is one line of the tag field file (see stubs/reader/tags.txt):
 *   EPC [tid=HEX] [user=HEX] [reserved=HEX] [chip=NAME] [power=DBM]
 */
package com.nordalio.api;

import java.util.Arrays;
import java.util.Locale;

final class SimTag
{
    static final int BANK_RESERVED = 0;
    static final int BANK_EPC = 1;
    static final int BANK_TID = 2;
    static final int BANK_USER = 3;

    // Result codes, in the order of UgiInventory.TagAccessReturnValues
    static final int OK = 0;
    static final int WRONG_PASSWORD = 1;
    static final int PASSWORD_REQUIRED = 2;
    static final int MEMORY_OVERRUN = 3;
    static final int TAG_NOT_FOUND = 4;
    static final int GENERAL_ERROR = 5;
    static final int INVENTORY_STOPPED = 6;

    // Lock fields, in the order of the 2-bit fields of UgiInventory.LockUnlockMaskAndAction
    private static final int FIELD_USER = 0;
    private static final int FIELD_TID = 1;
    private static final int FIELD_EPC = 2;
    private static final int FIELD_ACCESS_PASSWORD = 3;
    private static final int FIELD_KILL_PASSWORD = 4;

    // Farsens sensor chips: the sensor registers read as zero until the power mode word is set
    private static final int FARSENS_POWER_MODE = 0x40;
    private static final int FARSENS_SENSOR_START = 0x50;
    private static final int FARSENS_SENSOR_END = 0x5C;
    // Farsens Titan relay: reading one of these addresses switches the relay state byte
    private static final int TITAN_STATE = 0x0F;
    private static final int TITAN_SET_POSITION1 = 0x10;
    private static final int TITAN_SET_POSITION2 = 0x0E;

    byte[] epc;
    byte[] tid;
    byte[] user;
    byte[] reserved;
    String chip;
    double minPower;
    boolean killed;
    private final boolean[] restricted = new boolean[5];
    private final boolean[] permalocked = new boolean[5];

    SimTag(byte[] epc, byte[] tid, byte[] user, byte[] reserved, String chip, double minPower)
    {
        this.epc = epc;
        this.tid = tid != null ? tid : new byte[0];
        this.user = user != null ? user : new byte[0];
        this.reserved = reserved != null ? reserved : new byte[8];
        this.chip = chip;
        this.minPower = minPower;
        // The TID is written and locked at the factory
        restricted[FIELD_TID] = true;
        permalocked[FIELD_TID] = true;
    }

    /** Parses one line of the tag field file, null for an empty or comment line */
    static SimTag parse(String line)
    {
        int hash = line.indexOf('#');
        if (hash >= 0)
            line = line.substring(0, hash);
        line = line.trim();
        if (line.isEmpty())
            return null;

        String[] parts = line.split("\\s+");
        byte[] epc = hex(parts[0]);
        byte[] tid = null, user = null, reserved = null;
        String chip = null;
        double power = 0;
        for (int i = 1; i < parts.length; i++)
        {
            int eq = parts[i].indexOf('=');
            if (eq < 0)
                throw new IllegalArgumentException("bad tag field entry: " + parts[i]);
            String key = parts[i].substring(0, eq).toLowerCase(Locale.US);
            String value = parts[i].substring(eq + 1);
            switch (key)
            {
                case "tid": tid = hex(value); break;
                case "user": user = hex(value); break;
                case "reserved": reserved = hex(value); break;
                case "chip": chip = value.toLowerCase(Locale.US); break;
                case "power": power = Double.parseDouble(value); break;
                default: throw new IllegalArgumentException("bad tag field entry: " + parts[i]);
            }
        }
        return new SimTag(epc, tid, user, reserved, chip, power);
    }

    static byte[] hex(String s)
    {
        s = s.replace(":", "").replace("-", "");
        if (s.length() % 2 != 0)
            throw new IllegalArgumentException("odd hex length: " + s);
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return b;
    }

    static String hex(byte[] b)
    {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format(Locale.US, "%02X", x & 0xFF));
        return sb.toString();
    }

    boolean hasEpc(byte[] e)
    {
        return Arrays.equals(epc, e);
    }

    // ---- memory ----

    /** The EPC bank as a Gen2 tag holds it: StoredCRC, PC word, EPC */
    private byte[] epcBank()
    {
        byte[] b = new byte[4 + epc.length];
        int pc = (epc.length / 2) << 11;
        b[2] = (byte)(pc >> 8);
        b[3] = (byte)pc;
        System.arraycopy(epc, 0, b, 4, epc.length);
        // The CRC is computed from the current EPC on every call, so it follows each write at
        // once. A Gen2 tag computes StoredCRC only at power-up.
        int crc = crc16(b, 2, b.length - 2);
        b[0] = (byte)(crc >> 8);
        b[1] = (byte)crc;
        return b;
    }

    /** CRC-16 of Gen2 (polynomial 0x1021, preset 0xFFFF, ones-complemented) */
    private static int crc16(byte[] b, int off, int len)
    {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++)
        {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++)
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return ~crc & 0xFFFF;
    }

    byte[] bank(int bank)
    {
        switch (bank)
        {
            case BANK_RESERVED: return reserved;
            case BANK_EPC: return epcBank();
            case BANK_TID: return tid;
            case BANK_USER: return user;
            default: return null;
        }
    }

    private static int word(byte[] b, int byteOffset)
    {
        return byteOffset >= 0 && byteOffset + 4 <= b.length ? ((b[byteOffset] & 0xFF) << 24) | ((b[byteOffset + 1] & 0xFF) << 16) | ((b[byteOffset + 2] & 0xFF) << 8) | (b[byteOffset + 3] & 0xFF) : 0;
    }

    int killPassword()
    {
        return word(reserved, 0);
    }

    int accessPassword()
    {
        return word(reserved, 4);
    }

    /** The 16-bit word at a word offset of a bank, 0 past its end */
    int wordAt(int bank, int wordOffset)
    {
        byte[] b = bank(bank);
        int i = wordOffset * 2;
        if (b == null || i < 0 || i + 2 > b.length)
            return 0;
        byte[] shown = sensorView(bank, b);
        return ((shown[i] & 0xFF) << 8) | (shown[i + 1] & 0xFF);
    }

    /** The on-chip RSSI code of an RFMicron Magnus chip (reserved word 13, or user word 9) */
    int magnusOnChipRssi()
    {
        return reserved.length >= 28 ? wordAt(BANK_RESERVED, 13) : wordAt(BANK_USER, 9);
    }

    // Reading the Farsens sensor registers gives zeros until the chip is powered up
    private byte[] sensorView(int bank, byte[] b)
    {
        if (bank == BANK_USER && ("fenix".equals(chip) || "kineo".equals(chip)) && wordAt0(b, FARSENS_POWER_MODE) == 0)
        {
            b = b.clone();
            for (int i = FARSENS_SENSOR_START; i < FARSENS_SENSOR_END && i < b.length; i++)
                b[i] = 0;
        }
        return b;
    }

    private static int wordAt0(byte[] b, int byteOffset)
    {
        return byteOffset + 2 <= b.length ? ((b[byteOffset] & 0xFF) << 8) | (b[byteOffset + 1] & 0xFF) : 0;
    }

    // -1: wrong password, 0: open (the tag has a password that was not given), 1: secured
    private int state(int password)
    {
        int ap = accessPassword();
        if (password != 0 && password != ap)
            return -1;
        return ap == 0 || password == ap ? 1 : 0;
    }

    private int fieldOf(int bank)
    {
        return bank == BANK_USER ? FIELD_USER : bank == BANK_TID ? FIELD_TID : FIELD_EPC;
    }

    // Whether the lock fields covering the bytes [from, to) allow the access
    private int checkLocks(int bank, int from, int to, int state, boolean write)
    {
        if (bank == BANK_RESERVED)
        {
            int result = OK;
            if (from < 4)
                result = checkField(FIELD_KILL_PASSWORD, state);
            if (result == OK && to > 4 && from < 8)
                result = checkField(FIELD_ACCESS_PASSWORD, state);
            return result;
        }
        return write ? checkField(fieldOf(bank), state) : OK;
    }

    // A password-locked field needs the secured state; a permanently locked one can't be reached.
    // Password fields lock both reading and writing, memory banks only writing.
    private int checkField(int field, int state)
    {
        if (restricted[field] && permalocked[field])
            return GENERAL_ERROR;
        if (restricted[field] && state != 1)
            return PASSWORD_REQUIRED;
        return OK;
    }

    static final class ReadResult
    {
        final int code;
        final byte[] data;

        ReadResult(int code, byte[] data)
        {
            this.code = code;
            this.data = data;
        }
    }

    ReadResult read(int bank, int offset, int minNumBytes, int maxNumBytes, int password)
    {
        byte[] b = bank(bank);
        if (b == null)
            return new ReadResult(GENERAL_ERROR, null);
        int state = state(password);
        if (state < 0)
            return new ReadResult(WRONG_PASSWORD, null);
        if (offset < 0 || offset + minNumBytes > b.length)
            return new ReadResult(MEMORY_OVERRUN, null);
        int n = Math.min(Math.max(maxNumBytes, minNumBytes), b.length - offset);
        int locks = checkLocks(bank, offset, offset + n, state, false);
        if (locks != OK)
            return new ReadResult(locks, null);

        byte[] data = Arrays.copyOfRange(sensorView(bank, b), offset, offset + n);

        // The Titan relay is switched by reading its set address
        if (bank == BANK_USER && "titan".equals(chip) && TITAN_STATE < user.length)
        {
            if (offset == TITAN_SET_POSITION1)
                user[TITAN_STATE] = 0x00;
            else if (offset == TITAN_SET_POSITION2)
                user[TITAN_STATE] = (byte)0xFF;
        }
        return new ReadResult(OK, data);
    }

    /** Bytes of a bank for an inventory report: up to max bytes from the start, null if fewer than min */
    byte[] reportBytes(int bank, int minNumBytes, int maxNumBytes)
    {
        if (maxNumBytes <= 0)
            return null;
        ReadResult r = read(bank, 0, Math.min(minNumBytes, maxNumBytes), maxNumBytes, 0);
        return r.code == OK ? r.data : null;
    }

    int write(int bank, int offset, byte[] data, int password)
    {
        byte[] b = bank(bank);
        if (b == null || data == null)
            return GENERAL_ERROR;
        int state = state(password);
        if (state < 0)
            return WRONG_PASSWORD;
        if (offset < 0 || offset + data.length > b.length)
            return MEMORY_OVERRUN;
        int locks = checkLocks(bank, offset, offset + data.length, state, true);
        if (locks != OK)
            return locks;

        if (bank == BANK_EPC)
        {
            // StoredCRC and PC are kept by the tag itself
            if (offset < 4)
                return GENERAL_ERROR;
            System.arraycopy(data, 0, epc, offset - 4, data.length);
        }
        else
            System.arraycopy(data, 0, b, offset, data.length);
        return OK;
    }

    int program(byte[] newEpc, int password)
    {
        if (newEpc == null || newEpc.length != epc.length)
            return GENERAL_ERROR;
        byte[] old = epc.clone();
        int result = write(BANK_EPC, 4, newEpc, password);
        if (result != OK)
            epc = old;
        return result;
    }

    int lock(int maskAndAction, int password)
    {
        int state = state(password);
        if (state < 0)
            return WRONG_PASSWORD;
        if (state != 1)
            return PASSWORD_REQUIRED;

        boolean[] newRestricted = restricted.clone();
        boolean[] newPermalocked = permalocked.clone();
        for (int field = 0; field < 5; field++)
        {
            int mask = (maskAndAction >> (10 + field * 2)) & 3;
            int action = (maskAndAction >> (field * 2)) & 3;
            if ((mask & 2) != 0)
                newRestricted[field] = (action & 2) != 0;
            if ((mask & 1) != 0)
                newPermalocked[field] = (action & 1) != 0;
            // A permanent lock state can't be changed any more
            if (permalocked[field] && (newRestricted[field] != restricted[field] || !newPermalocked[field]))
                return GENERAL_ERROR;
        }
        System.arraycopy(newRestricted, 0, restricted, 0, 5);
        System.arraycopy(newPermalocked, 0, permalocked, 0, 5);
        return OK;
    }

    int kill(int killPasswordGiven)
    {
        int kp = killPassword();
        // A tag whose kill password is zero does not obey a kill
        if (kp == 0)
            return PASSWORD_REQUIRED;
        if (killPasswordGiven != kp)
            return WRONG_PASSWORD;
        killed = true;
        return OK;
    }

    /** Whether a Gen2 select on this tag's memory matches it */
    boolean matchesSelect(int bank, int bitOffset, int bitLength, byte[] mask)
    {
        if (bitLength <= 0)
            return true;

        // The Magnus sensor chips answer a select on these user words by comparing their on-chip
        // RSSI with the threshold in the mask: bit 5 set = at least, clear = at most.
        if (chip != null && chip.startsWith("magnus") && bank == BANK_USER && bitLength == 8 && (bitOffset == 0xA0 || bitOffset == 0xD0))
        {
            int m = mask[0] & 0xFF;
            int threshold = m & 0x1F;
            int rssi = magnusOnChipRssi();
            return (m & 0x20) != 0 ? rssi >= threshold : rssi <= threshold;
        }

        byte[] b = bank(bank);
        if (b == null || bitOffset < 0 || bitOffset + bitLength > b.length * 8)
            return false;
        for (int i = 0; i < bitLength; i++)
        {
            int pos = bitOffset + i;
            int memBit = (b[pos / 8] >> (7 - pos % 8)) & 1;
            int maskBit = (mask[i / 8] >> (7 - i % 8)) & 1;
            if (memBit != maskBit)
                return false;
        }
        return true;
    }

    /** Answers a custom Gen2 command; returns {headerBit(0/1), response...} */
    byte[][] customCommand(byte[] command, int commandBits)
    {
        // Gen2 Read: 8 bits 0xC2, 2 bits bank, 8-bit EBV word pointer, 8 bits word count
        if (command != null && command.length >= 1 && (command[0] & 0xFF) == 0xC2 && commandBits >= 26 && command.length >= 4)
        {
            long bits = ((long)(command[0] & 0xFF) << 24) | ((command[1] & 0xFF) << 16) | ((command[2] & 0xFF) << 8) | (command[3] & 0xFF);
            int bank = (int)((bits >> 22) & 3);
            int wordPtr = (int)((bits >> 14) & 0xFF);
            int wordCount = (int)((bits >> 6) & 0xFF);
            byte[] b = bank(bank);
            // A word pointer with its EBV extension bit set gets the "other error" reply here,
            // while a Gen2 tag goes on to read the pointer from the following EBV bytes.
            if ((wordPtr & 0x80) == 0 && b != null)
            {
                int n = wordCount == 0 ? b.length - wordPtr * 2 : wordCount * 2;
                ReadResult r = read(bank, wordPtr * 2, n, n, 0);
                if (r.code == OK)
                    return new byte[][] { { 0 }, r.data };
                // Gen2 error codes: 0x03 memory overrun, 0x04 memory locked
                return new byte[][] { { 1 }, { (byte)(r.code == MEMORY_OVERRUN ? 0x03 : 0x04) } };
            }
        }
        // Any other command: an error reply with "other error"
        return new byte[][] { { 1 }, { 0 } };
    }

    /** The maker of the chip, from the mask designer ID in an E2-class TID */
    String tidMakerName()
    {
        if (tid.length < 3 || (tid[0] & 0xFF) != 0xE2)
            return null;
        int mdid = ((tid[1] & 0x1F) << 4) | ((tid[2] & 0xF0) >> 4);
        switch (mdid)
        {
            case 0x001: return "Impinj";
            case 0x003: return "Alien Technology";
            case 0x006: return "NXP Semiconductors";
            case 0x00B: return "EM Microelectronic";
            case 0x024: return "RFMicron";
            default: return null;
        }
    }

    /** A factory EPC still starts with the chip's TID class and model bytes */
    boolean isUnprogrammed()
    {
        return tid.length >= 4 && epc.length >= 4 && Arrays.equals(Arrays.copyOf(epc, 4), Arrays.copyOf(tid, 4));
    }
}
