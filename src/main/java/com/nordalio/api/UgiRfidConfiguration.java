/*
 * Holds one set of RFID inventory parameters: power and Q ranges, session, per-tag memory-bank
 * read sizes, per-read detail, sound, history and a Select mask. Callers usually take one of the
 * static presets, which native code builds when the class loads, and copy it into a Builder. They
 * then change fields with chained with* calls and call build(), which copies the builder's state
 * into a new instance whose fields are final. The nested enums turn values into integer codes and
 * back through getInternalCode and fromInt tables. Static methods ask the native layer for the
 * inventory type names and for global limits.
 */
package com.nordalio.api;

import java.util.Arrays;

/** UgiRfidConfiguration maintains configuration information to be passed to {@link Ugi#startInventory} */
public class UgiRfidConfiguration
{
	public static final int MAX_RFID_CONFIGURATION_MASK_LENGTH_BYTES = 32;
	/**
	 * These codes are the MemoryBank constructor arguments, and each one equals that bank's index
	 * in MemoryBank.TABLE, so fromInt(getInternalCode()) returns the same bank.
	 */
	private static final int UGI_MEMORY_BANK_EPC = 1;
	private static final int UGI_MEMORY_BANK_RESERVED = 0;
	private static final int UGI_MEMORY_BANK_TID = 2;
	private static final int UGI_MEMORY_BANK_USER = 3;

	/** UgiRfidConfiguration.Builder is a helper class for generating UgiRfidConfigurations */
	public static class Builder
	{
		/**
		 * A builder made this way starts from Java defaults (0, 0.0, false, null) plus the field
		 * initializers below. Power levels and Q values therefore start at zero unless they are
		 * set.
		 */
		public Builder()
		{
		}

		/**
		 * Copies every field of the source one by one. Primitives and enum constants need nothing
		 * more, and source.getSelectMask() returns a fresh array, so later changes to this builder
		 * never reach the source.
		 */
		public Builder(UgiRfidConfiguration source)
		{
			// Deep copy
			initialPowerLevel        = source.initialPowerLevel;
			minPowerLevel            = source.minPowerLevel;
			maxPowerLevel            = source.maxPowerLevel;
			initialQValue            = source.initialQValue;
			minQValue                = source.minQValue;
			maxQValue                = source.maxQValue;
			session                  = source.session;
			roundsWithNoFindsToToggleAB = source.roundsWithNoFindsToToggleAB;
			sensitivity 			 = source.sensitivity;
			powerLevelWrite 	     = source.powerLevelWrite;
			sensitivityWrite		 = source.sensitivityWrite;
			setListenBeforeTalk	     = source.setListenBeforeTalk;
			listenBeforeTalk	     = source.listenBeforeTalk;
			maxRoundsPerSecond       = source.maxRoundsPerSecond;
			minTidBytes              = source.minTidBytes;
			maxTidBytes	             = source.maxTidBytes;
			minUserBytes             = source.minUserBytes;
			maxUserBytes	         = source.maxUserBytes;
			minReservedBytes		 = source.minReservedBytes;
			maxReservedBytes		 = source.maxReservedBytes;
			continual	             = source.continual;
			reportRssi		         = source.reportRssi;
			detailedPerReadData		 = source.detailedPerReadData;
			detailedPerReadNumReads	 = source.detailedPerReadNumReads;
			detailedPerReadMemoryBank1	= source.detailedPerReadMemoryBank1;
			detailedPerReadWordOffset1	= source.detailedPerReadWordOffset1;
			detailedPerReadMemoryBank2	= source.detailedPerReadMemoryBank2;
			detailedPerReadWordOffset2	= source.detailedPerReadWordOffset2;
			reportSubsequentFinds	     = source.reportSubsequentFinds;
			forceTari25	     = source.forceTari25;
			delayAfterSelect = source.delayAfterSelect;
			singleFindMode = source.singleFindMode;
			singleFindContinueInventory = source.singleFindContinueInventory;
			singleFindRampPowerMode = source.singleFindRampPowerMode;
			soundType = source.soundType;
			volume = source.volume;

			historyIntervalMSec = source.historyIntervalMSec;
			historyDepth = source.historyDepth;

			// The public getter hands back a copy (or null), so the builder gets its own array and
			// not the preset's.
			selectMask = source.getSelectMask();
			selectMaskBitLength = source.selectMaskBitLength;
			selectOffset = source.selectOffset;
			selectBank = source.selectBank;
		}

