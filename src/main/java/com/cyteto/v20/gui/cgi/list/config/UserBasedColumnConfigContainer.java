package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * Column configuration container that keeps the "ColumnConfig" property of each list field as it
 * was last read from its template. A document whose user changed the column configuration of a
 * field gets the kept configuration back on reload.
 */
public class UserBasedColumnConfigContainer implements ColumnConfigContainer {

	private static final String COLUMN_CONFIG = "ColumnConfig";

	private final Map<String, Value> columnConfigs = new HashMap<String, Value>();

	private static String key( DocumentTemplate template, String fieldName ) {
		return template.getDatastore() + "/" + template.getType() + "/" + fieldName;
	}

	public void reloadColumnConfiguration( DocumentTemplate template, String fieldName ) {
		DocumentField field = template.getField( fieldName );
		Value columnConfig = field == null ? null : field.getProperty( COLUMN_CONFIG );
		synchronized ( columnConfigs ) {
			columnConfigs.put( key( template, fieldName ), columnConfig );
		}
	}

	public void reloadColumnConfiguration( Document document, String fieldName ) {
		DocumentTemplate template = document.getTemplate();
		if ( template == null ) {
			return;
		}
		reloadColumnConfiguration( template, fieldName );
		Value columnConfig;
		synchronized ( columnConfigs ) {
			columnConfig = columnConfigs.get( key( template, fieldName ) );
		}
		if ( columnConfig != null && document.has( fieldName ) ) {
			document.setProperty( fieldName, COLUMN_CONFIG, columnConfig );
		}
	}

	/**
	 * Forgets all kept configurations.
	 */
	public void reload() {
		synchronized ( columnConfigs ) {
			columnConfigs.clear();
		}
	}

}
