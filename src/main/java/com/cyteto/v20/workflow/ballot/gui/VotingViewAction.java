package com.cyteto.v20.workflow.ballot.gui;

/**
 * An action offered in the voting dialog, configured in the WorkflowConfig's "WorkflowActions": the
 * name of an action and the table (of the dialog) it is shown in.
 */
public class VotingViewAction {

    private final String name;
    private final String table;


    public VotingViewAction(String name, String table) {
        this.name = name;
        this.table = table;
    }


    public String getName() {
        return name;
    }


    public String getTable() {
        return table;
    }

}
