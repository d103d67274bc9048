package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Options of the view config field of a team calendar. Default configs are shown with their
 * localized name, like the display value of the field.
 */
public class ViewConfigDropDownOptions extends DropDownOptions {

	public ViewConfigDropDownOptions( View view, String field ) {
		super( view, field );
	}


	@Override
	public String getCaption( Value value ) {
		if ( value.getType() == 8 ) {
			DocumentLink link = value.documentLinkValue();
			if ( link != null ) {
				Document config = link.checkDocument();
				if ( config == null ) {
					try {
						config = application.getDocument( link );
					} catch ( Exception ex ) {
						// the caption of the link is used instead
					}
				}
				if ( config != null && config.booleanValue( "Default" ) ) {
					return new LocalizedString( "Value.CalendarViewMode", config.stringValue( "Name" ) ).toString( application );
				}
			}
		}
		return super.getCaption( value );
	}

}
