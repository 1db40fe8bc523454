// Stand-in for the support library's AppCompatActivity (obfuscated as d): the activity base of
// MainActivity and ErrorDialogActivity, on support-v4's FragmentActivity and the framework's own
// action bar.
package android.support.v7.a;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class d extends FragmentActivity {

	/** Makes the toolbar this activity's action bar. */
	public void a(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/** The action bar, or null when the window has none. */
	public a g() {
		return getActionBar() == null ? null : new a(getActionBar());
	}

	public FragmentManager f() {
		return getSupportFragmentManager();
	}
}
