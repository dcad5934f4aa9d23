/*
 * Base fragment that keeps its ContextEventListener registered with AppContext only while resumed,
 * adding it in onResume and removing it in onPause. The listener is built once in onCreate by
 * createListener, which subclasses can override; here it returns a listener with no overridden
 * methods.
 */
package chat.fragment;

import android.os.Bundle;

import app.chat.AppContext;
import app.chat.ContextEventListener;

public class ListenerFragment extends androidx.fragment.app.Fragment {
	public ContextEventListener listener;
	public AppContext app;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = AppContext.instance;
		listener = createListener();
	}
	public ContextEventListener createListener() {
		return new ContextEventListener() {
		};
	}

	@Override
	public void onPause() {
		super.onPause();
		app.removeListener(listener);
	}
	@Override
	public void onResume() {
		super.onResume();
		app.addListener(listener);
	}
}