		// A preset inventory type with which to initialize the configuration settings
		protected Builder(int sourceInventoryType)
		{
			// Looks up a preset by its inventory type number, 1 to 6. Index 0 holds null, so
			// passing 0 makes the copy constructor dereference null and throw
			// NullPointerException, and numbers outside 0 to 6 throw
			// ArrayIndexOutOfBoundsException. INVENTORY_TYPE_MAP is declared after the six preset
			// fields, so static initialization has already filled them when the array is built. If
			// it moved above them, every entry would be null.
			this(INVENTORY_TYPE_MAP[sourceInventoryType]);
		}

		/** Creates a UgiRfidConfiguration instance using the parameters encapsulated in this  builder */
		public UgiRfidConfiguration build()
		{
			// The builder stays usable after build(). Each call makes an independent snapshot, so
			// changing the builder later and building again leaves earlier results as they were.
			return new UgiRfidConfiguration(this);
		}

		/**
		 * Each with* method only stores its argument and returns this for chaining. No value is
		 * range-checked here against the limits the static getMaxAllowable* methods report.
		 */
		public Builder withInitialPowerLevel(double initialPowerLevel)
		{
			this.initialPowerLevel = initialPowerLevel;

			return this;
		}
		public Builder withMinPowerLevel(double minPowerLevel)
		{
			this.minPowerLevel = minPowerLevel;

			return this;
		}
		public Builder withMaxPowerLevel(double maxPowerLevel)
		{
			this.maxPowerLevel = maxPowerLevel;

			return this;
		}

		/**
		 * Q values are stored as given, and nothing here checks that min <= initial <= max.
		 */
		public Builder withInitialQValue(int initialQValue)
		{
			this.initialQValue = initialQValue;

			return this;
		}
		public Builder withMinQValue(int minQValue)
		{
			this.minQValue = minQValue;

			return this;
		}
		public Builder withMaxQValue(int maxQValue)
		{
			this.maxQValue = maxQValue;

			return this;
		}

		public Builder withSession(int session)
		{
			this.session = session;

			return this;
		}

		public Builder withRoundsWithNoFindsToToggleAB(int roundsWithNoFindsToToggleAB)
		{
			this.roundsWithNoFindsToToggleAB= roundsWithNoFindsToToggleAB;

			return this;
		}


		public Builder withSensitivity(int sensitivity)
		{
			this.sensitivity = sensitivity;

			return this;
		}

		public Builder withPowerLevelWrite(double powerLevelWrite)
		{
			this.powerLevelWrite = powerLevelWrite;

			return this;
		}

		public Builder withSensitivityWrite(int sensitivityWrite)
		{
			this.sensitivityWrite = sensitivityWrite;

			return this;
		}

		/**
		 * Pairs with withListenBeforeTalk: the getter comments on the built configuration say the
		 * listen-before-talk value is applied only when this flag is true.
		 */
		public Builder withSetListenBeforeTalk(boolean setListenBeforeTalk)
		{
			this.setListenBeforeTalk = setListenBeforeTalk;

			return this;
		}

		public Builder withListenBeforeTalk(boolean listenBeforeTalk)
		{
			this.listenBeforeTalk = listenBeforeTalk;

			return this;
		}


		public Builder withMaxRoundsPerSecond(int maxRoundsPerSecond)
		{
			this.maxRoundsPerSecond = maxRoundsPerSecond;

			return this;
		}

		/**
		 * The six min/max byte counts for TID, user and reserved banks all default to 0 in the
		 * field initializers.
		 */
		public Builder withMinTidBytes(int minTidBytes)
		{
			this.minTidBytes = minTidBytes;

			return this;
		}
		public Builder withMaxTidBytes(int maxTidBytes)
		{
			this.maxTidBytes = maxTidBytes;

			return this;
		}
		public Builder withMinUserBytes(int minUserBytes)
		{
			this.minUserBytes = minUserBytes;

			return this;
		}
		public Builder withMaxUserBytes(int maxUserBytes)
		{
			this.maxUserBytes = maxUserBytes;

			return this;
		}
		public Builder withMinReservedBytes(int minReservedBytes)
		{
			this.minReservedBytes = minReservedBytes;

			return this;
		}
		public Builder withMaxReservedBytes(int maxReservedBytes)
		{
			this.maxReservedBytes = maxReservedBytes;

			return this;
		}

		public Builder withContinual(boolean continual)
		{
			this.continual = continual;

			return this;
		}


		public Builder withReportRssi(boolean reportRssi)
		{
			this.reportRssi = reportRssi;

			return this;
		}


