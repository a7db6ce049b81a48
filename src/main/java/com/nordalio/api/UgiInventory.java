/*
 * Drives one RFID inventory session that runs in native code through Jni: starting, pausing,
 * resuming and stopping it, and turning native callbacks into a map of tags keyed by EPC plus
 * events for a delegate. setDelegate caches which listener interfaces the delegate implements, and
 * the callbacks check those flags before casting. Tag-discovery and tag-access callbacks act only
 * while this object is the Ugi's active inventory. Tag operations (write, lock, kill, read, custom
 * command, EPC programming) pass the native handle and this object to Jni. They park their
 * completion in static maps keyed by EPC, and the matching callback removes and runs it. Start,
 * stop, pause and resume, and most state callbacks, end by telling the Ugi that inventory state
 * changed.
 */
package com.nordalio.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

//each UgiInventory contains a list of the tags that it was responsible for receiving reads for

public class UgiInventory {

	/**
	 * The owning reader; whether this object is its active inventory decides if calls are allowed
	 * and if most callbacks still act.
	 */
	private final Ugi ugi;
	private UgiInventoryDelegate delegate;
	/**
	 * Each respondsTo flag records whether the current delegate implements the matching listener
	 * interface; setDelegate recomputes them all, and every delegate call checks its flag first.
	 */
	private boolean respondsToDidStart;
	private boolean respondsToDidStop;
	private boolean respondsToFilter;
	private boolean respondsToFilterLowLevel;
	private boolean respondsToHistoryInterval;
	private boolean respondsToTagChanged;
	private boolean respondsToTagFound;
	private boolean respondsToTagSubsequentFinds;
	/**
	 * Tags this inventory accepted, keyed by EPC; filled and updated by
	 * inventoryTagChangedCallback and re-keyed when a tag's EPC is programmed.
	 */
	private Map<UgiEpc, UgiTag> tagsByEpc;
	private Set<UgiEpc> ignoredEpcs; //EPCs that the delegate's filter said to ignore
	/**
	 * Native inventory handle returned by Jni.InventoryStart; 0 means none was started or it was
	 * released through clearInventoryData.
	 */
	private long inventoryData;
	/**
	 * Round count captured at release, so getNumInventoryRounds still answers once inventoryData
	 * is 0.
	 */
	private int numInventoryRoundsWhenReleased;
	private UgiRfidConfiguration configuration;
	/**
	 * Set only when Jni.InventoryStop reports that the stop will finish later;
	 * inventoryStateCallback runs and clears it when the stop is reported.
	 */
	private StopInventoryCompletion stopInventoryCompletion;
	/**
	 * These three maps are static, so all inventories share them: one pending completion per EPC,
	 * and a second request for the same EPC replaces the first before its callback arrives.
	 */
	private static HashMap<UgiEpc, TagAccessCompletion> accessTagCompletions = new HashMap<UgiEpc, TagAccessCompletion>();
	private static HashMap<UgiEpc, TagReadCompletion> readTagCompletions = new HashMap<UgiEpc, TagReadCompletion>();
	private static HashMap<UgiEpc, TagCustomCommandCompletion> customCommandCompletions = new HashMap<UgiEpc, TagCustomCommandCompletion>();

	/**
	 * Single static slot: calling changePower again before its callback replaces the earlier
	 * completion.
	 */
	private static ChangePowerCompletion changePowerCompletion;
	/**
	 * Password value the shorter readTag overload passes.
	 */
	public static final int NO_PASSWORD = 0;
	
	/**
	 * Saves the round count before zeroing the handle, so getNumInventoryRounds switches to this
	 * snapshot instead of asking native code.
	 */
	void clearInventoryData(int numInventoryRounds) {
		numInventoryRoundsWhenReleased = numInventoryRounds;
		inventoryData = 0;
	}

	//no mutator other than directly from constructor
	private final Date startTime; 
	
	public UgiInventoryDelegate getDelegate() { return delegate; }
	public UgiRfidConfiguration getRfidConfiguration() { return configuration; }
	public Date getStartTime() { return startTime; }
	
	/**
	 * Records the start time at construction; no native inventory exists until startInventory is
	 * called.
	 */
	UgiInventory(Ugi ugi, UgiRfidConfiguration configuration, UgiInventoryDelegate delegate) {
		tagsByEpc = new HashMap<UgiEpc, UgiTag>();
		ignoredEpcs = new HashSet<UgiEpc>();
		this.ugi = ugi;
		this.configuration = configuration;
		startTime = new Date();
		setDelegate(delegate);
	}
	
