/*
 * Holds one clipboard value with the document and field it came from, a copy flag, and
 * per-document lists of target fields. The value is read as a document link to load a linked
 * document. The source field's type and its BackLink and CutDocuments properties then decide
 * whether the value is still in the source, whether the linked document points back, and whether
 * cutting or duplicating applies.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClipboardContext {

	
	private Value value;
	
	private Document sourceDocument;
	
	
	private String sourceField;
	
	
	private boolean copy;
	
	
	/**
	 * Keyed by document, so lookups depend on Document equality; each list is created on first use
	 * by getTargets.
	 */
	private Map<Document, List<String>> targets = new HashMap<Document, List<String>> (); 
	
	
	
	public ClipboardContext (
			Value value,
			Document sourceDocument,
			String sourceField,
			boolean copy) {

		this.value = value;
		this.sourceDocument = sourceDocument;
		this.sourceField = sourceField;
		this.copy = copy;
	}
	
	
	
	public void addTarget (
			Document targetDocument,
			String targetField) {

		List<String> targetFields = getTargets (targetDocument);
		targetFields.add (targetField);
		
		
	}
	
	
	
	/**
	 * Never returns null: on a miss it stores a new empty list and returns that same list, so
	 * adding to it, as addTarget does, changes the map.
	 */
	public List<String> getTargets (
			Document targetDocument) {

		List<String> targetFields = targets.get (targetDocument);
		if (targetFields == null) {
			targetFields = new ArrayList<String> ();
			targets.put (targetDocument, targetFields);
			
		}
		return targetFields;

	}
	
	
	
	public void removeTargets (
			Document targetDocument) {

		targets.clear ();
		
	}
	
	
	public Value getValue () {

		return value;

	}
	
	
	
	public Document getSourceDocument () {
		
		return sourceDocument;
		
	}
	
	
	
	public String getSourceField () {
		
		return sourceField;
		
	}
	
	
	
	public boolean isCopy () {
		
		return copy;
		
	}
	
	
	
	/**
	 * A collection field contains the value if any element matches; any other field must equal the
	 * value as a whole.
	 */
	public boolean existsInSource () {

		// type 7: collection field
		if (sourceDocument.getType (sourceField) == 7) {
			return sourceDocument.getValue (sourceField).collectionValue ().contains (value);
			
		} else {
			return sourceDocument.getValue (sourceField).equals (value);
			
		}

	}
	
	
	
	/**
	 * Reports true when no back link is configured or the document cannot be loaded. Otherwise the
	 * document is validated first and passes if it is valid or its back-link field holds a value.
	 */
	public boolean isValid () {
		
		String backlink = getBackLink ();
		Document document = getDocument ();
		
		if (document != null && backlink != null) {
			document.validate ();
			Value linked = document.getValue (backlink);
			
			return document.isValid () || !linked.isNull ();
			
		}
		return true;
		
	}
	
	
	public boolean isLinkedToSource () {
		
		String backlink = getBackLink ();
		Document document = getDocument ();

		if (document != null && backlink != null) {
			byte sourceType = sourceDocument.getField (sourceField).getType ();
			byte linkedType = document.getField (backlink).getType ();
			
			// source is a collection (7), back link a document (8)
			return sourceType == 7 && linkedType == 8;
			
		} else {
			return false;
			
		}
		
	}
	
	
	/**
	 * Values not linked to the source can always be cut. Linked ones can be cut only when the
	 * CutDocuments property is present and true, so a missing property yields false.
	 */
	public boolean allowCut () {
	
		boolean allowCut = true;
		if (isLinkedToSource ()) {
			allowCut = false;

			Value cutDocuments = sourceDocument.getProperty (sourceField, "CutDocuments");
			if (cutDocuments != null && cutDocuments.booleanValue ())
				allowCut = true;
			
		}
		return allowCut;
		
	}

	
	public boolean needDuplicate () {
		
		return existsInSource () && isLinkedToSource ();
		
	}
	
	
	public String getBackLink () {
		
		Value backlink = sourceDocument.getProperty (sourceField, "BackLink");
		if (backlink != null)
			return backlink.stringValue ();
		else
			return null;
		
	}
	
	
	/**
	 * A DataNotFoundException becomes null, which makes isValid report true and isLinkedToSource
	 * report false.
	 */
	public Document getDocument () {
		
		try {
			return sourceDocument.getApplication ().load (value.documentLinkValue ());
			
		} catch (DataNotFoundException ex) {
			return null;
			
		}
		
	}
	
}
