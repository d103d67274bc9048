/*
 * Static helpers for list views: they build column configurations from document templates, build a
 * free-text quick-search query, and filter value lists against a query. They also handle the
 * "create new" action, reload a field's column configuration and check whether pasted values can
 * be added. The template-based builder reads many optional field properties; each one that is
 * absent leaves that column setting at its default. No state is kept between calls.
 */
package com.cyteto.v20.gui.cgi.list.util;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.SubType;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.CollectionReturnCode;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.cgi.list.config.impl.StateListColumn;
import com.cyteto.v20.gui.cgi.list.config.impl.TypeListColumn;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ListUtils {


	/**
	 * Builds a column configuration with optional type and state columns first, then one column
	 * per descriptive template field. The value format container is passed only to the state
	 * column.
	 */
	public static ColumnConfig createDefaultColumnConfig(
			DocumentTemplate template,
			Application application,
			boolean showType,
			boolean showState,
			boolean showDescriptives,
			ValueFormatContainer valueFormatContainer ) {

		SimpleColumnConfig result = new SimpleColumnConfig( application );

		if( showType )
			result.add( new TypeListColumn( SortOrder.ASCENDING, null, null ) );
		if( showState )
			result.add( new StateListColumn( SortOrder.ASCENDING, valueFormatContainer ) );

		// This if has no braces, so its body is the whole for loop: no field columns are added
		// unless showDescriptives is true.
		if( showDescriptives )

		for( DocumentField field : template )
		{
			// Summing is turned on only for fields whose type is 1 or 2.
			boolean showSum =
					field.getType() == 2 ||
					field.getType() == 1;

			EditorType editorType = EditorType.forField( field );
			ListLoader listLoader = ListMaster.createLoader( application, field );

			// Field columns get no row field and no value formats (both null) and are sorted
			// ascending.
			if( field.isDescriptive() )
				result.add( new ListColumn( field.getName(), field.getCaption(),
						SortOrder.ASCENDING, null, null, ColumnType.VALUE, null, showSum, editorType, listLoader ) );
		}

		return result;


	}


	/**
	 * Builds one unsorted column per row field, in template order, and sets each column from the
	 * field's properties.
	 */
	public static ColumnConfig createTemplateBasedColumnConfig(
			DocumentTemplate rowTemplate,
			Application application ) {

		SimpleColumnConfig columnConfig = new SimpleColumnConfig( application );

		// The format container is looked up once and then asked for a visual format for each field
		// name.
		ValueFormatContainer valueFormatContainer =
				application.getComponentOfType( ValueFormatContainer.class );

		for( DocumentField rowField : rowTemplate ) {

			String name = rowField.getName();
			ValueType valueType = rowField.getValueType();

			ListLoader listLoader = null;
			// A list loader is created only outside gui5; when one exists, the column is later
			// forced to load on expand.
			if( application.gui5() == false )
				listLoader = ListMaster.createLoader( application, rowField );

			ValueBasedFormats valueBasedFormats =
					valueFormatContainer.getVisualFormat( application, rowTemplate, name );

			EditorType editorType = EditorType.forField( rowField, application.gui5() );

			// Numeric fields sum by default, and a ShowSum property overrides that either way. For
			// example, a numeric field with ShowSum false is not summed.
			boolean showSum = rowField.getValueType().isANumber();
			Value property = rowField.getProperty( "ShowSum" );
			if( property != null )
				showSum = property.booleanValue();

			// The caption falls back to the field name and the caption category to "Document", and
			// the two together form the localized header.
			property = rowField.getProperty( FieldProperty.Caption );
			String caption = property != null ? property.stringValue() : rowField.getName();

			property = rowField.getProperty( FieldProperty.CaptionsCategory );
			String captionsCategory = property != null ? property.stringValue() : "Document";

			LocalizedString text = new LocalizedString( captionsCategory, caption );

			ListColumn listColumn = new ListColumn( name, text,
								SortOrder.UNSORTED,
								rowField, valueBasedFormats, ColumnType.VALUE, null, showSum, editorType, listLoader );

			if( rowField.isVisible() == false )
				listColumn.setVisible( false );

			Value width = rowField.getProperty( "Width" );
			if( width != null )
				listColumn.setWidth( width.intValue() );

			// Float, integer and time values are right-aligned; all other types keep their default
			// alignment.
			if( valueType == ValueType.FLOAT ||
					valueType == ValueType.INTEGER ||
					valueType == ValueType.TIME )
				listColumn.setAlign( Align.Right );

			if( listLoader != null )
				listColumn.setForceLoadOnExpand( true );

			// The industrial flag needs all three conditions: summing on, a FLOAT value and gui4.
			if( showSum ) {

				if( valueType == ValueType.FLOAT )
					if( application.gui4() )
						listColumn.setIndustrial( true );

			}

			Value isMultiSummaryField = rowField.getProperty( "IsMultiSummaryField" );

			// Only the presence of IsMultiSummaryField is checked, so any value hides the column.
			if( isMultiSummaryField != null )
				listColumn.setVisible( false );

			Value multiSummaryField = rowField.getProperty( "MultiSummaryField" );

			// A multi-summary field name makes the column server-side.
			if( multiSummaryField != null )
			{
				listColumn.setMultiSummaryField( multiSummaryField.stringValue() );
				listColumn.setServerSide( true );
			}

			Value textHistory = rowField.getProperty( "TextHistory" );
			// Text history is enabled only for a positive TextHistory value; zero or negative
			// leaves it off.
			if( textHistory != null && textHistory.intValue() > 0 )
				listColumn.setTextHistory( true );

			// The field description carries the name, value type and the user's hours per day,
			// plus precision and unit when those are set.
			FieldDescription columnDescription = new FieldDescription();
			columnDescription.setName( name );
			columnDescription.setValueType( rowField.getValueType() );
			columnDescription.setHoursPerDay( application.getUserHoursPerDay() );

			Value precision = rowField.getProperty( FieldProperty.Precision );
			if( J.notNull( precision ) )
				columnDescription.setPrecision( precision.intValue() );

			Value unit = rowField.getProperty( FieldProperty.Unit );
			if( J.notNull( unit ) )
				columnDescription.setUnit( unit.stringValue() );

			Value subType = rowField.getProperty( FieldProperty.SubType );
			if( J.notNull( subType ) ) {
				// Enum valueOf throws IllegalArgumentException when the property string is not
				// exactly a SubType constant name.
				SubType type = SubType.valueOf( subType.stringValue() );
				columnDescription.setSubType( type );

				// The hours, days and months flags are read only for DURATION subtypes.
				if( type == SubType.DURATION ) {
					property = rowField.getProperty( "ShowHours" );
					if( property != null )
						columnDescription.setShowHours( property.booleanValue() );
					property = rowField.getProperty( "ShowDays" );
					if( property != null )
						columnDescription.setShowDays( property.booleanValue() );
					property = rowField.getProperty( "ShowMonths" );
					if( property != null )
						columnDescription.setShowMonths( property.booleanValue() );
				}
			}

			listColumn.setFieldDescription( columnDescription );

			columnConfig.add( listColumn );

		}

		return columnConfig;
	}


	/**
	 * Create a quick search query
	 */
	public static Query createQuickSearchQuery( Application application, String quicksearch ) {

		// An empty search string yields no query at all (null), not an empty one.
		if( StringUtils.isEmpty( quicksearch ) )
			return null;

		Query query = new Query();
		query.setFreetext( quicksearch );

		// Retranslation maps the search text back to source strings. Its values are added as extra
		// free texts next to the typed text, and the HashSet drops repeats, so two captions with
		// the same source add it once.
		Map<String, String> originalFreetexts = application.getCaptions().retranslate(
				application.getLanguage(), quicksearch );
		if( originalFreetexts != null ) {
			HashSet<String> noDuplicates = new HashSet<String>();
			noDuplicates.addAll( originalFreetexts.values() );
			for( String noDuplicate : noDuplicates )
				query.addFreetext( noDuplicate );
		}

		return query;

	}


	/**
	 * Returns a new list holding the non-null values that match the query; the input list is left
	 * as it is.
	 */
	public static ValueList filter(
			Application application,
			ValueList collection,
			Query query,
			boolean translate,
			String category ) {

		ValueList result = new ValueList();

		for( Value value : collection )
		{

			if( value.isNull() == false )
			{
				// Type 8 values are read as document links and matched through
				// query.evaluateDocument, not through free text.
				if( value.getType() == 8 )
				{
					DocumentLink link = value.documentLinkValue();

					// The already loaded document is tried first, then the application loads it. A
					// load exception is swallowed, so a link whose document cannot be loaded is
					// dropped.
					Document document = link.checkDocument();
					if( document == null )
						try {
							document = application.getDocument( link );
						}
						catch( Exception ignored )
						{}

					if( document != null )
						if( query.evaluateDocument( document ) )
							result.add( value );
				}
				else
				{
					String stringValue = value.stringValue();
					// With translate set, the caption text in the given category is matched
					// instead of the raw string.
					if( translate )
						stringValue = application.getCaption( category, stringValue );

					Iterator<String> i = query.getFreetext();
					while( i.hasNext() ) {
						String freetext = i.next();
						if( StringUtils.contains( stringValue, freetext, true ) ) {
							result.add( value );
							// A value is added at most once, on the first free text it contains.
							break;
						}
					}
				}
			}

		}

		return result;
	}


	/**
	 * A non-null newAction runs as a view action and any exception is shown. Otherwise an entry is
	 * created in the document at the given index. The only non-null result is the localized error
	 * for a document in state 0.
	 */
	public static LocalizeableObject performCreateNewAction( Application application, Document document,
																													 int index, String newAction ) {
		if( newAction != null )
		{
			try {
				application.performViewAction( newAction );
			}
			catch( Exception ex ) {
				application.show( ex );
			}
		}
		else
		{
			Value defaultType = document.getProperty( index, "DefaultType" );
			if( J.notNull( defaultType ) )
				if( Value.type( defaultType.stringValue() ) != 8 )
					return null;

			if( document != null && document.getState() == 0 )
				return new LocalizedString(  "Error", "Please save the document first"  );

			try {
				application.show( document.createNew( index ) );
			}
			catch( ApplicationException ex )
			{
				application.show( ex );
			}
		}

		return null;
	}


	/**
	 * Finds the column configuration container among the document's application components and has
	 * it reload the columns for the named field.
	 */
	public static void reloadListConfiguration( Document document, String fieldName ) {
		Application application = document.getApplication();
		ColumnConfigContainer columnConfigContainer = application.getComponentOfType( ColumnConfigContainer.class );
		columnConfigContainer.reloadColumnConfiguration( document, fieldName );
	}


	/**
	 * Under gui4 this returns true without checking anything. Otherwise it returns true as soon as
	 * one pasted value passes checkAdd with OK, and false when none passes or nothing was pasted.
	 */
	public static boolean anyPastable(
		Application application,
		ValueList target,
		Document targetDocument,
		int targetIndex,
		FieldProperties targetFieldProperties,
		ValueList pasted ) {

		if( application.gui4() )
			return true;

		for( int i = 0; i < pasted.size(); i++ )
		{
			CollectionReturnCode returnCode =
					DocumentUtils.checkAdd(
							target,
							targetDocument,
							targetIndex,
							pasted.get( i ),
							true,
							targetFieldProperties );

			if( returnCode == CollectionReturnCode.OK )
				return true;
		}

		return false;

	}

}
