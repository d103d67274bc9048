package com.cyteto.v20.gui.gui5.timelineaction;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.protocol.Reply;

import java.util.Map;

/**
 * A timeline action that does its work directly when it is chosen, without opening a view.
 */
public interface TimelinePerformAction extends TimelineAction {

	/**
	 * Performs the action with the parameters of its ActionString; failures are added to the reply.
	 */
	public void perform( Gui5Application application, Map<String,Value> params, Reply reply );

}
