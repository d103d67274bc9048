/*
 * Validates that no field in a datastore's global templates uses a reserved name, compared
 * case-insensitively. The datastore-level check first clears that datastore's problem path in the
 * ProblemRegistry, then walks every template and every field. Each offending field is logged as an
 * error and registered as a problem under datastore, document type and field name. Checking
 * continues after a failure so that every bad field gets reported, and the result is false if any
 * field was found.
 */
package com.cyteto.v20.sql.util;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.problems.ProblemRegistry;
import com.cyteto.v20.problems.ProblemUtils;

import java.util.ArrayList;
import java.util.List;

/** Checks templates for fields with reserved names. */
public class FieldNameCheck {


    private static final String PROBLEM_DOMAIN = "bsm.templates.invalidFieldNames";


    /**
     * Entries are stored lower-cased to match the lower-cased field name, so e.g. a field named
     * BSMSYSACCESS is rejected.
     */
    private static final List<String> INVALID_FIELD_NAMES = new ArrayList<>();
    static {
        INVALID_FIELD_NAMES.add( "bsmSysAccess".toLowerCase() );
    }


    public static boolean check( String datastoreName, Log log ) {

        boolean ok = true;
        String problemPath = ProblemUtils.makePath( PROBLEM_DOMAIN, datastoreName );
        // Only this overload clears the registry; the per-template and per-field overloads add
        // problems without clearing old ones.
        ProblemRegistry.getInstance().clearProblems( problemPath );

        for (DocumentTemplate template : Templates.getGlobalTemplates( datastoreName ) ) {
            // There is no early exit, so the remaining templates are still checked after one
            // fails.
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

        String name = field.getName().toLowerCase();
        if ( INVALID_FIELD_NAMES.contains( name ) ) {
            logError( datastore, documentType, field, log );
            return false;
        }

        return true;

    }


    private static void logError( String datastore, String documentType, DocumentField field, Log log ) {

        // The message text names the field's own document type, while the problem path below uses
        // the documentType argument.
        LogMessage message = new LogMessage(
            LogLevel.ERROR, 
            Loc.untranslated(
                "invalid field name "
                + field.getDocumentType() + "."
                + field.getName()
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
