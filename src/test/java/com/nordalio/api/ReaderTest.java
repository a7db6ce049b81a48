/*
 * Runs the SDK's tag calls end to end under Robolectric against a reader simulated by ShadowJni.
 * Before each test, connect grants the record-audio permission, opens the Ugi singleton's
 * connection, waits for it, and loads a tag field file built from FIELD. Tests start an inventory
 * through scan; the shared Delegate records every found tag into found and every stop code into
 * stops. Tag access calls answer through completions, so access, read and await store each answer
 * in an AtomicReference and idle the host until it is set. found, stops and inventory are instance
 * fields, so each test starts with them empty.
 */
package com.nordalio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.nordalio.api.UgiInventory.DetailedPerReadData;
import com.nordalio.api.UgiInventory.LockUnlockMaskAndAction;
import com.nordalio.api.UgiInventory.TagAccessCompletion;
import com.nordalio.api.UgiInventory.TagAccessReturnValues;
import com.nordalio.api.UgiRfidConfiguration.MemoryBank;
import com.nordalio.sendgrok.Host;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The SDK's public tag calls (scan, UgiInventory tag access, UgiRfMicron, UgiFarsens, UgiEpc)
 * against the simulated reader, with a tag field file written here.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest
{
    /**
     * Each EPC is 24 hex characters, which is 12 bytes or 96 bits; the scan test relies on this
     * when it recovers each EPC from a FIELD line with substring(0, 24).
     */
    static final String PLAIN = "3034257BF400B7800004CB2F";
    static final String SECURED = "30340000000000000000AC01";
    static final String FACTORY = "E28068940000500178A3B22C";
    static final String MAGNUS_S3 = "300833B2DDD9014000000403";
    static final String MAGNUS_S2 = "300833B2DDD9014000000401";
    static final String FENIX = "3034F4A85E00000000000F01";
    static final String KINEO = "3034F4A85E00000000000F02";
    static final String TITAN = "3034F4A85E00000000000F03";
    /**
     * ZEROS is 64 hex characters (32 bytes). TO_0X50 is 64 + 64 + 32 = 160 hex characters, which
     * is 80 bytes or 0x50, so whatever follows it in a user bank starts at byte offset 0x50.
     */
    static final String ZEROS = "0000000000000000000000000000000000000000000000000000000000000000";
    static final String TO_0X50 = ZEROS + ZEROS + ZEROS.substring(32);

    /**
     * One simulated tag per entry: its EPC, then bank contents and chip kinds, written one entry
     * per line for ShadowJni.loadTagField. PLAIN's user bank is 12 bytes of text plus
     * ZEROS.substring(24), which is 40 hex characters or 20 bytes, so 32 bytes in all.
     * accessErrors relies on that size. SECURED's reserved bank puts the kill password first and
     * the access password second, as the tagMemory check in passwordsLockAndKill shows.
     */
    static final String[] FIELD = {
        PLAIN + " tid=E2801105200074F2A1B3C4D5 user=48656C6C6F2C2047726F6B21" + ZEROS.substring(24),
        SECURED + " tid=E2801130200012345678ABCD user=" + ZEROS.substring(32) + " reserved=1122334455667788",
        FACTORY + " tid=" + FACTORY,
        // Magnus S3: sensor code reserved word 12, on-chip RSSI word 13 (18), temperature code word 14
        MAGNUS_S3 + " tid=E2824033200000000000AB03 chip=magnus reserved=" + ZEROS.substring(20) + "01230ABC001205DC0000"
            + " user=000000000000000000000000000000000000" + "3E87D0FA1770" + ZEROS.substring(48),
        // Magnus S2: sensor code user word 11 (0x45), on-chip RSSI user word 9 (12)
        MAGNUS_S2 + " tid=E2824022200000000000AB01 chip=magnus user=000000000000000000000000000000000000000C000000450000000000000000",
        // Fenix-Vortex: pressure at user 0x50 (0x001035 / 4096 bar), temperature at 0x56 (480 = 43.5 C)
        FENIX + " chip=fenix user=" + TO_0X50 + "00350010000000E00001" + ZEROS.substring(44),
        // Kineo: X, Y, Z at user 0x50 (16384, -16384, 8192 = 1.0, -1.0, 0.5 g)
        KINEO + " chip=kineo user=" + TO_0X50 + "000000400000" + "00C000000020" + ZEROS.substring(40),
        TITAN + " chip=titan user=" + ZEROS,
    };

    /**
     * Keyed by EPC, so a tag read again replaces its earlier entry and size() counts distinct
     * tags. stops keeps the codes in order, and tests check the last one.
     */
    private final Map<UgiEpc, DetailedPerReadData[]> found = new HashMap<>();
    private final List<Integer> stops = new ArrayList<>();
    private final UgiInventoryDelegate delegate = new Delegate();
    private UgiInventory inventory;

    /**
     * The Delegate is the only link from the inventory back to the test: it writes into the
     * enclosing instance's found and stops, and ignoredTagAndSwappedDelegate subclasses it to add
     * filter and history listeners.
     */
    class Delegate implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryTagFoundListener, UgiInventoryDelegate.InventoryDidStopListener
    {
        @Override
        public void inventoryTagFound(UgiTag tag, DetailedPerReadData[] perReadData)
        {
            found.put(tag.getEpc(), perReadData);
        }

        @Override
        public void inventoryDidStop(int result)
        {
            stops.add(result);
        }
    }

    /**
     * Runs once for the whole class, before the first connect, because connect waits on
     * Host.idleUntil.
     */
    @BeforeClass
    public static void servers() throws Exception
    {
        Host.startServer();
    }

    /** The user grants the permission, the reader connects, and the tag field is this class's */
    @Before
    public void connect() throws Exception
    {
        // Granted before openConnection so that the reader can connect without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ugi.getSingleton().openConnection();
        // The test fails here if the reader has not connected within the limit of 30 passed to
        // Host.idleUntil.
        assertTrue("not connected", Host.idleUntil(() -> Ugi.getSingleton().isConnected(), 30));
        File file = File.createTempFile("tags", ".txt");
        file.deleteOnExit();
        // Files.write writes each FIELD entry on its own line. deleteOnExit removes the file only
        // when the JVM exits, so one file builds up per test.
        Files.write(file.toPath(), Arrays.asList(FIELD));
        ShadowJni.loadTagField(file.getPath());
    }

    /**
     * Starts an inventory and waits until at least expectedTags distinct tags are found. It then
     * lets more than two inventory rounds pass, without asserting on that wait, so extra tags have
     * time to show up. The final assertEquals therefore catches a configuration that lets too many
     * tags through. The inventory is also kept in the field for the helpers below.
     */
    private UgiInventory scan(UgiRfidConfiguration config, int expectedTags)
    {
        inventory = Ugi.getSingleton().startInventory(delegate, config);
        assertTrue("found " + found.keySet(), Host.idleUntil(() -> found.size() >= expectedTags, 10));
        Host.idleUntil(() -> inventory.getNumInventoryRounds() > 2, 10);
        assertEquals(expectedTags, found.size());
        return inventory;
    }

    private static UgiEpc epc(String hex)
    {
        return new UgiEpc(hex);
    }

    /**
     * A null is taken as no answer yet, so every completion must store a non-null value. Failing
     * reads store the result enum, and the Farsens reads store NaN, so that a bad answer fails on
     * its value rather than timing out.
     */
    private static <T> T await(AtomicReference<T> ref)
    {
        assertTrue("no answer", Host.idleUntil(() -> ref.get() != null, 10));
        return ref.get();
    }

    /**
     * The completion stores only the result and drops the tag. call is where the test passes that
     * completion to a specific inventory method.
     */
    private TagAccessReturnValues access(Consumer<TagAccessCompletion> call)
    {
        AtomicReference<TagAccessReturnValues> result = new AtomicReference<>();
        call.accept((tag, r) -> result.set(r));
        return await(result);
    }

    /** Reads n bytes; the data, or the result name when it is not OK */
    private Object read(String epc, MemoryBank bank, int offset, int n, int password)
    {
        AtomicReference<Object> result = new AtomicReference<>();
        // n is passed as both the minimum and the maximum byte count. An OK read stores the byte
        // array and any other result stores the enum itself, so callers either cast to byte[] or
        // compare against a TagAccessReturnValues.
        inventory.readTag(epc(epc), bank, offset, n, n, password, (tag, data, r) -> result.set(r == TagAccessReturnValues.OK ? data : r));
        return await(result);
    }

    private static byte[] hex(String s)
    {
        return Util.stringToByteArray(s);
    }

    // ---- 1. Scan ----

    @Test
    public void scanListsTheFieldPausesResumesAndStops()
    {
        // The minimum and maximum TID byte counts are both 12, and the user byte counts are both
        // 4. That is why plain.getUserBytes below holds only the first four user bytes, not all
        // 32.
        UgiRfidConfiguration config = new UgiRfidConfiguration.Builder(UgiRfidConfiguration.INVENTORY_DISTANCE)
                .withMinTidBytes(12).withMaxTidBytes(12).withMinUserBytes(4).withMaxUserBytes(4).build();
        scan(config, FIELD.length);
        assertTrue(inventory.isScanning());
        for (String line : FIELD)
            assertTrue(line, found.containsKey(epc(line.substring(0, 24))));
        UgiTag plain = inventory.getTagByEpc(epc(PLAIN));
        assertArrayEquals(hex("E2801105200074F2A1B3C4D5"), plain.getTidBytes());
        assertArrayEquals(hex("48656C6C"), plain.getUserBytes());

        inventory.pauseInventory();
        assertTrue(Host.idleUntil(inventory::isPaused, 5));
        assertFalse(inventory.isScanning());
        // A new tag is added while the inventory is paused. idleUntil(() -> false, 1) then just
        // idles for its whole limit, and found must still hold only FIELD.length tags. After
        // resumeInventory the new tag has to appear.
        ShadowJni.addTag("3034257BF400B7800004CB31");
        Host.idleUntil(() -> false, 1);
        assertEquals(FIELD.length, found.size());
        inventory.resumeInventory();
        assertTrue(Host.idleUntil(() -> found.containsKey(epc("3034257BF400B7800004CB31")), 5));
        assertTrue(inventory.isScanning());

        AtomicReference<Boolean> stopped = new AtomicReference<>();
        // The stop completion sets stopped, and the last stop code after a requested stop must be
        // 0.
        inventory.stopInventory(() -> stopped.set(true));
        await(stopped);
        assertEquals(Integer.valueOf(0), stops.get(stops.size() - 1));
        assertNull(Ugi.getSingleton().getActiveInventory());
        assertFalse(inventory.isScanning());
        assertTrue(inventory.getNumInventoryRounds() > 0);
    }

    // ---- 2. Tag access ----

    @Test
    public void readWriteAndProgram()
    {
        scan(UgiRfidConfiguration.INVENTORY_DISTANCE, FIELD.length);
        // A 12-byte read at user offset 0 must give back the whole text stored in PLAIN's user
        // bank.
        assertEquals("Hello, Grok!", new String((byte[]) read(PLAIN, MemoryBank.User, 0, 12, 0)));

        // The offset is in bytes: the two bytes at 6 and 7 are overwritten, so the space and the G
        // become "NO", and the 12-byte read gives "Hello,NOrok!".
        assertEquals(TagAccessReturnValues.OK, access(c -> inventory.writeTag(epc(PLAIN), MemoryBank.User, 6, hex("4E4F"), null, 0, c)));
        assertEquals("Hello,NOrok!", new String((byte[]) read(PLAIN, MemoryBank.User, 0, 12, 0)));

        UgiTag tag = inventory.getTagByEpc(epc(PLAIN));
        UgiEpc newEpc = epc("3034257BF400B78000000001");
        // programTag gives the tag a new EPC. The inventory keeps the same UgiTag object, now
        // found under the new EPC and no longer under the old one, and the simulated field now has
        // the new EPC.
        assertEquals(TagAccessReturnValues.OK, access(c -> inventory.programTag(epc(PLAIN), newEpc, UgiInventory.NO_PASSWORD, c)));
        assertSame(tag, inventory.getTagByEpc(newEpc));
        assertEquals(newEpc, tag.getEpc());
        assertNull(inventory.getTagByEpc(epc(PLAIN)));
        assertTrue(ShadowJni.tagEpcs().contains(newEpc.toString()));
    }

    @Test
    public void passwordsLockAndKill()
    {
        scan(UgiRfidConfiguration.INVENTORY_DISTANCE, FIELD.length);
        UgiEpc secured = epc(SECURED);
        // The stored access password is 0x55667788, so both the read and the password change that
        // use 0x12345678 answer WRONG_PASSWORD.
        assertEquals(TagAccessReturnValues.WRONG_PASSWORD, read(SECURED, MemoryBank.User, 0, 4, 0x12345678));
        assertEquals(TagAccessReturnValues.WRONG_PASSWORD, access(c -> inventory.setTagAccessPassword(secured, 0x12345678, 0x0A0B0C0D, c)));
        assertEquals(TagAccessReturnValues.OK, access(c -> inventory.setTagAccessPassword(secured, 0x55667788, 0x0A0B0C0D, c)));
        assertEquals(TagAccessReturnValues.OK, access(c -> inventory.setTagKillPassword(secured, 0x0A0B0C0D, 0x01020304, c)));
        assertArrayEquals(hex("010203040A0B0C0D"), ShadowJni.tagMemory(SECURED, 0));

        // The lock payload puts a mask field and an action field at the user bank's bit offsets. A
        // user write then needs the access password, as the next two writes show.
        int lockUser = LockUnlockMaskAndAction.MASK_CHANGE_WRITABLE << LockUnlockMaskAndAction.USER_MASK_BIT_OFFSET
                | LockUnlockMaskAndAction.ACTION_WRITE_RESTRICTED << LockUnlockMaskAndAction.USER_ACTION_BIT_OFFSET;
        assertEquals(TagAccessReturnValues.OK, access(c -> inventory.lockUnlockTag(secured, lockUser, 0x0A0B0C0D, c)));
        assertEquals(TagAccessReturnValues.PASSWORD_REQUIRED, access(c -> inventory.writeTag(secured, MemoryBank.User, 0, hex("1234"), null, 0, c)));
        assertEquals(TagAccessReturnValues.OK, access(c -> inventory.writeTag(secured, MemoryBank.User, 0, hex("1234"), null, 0x0A0B0C0D, c)));
        // Setting the mask bit with no action bits turns the write restriction off, so the write
        // at offset 2 goes through with password 0. Together with the earlier write at offset 0,
        // the first four user bytes become 12345678.
        int unlockUser = LockUnlockMaskAndAction.MASK_CHANGE_WRITABLE << LockUnlockMaskAndAction.USER_MASK_BIT_OFFSET;
        assertEquals(TagAccessReturnValues.OK, access(c -> inventory.lockUnlockTag(secured, unlockUser, 0x0A0B0C0D, c)));
        assertEquals(TagAccessReturnValues.OK, access(c -> inventory.writeTag(secured, MemoryBank.User, 2, hex("5678"), null, 0, c)));
        assertArrayEquals(hex("12345678"), (byte[]) read(SECURED, MemoryBank.User, 0, 4, 0));

        // The kill password was changed to 0x01020304 above, so 0x11223344 is refused. Only the
        // kill with the new password removes the tag from the field.
        assertEquals(TagAccessReturnValues.WRONG_PASSWORD, access(c -> inventory.killTag(secured, 0x11223344, c)));
        assertEquals(TagAccessReturnValues.OK, access(c -> inventory.killTag(secured, 0x01020304, c)));
        assertFalse(ShadowJni.tagEpcs().contains(SECURED));
        // Once killed, the tag stays in the inventory but is no longer visible, and reads of it
        // then answer TAG_NOT_FOUND.
        assertTrue("still visible", Host.idleUntil(() -> !inventory.getTagByEpc(secured).isVisible(), 10));
        assertEquals(TagAccessReturnValues.TAG_NOT_FOUND, read(SECURED, MemoryBank.User, 0, 4, 0));
    }

    @Test
    public void customCommandPowerAndBattery()
    {
        scan(UgiRfidConfiguration.INVENTORY_DISTANCE, FIELD.length);
        // Gen2 Read: 0xC2, bank 3 (user), word pointer 0, 2 words
        AtomicReference<byte[]> response = new AtomicReference<>();
        // The response is the first four user bytes, the same text a 4-byte read of PLAIN gives.
        // The completion also checks that the header flag is false and the result is OK before
        // storing the response.
        inventory.customCommandToTag(epc(PLAIN), hex("C2C00080"), 26, 32, 41, 20000, (tag, header, r, result) -> {
            assertFalse(header);
            assertEquals(TagAccessReturnValues.OK, result);
            response.set(r);
        });
        assertEquals("Hell", new String(await(response)));

        AtomicReference<Boolean> changed = new AtomicReference<>();
        // After the change, the configuration reports 22 as the maximum and 15 as the minimum
        // power. The first argument is not checked here.
        inventory.changePower(20.0, 15.0, 22.0, changed::set);
        assertTrue(await(changed));
        assertEquals(22.0, inventory.getRfidConfiguration().getMaxPowerLevel(), 0);
        assertEquals(15.0, inventory.getRfidConfiguration().getMinPowerLevel(), 0);
        // without a completion the change is kept too
        inventory.changePower(18.0, 15.0, 20.0, null);
        // With no completion there is nothing to wait on, so the test polls the configuration
        // until the new maximum of 20 shows up.
        assertTrue(Host.idleUntil(() -> inventory.getRfidConfiguration().getMaxPowerLevel() == 20.0, 5));

        // The three values set here come back through getBatteryInfo as percentRemaining,
        // externalPowerIsConnected and isCharging.
        ShadowJni.setBattery(42, true, true);
        AtomicReference<Ugi.BatteryInfo> battery = new AtomicReference<>();
        inventory.getBatteryInfo(battery::set);
        assertEquals(42, await(battery).percentRemaining);
        assertTrue(battery.get().externalPowerIsConnected);
        assertTrue(battery.get().isCharging);
    }

    @Test
    public void accessErrors()
    {
        scan(UgiRfidConfiguration.INVENTORY_DISTANCE, FIELD.length);
        // The EPC was never in the field, so this read answers TAG_NOT_FOUND.
        assertEquals(TagAccessReturnValues.TAG_NOT_FOUND, read("3034257BF400B7800004CB99", MemoryBank.User, 0, 4, 0));
        // PLAIN's user bank is 32 bytes. A 4-byte read at offset 30 would end at byte 34, and a
        // write at offset 32 starts past the end, so both answer MEMORY_OVERRUN.
        assertEquals(TagAccessReturnValues.MEMORY_OVERRUN, read(PLAIN, MemoryBank.User, 30, 4, 0));
        assertEquals(TagAccessReturnValues.MEMORY_OVERRUN, access(c -> inventory.writeTag(epc(PLAIN), MemoryBank.User, 32, hex("0000"), null, 0, c)));
        // The code's own argument checks
        assertEquals(TagAccessReturnValues.GENERAL_ERROR, access(c -> inventory.writeTag(epc(PLAIN), MemoryBank.User, 0, null, null, 0, c)));
        // A null data array is reported through the completion as GENERAL_ERROR, while a 2-byte
        // EPC passed to programTag throws IllegalArgumentException at once.
        assertThrows(IllegalArgumentException.class, () -> inventory.programTag(epc(PLAIN), epc("3034"), 0, null));
        // A power change out of the reader's limits fails and keeps the configuration
        AtomicReference<Boolean> changed = new AtomicReference<>();
        // A minimum of 5 is outside the reader's limits, so the completion gets false and the
        // maximum stays at INVENTORY_DISTANCE's value.
        inventory.changePower(20.0, 5.0, 22.0, changed::set);
        assertFalse(await(changed));
        assertEquals(UgiRfidConfiguration.INVENTORY_DISTANCE.getMaxPowerLevel(), inventory.getRfidConfiguration().getMaxPowerLevel(), 0);

        // After stopping, pausing throws IllegalStateException while a read does not throw: it
        // answers INVENTORY_STOPPED.
        UgiInventory stopped = inventory;
        stopped.stopInventory();
        Host.idleUntil(() -> Ugi.getSingleton().getActiveInventory() == null, 5);
        assertThrows(IllegalStateException.class, stopped::pauseInventory);
        assertEquals(TagAccessReturnValues.INVENTORY_STOPPED, read(PLAIN, MemoryBank.User, 0, 4, 0));
    }

    /** A tag that the delegate's filter ignores can still be programmed; history calls after resuming with a delegate that has no history listener throw nothing. */
    @Test
    public void ignoredTagAndSwappedDelegate()
    {
        // A one-element array, so the anonymous delegate below can count history intervals in a
        // local it cannot reassign.
        int[] intervals = { 0 };
        // A local abstract class, so one anonymous instance can be both a Delegate and a filter
        // and history listener.
        abstract class Filtering extends Delegate implements UgiInventoryDelegate.InventoryFilterListener, UgiInventoryDelegate.InventoryHistoryIntervalListener { }
        inventory = Ugi.getSingleton().startInventory(new Filtering() {
            @Override
            public boolean inventoryFilter(UgiEpc epc)
            {
                // Returning true for PLAIN keeps it out of the results, which is why the wait
                // below expects FIELD.length - 1 tags and getTagByEpc(PLAIN) is null.
                return epc.equals(epc(PLAIN));
            }

            @Override
            public void inventoryHistoryInterval()
            {
                intervals[0]++;
            }
        }, UgiRfidConfiguration.INVENTORY_DISTANCE);
        assertTrue(Host.idleUntil(() -> found.size() == FIELD.length - 1 && intervals[0] > 0, 10));
        assertNull(inventory.getTagByEpc(epc(PLAIN)));
        // A tag the filter dropped can still be programmed.
        assertEquals(TagAccessReturnValues.OK, access(c -> inventory.programTag(epc(PLAIN), epc("3034257BF400B78000000001"), UgiInventory.NO_PASSWORD, c)));

        inventory.pauseInventory();
        assertTrue(Host.idleUntil(inventory::isPaused, 5));
        // Resumes with the plain Delegate, which has no history listener. The two-unit idle lets
        // rounds run before the test checks that scanning continues and that no log entry carries
        // a throwable.
        inventory.resumeInventory(delegate);
        Host.idleUntil(() -> false, 2);
        assertTrue(inventory.isScanning());
        // each callback that fails is logged
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.throwable != null));
    }

    // ---- 3. RFMicron Magnus ----

    @Test
    public void magnusSensorCodeOnChipRssiAndTemperature()
    {
        // Only the S3 answers the on-chip RSSI select (18 >= 15); read 1 sensor code, read 2 RSSI
        scan(UgiRfMicron.configToReadMagnusSensorValue(UgiRfidConfiguration.INVENTORY_DISTANCE, UgiRfMicron.MagnusModels.Model403,
                UgiRfMicron.RssiLimitTypes.GreaterThanOrEqual, 15), 1);
        // [0] is the first read in the per-read array. The sensor code and the on-chip RSSI both
        // come from that one read.
        DetailedPerReadData read = found.get(epc(MAGNUS_S3))[0];
        assertEquals(0x0ABC, UgiRfMicron.getMagnusSensorCode(read));
        assertEquals(18, UgiRfMicron.getMagnusOnChipRssi(read));
        inventory.stopInventory();
        Host.idleUntil(() -> Ugi.getSingleton().getActiveInventory() == null, 5);

        // Model 401 without an RSSI limit: no select, sensor code from user word 11
        found.clear();
        // With no RSSI limit, every tag in the field is found, so the scan expects FIELD.length.
        scan(UgiRfMicron.configToReadMagnusSensorValue(UgiRfidConfiguration.INVENTORY_DISTANCE, UgiRfMicron.MagnusModels.Model401,
                UgiRfMicron.RssiLimitTypes.None, 0), FIELD.length);
        assertEquals(0x45, UgiRfMicron.getMagnusSensorCode(found.get(epc(MAGNUS_S2))[0]));
        inventory.stopInventory();
        Host.idleUntil(() -> Ugi.getSingleton().getActiveInventory() == null, 5);

        found.clear();
        scan(UgiRfMicron.configToReadMagnusTemperature(UgiRfidConfiguration.INVENTORY_DISTANCE), FIELD.length);
        UgiTag tag = inventory.getTagByEpc(epc(MAGNUS_S3));
        // The temperature needs both the UgiTag and the per-read data. The 0.001 tolerance allows
        // for floating-point rounding.
        assertEquals(45.0, UgiRfMicron.getMagnusTemperature(tag, found.get(epc(MAGNUS_S3))[0]), 0.001);
    }

    // ---- 4. Farsens ----

    @Test
    public void farsensSensorsAndRelay()
    {
        scan(UgiRfidConfiguration.INVENTORY_DISTANCE, FIELD.length);
        AtomicReference<Float> value = new AtomicReference<>();
        // Anything but OK is stored as NaN, so await gets a non-null value and the assert fails on
        // the number instead of timing out.
        UgiFarsens.readFenixVortexTemperature(inventory.getTagByEpc(epc(FENIX)), null, (r, t) -> value.set(r == TagAccessReturnValues.OK ? t : Float.NaN));
        assertEquals(43.5f, await(value), 0.01f);
        value.set(null);
        UgiFarsens.readFenixVortexPressure(inventory.getTagByEpc(epc(FENIX)), null, (r, p) -> value.set(r == TagAccessReturnValues.OK ? p : Float.NaN));
        // 0x1035 is 4149, and 4149 / 4096 is about 1.0129.
        assertEquals(0x1035 / 4096.0, await(value), 0.001);

        AtomicReference<float[]> xyz = new AtomicReference<>();
        // The result's ordinal goes into slot 0 so that one array assert checks the result and all
        // three axes; the test expects 0 there.
        UgiFarsens.readKineo(inventory.getTagByEpc(epc(KINEO)), null, (r, x, y, z) -> xyz.set(new float[] { r.ordinal(), x, y, z }));
        assertArrayEquals(new float[] { 0, 1.0f, -1.0f, 0.5f }, await(xyz), 0.001f);

        UgiTag titan = inventory.getTagByEpc(epc(TITAN));
        AtomicReference<String> relay = new AtomicReference<>();
        // The result, usable and position1 are joined into one string. After writeTitan(false) the
        // same read must show position1 as false.
        UgiFarsens.readTitan(titan, null, (r, usable, position1) -> relay.set(r + " " + usable + " " + position1));
        assertEquals("OK true true", await(relay));
        AtomicReference<TagAccessReturnValues> written = new AtomicReference<>();
        UgiFarsens.writeTitan(titan, false, null, written::set);
        assertEquals(TagAccessReturnValues.OK, await(written));
        relay.set(null);
        UgiFarsens.readTitan(titan, null, (r, usable, position1) -> relay.set(r + " " + usable + " " + position1));
        assertEquals("OK true false", await(relay));
    }

    // ---- 5. EPC utilities ----

    @Test
    public void epcUtilities()
    {
        // The raw tag URI is "urn:epc:raw:96.x" followed by the 96-bit EPC in hex.
        assertEquals("urn:epc:raw:96.x" + PLAIN, epc(PLAIN).toTagURI());
        // Each no-argument UgiEpc is a NordaLio EPC, and two of them are not equal to each other.
        UgiEpc own = new UgiEpc();
        assertTrue(own.isNordaLioEpc());
        assertNotEquals(own, new UgiEpc());
        assertFalse(epc(PLAIN).isNordaLioEpc());
        // FACTORY's EPC equals its TID, and the SDK reports it as unprogrammed and names its
        // manufacturer.
        assertEquals("NXP Semiconductors", epc(FACTORY).getManufacturerNameIfUnprogrammed());
        assertTrue(epc(FACTORY).isUnprogrammedEpc());
        assertFalse(epc(PLAIN).isUnprogrammedEpc());
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void epcParsingAndEquality()
    {
        // Lower-case hex parses to the same EPC, and toString gives it back in upper case.
        UgiEpc parsed = epc("3034257bf400b7800004cb2f");
        byte[] raw = hex(PLAIN);
        UgiEpc fromBytes = new UgiEpc(raw);
        // The byte array is changed after the UgiEpc is built, yet the two EPCs must still be
        // equal, so the test expects UgiEpc not to share the caller's array.
        raw[0] = 0;
        assertEquals(fromBytes, parsed);
        assertEquals(fromBytes.hashCode(), parsed.hashCode());
        assertEquals(PLAIN, parsed.toString());
        // 22 hex characters make an 11-byte EPC, which must not equal the 12-byte one.
        assertNotEquals(parsed, epc(PLAIN.substring(0, 22)));
        assertThrows(IllegalArgumentException.class, () -> new UgiEpc(new byte[UgiEpc.MAX_EPC_LENGTH + 1]));
    }

    /**
     * The select skips the 32 bits of StoredCRC and PC, so the 4-byte mask is compared with the
     * first four EPC bytes. Only FENIX, KINEO and TITAN begin with 3034F4A8, which is why exactly
     * 3 tags are expected.
     */
    @Test
    public void selectMaskWithoutBitLengthSelectsByTheWholeMask()
    {
        // EPC bank: StoredCRC and PC take the first 32 bits
        scan(new UgiRfidConfiguration.Builder(UgiRfidConfiguration.INVENTORY_DISTANCE)
                .withSelectBank(MemoryBank.Epc).withSelectOffset(32).withSelectMask(hex("3034F4A8")).build(), 3);
        assertTrue(found.keySet().containsAll(Arrays.asList(epc(FENIX), epc(KINEO), epc(TITAN))));
    }

    @Test
    public void lostConnectionKeepsTheInventoryUntilStopped()
    {
        scan(UgiRfidConfiguration.INVENTORY_DISTANCE, FIELD.length);
        // After unplugging, the delegate gets LOST_CONNECTION, but the inventory stays active
        // until stopInventory is called.
        ShadowJni.unplug();
        assertTrue(Host.idleUntil(() -> stops.contains(UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_LOST_CONNECTION), 10));
        assertSame(inventory, Ugi.getSingleton().getActiveInventory());
        AtomicReference<Boolean> stopped = new AtomicReference<>();
        inventory.stopInventory(() -> stopped.set(true));
        // Checked without await: the test expects the stop completion to have run before
        // stopInventory returns, and after it the last stop code is 0.
        assertEquals(Boolean.TRUE, stopped.get());
        assertNull(Ugi.getSingleton().getActiveInventory());
        assertEquals(Integer.valueOf(0), stops.get(stops.size() - 1));
    }
}
