package com.cyteto.v20.workflow.ballot.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;

/**
 * The one screen of a ballot manager (ref "BallotManager" without instance): a view that knows its
 * BallotManagerView, so the voting dialogs opened from it can have it rebuilt.
 */
public class SingletonBallotManagerView extends View {

    private final BallotManagerView ballotManagerView;


    public SingletonBallotManagerView(Application application, BallotManagerView ballotManagerView) {
        super(application, BallotManagerView.REF);
        this.ballotManagerView = ballotManagerView;
        setName("BallotManager");
        setCaption(application.getCaption("Workflow", "BallotManager"));
    }


    public BallotManagerView getBallotManagerView() {
        return ballotManagerView;
    }

}
