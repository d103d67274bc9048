package com.cyteto.v20.area.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import java.io.IOException;
import java.util.Iterator;

/**
 * This is a view within the area.
 * 
 * 
 */
public class ValueSettingDialog extends View {

	
	
	public static final String RAV_FILE = "ValueSettingDialog.rav";
	
	
	
	private ActionListenerHelper actionHelper = new ActionListenerHelper( this );
	

	
	/**
	 * If RAV_FILE cannot be loaded, the error is logged and a RuntimeException is thrown, so
	 * construction fails instead of yielding an empty view.
	 */
	public ValueSettingDialog(
			Application application,
			CollectionDocument documents ) {
		
		super( application );
		
		try {
			RapidView rapidView = 
				new RapidView( 
					application, 
					this, 
					RAV_FILE );
			
			rapidView.install( this );
			
		} catch (IOException ex ) {
			application.log( ex );
			throw new RuntimeException( "Cannot load view definition file '" + RAV_FILE + "'" );
		}
		

		setActionListener( actionHelper );

		
		getDocument();
		
		
		if ( checkOneTypeOnly( this, documents ) ) {
			
		}
		
	}

	

	/**
	 * Checks, if all documents are of the same type.
	 * If true, then "ok" is returned.
	 * If false, an error is shown on the given view.
	 */
	public static boolean checkOneTypeOnly( View currentView, CollectionDocument documents ) {
		// An empty collection passes, because the loop finds nothing wrong and no error is shown.
		boolean ok = true;
		String type = null;
		for ( Iterator <Value> i = documents.getCollection().iterator(); i.hasNext(); ) {
			Value value = i.next();
			// A null value, or one of any type other than 8, fails the check, since only type 8 is
			// read as a document link below.
			if ( value.isNull() || value.getType() != 8 ) {
				// Not every value is a selectable document:
				ok = false;
				break;
			}
			DocumentLink link = value.documentLinkValue();
			if ( type == null ) {
				// First record:
				type = link.getType();
			} else if ( !type.equals( link.getType() ) ) {
				// Another record with another type:
				ok = false;
				break;
			}
		}
		if ( !ok ) {
			currentView.showError(
					new LocalizedString( 
							"Error", 
							"Please select only entries of the same type" ) );
		}
		return ok;
	}
	
}
