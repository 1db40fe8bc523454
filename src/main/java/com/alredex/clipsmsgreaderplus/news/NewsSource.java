/*
 * Keeps the chosen news feed as static state: six feed titles matched by index to six feed URLs,
 * plus currentUrl. currentUrl starts at a home feed that is not in the list. setNewsSource picks a
 * URL by index. showNewsSourceDialog opens a single-choice list at the saved preference index. If
 * OK is pressed on a different choice, it updates currentUrl, saves the new index and starts a
 * NewsLoadTask for that URL.
 */
package com.alredex.clipsmsgreaderplus.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alredex.common.util.AppPrefs;
import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.media.MediaNotifier;

public class NewsSource {

	private static final String logTag = NewsSource.class
			.getSimpleName();

	public static boolean enabled = false;

	/**
	 * Matches newsUrls by position: title i labels URL i, so both arrays must keep the same length
	 * and order.
	 */
	private static String[] newsTitles = { "한입뉴스", "인기기사", "경제", "부동산",
			"CAR+", "IT+" };

	private static String[] newsUrls = { 
		"http://www.econovill.com/rss/SRN182.xml",
		"http://www.econovill.com/rss/clickTop.xml",
		"http://www.econovill.com/rss/S1N2.xml",
		"http://www.econovill.com/rss/S1N5.xml",
		"http://www.econovill.com/rss/S1N6.xml",
		"http://www.econovill.com/rss/S1N18.xml"
	};

	private static String currentUrl = "http://www.econovill.com/rss/home.xml";


	/**
	 * An out-of-range index falls back to 0; for example, both -1 and 6 select the first URL. The
	 * choice is not saved to preferences.
	 */
	public static String setNewsSource(int index) {

		if (index < 0 || index >= newsUrls.length) {
			index = 0;
		}

		currentUrl = newsUrls[index];

		return currentUrl;
	}

	/**
	 * Shared by all dialogs; starts at the saved index and holds the last clicked choice until OK
	 * is pressed.
	 */
	private static int selectedIndex;

	public static void showNewsSourceDialog(final Context context) {

		final int savedIndex = AppPrefs.getSavedNewsIndex(context);
		selectedIndex = savedIndex;

		AlertDialog dialog = new AlertDialog.Builder(context)

				.setTitle(R.string.er_big_title_by_er)
				.setSingleChoiceItems(newsTitles, savedIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								selectedIndex = which;
							}
						})

				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();

								// If OK is pressed without clicking an item, selectedIndex is
								// still savedIndex, so nothing changes.
								if (selectedIndex != savedIndex) {
									currentUrl = newsUrls[selectedIndex];
									saveNewsIndex(context,
											selectedIndex);

									// The task gets a three-element array with the feed URL first
									// and the other two entries null.
									new MediaNotifier.NewsLoadTask(context)
											.execute(new String[]{currentUrl, null,
													null});
								}

							}
						}).show();
	}



	/**
	 * Stores the index through AppPrefs.putMsgInt under the key PREF_SAVED_NEWS_INDEX.
	 */
	public static void saveNewsIndex(Context context, int index) {

		AppPrefs.putMsgInt(context, "PREF_SAVED_NEWS_INDEX", index);

	}

}