		public Builder withDetailedPerReadData(boolean detailedPerReadData)
		{
			this.detailedPerReadData = detailedPerReadData;

			return this;
		}

		public Builder withDetailedPerReadNumReads(int detailedPerReadNumReads)
		{
			this.detailedPerReadNumReads = detailedPerReadNumReads;

			return this;
		}
		/**
		 * Slot 1 of the per-read detail is a bank plus a word offset. The bank defaults to User
		 * and the offset to 0.
		 */
		public Builder withDetailedPerReadMemoryBank1(MemoryBank detailedPerReadMemoryBank1)
		{
			this.detailedPerReadMemoryBank1 = detailedPerReadMemoryBank1;

			return this;
		}
		public Builder withDetailedPerReadWordOffset1(int detailedPerReadWordOffset1)
		{
			this.detailedPerReadWordOffset1 = detailedPerReadWordOffset1;

			return this;
		}

		public Builder withDetailedPerReadMemoryBank2(MemoryBank detailedPerReadMemoryBank2)
		{
			this.detailedPerReadMemoryBank2 = detailedPerReadMemoryBank2;

			return this;
		}
		public Builder withDetailedPerReadWordOffset2(int detailedPerReadWordOffset2)
		{
			this.detailedPerReadWordOffset2 = detailedPerReadWordOffset2;

			return this;
		}


		public Builder withReportSubsequentFinds(boolean reportSubsequentFinds)
		{
			this.reportSubsequentFinds = reportSubsequentFinds;

			return this;
		}

		public Builder withForceTari25(boolean forceTari25)
		{
			this.forceTari25 = forceTari25;

			return this;
		}

		/** If true, a delay will occur after every Select */
		public Builder withDelayAfterSelect(boolean delayAfterSelect)
		{
			this.delayAfterSelect = delayAfterSelect;

			return this;
		}

		/** If set to true, single find mode is used */
		public Builder withSingleFindMode(boolean singleFindMode)
		{
			this.singleFindMode = singleFindMode;

			return this;
		}

		/** Applies to single find mode - after a tag is found in single find mode, determine
		 if we continue in inventory or instead stop */
		public Builder withSingleFindContinueInventory(boolean singleFindContinueInventory)
		{
			this.singleFindContinueInventory = singleFindContinueInventory;

			return this;
		}

		/** Applies to single find mode - after a tag is found in single find mode, and we do
		 * continue inventory, do we ramp inventory power */
		public Builder withSingleFindRampPowerMode(SingleFindRampPowerModes singleFindRampPowerMode)
		{
			this.singleFindRampPowerMode = singleFindRampPowerMode;

			return this;
		}

		/** Controls what sound to issue as tags are found */
		public Builder withSoundType(final SoundTypes soundType)
		{
			this.soundType = soundType;

			return this;
		}

		/** Controls the volume at which the reader makes sounds */
		public Builder withVolume(final double volume)
		{
			this.volume = volume;

			return this;
		}


		public Builder withHistoryIntervalMSec(int historyIntervalMSec)
		{
			this.historyIntervalMSec = historyIntervalMSec;

			return this;
		}
		public Builder withHistoryDepth(int historyDepth)
		{
			this.historyDepth = historyDepth;

			return this;
		}

		/** Applies selectBank/selectOffset/selectMask to inventory operations */
		public Builder withSelectMask(byte[] selectMask)
		{
			// Keeps the caller's array reference without copying. Changes to that array before
			// build() show up in the built configuration, and changes after build() do not,
			// because the constructor copies it.
			this.selectMask = selectMask;

			return this;
		}
		/** Applies selectBank/selectOffset/selectMask to inventory operations */
		public Builder withSelectMaskBitLength(int selectMaskBitLength)
		{
			this.selectMaskBitLength = selectMaskBitLength;

			return this;
		}
		/** Applies selectBank/selectOffset/selectMask to inventory operations */
		public Builder withSelectOffset(int selectOffset)
		{
			this.selectOffset = selectOffset;

			return this;
		}
		/** Applies selectBank/selectOffset/selectMask to inventory operations */
		public Builder withSelectBank(MemoryBank selectBank)
		{
			this.selectBank = selectBank;

			return this;
		}


		/**
		 * Package-private reads of builder state, used by the private UgiRfidConfiguration
		 * constructor to fill its final fields.
		 */
		double getInitialPowerLevel()
		{
			return initialPowerLevel;
		}
		double getMinPowerLevel()
		{
			return minPowerLevel;
		}
		double getMaxPowerLevel()
		{
			return maxPowerLevel;
		}

