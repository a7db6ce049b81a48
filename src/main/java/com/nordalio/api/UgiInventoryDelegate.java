package com.nordalio.api;

/**
 * A {@link UgiInventoryDelegate} groups the listeners used to control and observe
 * various aspects of inventory operation.
 */
public interface UgiInventoryDelegate
{
    /** Implement this listener to hear when inventory is about to start.
     */
    interface InventoryDidStartListener
    {
        /**
         * Takes no arguments; it reports only that inventory is starting.
         */
        public void inventoryDidStart();
    }

    /**
     * Implement this protocol to find out when tags are found.
     */
    interface InventoryTagFoundListener
    {
        /**
         * @param tag the tag that was found
         * @param perReadData Optional array of per read information, if enabled
         */
        void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] perReadData);
    }

    /**
     * Implement this protocol to find out when tags are found again.
     */
    interface InventoryTagSubsequentFindsListener
    {
        /**
         * @param tag the tag that was found
         * @param readOccurrences number of reads in an optimized response
         * @param perReadData Optional array of per read information, if enabled
         */
        void inventoryTagSubsequentFinds(UgiTag tag, int readOccurrences, UgiInventory.DetailedPerReadData[] perReadData);
    }

    /**
     * Implement this protocol to get callbacks for every history interval of
     * inventory.
     */
    interface InventoryHistoryIntervalListener
    {
        /**
         * Carries no arguments; only the timing of the call is reported.
         */
        void inventoryHistoryInterval();
    }

    /**
     * Implement this protocol to find out when tags in the results become
     * present or non-present.
     */
    interface InventoryTagChangedListener
    {
        /**
         * @param tag the tag that changed
         * @param present in range or not
         */
        void inventoryTagChanged(UgiTag tag, boolean present);
    }

    /**
     * Implement this protocol if you want to know when inventory stops,
     * either normally or on some sort of error.
     */
    interface InventoryDidStopListener
    {
        /**
         * Result codes passed to inventoryDidStop. Zero is the only success value. Codes 1–10 name
         * reader conditions that stop inventory, and 98 and 99 lie outside that block, so a
         * failure test should compare against UGI_INVENTORY_COMPLETED_OK rather than a range.
         */
        public static final int UGI_INVENTORY_COMPLETED_OK = 0;                                 // inventory ran fine
        public static final int UGI_INVENTORY_COMPLETED_SPI_NOT_WORKING = 1;
        public static final int UGI_INVENTORY_COMPLETED_ENABLE_PIN_NOT_WORKING = 2;
        public static final int UGI_INVENTORY_COMPLETED_INTERRUPT_PIN_NOT_WORKING = 3;
        public static final int UGI_INVENTORY_COMPLETED_WRONG_CHIP_VERSION = 4;
        public static final int UGI_INVENTORY_COMPLETED_CRYSTAL_NOT_STABLE = 5;
        public static final int UGI_INVENTORY_COMPLETED_PLL_NOT_LOCKED = 6;
        public static final int UGI_INVENTORY_COMPLETED_BATTERY_TOO_LOW = 7;
        public static final int UGI_INVENTORY_COMPLETED_TEMPERATURE_TOO_HIGH = 8;
        public static final int UGI_INVENTORY_COMPLETED_NOT_PROVISIONED = 9;
        public static final int UGI_INVENTORY_COMPLETED_REGION_NOT_SET = 10;

        /**
         * A failure to send is kept separate from a lost connection (99).
         */
        public static final int UGI_INVENTORY_COMPLETED_ERROR_SENDING = 98;
        public static final int UGI_INVENTORY_COMPLETED_LOST_CONNECTION = 99;

        /**
         * @param result reason inventory is stopping
         */
        void inventoryDidStop(int result);
    }

    /**
     * Implement this protocol if you want to be able to filter by UGI_EPC
     * object.
     */
    interface InventoryFilterListener
    {
        /**
         * @param epc the EPC to test
         * @return true if the tag should be returned, false if not
         */
        boolean inventoryFilter(UgiEpc epc);
    }

    /**
     * Implement this protocol if you want to do low-level filtering
     * on EPCs.
     */
    interface InventoryFilterLowLevelListener
    {
        /**
         * @param epcBytes the epc bytes to test.
         * @return true if the tag should be returned, false if not.
         */
        boolean inventoryFilterLowLevel(byte[] epcBytes);
    }
}
