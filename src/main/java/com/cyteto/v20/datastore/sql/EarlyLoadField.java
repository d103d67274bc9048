/*
 * Wraps another DocumentField and forwards calls to it, except for the early-load flag. That flag
 * is copied from the wrapped field at construction and can then be changed on the wrapper alone.
 * Parsing is answered here rather than by the wrapped field, and boxing is handed to DocumentUtils
 * with this wrapper. Property setters still write through to the wrapped field, so property
 * changes are shared but early-load changes are not.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.filter.FilterComponentType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.multiselect.MultiSelectSource;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EarlyLoadField implements DocumentField {

	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Target of all forwarded calls; it is only assigned in the constructor.
	 */
	private DocumentField master;
	/**
	 * Independent copy of the master's flag; setEarlyLoad changes only this value, and isEarlyLoad
	 * reports it.
	 */
	private boolean earlyLoad;
	
	
	/**
	 * The flag is sampled once here, so later changes to the master's own early-load setting are
	 * not seen by this wrapper.
	 */
	public EarlyLoadField( DocumentField master ) {
		this.master = master;
		
		earlyLoad = master.isEarlyLoad();
	}



	@Override
	public String getName() {
		return master.getName();
	}



	@Override
	public boolean isKey() {
		return master.isKey();
	}



	@Override
	public byte getType() {
		return master.getType();
	}



	@Override
	public byte getDefaultType() {
		return master.getDefaultType();
	}



	@Override
	public LocalizedString getCaption() {
		return master.getCaption();
	}



	@Override
	public boolean isVisible() {
		return master.isVisible();
	}



	@Override
	public boolean isPersistent() {
		return master.isPersistent();
	}



	@Override
	public boolean isEarlyLoad() {
		return earlyLoad;
	}



	@Override
	public Integer getSize() {
		return master.getSize();
	}



	@Override
	public String getSQLName() {
		return master.getSQLName();
	}



	@Override
	public FieldProperties getProperties() {
		return master.getProperties();
	}



	@Override
	public Value getProperty( String property ) {
		return master.getProperty( property );
	}



	@Override
	public Value getProperty( String property, Value defaultProperty ) {
		return master.getProperty( property, defaultProperty );
	}



	@Override
	public Map<String, Value> getPropertiesMap() {
		return master.getPropertiesMap();
	}



	@Override
	public boolean getNullAllowed() {
		return master.getNullAllowed();
	}



	@Override
	public String formatAndLocalize( Translator translator, Value value ) {
		return master.formatAndLocalize( translator, value );
	}



	@Override
	public boolean isDescriptive() {
		return master.isDescriptive();
	}



	@Override
	public Value getDefaultValue() {
		return master.getDefaultValue();
	}



	@Override
	public String delocalizeValue( Application application,
			String localizedValue ) {
		return master.delocalizeValue( application, localizedValue );
	}



	/**
	 * Changes only this wrapper's flag; e.g. with master false, setEarlyLoad(true) gives true here
	 * while master.isEarlyLoad() stays false.
	 */
	public void setEarlyLoad( boolean earlyLoad ) {
		this.earlyLoad = earlyLoad;
	}



	@Override
	public String getAllowedDocumentType() {
		return master.getAllowedDocumentType();
	}



	@Override
	public String getAllowedDocumentTypes() {
		return master.getAllowedDocumentTypes();
	}



	@Override
	public ValueList getAvailableValues( Application application ) {
		return master.getAvailableValues( application );
	}



	@Override
	public ValueList getAvailableValues( Application application,
			Document contextDocument, FieldComponent fieldComponent ) {
		return master.getAvailableValues( application, contextDocument, fieldComponent );
	}



	@Override
	public MultiSelectSource getAvailableValueSource( Application application ) {
		return master.getAvailableValueSource( application );
	}



	@Override
	public boolean getLinkingAllowed() {
		return master.getLinkingAllowed();
	}


	
	@Override
	public String getCaptionsCategory() {
		return master.getCaptionsCategory();
	}



	@Override
	public Set<SimpleAction> getActions() {
		return master.getActions();
	}



	@Override
	public FilterComponentType getFilterType() {
		return master.getFilterType();
	}



	@Override
	public List<String> getLinkedFilters() {
		return master.getLinkedFilters();
	}



	@Override
	public void setProperty( String name, Value value ) {
		master.setProperty( name, value );
	}



	/**
	 * Both convenience setters box the argument into a Value and go through master's Value
	 * overload, so the master's properties change.
	 */
	@Override
	public void setProperty( String name, String value ) {
		master.setProperty( name, new Value( value ) );
	}



	@Override
	public void setProperty( String name, boolean value ) {
		master.setProperty( name, new Value( value ) );
	}



	@Override
	public boolean getAllowCircles() {
		return master.getAllowCircles();
	}



	@Override
	public boolean getAllowDuplicates() {
		return master.getAllowDuplicates();
	}



	@Override
	public Set<String> getAllowedExtensions() {
		return master.getAllowedExtensions();
	}



	@Override
	public boolean getPreferUrl() {
		return master.getPreferUrl();
	}



	@Override
	public String getMandatoryCondition() {
		return master.getMandatoryCondition();
	}



	@Override
	public void removeProperty( String property ) {
		master.removeProperty( property );
	}



	@Override
	public ListStyle getListStyle() {
		return master.getListStyle();
	}



	@Override
	public boolean getForceLayout() {
		return master.getForceLayout();
	}



	@Override
	public Collection<String> getTabs() {
		return master.getTabs();
	}



	/**
	 * The language-based overload is forwarded separately; format uses only the Translator one.
	 */
	@Override
	public String formatAndLocalize( String language, Value value ) {
		return master.formatAndLocalize( language, value );
	}



	@Override
	public boolean isEnabled() {
		return master.isEnabled();
	}



	@Override
	public boolean hasValueSelection() {
		return master.hasValueSelection();
	}



	/**
	 * Routes through this class's formatAndLocalize, which forwards to master with the same
	 * translator.
	 */
	@Override
	public String format( Translator translator, Value value ) {
		return formatAndLocalize(translator, value);
	}



	/**
	 * Answers without the master: the raw input becomes a Value with translator and grid row
	 * ignored, e.g. input "12" yields new Value("12") whatever the master's value type.
	 */
	@Override
	public Value parse( Translator translator, String userInput, int gridRow ) {
		return new Value(userInput);
	}



	/**
	 * Shows the master's text, so the wrapper reads the same as its master in output.
	 */
	@Override
	public String toString() {
		return master.toString();
	}



	@Override
	public boolean showDocumentTypes() {
		return master.showDocumentTypes();
	}



	@Override
	public boolean isRequired() {
		return master.isRequired();
	}



	@Override
	public Value getProperty( FieldProperty property ) {
		return master.getProperty( property );
	}



	@Override
	public ValueType getValueType() {
		return master.getValueType();
	}



	@Override
	public String getTargetDatastore() {
		return master.getTargetDatastore();
	}



	@Override
	public String getTargetDocumentType() {
		return master.getTargetDocumentType();
	}



	@Override
	public String getRelationName() {
		return master.getRelationName();
	}



	@Override
	public String getDocumentType() {
		return master.getDocumentType();
	}



	@Override
	public boolean getUnspecifiedLinkType() {
		return master.getUnspecifiedLinkType();
	}



	@Override
	public Boolean getUnicode() {
		return master.getUnicode();
	}



	/**
	 * Passes this wrapper, not master, to DocumentUtils.boxValue, so that helper sees the
	 * wrapper's early-load flag if it asks for one.
	 */
	@Override
	public Value boxValue( Object object ) {
		return DocumentUtils.boxValue( this, object );
	}

	
}
