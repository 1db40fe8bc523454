package com.alredex.clipsmsgreaderplus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alredex.clipsmsgreaderplus.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as the launcher would: prints the toolbar title and the
 * tab titles and saves a picture of the window to target/start.png. Run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs the launch through resume and makes the window visible, so it has a size
		// for the picture below.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Toolbar: " + activity.toolbar.getTitle());
		// Casting each child to TextView holds for the stub TabLayout, whose children are its tab
		// labels.
		ViewGroup tabs = (TabLayout) activity.findViewById(R.id.tabLayout);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			System.out.println("Tab " + i + ": " + ((TextView) tabs.getChildAt(i)).getText());
		}

		View window = activity.getWindow().getDecorView();
		// createBitmap throws if either size is zero.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// target must already exist, as it does under Maven.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
