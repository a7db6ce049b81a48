package com.nordalio.api;

import java.util.Arrays;
import java.util.Locale;

/**
 * An EPC (Electronic Product Code) of a tag, held as raw bytes.
 */
public class UgiEpc {

	/**
	 * Largest raw EPC accepted by the byte-array constructor, in bytes.
	 */
	public static final int MAX_EPC_LENGTH = 27;
	private final byte[] _rawEpc;


	/** Creates a new Epc object with the given raw bytes.<br/>
	 * See {@link #UgiEpc(String)}
	 * @param rawEpc The raw bytes of the Epc
	 * @throws IllegalArgumentException if rawEpc is null or if its length exceeds {@link #MAX_EPC_LENGTH}
	 */
	public UgiEpc(byte[] rawEpc) {
		if (rawEpc == null || rawEpc.length > MAX_EPC_LENGTH) {
			throw new IllegalArgumentException(String.format(Locale.getDefault(), "Must pass in a byte array with <= %d bytes.", MAX_EPC_LENGTH));
		}
		// Stored as a copy, and toBytes returns a copy, so the held bytes cannot be changed from
		// outside.
		_rawEpc = Util.copyByteArray(rawEpc); // defensive copy
	}

	/** Creates a new Epc object from its string form.
	 * @param epcStr A string representing the epc
	 */
	public UgiEpc(String epcStr) {
		// Unlike the byte-array constructor, this one applies no length or null check.
		_rawEpc = Util.stringToByteArray(epcStr);
	}

	@Override
	public int hashCode() {
		// Equality and hash depend only on the byte contents, so equal EPCs work as map keys.
		return Arrays.hashCode(_rawEpc);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UgiEpc && Arrays.equals(_rawEpc, ((UgiEpc)obj)._rawEpc);
	}

	@Override
	public String toString() {
		return Util.byteArrayToString(toBytes());
	}

	public byte[] toBytes() {
		return Util.copyByteArray(_rawEpc);
	}

	/** Get a representation of this Epc object as a tag URI.
	 * @return A string representing this EPC as a TAG URI.
	 */
	public String toTagURI() {
		return Jni.UtilEpcToTagUri(toBytes());
	}

	/** If the epc is unprogrammed, returns the name of its manufacturer.
	 * @return The manufacturer name or null
	 */
	public String getManufacturerNameIfUnprogrammed() {
		return Jni.UtilEpcGetManufacturerNameIfUnprogrammed(toBytes());
	}

	/**
	 * True exactly when the native lookup finds a manufacturer name.
	 */
	public boolean isUnprogrammedEpc() {
		return getManufacturerNameIfUnprogrammed() != null;
	}

	/** Creates a new EPC in the default NordaLio format.
	 */
	public UgiEpc() {
		this(Jni.UtilGetNewNordaLioEpc());
	}

	/**
	 * Checks to see if this EPC is in the NordaLio format.
	 * @return true if it is a NordaLio EPC
	 */
	boolean isNordaLioEpc() {
		return Jni.UtilIsNordaLioEpc(toBytes());
	}

}
