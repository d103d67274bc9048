package com.cyteto.v20.workflow.ballot.gui;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.ballot.BallotManager;

/**
 * Creates the ballot manager screen for the gui5 interface (ref "BallotManager" without instance).
 */
public class BallotManagerViewCreator {

    private BallotManagerViewCreator() {
    }


    /**
     * The screen is built and filled, not shown: the caller shows it.
     */
    public static View createView(Gui5Application application) {
        BallotManagerView ballotManagerView = new BallotManagerView(
                application,
                BallotManager.getInstance(application),
                application.getComponentOfType(ActionContext.class),
                null,
                application.getComponentOfType(WorkflowContainer.class));
        return ballotManagerView.getView();
    }

}
