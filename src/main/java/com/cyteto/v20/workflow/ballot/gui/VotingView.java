/*
 * Shows the voting dialog for one ballot and records the user's answer. The constructor stores its
 * collaborators and calls build, which loads the workflow's ContextData, fills the fields Message,
 * Comments and Comment, and lays out labels and buttons. The buttons send Agree, Disagree or
 * Cancel to actionPerformed. vote checks the comment rule, writes the combined comments into the
 * workflow's property set and passes the vote to the BallotManager. On success it closes the
 * dialog and refreshes the ballot manager if one was given.
 */
package com.cyteto.v20.workflow.ballot.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.VoteInvalidException;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.cyteto.v20.workflow.standard.BallotsAndMail;

import java.awt.event.ActionEvent;

/**
 * The voting dialog of one ballot: the workflow's message, the comments so far, a field for the
 * own comment and the buttons to agree or disagree (agree only, if the ballot says so). A vote is
 * recorded with the comment added in front of the workflow's comments; a delegate votes for the
 * delegator.
 */
public class VotingView extends View implements ExtendedActionListener {

    private final BallotManager manager;
    private final ActionContext actionContext;
    private final Ballot ballot;
    private final WorkflowContainer workflowContainer;
    private final BallotManagerView ballotManagerView;
    private final WorkflowClass workflowClass;
    private final WorkflowUser delegator;
    private WorkflowConfig workflowConfig;


    /**
     * @param ballotManagerView may be null when the dialog is opened without the ballot manager.
     * @param delegator null when the user votes for himself.
     */
    public VotingView(Application application, BallotManager manager, ActionContext actionContext, Ballot ballot,
            WorkflowContainer workflowContainer, BallotManagerView ballotManagerView, WorkflowClass workflowClass,
            WorkflowUser delegator) throws Exception {
        // The ref reuses the ballot manager's entity with the ballot id as instance, so each
        // ballot gets its own dialog ref.
        super(application, new Gui5Ref(BallotManagerView.REF.getEntity(), ballot.getId()));
        this.manager = manager;
        this.actionContext = actionContext;
        this.ballot = ballot;
        this.workflowContainer = workflowContainer;
        this.ballotManagerView = ballotManagerView;
        this.workflowClass = workflowClass;
        this.delegator = delegator;
        // The listener is set and build is called only after every field is assigned, because
        // build and the buttons use them.
        setActionListener(this);
        build();
    }


    private void build() throws Exception {
        Application application = getApplication();
        ContextData contextData = new ContextData(application, ballot.getWorkflowId());
        // workflowConfig may be null; each later use checks it, and without a config the comments
        // are shown and no comment is required.
        workflowConfig = contextData.getWorkflowConfig();

        setCaption(BallotsAndMail.createWorkflowShortMessage(contextData, true));

        getDocument().addValue("Message", BallotsAndMail.createLongMessage(contextData, true));
        getDocument().addValue("Comments",
                "" + OsWorkflowUtils.mapStringToObject(contextData.getPropertySet().getString("comments")));
        getDocument().addValue("Comment", "");

        Geometry g = new Geometry(1, 1, 0, 0);
        if (delegator != null) {
            addLabel(g, new LocalizedString("Workflow", "Voting for $0", delegator.describe(application)));
            g = g.newLine();
        }
        addField(g, "Message");
        g = g.newLine();
        if (workflowConfig == null || workflowConfig.getShowComments()) {
            addField(g, "Comments");
            g = g.newLine();
        }
        addField(g, "Comment");
        g = g.newLine();
        if (workflowConfig != null && workflowConfig.getVotingHint() != null) {
            addLabel(g, workflowConfig.getVotingHint());
            g = g.newLine();
        }
        addButton(g, application.getCaption("Workflow", "Agree"), null, null, "actionEvent:Agree");
        if (!ballot.getShowAgreeOnly()) {
            // g advances only when Disagree is added, so Cancel sits next to the last answer
            // button.
            addButton(g = g.next(), application.getCaption("Workflow", "Disagree"), null, null, "actionEvent:Disagree");
        }
        addButton(g.next(), application.getCaption("Cancel"), null, null, "actionEvent:Cancel");
    }


    @Override
    public void actionPerformed(ActionEvent actionEvent) throws Exception {
        String command = actionEvent.getActionCommand();
        if (command.equals("Agree") || command.equals("Disagree")) {
            vote(command.equals("Agree"));
        } else if (command.equals("Cancel")) {
            close();
        }
    }


    private void vote(boolean agree) throws Exception {
        Application application = getApplication();
        String comment = getDocument().stringValue("Comment");
        // A comment is required only when there is a config, either in general or for the chosen
        // answer. For example, disagreeing with CommentRequiredRejection set and a blank comment
        // shows the hint and records nothing.
        boolean required = workflowConfig != null && (workflowConfig.getCommentRequired()
                || (agree ? workflowConfig.getCommentRequiredApproval() : workflowConfig.getCommentRequiredRejection()));
        if (required && (comment == null || comment.trim().isEmpty())) {
            showMessage(application.getCaption("Workflow", "Please enter a comment"));
            return;
        }

        // The newest comment comes first, headed by the voter and the time.
        String comments = getDocument().stringValue("Comments");
        // Example: user Ann, comment "ok" and earlier comments "X" give "\nAnn (time):\nok\nX"; a
        // blank comment leaves just the header in front of the earlier ones.
        String newComment = "\n" + application.getUserDisplayName(false) + " (" + application.now() + "):\n"
                + (comment == null || comment.trim().isEmpty() ? "" : comment + "\n")
                + (comments == null ? "" : comments);
        // The stored value is kept before it is overwritten, so that a rejected vote can put it
        // back.
        String oldComments = workflowContainer.getPropertySet(ballot.getWorkflowId()).getString("comments");
        workflowContainer.getPropertySet(ballot.getWorkflowId()).setString("comments",
                OsWorkflowUtils.mapObjectToString(newComment));

        // The comments are stored before the vote is passed on. On VoteInvalidException the old
        // value is restored and the dialog stays open showing the reason.
        try {
            manager.vote(newComment, agree, ballot.getId(), actionContext, workflowClass.getWorkflowProperties(),
                    getDocument(), delegator);
        } catch (VoteInvalidException ex) {
            workflowContainer.getPropertySet(ballot.getWorkflowId()).setString("comments", oldComments);
            showMessage(ex.getLocalizedMessage(application));
            return;
        }

        // The ballot manager, when given, is rebuilt after closing so that it lists the ballots
        // again after the vote.
        close();
        if (ballotManagerView != null) {
            ballotManagerView.update();
        }
    }

}
