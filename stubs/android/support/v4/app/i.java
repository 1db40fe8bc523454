// Stand-in for the support library's Fragment under its obfuscated name i: support-v4's own
// Fragment, with the names that MainFragment, MessageFragment, ClockAlarmFragment, HelpFragment
// and HelpFragment2 use.
package android.support.v4.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class i extends Fragment {

	/** onCreateView. */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	/** onCreate. */
	public void a(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		a(savedInstanceState);
	}

	/** onResume. */
	public void p() {
		super.onResume();
	}

	@Override
	public void onResume() {
		p();
	}

	/** onPause. */
	public void q() {
		super.onPause();
	}

	@Override
	public void onPause() {
		q();
	}

	public FragmentActivity h() {
		return getActivity();
	}

	public Resources i() {
		return getResources();
	}

	public String a(int resId) {
		return getString(resId);
	}

	public void g(Bundle args) {
		setArguments(args);
	}

	public Bundle g() {
		return getArguments();
	}
}
