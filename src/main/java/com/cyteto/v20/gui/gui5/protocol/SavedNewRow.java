/*
 * Tells the client which new row refs were saved for one field of a view; fieldName is serialized
 * under the JSON name "name".
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.pojo.FieldName;

import java.util.List;

public class SavedNewRow {

	@FieldName( "name" )
	public String fieldName;
	public Gui5Ref ref;
	public List<Gui5Ref> newRows;
	
	
	public SavedNewRow( Gui5Ref ref, String fieldName, List<Gui5Ref> newRows ) {
		this.ref = ref;
		this.fieldName = fieldName;
		this.newRows = newRows;
	}
	
	
}
