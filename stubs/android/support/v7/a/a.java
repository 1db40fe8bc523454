// Stand-in for the support library's ActionBar (obfuscated as a), handing on to the framework's
// ActionBar.
package android.support.v7.a;

import android.app.ActionBar;

public class a {
	private final ActionBar actionBar;

	a(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** Sets the icon and logo shown at the bar's start. */
	public void a(int resId) {
		actionBar.setIcon(resId);
		actionBar.setLogo(resId);
	}

	/** Shows home as up. */
	public void a(boolean show) {
		actionBar.setDisplayHomeAsUpEnabled(show);
	}

	/** Shows the logo rather than the icon. */
	public void b(boolean show) {
		actionBar.setDisplayUseLogoEnabled(show);
	}

	/** Shows home (the icon or logo). */
	public void c(boolean show) {
		actionBar.setDisplayShowHomeEnabled(show);
	}
}
