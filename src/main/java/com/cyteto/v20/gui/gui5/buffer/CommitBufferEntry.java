package com.cyteto.v20.gui.gui5.buffer;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Holds a buffered view and the snapshot its changes are compared against. The view can be swapped
 * while the snapshot stays.
 */
public class CommitBufferEntry {

	private Gui5EnabledView view;
	private DocumentSnapshot snapshot;

	public CommitBufferEntry( Gui5EnabledView view ) {

		this.view = view;
	}

	/**
	 * Calls the {@link JSONMaker} to convert an object to a value and sets it in the view.
	 * 
	 * @param name
	 * @param object
	 * @return the value that was set
	 */
	public Value set ( String name, Object object ) {

		// A field missing from the view is logged and yields null. A null conversion becomes an
		// empty value of the field's current type. Parse and type errors are rethrown unchecked.
		Value value = null;
		try {
			if ( view.hasField( name ) ) {
				java.lang.Byte listEntryType = null;
				DocumentField documentField = view.getDocumentField( name );
				listEntryType = documentField.getDefaultType();
				byte targetType = view.getFieldValue( name ).getType();
				value = JSONMaker.json2value( object, targetType, listEntryType );
				if ( value == null ) {
					value = new Value( targetType );
				}
				view.setFieldValue( name, value );
				view.getViewChangeState().trackUserChange( name, value );
			} else {
				BsmLogger.logger.fatal( "field " + name + " not found in view " + view.getRef() + ": " + view );
			}
			return value;
		} catch ( UnsupportedValueTypeException ex ) {
			throw new RuntimeException( ex );
		} catch ( ParseException ex ) {
			throw new RuntimeException( ex );
		}
	}

	public DocumentValidity getValidity () {

		return view.getValidity();
	}

	public Iterable<String> getFields () {

		return view.getFieldNames();
	}

	public Value getValue ( String name ) {

		return view.getFieldValue( name );
	}

	/**
	 * Finds all field names where new values have been set compared to the last snapshot.
	 * 
	 * @param createNewSnapshot if true, a new snapshot will be created in this entry
	 * @param committed the values that were committed
	 * @return the names of the changed fields
	 */
	public Collection<String> getChangedFields ( boolean createNewSnapshot, Map<String, Value> committed ) {

		// Views that do not check for changes report none and keep the old snapshot. The snapshot
		// is null before the first makeSnapshot and after clearSnapshot.
		if ( view.getCheckForChanges() ) {
			DocumentSnapshot currentSnapshot = view.makeSnapshot();
			Collection<String> changedFields = currentSnapshot.getChangedFields( snapshot, committed );
			if ( createNewSnapshot ) {
				snapshot = currentSnapshot;
			}
			return changedFields;
		}

		return Collections.emptyList();
	}

	public Gui5EnabledView getView () {

		return view;
	}

	public boolean isDirty ( String name ) {

		return view.isDirty( name );
	}

	@Override
	public String toString () {

		return J.toString( this );
	}

	public void clearSnapshot () {

		snapshot = null;
	}

	/**
	 * Does nothing without a name or a snapshot.
	 */
	public void update ( String name ) {

		if ( name != null && ( snapshot != null ) ) {
			snapshot.remove( name );
		}
	}

	public void changeView ( Gui5EnabledView view ) {

		this.view = view;
	}

	public boolean isDirty () {

		return view.hasUnsavedData( true );
	}

	public void validate () {

		view.validate();
	}

	public void makeSnapshot () {

		this.snapshot = view.makeSnapshot();
	}

}