	public UgiTag getTagByEpc(UgiEpc epc) {
		return tagsByEpc.get(epc);
	}

	/**
	 * Returns a new list on each call, so callers may change it; its order follows HashMap
	 * iteration.
	 */
	public List<UgiTag> getTags() {
		return new ArrayList<>(tagsByEpc.values());
	}
	
	/**
	 * Returns false for any inventory that is no longer the Ugi's active one, whatever the native
	 * state.
	 */
	public boolean isPaused() {
		return (this == ugi.getActiveInventory() && Jni.InventoryIsStoppedTemporarily(inventoryData));
	}

	/**
	 * Same active-inventory check as isPaused; the native running query itself takes no handle.
	 */
	public boolean isScanning() {
		return (this == ugi.getActiveInventory() && Jni.InventoryGetIsRunning());
	}

	/**
	 * Reads live from native code while a handle exists; after release it returns the saved value,
	 * e.g. 42 rounds at release keeps reporting 42.
	 */
	public int getNumInventoryRounds() {
		return (inventoryData != 0? Jni.InventoryGetNumberOfInventoryCycles(inventoryData) : numInventoryRoundsWhenReleased);
	}
	
	/**
	 * A null delegate fails every instanceof test, so all flags become false and no listener is
	 * called.
	 */
	public void setDelegate(UgiInventoryDelegate delegate) {
		this.delegate = delegate;
		respondsToDidStart = (delegate instanceof UgiInventoryDelegate.InventoryDidStartListener);
		respondsToDidStop = (delegate instanceof UgiInventoryDelegate.InventoryDidStopListener);
		respondsToFilter = (delegate instanceof UgiInventoryDelegate.InventoryFilterListener);
		respondsToFilterLowLevel = (delegate instanceof UgiInventoryDelegate.InventoryFilterLowLevelListener);
		respondsToTagChanged = (delegate instanceof UgiInventoryDelegate.InventoryTagChangedListener);
		respondsToHistoryInterval = (delegate instanceof UgiInventoryDelegate.InventoryHistoryIntervalListener);
		respondsToTagFound = (delegate instanceof UgiInventoryDelegate.InventoryTagFoundListener);
		respondsToTagSubsequentFinds = (delegate instanceof UgiInventoryDelegate.InventoryTagSubsequentFindsListener);
	}
	
	/**
	 * Converts the EPC list to byte arrays for native code, where epcsAreIgnoreList says whether
	 * they are a list to ignore; a null or empty list sends null. The state-changed notification
	 * goes out whether or not the start succeeded.
	 */
	boolean startInventory(List<UgiEpc> epcs, boolean epcsAreIgnoreList) {

		int numEpcs = (epcs != null? epcs.size() : 0);
		
		// Bit 0x2000 of Ugi.loggingStatus turns on inventory logging throughout this class; 0x4000
		// adds logs for plain tag changes.
		if ((Ugi.loggingStatus & 0x2000) != 0) {
			Ugi.log("INVENTORY: startInventory: " + numEpcs + " epcs");
		}

		byte epcsArray[][] = null;
		
		if (numEpcs != 0) {
			epcsArray = new byte[numEpcs][];
			for (int i = 0; i < epcs.size(); i++) {
				UgiEpc epc = epcs.get(i);
				epcsArray[i] = epc.toBytes();
			}
		} //otherwise leave epcsArray null, no EPCs

		boolean result = false;
		// The handle is assigned even when it is 0, so a failed start leaves inventoryData at 0
		// and returns false.
		if ((inventoryData = Jni.InventoryStart(epcsArray, epcsAreIgnoreList, configuration, respondsToFilterLowLevel, respondsToHistoryInterval, this)) != 0) {
			result = true;
		}
		
		sendInventoryStateChangedNotification();
		
		return result;
	}
	
	private void sendStopToDelegate(int completedResult) {
		if (respondsToDidStop) {
			((UgiInventoryDelegate.InventoryDidStopListener)delegate).inventoryDidStop(completedResult);
		}
	}
	
	private void sendInventoryStateChangedNotification() {
		ugi.sendInventoryStateChanged();
	}

