package unnamed;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * The app's fragments. When a fragment is created, readArguments reads what it was given, and then
 * onCreate() runs.
 */
public class BaseFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArguments(savedInstanceState);
		onCreate();
	}

	public void onCreate() {
	}

	public void readArguments(Bundle savedInstanceState) {
	}

	// never null: a fragment made without arguments reads an empty bundle
	public Bundle getArgs() {
		Bundle args = getArguments();
		return args != null ? args : new Bundle();
	}

	public Context getActivityContext() {
		return getActivity();
	}
}