		int getInitialQValue()
		{
			return initialQValue;
		}
		int getMinQValue()
		{
			return minQValue;
		}
		int getMaxQValue()
		{
			return maxQValue;
		}

		int getSession()
		{
			return session;
		}

		int getRoundsWithNoFindsToToggleAB()
		{
			return roundsWithNoFindsToToggleAB;
		}

		int getSensitivity()
		{
			return sensitivity;
		}

		double getPowerLevelWrite()
		{
			return powerLevelWrite;
		}

		int getSensitivityWrite()
		{
			return sensitivityWrite;
		}

		boolean getSetListenBeforeTalk()
		{
			return setListenBeforeTalk;
		}

		boolean getListenBeforeTalk()
		{
			return listenBeforeTalk;
		}



		int getMaxRoundsPerSecond()
		{
			return maxRoundsPerSecond;
		}
		int getMinTidBytes()
		{
			return minTidBytes;
		}
		int getMaxTidBytes()
		{
			return maxTidBytes;
		}
		int getMinUserBytes()
		{
			return minUserBytes;
		}
		int getMaxUserBytes()
		{
			return maxUserBytes;
		}
		int getMinReservedBytes()
		{
			return minReservedBytes;
		}
		int getMaxReservedBytes()
		{
			return maxReservedBytes;
		}
		boolean wantsContinual()
		{
			return continual;
		}
		boolean wantsReportRssi()
		{
			return reportRssi;
		}

		boolean wantsDetailedPerReadData()
		{
			return detailedPerReadData;
		}

		int getDetailedPerReadNumReads()
		{
			return detailedPerReadNumReads;
		}
		MemoryBank getDetailedPerReadMemoryBank1()
		{
			return detailedPerReadMemoryBank1;
		}
		int getDetailedPerReadWordOffset1()
		{
			return detailedPerReadWordOffset1;
		}

		MemoryBank getDetailedPerReadMemoryBank2()
		{
			return detailedPerReadMemoryBank2;
		}
		int getDetailedPerReadWordOffset2()
		{
			return detailedPerReadWordOffset2;
		}


		boolean wantsReportSubsequentFinds()
		{
			return reportSubsequentFinds;
		}


		boolean wantsForceTari25()
		{
			return forceTari25;
		}

		boolean wantsDelayAfterSelect()
		{
			return delayAfterSelect;
		}

		boolean wantsSingleFindMode()
		{
			return singleFindMode;
		}

		boolean wantsSingleFindContinueInventory()
		{
			return singleFindContinueInventory;
		}

		SingleFindRampPowerModes getSingleFindRampPowerMode()
		{
			return singleFindRampPowerMode;
		}

		SoundTypes getSoundType()
		{
			return soundType;
		}

		double getVolume()
		{
			return volume;
		}

		int getHistoryIntervalMSec()
		{
			return historyIntervalMSec;
		}
		int getHistoryDepth()
		{
			return historyDepth;
		}

		/**
		 * Returns the builder's own array reference, unlike the copying public getter on the built
		 * configuration.
		 */
		byte[] getSelectMask()
		{
			return selectMask;
		}
		int getSelectMaskBitLength()
		{
			return selectMaskBitLength;
		}
		int getSelectOffset()
		{
			return selectOffset;
		}
		MemoryBank getSelectBank()
		{
			return selectBank;
		}

		private double initialPowerLevel;
		private double minPowerLevel;
		private double maxPowerLevel;

		private int initialQValue;
		private int minQValue;
		private int maxQValue;

		private int session;
		private int roundsWithNoFindsToToggleAB;
		private int sensitivity;
		private double powerLevelWrite;
		private int sensitivityWrite;
		private boolean setListenBeforeTalk;
		private boolean listenBeforeTalk;
		/**
		 * The explicit zeros match Java's defaults, so Builder() and these initializers give the
		 * same result.
		 */
		private int maxRoundsPerSecond = 0;
		private int minTidBytes = 0;
		private int maxTidBytes	= 0;
		private int minUserBytes = 0;
		private int maxUserBytes = 0;
		private int minReservedBytes = 0;
		private int maxReservedBytes = 0;
		private boolean continual;
		private boolean reportRssi;
		private boolean detailedPerReadData;
		private int detailedPerReadNumReads;
		/**
		 * Both detail-bank slots default to User, not to the Java default null.
		 */
		private MemoryBank detailedPerReadMemoryBank1 = MemoryBank.User;
		private int detailedPerReadWordOffset1;
		private MemoryBank detailedPerReadMemoryBank2 = MemoryBank.User;
		private int detailedPerReadWordOffset2;
		/**
		 * Subsequent finds are reported by default. Every other boolean defaults to false except
		 * as set by a copied preset.
		 */
		private boolean reportSubsequentFinds = true;
		private boolean forceTari25 = false;
		private boolean delayAfterSelect = false;
		private boolean singleFindMode = false;
		private boolean singleFindContinueInventory = false;
		/**
		 * Enum fields default to non-null constants, so a plain Builder() never passes null banks,
		 * modes or sound types to the built configuration.
		 */
		private SingleFindRampPowerModes singleFindRampPowerMode = SingleFindRampPowerModes.NoRamp;
		private SoundTypes soundType = SoundTypes.GEIGER_COUNTER;
		private double volume = 1.0;