	/**
	 * Requires the active inventory. If native stop returns true, the stop finishes later and
	 * inventoryStateCallback clears the active inventory, tells the delegate and runs the held
	 * completion. If it returns false, all of that happens here at once with a completed-OK
	 * result.
	 */
	public void stopInventory(StopInventoryCompletion completion) {
		
		if (this != ugi.getActiveInventory()) {
			throw new IllegalStateException("stopInventory() called when not the active inventory");
		}
		
		if ((Ugi.loggingStatus & 0x2000) != 0) {
			Ugi.log("INVENTORY: stopInventory");
		}
		
		if (Jni.InventoryStop(inventoryData)) {
			stopInventoryCompletion = completion;
		}
		else {
			ugi.clearActiveInventory();
			sendStopToDelegate(UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK);
			if (completion != null) {
				completion.exec();
			}
		}
		sendInventoryStateChangedNotification();
	}
	
	public void stopInventory() {
		stopInventory(null);
	}
	
	/**
	 * Stops native inventory temporarily; it stays the active inventory, because
	 * inventoryStateCallback keeps it active when an OK stop is flagged as temporary.
	 */
	public void pauseInventory() {
		if (this != ugi.getActiveInventory()) {
			throw new IllegalStateException("pauseInventory() called when not the active inventory");
		}

		if ((Ugi.loggingStatus & 0x2000) != 0) {
			Ugi.log("INVENTORY: pauseInventory");
		}
		
		Jni.InventoryStopTemporarily(inventoryData);
		sendInventoryStateChangedNotification();
	}
	
	public void resumeInventory() {
		resumeInventory((UgiRfidConfiguration)null);
	}
	
	/**
	 * The delegate is swapped before resumeInventory(configuration) checks for the active
	 * inventory, so it changes even if that check then throws.
	 */
	public void resumeInventory(UgiInventoryDelegate newDelegate) {
		setDelegate(newDelegate);
		resumeInventory((UgiRfidConfiguration)null);
	}

	/**
	 * A null configuration is passed straight to native code, as the overloads without one do.
	 */
	public void resumeInventory(UgiRfidConfiguration configuration) {
		if (this != ugi.getActiveInventory()) {
			throw new IllegalStateException("resumeInventory() called when not the active inventory");
		}
		Jni.InventoryRestartAfterTemporarilyStop(inventoryData, configuration);
		sendInventoryStateChangedNotification();
	}
	
	public void resumeInventory(UgiInventoryDelegate newDelegate, UgiRfidConfiguration configuration) {
		setDelegate(newDelegate);
		resumeInventory(configuration);
	}
	
// Callbacks from JNI-------------------------------------------------------------------------
	
	void inventoryHistoryCallback(int numCurrentlyVisibleTags) {
		// The native side is only asked for these callbacks when respondsToHistoryInterval was true
		// at start, but a delegate swapped on resume may not implement the history listener.
		if (this == ugi.getActiveInventory() && respondsToHistoryInterval) {
			((UgiInventoryDelegate.InventoryHistoryIntervalListener)delegate).inventoryHistoryInterval();
		}
	}
	
	/**
	 * For a stop, the result decides the active inventory. OK and not temporary clears it, and OK
	 * and temporary (a pause) keeps it. Lost connection keeps it but returns early if this is no
	 * longer active, and any other result clears it. The delegate hears the stop before a held
	 * stopInventory completion runs.
	 */
	void inventoryStateCallback(boolean starting, int completedResult, boolean stoppedTemporarily) {
		if (starting) {
			if ((Ugi.loggingStatus & 0x2000) != 0) {
				Ugi.log("INVENTORY: reader started inventory");
			}
				
			if (respondsToDidStart) {
				((UgiInventoryDelegate.InventoryDidStartListener)delegate).inventoryDidStart();
			}
		}
		else {
			if ((Ugi.loggingStatus & 0x2000) != 0) {
				Ugi.log("INVENTORY: reader stopped inventory");
			}
				
			if (completedResult == UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK) {
				if (!stoppedTemporarily) {
					ugi.clearActiveInventory();
				}
			}
			else if (completedResult == UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_LOST_CONNECTION) {
				if (this != ugi.getActiveInventory()) {
					// This early return also skips the state-changed notification at the end.
					return; //no longer the active inventory, so no "stopped" callback is sent
				}
			}
			else {
				ugi.clearActiveInventory();
			}
				
			sendStopToDelegate(completedResult);
			
			if (stopInventoryCompletion != null) {
				stopInventoryCompletion.exec();
				// Cleared after running, so the completion fires once per stop request.
				stopInventoryCompletion = null;
			}
		}

		sendInventoryStateChangedNotification();
	}
	
