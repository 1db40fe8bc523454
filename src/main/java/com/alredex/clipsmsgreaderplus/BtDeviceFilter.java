package com.alredex.clipsmsgreaderplus;

public class BtDeviceFilter
{
	/*
		Device name filters for paired Bluetooth devices.

			deviceNames: a device is accepted if its name starts with one of these entries.
			pairedDeviceNames: names that must match exactly (result in "deviceMatched").

	*/

	public static boolean filterEnabled = true;     // If false, any device name is accepted; otherwise only names starting with an entry of "deviceNames[]"

	/**
	 * Matching is by prefix, so an entry also accepts longer names: "NB-M1" already accepts "NB-M1
	 * PLUS", and duplicates such as "NB-Z1" change nothing.
	 */
	public static String[] deviceNames = {
			"CLIPS CS300",
			"CLIPS CS400",
			"CLIPS-NB200",
			"YesPen B500",
			"YesPen Q500L",
			"VA_BT2",
			"VA-BT2",
			"NB-S2",
			"NB-S3",
			"NB-K1",
			"NB-K2",
			"NB-K3",
			"NB-L1",

			"NB-M1",
			"NB-M1 PLUS",
			"NB-M2",
			"NB-M2 PLUS",
			"NB-M3",
			"NB-M3 PLUS",
			"NB-M4",
			"NB-M4 PLUS",
			"NB-M5",
			"NB-M5 PLUS",

			"NB-N1",
			"NB-N1 PLUS",
			"NB-N2",
			"NB-N2 PLUS",
			"NB-N3",
			"NB-N3 PLUS",

			"NB-C1",
			"NB-C1 PLUS",
			"NB-C2",
			"NB-C2 PLUS",
			"NB-C3",
			"NB-C3 PLUS",

			"NB-K5",
			"NB-Z1",

			"CANDY I",
			"CANDY II",
			"CANDY 7",

			"M25",
			"M30",
			"NB-Z1",
			"W2",
			"CMD-HS"
	};

	/**
	 * Set to true by verifyLightModel when a paired device name equals an entry of
	 * pairedDeviceNames; nothing shown resets it to false.
	 */
	public static boolean deviceMatched = false;

	/**
	 * Empty by default, so no device can match exactly until entries are added.
	 */
	public static String[] pairedDeviceNames = {};

}