		/**
		 * History defaults: a 500 ms interval and a depth of 20.
		 */
		private int historyIntervalMSec = 500;
		private int historyDepth = 20;

		/**
		 * Stays null until a mask is given. The bit length and offset default to 0 and the bank to
		 * Epc.
		 */
		private byte[] selectMask;
		private int selectMaskBitLength;
		private int selectOffset;
		private MemoryBank selectBank = MemoryBank.Epc;

	}

	/** UgiRfidConfiguration sound types */
	public enum SoundTypes
	{
		/**
		 * The codes are not contiguous: 3, 4 and 5 have no constant of their own.
		 */
		NONE(0),
		GEIGER_COUNTER(1),
		FIRST_FIND(2),
		FIRST_FIND_AND_LAST(6);

		public int getInternalCode()
		{
			return value;
		}

		/**
		 * Indexes TABLE by the code. For example, fromInt(6) gives FIRST_FIND_AND_LAST and
		 * fromInt(4) gives NONE. A negative number or one above 6 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static SoundTypes fromInt(int newValue)
		{
			return TABLE[newValue];
		}

		/**
		 * Fills codes 3 to 5 with NONE so that FIRST_FIND_AND_LAST can sit at index 6 and match
		 * its code.
		 */
		private static final SoundTypes[] TABLE = {NONE, GEIGER_COUNTER, FIRST_FIND, NONE, NONE, NONE, FIRST_FIND_AND_LAST};

		SoundTypes(int newValue)
		{
			value = newValue;
		}

		final int value;
	}

	/** UgiRfidConfiguration memory banks */
	public enum MemoryBank
	{
		/**
		 * The codes come from the outer class constants. The declaration order Reserved, Epc, Tid,
		 * User matches the codes 0 to 3.
		 */
		Reserved(UGI_MEMORY_BANK_RESERVED),
		Epc(UGI_MEMORY_BANK_EPC),
		Tid(UGI_MEMORY_BANK_TID),
		User(UGI_MEMORY_BANK_USER);

		public int getInternalCode()
		{
			return mInternalCode;
		}

		/**
		 * Only 0 to 3 are valid, and any other number throws ArrayIndexOutOfBoundsException.
		 */
		public static MemoryBank fromInt(int newValue)
		{
			return TABLE[newValue];
		}

		private final int mInternalCode;

		private static final MemoryBank[] TABLE = {Reserved, Epc, Tid, User};

		MemoryBank(int memoryBank)
		{
			mInternalCode = memoryBank;
		}
	}

	/**
	 * Ramp modes for single-find inventory. Each code equals its ordinal and its index in TABLE,
	 * so fromInt(2) returns Medium.
	 */
	public enum SingleFindRampPowerModes
	{
		NoRamp(0),
		Slow(1),
		Medium(2),
		Fast(3);

		public int getInternalCode()
		{
			return mInternalCode;
		}

		/**
		 * Only 0 to 3 are valid, and any other number throws ArrayIndexOutOfBoundsException.
		 */
		public static SingleFindRampPowerModes fromInt(int newValue)
		{
			return TABLE[newValue];
		}

		private final int mInternalCode;

		private static final SingleFindRampPowerModes[] TABLE = {NoRamp, Slow, Medium, Fast};

		SingleFindRampPowerModes(int newValue)
		{
			mInternalCode = newValue;
		}
	}


	/*
	 * Inventory type queries can be made statically without instantiating objects
	 */
	public static int getNmInventoryTypes()
	{
		// Goes straight to native code on every call; nothing is cached on the Java side.
		return Jni.RfidConfigurationGetNumInventoryTypes();
	}