	/**
	 * Returns true to have the read ignored; false when this is not the active inventory or the
	 * delegate lacks the low-level filter.
	 */
	boolean inventoryFilterLowLevelCallback(byte[] epc) {
		boolean ignore = false;
		
		if (this == ugi.getActiveInventory()) {
			if (respondsToFilterLowLevel) {
				ignore = ((UgiInventoryDelegate.InventoryFilterLowLevelListener)delegate).inventoryFilterLowLevel(epc);
			}
		}
		
		return ignore;
	}
	
	/**
	 * For the active inventory, EPCs already in ignoredEpcs are dropped without asking the filter
	 * again, and a known tag is updated. An unknown tag is created only when the delegate has no
	 * filter or its filter returns false; otherwise the EPC joins ignoredEpcs. Delegate events
	 * then follow only for a kept tag: found on the first read, subsequent finds for later reads
	 * with a non-zero count, and changed when visibility flips.
	 */
	void inventoryTagChangedCallback(boolean firstRead, boolean visibilityChanged, int numReads, byte[] rawEpc, byte[] tid, byte[] user, 
									byte[] reserved, long firstReadTime, int totalReads, long mostRecentRead, double mostRecentRssiI, double mostRecentRssiQ, 
									boolean isVisible, int[] readHistory, DetailedPerReadData[] detailedPerReadData) {
		if (this == ugi.getActiveInventory()) {
			UgiEpc epc = new UgiEpc(rawEpc);
			
			if (!ignoredEpcs.contains(epc)) {
				UgiTag tag = tagsByEpc.get(epc);
				
				if (tag != null) {
					tag.update(tid, user, reserved, isVisible, totalReads, mostRecentRead, mostRecentRssiI, mostRecentRssiQ, readHistory);
				}
				else if (!(respondsToFilter && ((UgiInventoryDelegate.InventoryFilterListener)delegate).inventoryFilter(epc))) {
					// The constructor gets the first-read time; update then applies the current
					// read state.
					tag = new UgiTag(this, epc, tid, user, reserved, firstReadTime);
					tag.update(tid, user, reserved, isVisible, totalReads, mostRecentRead, mostRecentRssiI, mostRecentRssiQ, readHistory);
					tagsByEpc.put(epc, tag);
				}
				else {
					ignoredEpcs.add(epc);
				}

				// Tag is null here only when the filter has just rejected this EPC.
				if (tag != null) {
					if ((Ugi.loggingStatus & 0x2000) != 0) {
						if (firstRead) {
							Ugi.log("INVENTORY: first read: " + tag);
						}
						else if (visibilityChanged) {
							if (tag.getTagReadState().isVisible()) {
								Ugi.log("INVENTORY: visible again: " + tag);
							}
							else {
								Ugi.log("INVENTORY: no longer visible: " + tag);
							}
						}
						else if ((Ugi.loggingStatus & 0x4000) != 0) {
							Ugi.log("INVENTORY: tag changed, " + numReads + " finds: " + tag);
						}
					}
					
					if (respondsToTagFound && firstRead) {
						((UgiInventoryDelegate.InventoryTagFoundListener)delegate).inventoryTagFound(tag, detailedPerReadData);
					}

					// A later callback with numReads of 0 sends no subsequent-finds event.
					if (respondsToTagSubsequentFinds && !firstRead && numReads != 0) {
						((UgiInventoryDelegate.InventoryTagSubsequentFindsListener)delegate).inventoryTagSubsequentFinds(tag, numReads, detailedPerReadData);
					}
					
					if (respondsToTagChanged && visibilityChanged) {
						((UgiInventoryDelegate.InventoryTagChangedListener)delegate).inventoryTagChanged(tag, firstRead);
					}
				}
			}
		}
	}
	
	/**
	 * The tag comes from this inventory's map and is null when the EPC was never recorded there.
	 */
	public interface TagAccessCompletion {
		public void exec(UgiTag tag, TagAccessReturnValues result);
	}
	
	/**
	 * Mask and action fields are two bits wide, since offsets step by 2 and values run 0 to 3;
	 * e.g. (3 << EPC_MASK_BIT_OFFSET) | (3 << EPC_ACTION_BIT_OFFSET) gives 49152 + 48 = 49200.
	 */
	public static class LockUnlockMaskAndAction {
		public static final int MASK_CHANGE_NONE = 0;
		public static final int MASK_CHANGE_PERMALOCK = 1;
		public static final int MASK_CHANGE_WRITABLE = 2;
		public static final int MASK_CHANGE_WRITABLE_AND_PERMALOCK = 3;

