/*
 * Base for views bound to one document. The constructor gives the view a plain ref when the
 * document is already persistent and a new-document ref otherwise. It can also build the standard
 * layout for the view.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.NewGui5Ref;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.ViewFactory;

public abstract class AbstractDocumentView extends Gui5StandardView {

	protected String layoutName = null;
	
	
	public AbstractDocumentView( Document document, boolean createStandardLayout, boolean createJsonStructure ) {
		super( document );
		
		if( document.getChangeState().isPersistent() ) {
			setRef( new Gui5Ref( document ) );
		}
		else {
			setRef( new NewGui5Ref( document ) );
		}

		// beforeCreatingLayout runs first so that a subclass can set layoutName; a null name keeps
		// the default layout. OpenViews is notified only after the layout is installed.
		if( createStandardLayout ) {
			beforeCreatingLayout();
			
			Layout layout = layoutName == null? LayoutUtils.getDefaultLayout( this )
					: LayoutUtils.getLayout( this, layoutName );
			
			ViewFactory.install( layout, getDocument(), this, createJsonStructure );
			
			OpenViews.beforeViewCreation( this );
		}
	}

	
	protected void beforeCreatingLayout() {
	}

}