	/**
	 * The name comes from native code for the type number given. Nothing here checks the number
	 * against getNmInventoryTypes().
	 */
	public static String getNameForInventoryType(int inventoryType)
	{
		return Jni.RfidConfigurationGetInventoryTypeName(inventoryType);
	}

	public double getInitialPowerLevel()
	{
		return initialPowerLevel;
	}
	public double getMinPowerLevel()
	{
		return minPowerLevel;
	}
	public double getMaxPowerLevel()
	{
		return maxPowerLevel;
	}

	public int getInitialQValue()
	{
		return initialQValue;
	}
	public int getMinQValue()
	{
		return minQValue;
	}
	public int getMaxQValue()
	{
		return maxQValue;
	}

	public int getSession()
	{
		return session;
	}

	public int getRoundsWithNoFindsToToggleAB()
	{
		return roundsWithNoFindsToToggleAB;
	}


	public int getSensitivity()
	{
		return sensitivity;
	}

	/** Power level used when issuing write commands */
	public double getPowerLevelWrite()
	{
		return powerLevelWrite;
	}

	public int getSensitivityWrite()
	{
		return sensitivityWrite;
	}

	/** If true, use value returned by getListenBeforeTalk() as a setParam, if false don't */
	public boolean getSetListenBeforeTalk()
	{
		return setListenBeforeTalk;
	}

	/** Value to be used in setParam, if getSetListenBeforeTalk() is true */
	public boolean getListenBeforeTalk()
	{
		return listenBeforeTalk;
	}

	/** Maximum frequency of inventory rounds per second */
	public int getMaxRoundsPerSecond()
	{
		return maxRoundsPerSecond;
	}

	public int getMinTidBytes()
	{
		return minTidBytes;
	}
	public int getMaxTidBytes()
	{
		return maxTidBytes;
	}
	public int getMinUserBytes()
	{
		return minUserBytes;
	}
	public int getMaxUserBytes()
	{
		return maxUserBytes;
	}
	public int getMinReservedBytes()
	{
		return minReservedBytes;
	}
	public int getMaxReservedBytes()
	{
		return maxReservedBytes;
	}

	public boolean wantsContinual()
	{
		return continual;
	}

	public boolean wantsReportRssi()
	{
		return reportRssi;
	}

	public boolean wantsDetailedPerReadData()
	{
		return detailedPerReadData;
	}

	public int getDetailedPerReadNumReads()
	{
		return detailedPerReadNumReads;
	}
	public MemoryBank getDetailedPerReadMemoryBank1()
	{
		return detailedPerReadMemoryBank1;
	}
	public int getDetailedPerReadWordOffset1()
	{
		return detailedPerReadWordOffset1;
	}

	public MemoryBank getDetailedPerReadMemoryBank2()
	{
		return detailedPerReadMemoryBank2;
	}
	public int getDetailedPerReadWordOffset2()
	{
		return detailedPerReadWordOffset2;
	}

	public boolean wantsReportSubsequentFinds()
	{
		return reportSubsequentFinds;
	}

	public boolean wantsForceTari25()
	{
		return forceTari25;
	}

	public boolean wantsDelayAfterSelect()
	{
		return delayAfterSelect;
	}

	public boolean wantsSingleFindMode()
	{
		return singleFindMode;
	}

	public boolean wantsSingleFindContinueInventory()
	{
		return singleFindContinueInventory;
	}

	public SingleFindRampPowerModes getSingleFindRampPowerMode()
	{
		return singleFindRampPowerMode;
	}

	public SoundTypes getSoundType()
	{
		return soundType;
	}

	public double getVolume()
	{
		return volume;
	}

	public int getHistoryIntervalMSec()
	{
		return historyIntervalMSec;
	}
	public int getHistoryDepth()
	{
		return historyDepth;
	}

	/**
	 * Returns a new copy on each call, so a caller that changes the returned array does not change
	 * this configuration. Each call allocates again.
	 */
	public byte[] getSelectMask()
	{
		return selectMask == null ? null : Arrays.copyOf(selectMask, selectMask.length);
	}
	public int getSelectMaskBitLength()
	{
		return selectMaskBitLength;
	}
	public int getSelectOffset()
	{
		return selectOffset;
	}
	public MemoryBank getSelectBank()
	{
		return selectBank;
	}


	/**
	 * Every field is final and set once in the private constructor. Together with the array
	 * copies, this keeps a built configuration unchanged.
	 */
	protected final double initialPowerLevel;
	protected final double minPowerLevel;
	protected final double maxPowerLevel;