		public static final int ACTION_WRITABLE = 0;
		public static final int ACTION_PERMANENTLY_WRITABLE = 1;
		public static final int ACTION_WRITE_RESTRICTED = 2;
		public static final int ACTION_PERMANENTLY_NOT_WRITABLE = 3;

		public static final int USER_MASK_BIT_OFFSET = 10;
		public static final int TID_MASK_BIT_OFFSET = 12;
		public static final int EPC_MASK_BIT_OFFSET = 14;
		public static final int ACCESS_PASSWORD_MASK_BIT_OFFSET = 16;
		public static final int KILL_PASSWORD_MASK_BIT_OFFSET = 18;

		public static final int USER_ACTION_BIT_OFFSET = 0;
		public static final int TID_ACTION_BIT_OFFSET = 2;
		public static final int EPC_ACTION_BIT_OFFSET = 4;
		public static final int ACCESS_PASSWORD_ACTION_BIT_OFFSET = 6;
		public static final int KILL_PASSWORD_ACTION_BIT_OFFSET = 8;
	}
	
	// User Data
	public void writeTag(UgiEpc epc, UgiRfidConfiguration.MemoryBank memoryBank, int offset, byte[] data, byte[] previousData, int password, TagAccessCompletion completion) {
		// Null data fails at once: the completion gets a null tag and GENERAL_ERROR, and nothing
		// is sent to native code or stored.
		if (data == null) {
			Ugi.log("ERROR: null data passed to writeTag");
			if (completion != null) {
				completion.exec(null, TagAccessReturnValues.GENERAL_ERROR);
			}
		}
		else {
			if ((Ugi.loggingStatus & 0x2000) != 0) {
				Ugi.log("INVENTORY: writing tag: " + epc + ", memory bank: " + memoryBank + ", offset: " + offset + ", bytes: " + Util.byteArrayToString(data));
			}

			if (previousData != null) {
				if (previousData.length != data.length) {
					Ugi.log("ERROR: writeTag called with previousData.length != data.length");
				}
				previousData = null;
			}
			
			// Stored under the EPC before the native call, because the completion is later looked
			// up by that EPC.
			if (completion != null) {
				accessTagCompletions.put(epc, completion);
			}
			Jni.InventoryWriteTag(inventoryData, epc.toBytes(), memoryBank.getInternalCode(), offset, data, previousData, password, this);
		}
	}
	
	/**
	 * newPassword is split big-endian, e.g. 0x12345678 becomes bytes 0x12, 0x34, 0x56, 0x78. It is
	 * written at offset 4 of the Reserved bank, after the four bytes setTagKillPassword writes at
	 * offset 0, and currentPassword authorizes the write.
	 */
	public void setTagAccessPassword(UgiEpc epc, int currentPassword, int newPassword, TagAccessCompletion completion) {
		byte data[] = { (byte)(newPassword >> 24), (byte)(newPassword >> 16), (byte)(newPassword >> 8), (byte)(newPassword) };
		writeTag(epc, UgiRfidConfiguration.MemoryBank.Reserved, 4, data, null, currentPassword, completion);
	}

	/**
	 * Same packing as setTagAccessPassword, written at offset 0 of the Reserved bank.
	 */
	public void setTagKillPassword(UgiEpc epc, int currentPassword, int killPassword, TagAccessCompletion completion) {
		byte data[] = { (byte)(killPassword >> 24), (byte)(killPassword >> 16), (byte)(killPassword >> 8), (byte)(killPassword) };
		writeTag(epc, UgiRfidConfiguration.MemoryBank.Reserved, 0, data, null, currentPassword, completion);
	}
	
	// Locking / Unlocking
	public void lockUnlockTag(UgiEpc epc, int maskAndAction, int password, TagAccessCompletion completion) {
		if ((Ugi.loggingStatus & 0x2000) != 0) {
			Ugi.log("INVENTORY: locking/unlocking tag: " + epc + ", maskAndAction: " + maskAndAction);
		}

		// Shares accessTagCompletions with writeTag, killTag and programTag, so only one of these
		// completions can be pending per EPC.
		if (completion != null) {
			accessTagCompletions.put(epc, completion);
		}
		Jni.InventoryLockUnlockTag(inventoryData, epc.toBytes(), maskAndAction, password, this);
	}
	
	// Killing
	public void killTag(UgiEpc epc, int password, TagAccessCompletion completion) {
		if ((Ugi.loggingStatus & 0x2000) != 0) {
			Ugi.log("INVENTORY: kill tag: " + epc);
		}

		if (completion != null) {
			accessTagCompletions.put(epc, completion);
		}
		Jni.InventoryKillTag(inventoryData, epc.toBytes(), password, this);
	}
	
