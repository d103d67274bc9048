/*
 * Describes one workflow property: its name, the document field and link behind it, its value,
 * flags for showing it in short and long messages, the ballot view and the ballot manager view,
 * and whether it is editable in the ballot view. Only the ballot view name can be set.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;

public interface WorkflowField {
	public String getPropertyName();
	public DocumentField getDocumentField();
	public boolean getShowInShortMessage();
	public boolean getShowInLongMessage();
	public boolean getShowInBallotView();
	public boolean getEditInBallotView();
   	public String getBallotViewName();	
    public void setBallotViewName(String ballotViewName);
   	public boolean getShowInBallotManagerView();	
	public DocumentLink getDocumentLink();
	public String getField();
	public Value getValue();
}