	protected final int initialQValue;
	protected final int minQValue;
	protected final int maxQValue;

	protected final int session;
	protected final int roundsWithNoFindsToToggleAB;
	protected final int sensitivity;
	protected final double powerLevelWrite;
	protected final int sensitivityWrite;
	protected final boolean setListenBeforeTalk;
	protected final boolean listenBeforeTalk;
	protected final int maxRoundsPerSecond;
	protected final int minTidBytes;
	protected final int maxTidBytes;
	protected final int minUserBytes;
	protected final int maxUserBytes;
	protected final int minReservedBytes;
	protected final int maxReservedBytes;
	protected final boolean continual;
	protected final boolean reportRssi;
	protected final boolean detailedPerReadData;
	protected final int detailedPerReadNumReads;
	protected final MemoryBank detailedPerReadMemoryBank1;
	protected final int detailedPerReadWordOffset1;
	protected final MemoryBank detailedPerReadMemoryBank2;
	protected final int detailedPerReadWordOffset2;
	protected final boolean reportSubsequentFinds;
	protected final boolean forceTari25;
	protected final boolean delayAfterSelect;
	protected final boolean singleFindMode;
	protected final boolean singleFindContinueInventory;
	protected final SingleFindRampPowerModes singleFindRampPowerMode;
	protected final SoundTypes soundType;
	protected final double volume;

	protected final int historyIntervalMSec;
	protected final int historyDepth;

	protected final byte[] selectMask;
	protected final int selectMaskBitLength;
	protected final int selectOffset;
	protected final MemoryBank selectBank;

	/**
	 * Reachable only through Builder.build(). It reads every value through the builder's getters
	 * at that moment.
	 */
	private UgiRfidConfiguration(Builder builder)
	{
		this.initialPowerLevel = builder.getInitialPowerLevel();
		this.minPowerLevel = builder.getMinPowerLevel();
		this.maxPowerLevel = builder.getMaxPowerLevel();

		this.initialQValue = builder.getInitialQValue();
		this.minQValue = builder.getMinQValue();
		this.maxQValue = builder.getMaxQValue();

		this.session = builder.getSession();
		this.roundsWithNoFindsToToggleAB = builder.getRoundsWithNoFindsToToggleAB();
		this.sensitivity = builder.getSensitivity();
		this.powerLevelWrite = builder.getPowerLevelWrite();
		this.sensitivityWrite = builder.getSensitivityWrite();
		this.setListenBeforeTalk = builder.getSetListenBeforeTalk();
		this.listenBeforeTalk = builder.getListenBeforeTalk();
		this.maxRoundsPerSecond = builder.getMaxRoundsPerSecond();
		this.minTidBytes = builder.getMinTidBytes();
		this.maxTidBytes = builder.getMaxTidBytes();
		this.minUserBytes = builder.getMinUserBytes();
		this.maxUserBytes = builder.getMaxUserBytes();
		this.minReservedBytes  = builder.getMinReservedBytes();
		this.maxReservedBytes  = builder.getMaxReservedBytes();
		this.continual = builder.wantsContinual();
		this.reportRssi  = builder.wantsReportRssi();
		this.detailedPerReadData  = builder.wantsDetailedPerReadData();
		this.detailedPerReadNumReads  = builder.getDetailedPerReadNumReads();
		this.detailedPerReadMemoryBank1  = builder.getDetailedPerReadMemoryBank1();
		this.detailedPerReadWordOffset1  = builder.getDetailedPerReadWordOffset1();
		this.detailedPerReadMemoryBank2  = builder.getDetailedPerReadMemoryBank2();
		this.detailedPerReadWordOffset2  = builder.getDetailedPerReadWordOffset2();
		this.reportSubsequentFinds = builder.wantsReportSubsequentFinds();
		this.forceTari25 = builder.wantsForceTari25();
		this.delayAfterSelect = builder.wantsDelayAfterSelect();
		this.singleFindMode = builder.wantsSingleFindMode();
		this.singleFindContinueInventory = builder.wantsSingleFindContinueInventory();
		this.singleFindRampPowerMode = builder.getSingleFindRampPowerMode();
		this.soundType = builder.getSoundType();
		this.volume = builder.getVolume();

		this.historyIntervalMSec = builder.getHistoryIntervalMSec();
		this.historyDepth = builder.getHistoryDepth();

		// A copy, so later changes to the array given to the builder leave this configuration as
		// it was built.
		this.selectMask = builder.getSelectMask() == null ? null : Arrays.copyOf(builder.getSelectMask(), builder.getSelectMask().length);
		this.selectMaskBitLength = builder.getSelectMaskBitLength();
		this.selectOffset = builder.getSelectOffset();
		this.selectBank = builder.getSelectBank();
	}