	// Read a chunk of data in a tag
	public interface TagReadCompletion {
		public void exec(UgiTag tag, byte[] data, TagAccessReturnValues result);
	}
	
	/**
	 * Uses NO_PASSWORD; the full overload does the work.
	 */
	public void readTag(UgiEpc epc, UgiRfidConfiguration.MemoryBank memoryBank, int offset, int minNumBytes, int maxNumBytes, TagReadCompletion completion) {
		readTag(epc, memoryBank, offset, minNumBytes, maxNumBytes, NO_PASSWORD, completion);
	}
	
	public void readTag(UgiEpc epc, UgiRfidConfiguration.MemoryBank memoryBank, int offset, int minNumBytes, int maxNumBytes, int password, TagReadCompletion completion) {
		if ((Ugi.loggingStatus & 0x2000) != 0) {
			Ugi.log("INVENTORY: reading tag: " + epc + ", memoryBank: " + memoryBank + ", offset: " + offset + ", numBytes: " + minNumBytes+"-"+maxNumBytes);
		}
		// Stored even when null, which replaces any pending read completion for this EPC; the
		// callback then runs nothing.
		readTagCompletions.put(epc, completion);
		Jni.InventoryReadTag(inventoryData, epc.toBytes(), memoryBank.getInternalCode(), offset, minNumBytes, maxNumBytes, password, this);
	}

	/**
	 * resultInt indexes TABLE, so it must be 0 to 7; e.g. 1 gives WRONG_PASSWORD. The completion
	 * runs only while this is the active inventory; otherwise it stays in the shared map.
	 */
	void inventoryTagAccessedCallback(byte[] rawEpc, int resultInt) {
		
		TagAccessReturnValues result = TagAccessReturnValues.TABLE[resultInt];
		
		if (this == ugi.getActiveInventory()) {
			UgiEpc epc = new UgiEpc(rawEpc);
			UgiTag tag = tagsByEpc.get(epc);
			
			if (result == TagAccessReturnValues.OK) {
				if ((Ugi.loggingStatus & 0x2000) != 0) {
					Ugi.log("INVENTORY: tag written successfully: " + tag);
				}
			}
			else {
				if ((Ugi.loggingStatus & 0x2000) != 0) {
					Ugi.log("INVENTORY: tag writing failed: " + tag);
				}
			}
			callAccessCompletion(epc, tag, result);
		}
	}
	
	/**
	 * Unlike the access callback, this runs whether or not this is the active inventory, and it
	 * removes the completion so it runs once.
	 */
	void inventoryTagReadCallback(byte[] rawEpc, byte[] data, int resultInt) {
		
		TagAccessReturnValues result = TagAccessReturnValues.TABLE[resultInt];
		
		UgiEpc epc = new UgiEpc(rawEpc);
		UgiTag tag = tagsByEpc.get(epc);
		
		if (result == TagAccessReturnValues.OK) {
			if ((Ugi.loggingStatus & 0x2000) != 0) {
				Ugi.log("INVENTORY: tag read successfully: " + tag);
			}
		}
		else {
			if ((Ugi.loggingStatus & 0x2000) != 0) {
				Ugi.log("INVENTORY: tag read failed: " + tag);
			}
		}
		TagReadCompletion completion = readTagCompletions.remove(epc);
		if (completion != null) {
			completion.exec(tag, data, result);
		}
	}

	public interface TagCustomCommandCompletion {
		public void exec(UgiTag tag, boolean headerBit, byte[] response, TagAccessReturnValues result);
	}
	
	public void customCommandToTag(UgiEpc epc, byte[] command, int commandBits, int responseBitLengthNoHeaderBit, int responseBitLengthWithHeaderBit, int receiveTimeoutUsec,
									TagCustomCommandCompletion completion) {
		if ((Ugi.loggingStatus & 0x2000) != 0) {
			Ugi.log("INVENTORY: custom command to tag: " + epc + ", " + commandBits + " command bits: " + Util.byteArrayToString(command) + ", respNoHdr: " + responseBitLengthNoHeaderBit +
					", respWithHdr: " + responseBitLengthWithHeaderBit + ", timeout: " + receiveTimeoutUsec);
		}
		// Stored even when null, replacing any pending custom command completion for this EPC.
		customCommandCompletions.put(epc, completion);
		Jni.InventoryCustomCommandTag(inventoryData, epc.toBytes(), commandBits, command, responseBitLengthNoHeaderBit, responseBitLengthWithHeaderBit, receiveTimeoutUsec, this);
	}
	
