/*
 * Holds one template mapping's settings: a DocumentMapping with a key mapper built by reflection,
 * and named MappingActions, each holding per-property PropertyMapping settings. Actions are stored
 * by name, so adding a second action with the same name replaces the first, and getMappingAction
 * returns null for unknown names. The processor field must be set before
 * setDocumentMapping(String) is called, because building the key mapper reads both datastores from
 * it.
 */
package com.cyteto.v20.document.mapping;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.document.mapping.keyMapper.TemplateKeyMapper;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public abstract class BaseTemplateMappingEntity {

	DocumentMapping documentMapping;

	TemplateMappingProcessor processor;

	Map mappingActions = new HashMap();

	public MappingAction getMappingAction( String actionName ) {
		return (MappingAction)mappingActions.get( actionName );
	}

	/**
	 * Replaces any earlier DocumentMapping with a new one whose key mapper is created from the
	 * given class name.
	 */
	public void setDocumentMapping( String keyMapper ) {

		documentMapping = new DocumentMapping();

		documentMapping.setTemplateKeyMapper( keyMapper );
	}

	public void setDocumentMapping( DocumentMapping documentMapping ) {
		this.documentMapping = documentMapping;
	}

	public void addMappingAction( MappingAction mappingAction ) {
		mappingActions.put( mappingAction.actionName, mappingAction );
	}

	public class DocumentMapping {

		private TemplateKeyMapper keyMapper;

		private HashMap fallbackActions;

		public DocumentMapping() {}

		public TemplateKeyMapper getTemplateKeyMapper() {
			return keyMapper;
		}

		/**
		 * Loads the class by name and calls its public constructor taking (Datastore,
		 * MappingEnabledDatastore), passing the processor's default and custom datastores. Any
		 * failure, such as an unknown class, a missing constructor or a null processor, is
		 * rethrown as a RuntimeException carrying only the original message.
		 */
		public void setTemplateKeyMapper( String className ) {
			try {

				Class keyMapperClass = Class.forName( className );

				Constructor c = keyMapperClass.getConstructor(
					new Class[] { Datastore.class, MappingEnabledDatastore.class } );

				Object[] params = new Object[] {
						processor.getDefaultDatastore(),
						processor.getCustomDatastore() };

				keyMapper = (TemplateKeyMapper)c.newInstance( params );

			} catch ( Exception e ) {
				throw new RuntimeException( e.getMessage() );
			}
		}
	}

	public class MappingAction {

		String actionName;

		Map properties = new HashMap();

		public MappingAction( String name ) {

			this.actionName = name;
		}

		/**
		 * Keyed by propertyName, so a later mapping for the same property replaces the earlier
		 * one.
		 */
		public void add( PropertyMapping p ) {

			properties.put( p.propertyName, p );
		}

		public Map getProperties() {

			return properties;
		}

		public class PropertyMapping {

			static final String FIELD_MODE_IGNORE = "ignore";

			static final String FIELD_MODE_ONE_TO_ONE = "one-to-one";

			static final String FIELD_MODE_ONE_TO_MANY = "one-to-many";

			static final String FIELD_ACTION_COPY = "copy";

			static final String FIELD_ACTION_DEFAULT_VALUE = "defaultValue";

			String propertyName;

			// like copy or defaultValue. MappingProcessor will decide based on this attribute which
			// method should be called for mapping this property.
			String mappingAction;

			// like one-to-one or one-to-many
			String mode;

			String counterProperty;

			String defaultValue;

			String mappingMode;

			public PropertyMapping() {}

			public void setName( String v ) {
				propertyName = v;
			}

			public void setPropertyMappingAction( String mappingAction, String mode, String counterProperty,
					String defaultValue, String mappingMode ) {

				// A null or empty mode falls back to one-to-one; the other arguments are stored as
				// given, even when null.
				if ( ( mode == null ) || mode.equals( "" ) ) {
					mode = FIELD_MODE_ONE_TO_ONE;
				}

				this.mappingAction = mappingAction;
				this.mode = mode;
				this.counterProperty = counterProperty;
				this.defaultValue = defaultValue;
				this.mappingMode = mappingMode;
			}
		}
	}

}
