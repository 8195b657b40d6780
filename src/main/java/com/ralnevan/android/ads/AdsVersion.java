package com.ralnevan.android.ads;

/**
 * Version information for the ads SDK.
 */
public interface AdsVersion {
	/**
	 * Declared as constants on an interface so any class can read them without an instance.
	 */
	public static final String VERSION = "2.3";
	public static final String BUILD =  "20130708-1249";
}
