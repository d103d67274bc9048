package com.cyteto.v20.gui.history;

import com.cyteto.v20.application.Application;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The GUI history of one servlet session. There is one instance per application; it is dropped
 * together with the application.
 */
public class GuiHistory {

	private static final Map<Application, GuiHistory> instances =
			Collections.synchronizedMap(new WeakHashMap<Application, GuiHistory>());

	private GuiHistory() {
	}

	/**
	 * The history of the given application, created on first use.
	 */
	public static GuiHistory getInstance(Application application) {
		synchronized (instances) {
			GuiHistory history = instances.get(application);
			if (history == null) {
				history = new GuiHistory();
				instances.put(application, history);
			}
			return history;
		}
	}
}
