/*
 * Main screen: a toolbar, a TabLayout and a ViewPager whose pages come from four tab titles, plus
 * an options menu for news, message deletion and notification style. onCreate runs its steps in
 * order: tabTitles before initViewPager, and initTabLayout before initViewPager because the page
 * listener and setupWithViewPager use the tabLayout field. It also starts MediaPlayerService and
 * checks SMS permissions on each creation. A noisy-audio receiver is registered in onResume and
 * unregistered in onPause, and test buttons post a notification or broadcast commands.
 */
package com.alredex.clipsmsgreaderplus.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alredex.common.util.AppPrefs;
import com.alredex.clipsmsgreaderplus.R;
import com.alredex.clipsmsgreaderplus.bluetooth.BluetoothController;
import com.alredex.clipsmsgreaderplus.bluetooth.BluetoothDialogs;
import com.alredex.clipsmsgreaderplus.news.NewsSource;
import com.alredex.clipsmsgreaderplus.util.AdsHelper;
import com.alredex.clipsmsgreaderplus.media.MediaPlayerService;
import com.alredex.clipsmsgreaderplus.nls.NotificationRelay;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity {

	private TabPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * Set by selectTab and cleared in onPageSelected; with pendingTab it lets onPageSelected ask
	 * for the target page again when the selected page differs.
	 */
	private boolean pendingSwitch;
	private String[] tabTitles;
	private int pendingTab;
	public Toolbar toolbar;
	private ActionBar actionBar;
	private final boolean initialized = true;
	private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent i) {
			final String action = i.getAction();
		}
	};

	/**
	 * Set on each onCreate; buttonClicked broadcasts commands under this action only while
	 * commandsEnabled is true.
	 */
	private static String notifyAction ;
	private static boolean commandsEnabled ;

	/**
	 * Sends action_play to MediaPlayerService through the application context on each onCreate.
	 */
	private void startPlayback(Context activity) {
		Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
		intent.setAction("action_play");
		startService(intent);
	}

	private void registerNoisyReceiver(Context context, BroadcastReceiver noisyReceiver) {
		IntentFilter noisyFilter = new IntentFilter();
		noisyFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		context.registerReceiver(noisyReceiver, noisyFilter);
	}
	private void styleTabs(TabLayout tabLayout) {

	}
	private void attachPageListener(ViewPager viewPager) {
		// Held weakly so the listener does not keep the TabLayout alive; the tabLayout field must
		// already be set when this runs.
		final WeakReference<TabLayout> tabRef = new WeakReference<>(tabLayout);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			private int currentState;
			private int lastState;

			@Override
			public void onPageScrollStateChanged(int state) {
				// Every callback of this listener does nothing until AppPreferences.ready is true.
				if (AppPreferences.ready == false) {
					return ;
				}
				// Keeps the previous state too, so onPageScrolled can tell a settle that follows a
				// drag from one started by setCurrentItem.
				lastState = currentState;
				currentState = state;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (AppPreferences.ready == false) {
					return ;
				}
				TabLayout tabLayout = tabRef.get();
				if (tabLayout != null) {
					// The third argument lets the selected tab text follow the scroll only while
					// the user drags or a drag settles; a programmatic scroll moves just the
					// indicator.
					tabLayout.setScrollPosition(position, positionOffset,
							currentState == ViewPager.SCROLL_STATE_DRAGGING || (currentState == ViewPager.SCROLL_STATE_SETTLING && lastState == ViewPager.SCROLL_STATE_DRAGGING));
				}
			}

			@Override
			public void onPageSelected(int position) {
				if (AppPreferences.ready == false) {
					return;
				}
				TabLayout tabLayout = tabRef.get();
				if (tabLayout != null) {
					tabLayout.getTabAt(position).select();
				}
				// If a requested page switch ends on a different page, it is asked for once more;
				// the pending flag is cleared once a page is selected.
				if (AppPreferences.ready && pendingSwitch == true && pendingTab != position) {
					selectTab(pendingTab);
				}
				pendingSwitch = false;
			}
		});
	}
	private void setTabListener(TabLayout tabLayout) {
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	/**
	 * Records the target and raises pendingSwitch before the smooth scroll, because onPageSelected
	 * compares the selected page with pendingTab.
	 */
	public void selectTab(int position) {
		int oldPos = viewPager.getCurrentItem();
		int oldTabPos = tabLayout.getSelectedTabPosition();
		pendingTab = position;
		pendingSwitch = true;
		viewPager.setCurrentItem(position, true);
	}

	private void setupToolbar(Toolbar toolbar) {
		if (toolbar != null) {
			setTitle(getString(R.string.app_name));
			setSupportActionBar(toolbar);
		}
	}

	private void configureActionBar(Toolbar toolbar) {
		actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.bt_logo_32);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		// From KitKat on, the toolbar is padded by the status bar height. Older versions get a
		// fixed height of 54 dp.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			applyStatusBarPadding(toolbar);
		} else {
			setToolbarHeight(toolbar);
		}
	}
	private void applyStatusBarPadding(Toolbar toolbar) {
		// Pushes toolbar content below the status bar; a height of 0, when the resource is not
		// found, adds no padding.
		int sbHeight = getStatusBarHeight();
		toolbar.setPadding(0, sbHeight, 0, 0);
	}
	private void setToolbarHeight(Toolbar toolbar) {
		ViewGroup.LayoutParams params = toolbar.getLayoutParams();
		// 54 dp converted to pixels for the screen density, e.g. 108 px at density 2.0.
		params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, getResources().getDisplayMetrics());
		toolbar.setLayoutParams(params);
	}
	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupToolbar(toolbar);
		configureActionBar(toolbar);
	}
	private void initTabLayout() {
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		styleTabs(tabLayout);
		setTabListener(tabLayout);
	}
	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.pager);
		attachPageListener(viewPager);
		setTabListener(tabLayout);
		// The adapter receives tabTitles, so they must be filled before this runs, as onCreate
		// does.
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		pagerAdapter.notifyDataSetChanged();
	}

	public void buttonClicked(View v) {
		if (v.getId() == R.id.btnCreateNotify) {
			NotificationManager notiMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentTitle("Noti Title");
			builder.setContentText("Noti Content");
			builder.setTicker("Noti Ticker");
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setAutoCancel(true);
			// The current time truncated to int serves as the notification id, so clicks at
			// different moments post separate notifications instead of replacing one.
			notiMgr.notify((int)System.currentTimeMillis(), builder.build());
		} else if (v.getId() == R.id.btnClearNotify) {
			// Clear-all and list commands are broadcast only while commandsEnabled is true;
			// onCreate sets it to false.
			if (commandsEnabled) {
				Intent send = new Intent(notifyAction);
				send.putExtra("command", "clearall");
				sendBroadcast(send);
			}
		} else if (v.getId() == R.id.btnListNotify) {
			if (commandsEnabled) {
				Intent send = new Intent(notifyAction);
				send.putExtra("command", "list");
				sendBroadcast(send);
			}
		} else if (v.getId() == R.id.btnSetting) {
			NotificationRelay.openNotificationListenerSettings(this);
		}
	}

	/**
	 * Balances the registration in onResume; unregistering a receiver that is not registered
	 * throws IllegalArgumentException, so the two calls must stay paired.
	 */
	private void unregisterNoisyReceiver() {
		if (noisyReceiver != null) {
			unregisterReceiver(noisyReceiver);
		}
	}
	/**
	 * Looks up the platform dimen status_bar_height; returns 0 if its resource id is not found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity);
		notifyAction = "com.alredex.clipsmsgreaderplus.NOTI_BROADCAST_ACTION";
		commandsEnabled = false;
		BluetoothController.verifyLightModel(this);
		tabTitles = new String[] {
				getString(R.string.tab_service),
				getString(R.string.tab_message),
				getString(R.string.tab_clock),
				getString(R.string.tab_help)
		};
		initToolbar();
		initTabLayout();
		initViewPager();
		// Runs after the views are set up, on every creation of the activity, including recreation
		// after a configuration change.
		startPlayback(this);
		AdsHelper.checkSmsPermissions(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		registerNoisyReceiver(this, noisyReceiver);
	}
	@Override
	public void onPause() {
		super.onPause();
		unregisterNoisyReceiver();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The news menu is inflated only when NewsSource.enabled, so er_byte_news exists only
		// then; main_menu is always added after it.
		if (NewsSource.enabled) {
			getMenuInflater().inflate(R.menu.er_news, menu);
		}
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.er_byte_news:
				NewsSource.showNewsSourceDialog(this);
				return super.onOptionsItemSelected(item);
			case R.id.menu_del_msg:
				BluetoothDialogs.showDeleteMessageDialog(this);
				return super.onOptionsItemSelected(item);
			// Each style item writes its value, 0 for normal and 1 for big; onPrepareOptionsMenu
			// later checks the item matching the stored style.
			case R.id.menu_noti_normal:
				if (item.isChecked()) {
					item.setChecked(false);
				} else {
					item.setChecked(true);
				}
				AppPrefs.setNotiStyle(getBaseContext(), 0);
				return true;
			case R.id.menu_noti_big:
				if (item.isChecked()) {
					item.setChecked(false);
				} else {
					item.setChecked(true);
				}
				AppPrefs.setNotiStyle(getBaseContext(), 1);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Requests 100 to 105 are handled alike: on grant the permission check runs again, on
			// denial or an empty result a toast is shown and the activity finishes.
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (AdsHelper.checkSmsPermissions(this) == false) {
						;
					}
				} else {
					Toast.makeText(this, getString(R.string.grant_danguerous_permission), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			break;
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Any stored value other than 1 checks the normal item.
		if (AppPrefs.getNotiStyle(getBaseContext()) == 1) {
			MenuItem item = menu.findItem(R.id.menu_noti_big);
			item.setChecked(true);
		} else {
			MenuItem item = menu.findItem(R.id.menu_noti_normal);
			item.setChecked(true);
		}
		return true;
	}
}