	/**
	 * Removes and runs the completion regardless of active state, passing headerBit and response
	 * through unchanged.
	 */
	void inventoryCustomCommandCallback(byte[] rawEpc, boolean headerBit, byte[] response, int resultInt) {
		
		TagAccessReturnValues result = TagAccessReturnValues.TABLE[resultInt];
		
		UgiEpc epc = new UgiEpc(rawEpc);
		UgiTag tag = tagsByEpc.get(epc);
		
		if (result == TagAccessReturnValues.OK) {
			if ((Ugi.loggingStatus & 0x2000) != 0) {
				Ugi.log("INVENTORY: tag custom command sucess: " + tag);
			}
		}
		else {
			if ((Ugi.loggingStatus & 0x2000) != 0) {
				Ugi.log("INVENTORY: tag custom command failed: " + tag);
			}
		}
		TagCustomCommandCompletion completion = customCommandCompletions.remove(epc);
		if (completion != null) {
			completion.exec(tag, headerBit, response, result);
		}
	}
	
	/**
	 * success is false when the native side reports the change with a null configuration.
	 */
	public interface ChangePowerCompletion {
		public void exec(boolean success);
	}
	
	public void changePower(double initialPowerLevel, double minPowerLevel, double maxPowerLevel, ChangePowerCompletion completion) {
		if ((Ugi.loggingStatus & 0x2000) != 0) {
			Ugi.log("INVENTORY: change power: " + initialPowerLevel + "/" + minPowerLevel + "/" + maxPowerLevel);
		}
		// Stored before the native call so inventoryChangePower can find it.
		changePowerCompletion = completion;
		Jni.CallInventoryChangePower(inventoryData, initialPowerLevel, minPowerLevel, maxPowerLevel, this);
	}
	
	/**
	 * A successful power change updates the stored configuration, with or without a completion;
	 * the completion runs once, for the change it was given with.
	 */
	void inventoryChangePower(UgiRfidConfiguration config) { //config is null if changing the power failed
		boolean success = (config != null);

		if (success) {
			configuration = config;
		}
		if (changePowerCompletion != null) {
			if ((Ugi.loggingStatus & 0x2000) != 0) {
				Ugi.log("INVENTORY: change power, success = " + success);
			}
			// Cleared before exec, so a completion that calls changePower again keeps the new
			// completion it set.
			ChangePowerCompletion completion = changePowerCompletion;
			changePowerCompletion = null;
			completion.exec(success);
		}
	}
	
	public interface GetBatteryInfoCompletion {
		public void exec(Ugi.BatteryInfo info);
	}

	/**
	 * The completion goes straight to native code; nothing is stored here.
	 */
	public void getBatteryInfo(GetBatteryInfoCompletion completion) {
		if ((Ugi.loggingStatus & 0x2000) != 0) {
			Ugi.log("INVENTORY: get battery");
		}
		Jni.InventoryGetBatteryInfo(inventoryData, completion);
	}
	
	/**
	 * Removing rather than reading makes each stored completion run at most once; a missing entry,
	 * as after a null completion, runs nothing.
	 */
	private static void callAccessCompletion(UgiEpc epc, UgiTag tag, TagAccessReturnValues result) {
		TagAccessCompletion completion = accessTagCompletions.remove(epc);
		if (completion != null) {
			completion.exec(tag, result);
		}
	}
	
