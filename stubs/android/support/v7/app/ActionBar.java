// Stand-in for the support library's ActionBar, handing on to the framework's ActionBar.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setLogo(int resId) {
		actionBar.setLogo(resId);
	}

	public void setDisplayHomeAsUpEnabled(boolean show) {
		actionBar.setDisplayHomeAsUpEnabled(show);
	}

	public void setDisplayUseLogoEnabled(boolean useLogo) {
		actionBar.setDisplayUseLogoEnabled(useLogo);
	}

	public void setDisplayShowHomeEnabled(boolean show) {
		actionBar.setDisplayShowHomeEnabled(show);
	}
}
