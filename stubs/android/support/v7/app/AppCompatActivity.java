// Stand-in for the support library's AppCompatActivity: the activity base of MainActivity,
// ErrorDialogActivity and TtsDialogActivity, on support-v4's FragmentActivity and the framework's
// own action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/** The action bar, or null when the window has none. */
	public ActionBar getSupportActionBar() {
		return getActionBar() == null ? null : new ActionBar(getActionBar());
	}
}
