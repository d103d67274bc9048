/*
 * Builds a selector dialog over a ValueList. The list goes into the view's own document as the
 * Entries value, tuned through document properties, and is laid out under a shaded caption label
 * between Select and Return and Cancel buttons. Buttons fire actionEvent: plus the OK or cancel
 * action name to the given listener, and a second button pair appears below the list when it holds
 * 22 or more entries. getCollection reads the list back from the document, and getCaption reads it
 * from the caption label.
 */
package com.cyteto.v20.gui;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

/**
 * Isolated view for a collection, used as dialog.
 */
public class SimpleSelectorView extends View {

	protected ValueList collection;

	private String okAction;
	private String cancelAction;
	
	/**
	 * Kept for getTargetField; in the constructor it only supplies the Entries captions category.
	 */
	private DocumentField targetField;

	public SimpleSelectorView(Application application, ValueList collection,
			String caption, ExtendedActionListener actionListener, String datastore, String documentType) {
		this(application, collection, caption, actionListener, (DocumentField) null, datastore, documentType);
	}
	
	public SimpleSelectorView(Application application, ValueList collection,
			String caption, ExtendedActionListener actionListener, 
			DocumentField targetField, String datastore, String documentType) {
		this( application, collection, caption, actionListener, null, null, targetField, datastore, documentType );
	}

	public SimpleSelectorView(Application application, ValueList collection,
			String caption, ExtendedActionListener actionListener, 
			String okAction, String cancelAction, DocumentField targetField, 
			String datastore, String documentType ) {

		super(application);

		this.collection = collection;
		this.okAction = okAction;
		// The fields keep the values as passed; the null defaults below change only the
		// parameters, so getOkAction and getCancelAction return null while the buttons send
		// actionEvent:OK and actionEvent:Cancel.
		this.cancelAction = cancelAction;	
		this.targetField = targetField;
		
		if ( okAction == null ) {
			okAction = "OK";
		}
		
		if ( cancelAction == null ) {
			cancelAction = "Cancel";
		}

		Document document = getDocument();

		setCaption(caption);

		setComponentSpacing(3);

		// Entries starts expanded, pages 100 rows, scrolls by 25, shows its list tag and is set
		// with Enabled and ShowNew off.
		document.addValue("Entries", new Value(collection), false);
		document.setProperty( "Entries", "DefaultExpanded", true );
		document.setProperty( "Entries", "ScrollAmount", 25 );
		document.setProperty( "Entries", "PageSize", 100 );
		document.setProperty( "Entries", "ShowListTag", true );
		document.setProperty( "Entries", "Enabled", false );
		document.setProperty( "Entries", "ShowNew", false );
		
		if ( targetField != null ) {
			document.setProperty( "Entries", "CaptionsCategory", targetField.getCaptionsCategory() );
		}
		
		// With a document type, columns come from a search-result configuration for that single
		// datastore and type, and only that type is allowed.
		if ( documentType != null ) {
			Set<DocumentType> documentTypes = new HashSet<> ();
			documentTypes.add( new DocumentType( datastore, documentType ) );
			String config = LayoutUtils.createSearchResultColumnConfig( application, 
							documentTypes, null );
			document.setProperty( "Entries", "ColumnConfig", config );
			document.setProperty( "Entries", "AllowedDocumentType", documentType );
		}

		// Layout rows: caption at 0 across three columns, buttons at 2 in columns 0 and 2, the
		// list at 4 and, for long lists, a second button pair at 6.
		int row = 0;
		
		Color shaded2 = application.getSystemProperty("Shaded2")
				.colorValue();
		
		ViewComponent c = createViewComponent((byte) 1, "Label_Caption", 0, row, 3, 1);
		((LabelComponent) c).setCaption(caption);
		((LabelComponent) c).setFontSize(2);
		c.setBackgroundColor( shaded2 );
		((LocalizeableComponent) c).setAutoTranslate(false);
		
		row += 2;

		c = createViewComponent((byte) 2, "OK", 0, row, 1, 1);
		((LabelComponent) c).setCaption("Select and Return");
		((LocalizeableComponent) c).setAutoTranslate(true);
		((ButtonComponent) c).setOnAction("actionEvent:" + okAction );

		c = createViewComponent((byte) 2, "Cancel", 2, row, 1, 1);
		((LabelComponent) c).setCaption("Cancel");
		((LocalizeableComponent) c).setAutoTranslate(true);
		((ButtonComponent) c).setOnAction("actionEvent:" + cancelAction );

		row += 2;

		c = createViewComponent((byte) 3, "Entries", 0, row, 3, 1);
		
		// A null collection skips the lower pair; for example, 22 entries add it and 21 do not.
		if ( collection != null && collection.size() >= 22 ) {
			row += 2;

			c = createViewComponent((byte) 2, "OK_bottom", 0, row, 1, 1);
			((LabelComponent) c).setCaption("Select and Return");
			((LocalizeableComponent) c).setAutoTranslate(true);
			((ButtonComponent) c).setOnAction("actionEvent:" + (okAction != null ? okAction : "OK" ) );

			c = createViewComponent((byte) 2, "Cancel_bottom", 2, row, 1, 1);
			((LabelComponent) c).setCaption("Cancel");
			((LocalizeableComponent) c).setAutoTranslate(true);
			((ButtonComponent) c).setOnAction("actionEvent:" + (cancelAction != null ? cancelAction : "Cancel" ) );
		}
		
		setActionListener(actionListener);		

	}

	public ValueList getCollection() {
		// Reads the current Entries value from the document instead of returning the collection
		// field.
		return getDocument().collectionValue("Entries");
	}

	public String getCaption() {
		return ((LabelComponent) get("Label_Caption")).getCaption();
	}

	public String getOkAction() {
		return okAction;
	}

	public String getCancelAction() {
		return cancelAction;
	}

	public DocumentField getTargetField() {
		return targetField;
	}

}
