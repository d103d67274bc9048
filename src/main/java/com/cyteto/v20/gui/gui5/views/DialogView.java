/*
 * Message, choice and input dialog built from a ViewDialog. install lays out a label for the
 * message, followed by either a Value field with OK and Cancel, one button per option, or a single
 * OK. When a button fires an action event, actionPerformed stores the field value, closes the
 * dialog, and routes the command to the callback or to the parent view.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;

public class DialogView extends View implements ExtendedActionListener {

	private View parent;
	private Value value;
	private SimpleCallback callback;
	
	
	public DialogView( Application application, ViewDialog viewDialog ) {
		super( application, View.createUidRef() );
		
		parent = viewDialog.getView();
		// Falls back to a byte zero when the dialog supplies no value. It seeds the input field
		// and is replaced by the field's content when an action fires.
		value = viewDialog.getValue() != null? viewDialog.getValue() : new Value( (byte) 0 );
		callback = viewDialog.getCallback();
		
		setActionListener( this );
		install( viewDialog );
	}

	
	@Override
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		// The value is captured and the dialog closed before dispatch. For example, "callback.yes"
		// calls the callback with "yes" and a bare "callback" calls it with null. Any other
		// command, or any command when there is no callback, is passed to the parent view with
		// "actionEvent:" in front.
		value = getDocument().getValue( "Value" );

		application.close( this );
		
		String action = actionEvent.getActionCommand();
		if( action.startsWith( "callback." ) && callback != null ) {
			String callbackAction = StringUtils.after( action, "callback." );
			callback.callback( callbackAction );
		}
		else if( action.equals( "callback" ) && callback != null ) {
			callback.callback( null );
		}
		else {
			action = "actionEvent:" + action;
			application.performViewAction( parent, action );
		}
	}

	
	
	private void install( ViewDialog viewDialog ) {
		setComponentSpacing( 10 );
		setName( "Dialog" );
		
		String title = "Info";
		String icon = "info";
		// Type 1 is a warning, type 2 an error, and any other type an info dialog. Type 3 also
		// adds the input field.
		if( viewDialog.type == 1 ) {
			title = "Warning";
			icon = "warning";
		}
		else if( viewDialog.type == 2 ) {
			title = "Error";
			icon = "error";
		}
		setCaption( application.getCaption( "System", title ) );
		setIcon( GUI5.iconUrl( icon, false ) );
		
		Geometry geometry = new Geometry();
		
		String message = viewDialog.getMessage();
		message = message.replace( "\n", "<br>" );
		ViewComponent component =  addLabel( geometry, message );
		geometry = geometry.newLine();
		((LabelComponent)component).setFontSize( 2 );
		
		// input dialog
		if( viewDialog.type == 3 ) {
			component = addField( geometry, "Value" );
			((FieldComponent)component).setSecret( viewDialog.secret );
			
			// The captions, not the option values, fill the choice list, so captions needs at
			// least as many entries as options. The list is stored under a fixed collection name.
			if( viewDialog.options != null ) {
				ValueList optionsCollection = new ValueList();
				for( int i=0; i<viewDialog.options.length; i++ ) {
					optionsCollection.add( new Value( viewDialog.captions[ i ] ) );
				}
				application.getCollectionManager().setCollection( "DialogViewOptionsCollection", optionsCollection );
				((FieldComponent)component).setCollection( "DialogViewOptionsCollection" );
			}
			
			getDocument().addValue( "Value", value );
			if( viewDialog.getSubType() != null ) {
				getDocument().setProperty( "Value", "SubType", viewDialog.getSubType().getName() );
			}
			geometry = geometry.newLine();

			String action = viewDialog.getAction();
			// When there is a callback, OK sends a callback event in place of the dialog's own
			// action.
			if( viewDialog.getCallback() != null ) {
				action = "actionEvent:callback";
			}
			component = addButton( geometry, "OK", null, null, action );

			geometry = geometry.next();
			component = addButton( geometry, "Cancel", null, null, "application.close( \"" + getRef() + "\" );" );
		}
		else if( viewDialog.options != null ) {
			for( int i=0; i<viewDialog.options.length; i++ ) {
				String caption = viewDialog.captions[ i ];
				if( !J.isEmpty( caption ) ) {
					// The action is the dialog action, or the callback prefix when there is only a
					// callback, followed by the option; for example, option "yes" with only a
					// callback gives "actionEvent:callback.yes". With neither, an empty option or
					// a null one (which concatenates to "null") yields a close script. Empty
					// captions get no button.
					String action = "";
					if( viewDialog.getAction() != null ) {
						action = viewDialog.getAction();
					}
					else if( viewDialog.getCallback() != null ) {
						action = "actionEvent:callback.";
					}
					action += viewDialog.options[ i ];
					if( action.isEmpty() || action.equals( "null" ) ) {
						action = "application.close( \"" + getRef() + "\" );";
					}
					component = addButton( geometry, caption, null, caption, action );

					if( viewDialog.horizontalOptions ) {
						geometry = geometry.next();
					}
					else {
						geometry = geometry.newLine();
					}
				}
			}
		}
		else {
			component = addButton( geometry, "OK", null, null, "application.close( \"" + getRef() + "\" );" );
		}
	}
	

	public Value getValue() {
		return value;
	}

}
