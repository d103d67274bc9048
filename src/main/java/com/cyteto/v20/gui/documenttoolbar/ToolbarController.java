package com.cyteto.v20.gui.documenttoolbar;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.util.StringUtils;

/**
 * Handles the commands of a document toolbar. State changes and back references are handled by
 * the toolbar itself; every other command is performed as action event of the view.
 */
public class ToolbarController implements Controller {

    private final WebBasedApplication application;
    private final ToolbarTag tag;
    private final ViewTag viewTag;

    public ToolbarController(WebBasedApplication application, ToolbarTag tag, ViewTag viewTag) {
        this.application = application;
        this.tag = tag;
        this.viewTag = viewTag;
    }

    @Override
    public String getId() {
        return tag.getId();
    }

    /**
     * Performs the command of a selected toolbar entry, e.g. "StateChange_3" or "Save".
     */
    public void perform(String command) throws Exception {
        if (command.equals("ShowAllStateChanges")) {
            tag.showAllStateChanges();
        }
        else if (command.startsWith("StateChange_")) {
            tag.stateChange(StringUtils.after(command, "StateChange_"));
        }
        else if (command.startsWith("Referrer_")) {
            tag.referrer(StringUtils.after(command, "Referrer_"));
        }
        else {
            application.performViewAction(viewTag.getView(), "actionEvent:" + command);
        }
    }
}
