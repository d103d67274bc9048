package com.cyteto.v20.gui;

import com.cyteto.v20.gui.constants.ViewCallbackType;

/**
 * Receives the callbacks registered with {@link View#addCallback(ViewCallbackType, ViewCallback)}.
 */
public interface ViewCallback {

	/**
	 * @param type the event that happened
	 * @param source the view that fired it
	 */
	void callBack(ViewCallbackType type, View source);

}
