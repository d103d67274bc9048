package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A gui5 view rendered by its own Javascript class. The properties set here are sent with the
 * view as its configuration; collections are sent as lists.
 */
public class Gui5JavascriptView extends Gui5StandardView implements ClientJavascriptView {

	private String javascriptBaseClass;

	private final Map<String,Object> javascriptConfig = new LinkedHashMap<>();


	public Gui5JavascriptView( Application application, Gui5Ref ref ) {
		super( application, ref );
	}


	public Gui5JavascriptView( Document document ) {
		super( document );
	}


	public void setJavascriptBaseClass( String javascriptBaseClass ) {
		this.javascriptBaseClass = javascriptBaseClass;
	}


	@Override
	public String getJavascriptBaseClass() {
		return javascriptBaseClass;
	}


	/**
	 * Sets a property of the Javascript class; a null value removes it.
	 */
	public void setJavascriptProperty( String name, Value value ) {
		if ( value == null || value.isNull() ) {
			javascriptConfig.remove( name );
		} else {
			javascriptConfig.put( name, toConfig( value ) );
		}
	}


	@Override
	public Map<String,Object> getJavascriptConfig() {
		return javascriptConfig.isEmpty() ? null : javascriptConfig;
	}


	private static Object toConfig( Value value ) {
		switch ( value.getType() ) {
			case 1:
				return value.longValue();
			case 2:
				return value.doubleValue();
			case 3:
				return value.booleanValue();
			case 7:
				List<Object> list = new ArrayList<>();
				ValueList collection = value.collectionValue();
				if ( collection != null ) {
					for ( Value entry : collection ) {
						list.add( entry == null || entry.isNull() ? null : toConfig( entry ) );
					}
				}
				return list;
			default:
				return value.toString();
		}
	}

}
