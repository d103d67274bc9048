/*
 * Describes one field of a document template: its identity, type codes, caption and flags, plus a
 * property bag that callers read, set and remove by string name or by FieldProperty.
 * DocumentTemplate hands these descriptors out by index or by name and iterates over them. The
 * interface also formats and localizes values, supplies selectable values for the UI, and turns
 * raw objects into Value instances through boxValue.
 */
package com.cyteto.v20.document.template;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.filter.FilterComponentType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.multiselect.MultiSelectSource;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Because the interface extends Serializable, every implementation must be serializable, and so
 * must each object it keeps in a non-transient field, or writing an instance out fails.
 */
public interface DocumentField extends ValueFormat,Serializable {

    String getName();

    boolean isKey();

    byte getType();

    byte getDefaultType();

    LocalizedString getCaption();

    boolean isVisible();

    boolean isPersistent();

    /**
     * Returns true, if this field shall be loaded early when other fields are actually loaded late.
     */
    boolean isEarlyLoad();

    Integer getSize();

    String getSQLName();

    FieldProperties getProperties();

    Value getProperty( String name );

    Value getProperty(FieldProperty fieldProperty);

    Value getProperty( String name, Value alternative );

    void setProperty( String name, Value value );

    void setProperty( String name, String value );

    void setProperty( String name, boolean value );

    Map<String,Value> getPropertiesMap();

    boolean getNullAllowed();

    String formatAndLocalize( Translator t, Value value );

    String formatAndLocalize(String language, Value value);

    boolean isDescriptive();

    Value getDefaultValue();

    String delocalizeValue( Application application, String value );

    String getAllowedDocumentType();

    String getAllowedDocumentTypes();

    boolean hasValueSelection();

    ValueList getAvailableValues( Application application );

    /**
     * Unlike the one-argument overload, this one also receives the document and the UI component
     * that ask for the list, so the values offered can depend on them.
     */
    ValueList getAvailableValues(Application application, Document document, FieldComponent component);

    MultiSelectSource getAvailableValueSource( Application application );

    boolean getLinkingAllowed();

    String getCaptionsCategory();

    Set<SimpleAction> getActions();

    FilterComponentType getFilterType();

    List<String> getLinkedFilters();

    boolean getAllowDuplicates();

    boolean getAllowCircles();

    boolean getPreferUrl();

    Set<String> getAllowedExtensions();

    String getMandatoryCondition();

    void removeProperty( String name );

    ListStyle getListStyle();

    boolean getForceLayout();

    Collection<String> getTabs();

    boolean isEnabled();

    boolean isRequired();

    ValueType getValueType();

    String getTargetDatastore();

    String getTargetDocumentType();

    String getRelationName();

    String getDocumentType();

    boolean getUnspecifiedLinkType();

    /**
     * The return type is a boxed Boolean rather than boolean, so an implementation may return null
     * as a third state besides true and false.
     */
    Boolean getUnicode();

    /**
     * Converts the given object to the appropriate Value depending on the type of this field.
     * Call this method to create values for this field.
     */
    Value boxValue( Object boxingSource );

}
