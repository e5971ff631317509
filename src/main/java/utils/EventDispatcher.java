package utils;

import java.util.ArrayList;
import java.util.List;

/** Keeps the objects that listen for the app's events. */
public class EventDispatcher {
	public static final EventDispatcher INSTANCE = new EventDispatcher();

	private final List<Object> listeners = new ArrayList<>();

	public void register(Object listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
}