	// EPC
	public void programTag(UgiEpc oldEpc, UgiEpc newEpc, int password, TagAccessCompletion completion) {
		// Both EPCs must be non-null and equal in byte length, or IllegalArgumentException is
		// thrown before anything is stored or sent.
		if (oldEpc == null || newEpc == null) {
			throw new IllegalArgumentException("Must pass in valid oldEpc and newEpc values");
		}
		byte[] oldBytes = oldEpc.toBytes();
		byte[] newBytes = newEpc.toBytes();
		
		if (oldBytes.length != newBytes.length) {
			throw new IllegalArgumentException(String.format(Locale.getDefault(), "oldEpc and newEpc EPC lengths must be the same (%d != %d)", oldBytes.length, newBytes.length));
		}
		
		if ((Ugi.loggingStatus & 0x2000) != 0) {
			Ugi.log("INVENTORY: programming tag, changing EPC: " + oldEpc + " to " + newEpc);
		}

		if (completion != null) {
			// Keyed by the old EPC, because the callback looks the completion up under oldRawEpc.
			accessTagCompletions.put(oldEpc, completion);
		}
		Jni.InventoryProgramTag(inventoryData, oldBytes, newBytes, password, this);
	}
	
	
	/**
	 * On OK the entry moves from the old EPC key to the new one and the tag's own EPC changes; on
	 * failure the map is left unchanged. The completion is found under the old EPC either way.
	 */
	void inventoryTagProgrammedCallback(byte[] oldRawEpc, byte[] newRawEpc, int resultInt) {
		
		TagAccessReturnValues result = TagAccessReturnValues.TABLE[resultInt];
		if ((Ugi.loggingStatus & 0x2000) != 0) {
			Ugi.log("INVENTORY: tag programmed callback, result = " + result);
		}
			
		//relocate tag in this map and change the EPC inside the tag
		UgiEpc oldEpc = new UgiEpc(oldRawEpc);
		// The tag is null for an EPC this inventory never recorded (one its filter ignored, say).
		UgiTag tag = tagsByEpc.get(oldEpc);

		if (result == TagAccessReturnValues.OK) {
			// The old key is removed even when no tag was recorded, which leaves nothing under
			// either EPC.
			tagsByEpc.remove(oldEpc);
			UgiEpc newEpc = new UgiEpc(newRawEpc);
			if (tag != null) {
				tag.changeEpc(newEpc);
				tagsByEpc.put(newEpc, tag);
			}
			
			if ((Ugi.loggingStatus & 0x2000) != 0) {
				Ugi.log("INVENTORY: tag programmed successfully: " + tag);
			}
		}
		else {
			if ((Ugi.loggingStatus & 0x2000) != 0) {
				Ugi.log("INVENTORY: tag programming failed: " + tag);
			}
		}
		callAccessCompletion(oldEpc, tag, result);
	}
	
	public enum TagAccessReturnValues {
		OK,
		WRONG_PASSWORD,
		PASSWORD_REQUIRED,
		MEMORY_OVERRUN,
		TAG_NOT_FOUND,
		GENERAL_ERROR,
		INVENTORY_STOPPED,
		REQUIRES_AUTHENTICATION;
		
		/**
		 * Native result codes index this table; it follows declaration order, so each index equals
		 * that constant's ordinal().
		 */
		private static final TagAccessReturnValues[] TABLE = new TagAccessReturnValues[] {
			TagAccessReturnValues.OK,
			TagAccessReturnValues.WRONG_PASSWORD,
			TagAccessReturnValues.PASSWORD_REQUIRED,
			TagAccessReturnValues.MEMORY_OVERRUN,
			TagAccessReturnValues.TAG_NOT_FOUND,
			TagAccessReturnValues.GENERAL_ERROR,
			TagAccessReturnValues.INVENTORY_STOPPED,
			TagAccessReturnValues.REQUIRES_AUTHENTICATION
		};
	}
	
	/**
	 * Runs once the stop completes, either inside stopInventory or later from
	 * inventoryStateCallback.
	 */
	public interface StopInventoryCompletion {
		public void exec();
	}
	
	/**
	 * Immutable details of one read, handed to the tag-found and subsequent-finds listeners; the
	 * timestamp is a Date built from the millisecond value.
	 */
	public static class DetailedPerReadData {
		private final Date timestamp;
		private final int frequency;
		private final double rssiI;
		private final double rssiQ;
		private final int readData1;
		private final int readData2;
		
		public Date getTimestamp() { return timestamp; }
		public int getFrequency() { return frequency; }
		public double getRssiI() { return rssiI; }
		public double getRssiQ() { return rssiQ; }
		public int getReadData1() { return readData1; }
		public int getReadData2() { return readData2; }
		
		DetailedPerReadData(long timestamp, int frequency, double rssiI, double rssiQ, int readData1, int readData2) {
			this.timestamp = new Date(timestamp);
			this.frequency = frequency;
			this.rssiI = rssiI;
			this.rssiQ = rssiQ;
			this.readData1 = readData1;
			this.readData2 = readData2;
		}

		@Override
		public String toString() {
			// Integer division truncates to whole MHz, e.g. a frequency of 915750000 prints
			// 915MHz.
			return timestamp + ": " + (frequency/1000000) + "MHz, RSSI: " + rssiI + "/" + rssiQ + ", data1: " + readData1 + ", data2: " + readData2;
		}
	}

	
}
