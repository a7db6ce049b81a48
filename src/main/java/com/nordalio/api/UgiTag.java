package com.nordalio.api;

import java.util.Date;

/**
 *  <P>Represents a specific tag that is contained in an inventory. A tag object belongs to the inventory
 *        that created it, so don't hold it long after the inventory is stopped.</P>
 */
public class UgiTag
{
    public UgiInventory				getInventory() { return this.inventory; }
    public UgiEpc 					getEpc()                 { return this.epc; }
    /**
     * Returns a new Date, so changing it leaves firstRead unaffected.
     */
    public Date						getFirstRead()           { return new Date(this.firstRead.getTime()); }
    public byte[] 					getTidBytes()            { return Util.copyByteArray(this.tidBytes); }
    public byte[] 					getUserBytes()           { return Util.copyByteArray(this.userBytes); }
    public byte[] 					getReservedBytes()       { return Util.copyByteArray(this.reservedBytes); }
    public UgiTagReadState			getTagReadState()        { return this.tagReadState; }
    /**
     * tagReadState stays null until update runs, so isVisible throws NullPointerException before
     * the first update.
     */
    public boolean					isVisible()              { return this.tagReadState.isVisible(); }
    
    @Override
    public String toString()
    {
        // epc must be non-null here; null byte arrays are left out of the text.
        String s = this.epc.toString();

        if( this.userBytes != null ) {
            s += ", " + this.userBytes.length + " user bytes: " + Util.byteArrayToString(this.userBytes);
        }

        if( this.tidBytes != null ) {
            s += ", " + this.tidBytes.length + " tid bytes: " + Util.byteArrayToString(this.tidBytes);
        }

        if( this.reservedBytes != null ) {
            s += ", " + this.reservedBytes.length + " reserved bytes: " + Util.byteArrayToString(this.reservedBytes);
        }

        return s;
    }


    //
    //  PLUMBING BACK TO THE SCANNER CONTROLLER
    //


    //  The inventory this tag belongs to
    private UgiInventory inventory;


    //
    //  DATA FOR THE INVENTORY ITEM
    //


    //	The KEY portion of the UGI
    private UgiEpc							epc;

    //	Other tag identification data.
    private byte[]							tidBytes;
    private byte[]							userBytes;
    private byte[]							reservedBytes;

    //	When the tag was first read, and its current read state.
    private final Date						firstRead;
    private UgiTagReadState					tagReadState;


    //
    //  MAIN CONSTRUCTION
    //


    UgiTag(final UgiInventory inventory, final UgiEpc epc, final byte[] tidBytes, final byte[] userBytes, final byte[] reservedBytes, long firstReadTime)
    {
        this.inventory = inventory;
        this.epc = epc;
        this.tidBytes = tidBytes;
        this.userBytes = userBytes;
        this.reservedBytes = reservedBytes;

        this.firstRead = new Date(firstReadTime);
    }


    /**
     * All three arrays are replaced on every call, so passing null clears bytes stored by an
     * earlier read.
     */
    void update(final byte[] tidBytes, final byte[] userBytes, final byte[] reservedBytes, boolean isPresent,
                final int totalReads, long mostRecentReadTime, double mostRecentReadPeakRssiI, double mostRecentReadPeakRssiQ,
                int readHistory[])
    {
        this.tidBytes = tidBytes;
        this.userBytes = userBytes;
        this.reservedBytes = reservedBytes;

        //  The read state is replaced rather than modified.
        this.tagReadState = new UgiTagReadState(this, isPresent, totalReads, mostRecentReadTime, mostRecentReadPeakRssiI, mostRecentReadPeakRssiQ, readHistory);
    }

    void changeEpc(final UgiEpc epc)
    {
        //  This doesn't update the items list in the inventory.
        this.epc = epc;
    }
}
