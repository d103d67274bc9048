/*
 * Helpers for the REST layer. ensureRestability prepares an application's REST configuration
 * through AppProperties: it defaults the configuration base directory, stores a freshly created
 * application key, and fills in the REST URL when none is set, logging I/O errors instead of
 * throwing. metaForTemplateField describes one template field as a MetaReply with its type, access
 * flags, caption, length limit, selectable values and the metadata of every field property, or
 * returns a not-found reply when the template lacks the field.
 */
package com.cyteto.v20.rest;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.rest.MetaReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsmcommons.Strings;
import com.cyteto.resthelper.AppProperties;
import com.cyteto.resthelper.BaseDir;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.rest.apps.ApplicationKeys;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RestUtils {

    /**
     * Set only when absent, so an explicit JVM setting takes precedence; the default is in place
     * before the base directory is looked up.
     */
    private static final String DEFAULT_DIR_PROPERTY =
                    "com.cyteto.resthelper.configBaseDir";

    public static void ensureRestability( String applicationId ) {

        if ( System.getProperty( DEFAULT_DIR_PROPERTY ) == null ) {

            System.setProperty(
                    DEFAULT_DIR_PROPERTY,
                    Fullname.fullname( "data/webapps" ) );

        }

        File baseDir = BaseDir.getBaseDir( null );
        AppProperties appProperties = new AppProperties(
                baseDir, applicationId );

        // quietMode is a static flag, so this affects every AppProperties instance in the JVM, not
        // only this one.
        AppProperties.quietMode = true;

        // A new key is created and stored on every call; a failed store is logged and the REST URL
        // step still runs.
        String key = ApplicationKeys.createKey( applicationId );

        try {
            appProperties.setApplicationKey( key );
        }
        catch ( IOException ex ) {
            BsmLogger.log( "Error while storing application key for "
                    + applicationId, ex );
        }

        try {

            // An existing REST URL is kept. Otherwise it is derived from the system application
            // URL by passing it through Strings.beforeFirst with "/start" and appending "/rest".
            if ( Strings.isEmpty(
                    appProperties.getRestURL() ) ) {

                String restUrl =
                        SystemConfig.getInstance().getApplicationURL();
                restUrl = Strings.beforeFirst( restUrl, "/start" );
                restUrl = restUrl + "/rest";
                appProperties.setRestURL( restUrl );

            }

        } catch ( IOException ex ) {
            BsmLogger.log( "Error while reading or storing restURL for "
                    + applicationId, ex );
        }

    }

    /**
     * Readable follows the field's visibility and writeable its enabled state, while max length is
     * set only for STRING fields; the template must be non-null because has is called on it.
     */
    public static MetaReply metaForTemplateField(
            Application application,
            DocumentTemplate template,
            String fieldName ) {

        if ( template.has( fieldName ) ) {

            DocumentField documentField = template.getField( fieldName );

            MetaReply reply = new MetaReply();

            ValueType type = documentField.getValueType();
            reply.setType(
                    type );
            reply.setReadable(
                    documentField.isVisible() );
            reply.setWriteable(
                    documentField.isEnabled() );
            reply.setCaption(
                    documentField.getCaption().toString( application ) );

            if ( type == ValueType.STRING ) {

                reply.setMaxLength( documentField.getSize() );

            }

            // Available values are keyed by their raw text and map to the localized display text;
            // when two values share the same key text, only the later one remains.
            ValueList availableValues = documentField.getAvailableValues( application );
            Map<String, String> values = new HashMap<>();

            for ( Value value : J.iterable( availableValues ) ) {

                String translated = DocumentUtils.formatAndLocalize(
                        application,
                        value,
                        documentField );

                String textValue = value.stringValue();

                // value type code of a document link
                if ( value.getType() == 8 ) {

                    // Links are keyed differently. A link with more than one key uses its id. A
                    // single-key link resolves its first key through Links, and if that lookup
                    // throws, the error is logged and the plain string value is kept.
                    DocumentLink currentLink = value.documentLinkValue();

                    if ( currentLink.getKeyCount() > 1 ) {

                        textValue = currentLink.getId().toString();

                    } else {
                        try {

                            textValue = Links.getFirstKey( application, currentLink );

                        } catch( Exception ex ) {

                            application.log(ex);

                        }
                    }
                }

                values.put( textValue, translated );

            }

            reply.setAvailableValues( values );

            Map<String, Map<String, String>> fieldProperties = new HashMap<>();

            // Each FieldProperty constant gets a map of five string entries (description, default,
            // editable, value, type) under the constant's name; default and value may be null.
            for ( FieldProperty prop : FieldProperty.values() ) {

                Map<String, String> propertyProps = new HashMap<>();

                String name = prop.name();

                Value propValue = documentField.getProperty( name );
                Value defaultValue = prop.getDefaultValue();

                String defaultVal = null;

                // Boolean defaults become the literal "true" or "false", and every other default
                // uses the value's toString.
                if ( defaultValue != null ) {

                    // value type code of a boolean
                    if ( defaultValue.getType() == 3 ) {

                        defaultVal = defaultValue.booleanValue()
                                ? "true"
                                : "false";

                    } else {

                        defaultVal = defaultValue.toString();

                    }
                }

                propertyProps.put(
                        "description",
                        prop.getDescription() );

                propertyProps.put(
                        "default",
                        defaultVal );

                propertyProps.put(
                        "editable",
                        DocumentUtils.editableFieldProperty( documentField, prop )
                                ? "true"
                                : "false" );

                propertyProps.put(
                        "value",
                        propValue != null
                                ? propValue.toString()
                                : null );

                propertyProps.put(
                        "type",
                        DocumentUtils.typeNameForSpectrum( prop.getValueSpectrum() ) );

                fieldProperties.put(
                        name,
                        propertyProps );

            }

            reply.setFieldProperties(
                    fieldProperties );

            return reply;

        }

        // The not-found message combines the template's string form with the field name.
        return new MetaReply(
                Reply.notFound( template + " Field: " + fieldName ) );

    }

}
