package com.alredex.clipsmsgreaderplus.activity;

/**
 * App-wide switches read by MainActivity, HelpWebViewFragment and MediaNotifier.
 */
public class AppPreferences {

	/** The page listener and tab switching act only while this is true. */
	public static boolean ready = true;

	/** Help pages show their loading on the toolbar's progress bar instead of a dialog. */
	public static boolean useToolbarProgress = true;

	/** The news notification lists four headlines instead of one story's text. */
	public static boolean inboxStyleEnabled = true;
}
