/*
 * Bean describing one workflow property: the document field it maps to, where it is shown or
 * edited, and optionally the document it comes from and a value. The first constructor takes the
 * name and field definition directly. The second derives everything from a document and a field
 * name. All display flags start false and the value starts null.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.workflow.WorkflowField;

public class SimpleWorkflowField implements WorkflowField {

	private String propertyName;
	private DocumentField documentField;
	private boolean showInShortMessage;
	private boolean showInLongMessage;
	private boolean showInBallotView;
	private boolean editInBallotView;
	private String ballotViewName;
	private boolean showInBallotManagerView;
	private DocumentLink documentLink;
	/**
	 * Set only by the document-based constructor and has no setter, so it stays null for fields
	 * built from a property name.
	 */
	private String field;
	/**
	 * Set independently through setValue; neither constructor reads it from the document.
	 */
	private Value value;
	
	
	

	public SimpleWorkflowField( String propertyName, DocumentField documentField ) {
		this.propertyName = propertyName;
		this.documentField = documentField;
	}
	
	
	
	
	/**
	 * The field name serves as both property name and field, the definition comes from the
	 * document, and the link is built with createDocumentLink().clean().
	 */
	public SimpleWorkflowField( Document document, String field ) {
		propertyName = field;
		documentField = document.getField( field );
		documentLink = document.createDocumentLink().clean();
		this.field = field;
	}




	@Override
	public String getPropertyName() {
		return propertyName;
	}

	
	
	public void setPropertyName( String propertyName ) {
		this.propertyName = propertyName;
	}

	
	
	@Override
	public DocumentField getDocumentField() {
		return documentField;
	}

	
	
	public void setDocumentField( DocumentField documentField ) {
		this.documentField = documentField;
	}
	
	
	
	
	@Override
	public boolean getShowInShortMessage() {
		return showInShortMessage;
	}
	
	
	
	public void setShowInShortMessage( boolean showInShortMessage ) {
		this.showInShortMessage = showInShortMessage;
	}
	
	
	
	
	
	@Override
	public boolean getShowInLongMessage() {
		return showInLongMessage;
	}
	
	
	
	public void setShowInLongMessage( boolean showInLongMessage ) {
		this.showInLongMessage = showInLongMessage;
	}
	
	
	
	
	
	@Override
	public boolean getShowInBallotView() {
		return showInBallotView;
	}
	
	
	
	
	public void setShowInBallotView( boolean showInBallotView ) {
		this.showInBallotView = showInBallotView;
	}
	
	
	
	@Override
	public boolean getEditInBallotView() {
		return editInBallotView;
	}
	
	
	
	
	public void setEditInBallotView( boolean editInBallotView ) {
		this.editInBallotView = editInBallotView;
	}

	
	

	@Override
	public String getBallotViewName() {
		return ballotViewName;
	}



	
	/**
	 * Unlike the other setters, this one belongs to the WorkflowField interface.
	 */
	@Override
	public void setBallotViewName( String ballotViewName ) {
		this.ballotViewName = ballotViewName;
	}
	
	
	@Override
	public boolean getShowInBallotManagerView() {
		return showInBallotManagerView;
	}
	
	
	
	public void setShowInBallotManagerView( boolean showInBallotManagerView ) {
		this.showInBallotManagerView = showInBallotManagerView;
	}





	@Override
	public DocumentLink getDocumentLink() {
		return documentLink;
	}





	@Override
	public String getField() {
		return field;
	}





	@Override
	public Value getValue() {
		return value;
	}





	public void setValue(Value value) {
		this.value = value;
	}
	

	

}
