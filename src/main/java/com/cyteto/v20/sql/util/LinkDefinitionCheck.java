/*
 * Validates the link-target properties of fields in a datastore's global templates, using the same
 * pattern as the reserved-name check. The datastore overload clears the datastore's problem path
 * in the ProblemRegistry, then checks every field of every template. Each failure is logged and
 * registered under datastore, document type and field name, and the overall result is false if any
 * field failed. Only fields with type code 7 or 8 are examined; they must name an allowed document
 * type or set the unspecified-link-type flag, and type 7 may instead rely on a DefaultType
 * property.
 */
package com.cyteto.v20.sql.util;

import com.cyteto.v20.J;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.problems.ProblemRegistry;
import com.cyteto.v20.problems.ProblemUtils;

/** Checks if LINK fields have valid properties. */
public class LinkDefinitionCheck {


    private static final String PROBLEM_DOMAIN = "bsm.templates.invalidLinkSpecs";


    public static boolean check( String datastoreName, Log log ) {

        boolean ok = true;
        String problemPath = ProblemUtils.makePath( PROBLEM_DOMAIN, datastoreName );
        ProblemRegistry.getInstance().clearProblems( problemPath );

        for (DocumentTemplate template : Templates.getGlobalTemplates( datastoreName ) ) {
            if ( ! check( datastoreName, template, log ) ) {
                ok = false;
            }
        }
        
        return ok;

    }


    public static boolean check( String datastore, DocumentTemplate template, Log log ) {

        boolean ok = true;
        for (DocumentField field : template ) {
            if ( ! check( datastore, template.getType(), field, log ) ) {
                ok = false;
            }
        }

        return ok;

    }


    public static boolean check( String datastore, String documentType, DocumentField field, Log log ) {

        // A type-7 field faces two rejections tried in order, and the first one returns at once,
        // so a field reports at most one error.
        if ( field.getType() == 7 ) {

            Value defaultType = field.getProperty( "DefaultType" );

            // Fails only when all three are missing: e.g. no DefaultType, no AllowedDocumentType
            // and UnspecifiedLinkType false produces the three-option message, while any one of
            // them present lets the field go on to the next test.
            if ( J.isNull( defaultType ) && J.isNull( field.getAllowedDocumentType() ) && ! field.getUnspecifiedLinkType() ) {
                logError2( datastore, documentType, field, log );
                return false;
            }

            // A type-7 field whose getDefaultType is 8 is held to the type-8 rule: a DefaultType
            // alone does not satisfy it, and AllowedDocumentType or UnspecifiedLinkType is still
            // required.
            if ( field.getDefaultType() == 8 &&
                J.isNull( field.getAllowedDocumentType() ) &&
                ! field.getUnspecifiedLinkType() ) {
                logError( datastore, documentType, field, log );
                return false;
            }

        } else if ( field.getType() == 8 &&
            J.isNull( field.getAllowedDocumentType() ) && 
            ! field.getUnspecifiedLinkType() ) {

            // Same two-option rule and message as the DefaultType-8 case above.
            logError( datastore, documentType, field, log );
            return false;

        }

        // Fields of any type other than 7 or 8 always end up here and pass.
        return true;
        
    }


    private static void logError( String datastore, String documentType, DocumentField field, Log log ) {

        LogMessage message = new LogMessage(
            LogLevel.ERROR,
            Loc.untranslated(
                "Field "
                + field.getDocumentType() + "."
                + field.getName()
                + " must either define AllowedDocumentType=\"...\" or UnspecifiedLinkType=\"1\""
            )
        );
        log.log( message );

        String problemPath = ProblemUtils.makePath(
            PROBLEM_DOMAIN,
            datastore,
            documentType,
            field.getName()
        );
        ProblemRegistry.getInstance().addProblem( problemPath, field.getName(), message.toString(), null );

    }


    /**
     * Differs from logError only in its message, which also offers DefaultType; both errors
     * register under the same datastore, type and field path.
     */
    private static void logError2( String datastore, String documentType, DocumentField field, Log log ) {

        LogMessage message = new LogMessage(
            LogLevel.ERROR,
            Loc.untranslated(
                "Field "
                + field.getDocumentType() + "."
                + field.getName()
                + " must either define DefaultType=\"...\" or AllowedDocumentType=\"...\" or UnspecifiedLinkType=\"1\""
            )
        );
        log.log( message );

        String problemPath = ProblemUtils.makePath(
            PROBLEM_DOMAIN,
            datastore,
            documentType,
            field.getName()
            );
        ProblemRegistry.getInstance().addProblem( problemPath, field.getName(), message.toString(), null );
    }


}