	// List of preset Inventory types
	private static int LOCATE_DISTANCE_TYPE = 1;
	/**
	 * These presets are made by native code when the class is first loaded, one call per inventory
	 * type number from 1 to 6. Those numbers are the indexes of INVENTORY_TYPE_MAP and are what
	 * the protected Builder(int) takes.
	 */
	public static final UgiRfidConfiguration LOCATE_DISTANCE = Jni.rfidConfigurationFromInventoryType(LOCATE_DISTANCE_TYPE);
	private static int INVENTORY_SHORT_RANGE_TYPE = 2;
	public static final UgiRfidConfiguration INVENTORY_SHORT_RANGE = Jni.rfidConfigurationFromInventoryType(INVENTORY_SHORT_RANGE_TYPE);
	private static int INVENTORY_DISTANCE_TYPE = 3;
	public static final UgiRfidConfiguration INVENTORY_DISTANCE = Jni.rfidConfigurationFromInventoryType(INVENTORY_DISTANCE_TYPE);
	private static int LOCATE_SHORT_RANGE_TYPE = 4;
	public static final UgiRfidConfiguration LOCATE_SHORT_RANGE = Jni.rfidConfigurationFromInventoryType(LOCATE_SHORT_RANGE_TYPE);
	private static int LOCATE_VERY_SHORT_RANGE_TYPE = 5;
	public static final UgiRfidConfiguration LOCATE_VERY_SHORT_RANGE = Jni.rfidConfigurationFromInventoryType(LOCATE_VERY_SHORT_RANGE_TYPE);
	private static int SINGLE_FIND_TYPE = 6;
	public static final UgiRfidConfiguration SINGLE_FIND = Jni.rfidConfigurationFromInventoryType(SINGLE_FIND_TYPE);

	// Maps inventory type numbers to the preset configurations
	private static final UgiRfidConfiguration[] INVENTORY_TYPE_MAP = { null, LOCATE_DISTANCE, INVENTORY_SHORT_RANGE, INVENTORY_DISTANCE, LOCATE_SHORT_RANGE, LOCATE_VERY_SHORT_RANGE, SINGLE_FIND };

	/** Return overall minimum allowable power level */
	public static double getMinAllowablePowerLevel()
	{
		// Every call fetches the whole native limits array again and picks one entry by the
		// ordinal of a RfidLimitsFields constant. The order of that enum must therefore match the
		// array's layout.
		return Jni.rfidConfigurationgetLimits()[Jni.RfidLimitsFields.MIN_POWER.ordinal()];
	}
	/** Return overall maximum allowable power level */
	public static double getMaxAllowablePowerLevel()
	{
		return Jni.rfidConfigurationgetLimits()[Jni.RfidLimitsFields.MAX_POWER.ordinal()];
	}

	/** Return overall minimum allowable Q value */
	public static int getMinAllowableQValue()
	{
		// The cast to int narrows the limits entry to a whole Q value. The other int limit getters
		// below work the same way.
		return (int) Jni.rfidConfigurationgetLimits()[Jni.RfidLimitsFields.MIN_Q.ordinal()];
	}
	/** Return overall maximum allowable Q value */
	public static int getMaxAllowableQValue()
	{
		return (int) Jni.rfidConfigurationgetLimits()[Jni.RfidLimitsFields.MAX_Q.ordinal()];
	}

	/** Return overall maximum allowable rounds with no finds to toggle AB */
	public static int getMaxAllowableRoundsWithNoFindsToToggleAB()
	{
		// Reports the upper bound for roundsWithNoFindsToToggleAB. The builder does not enforce
		// it; callers check against it.
		return (int) Jni.rfidConfigurationgetLimits()[Jni.RfidLimitsFields.MAX_ROUNDS_WITH_NO_FINDS_TO_TOGGLE_AB.ordinal()];
	}

	/** Return overall maximum allowable reserved/TID/user memory bank bytes to return per tag */
	public static int getMaxAllowableMemoryBankBytes()
	{
		// One bound covers the min/max byte counts of the reserved, TID and user banks.
		return (int) Jni.rfidConfigurationgetLimits()[Jni.RfidLimitsFields.MAX_MEMORY_BANK_BYTES.ordinal()];
	}
}
