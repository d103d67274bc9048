/*
 * Adds a read-only result list to a wiki view and writes [result:type] markup, with ;link: when a
 * link is set; its HTML output is empty.
 */
package com.cyteto.v20.gui.wiki.old;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.WikiView;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;

public class Result implements Element {

	private String type;
	private String link;
	
	public Result( String type, String link ) {
		this.type = type;
		this.link = link;
	}

	@Override
	public void html( Html html ) {
	}	
	
	@Override
	public void html( Tag tag ) {
	}
	
	public Geometry view( WikiView view, Geometry geometry, TableComponent table ) {

		// The field is named "Result_" plus the type and is created with type code 7 and
		// ForceReadOnlyList. A link makes opening an entry fire "actionEvent:Link_" plus the link,
		// and the field is added only after these properties are set.
		String name = "Result_" + type;
		view.getDocument().addValue( name, (byte) 7 );
		view.getDocument().setProperty( name, FieldProperty.ForceReadOnlyList, true );
		if( link != null ) {
			view.getDocument().setProperty( name, FieldProperty.OpenAction, "actionEvent:Link_" + link );
		}
		view.addField( geometry, name, table );
		
		return geometry.next();
		
	}

	public void text( StringBuilder builder, Translator translator, boolean localize ) {

		builder.append( "[result:").append( type );
		
		if( link != null ) {
			builder.append( ";link:").append( link );
		}
		
		builder.append( "]" );
	}	
	
}
