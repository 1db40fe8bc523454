// Stand-in for the support library's FragmentPagerAdapter under its obfuscated name p:
// support-v4's own FragmentPagerAdapter.
package android.support.v4.app;

public abstract class p extends FragmentPagerAdapter {

	public p(FragmentManager fm) {
		super(fm);
	}

	/** notifyDataSetChanged. */
	public void c() {
		notifyDataSetChanged();
	}
}
