/*
 * Builds the Evaluate Access dialog: a form with an Employee link, a read-only list of dropped
 * documents, and a listener that reports the access that employee has. On OK, each listed document
 * is loaded and checked by the access manager under the default context, and a table of access
 * level and explanation is shown. A per-row FieldRights action instead runs a field-level
 * evaluation for one document and shows its field rights, with the relevant cells in bold. Both
 * reports act as the chosen employee through a UserApplication, and fall back to the current
 * session if the employee cannot be resolved to a user.
 */
package com.cyteto.v20.access.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessInfo;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.EvaluationFieldResult;
import com.cyteto.v20.access.EvaluationResult;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;

import java.awt.event.ActionEvent;

/** Dialog for access evaluation */
public class EvaluateDialog {

    /** Returns a dialog to evaluate document access for a specified user */
    public static View create ( final Application application ) {

        Document data = new Document ( application );
        try {
            // type 8: document link
            data.addValue ( "Employee", new Value ( ( byte ) 8 ), false );
            data.setProperty ( "Employee", "Query", "idql:Employee" );

            // type 7: collection
            data.addValue ( "Document", new Value ( ( byte ) 7 ), false );

            // Adds a row action named FieldRights with a lock icon. The listener below handles
            // commands starting with FieldRights_ and reads a document link from the rest of the
            // command.
            data.setProperty ( "Document", "RowAction_FieldRights_Index", "0" );
            data.setProperty ( "Document", "RowAction_FieldRights_Icon", "lock" );
            data.setProperty ( "Document", "RowAction_FieldRights_Action", "actionEvent:FieldRights" );
            data.setProperty ( "Document", "RowAction_FieldRights_Caption", Loc.name ( "Access" ).toString ( application ) );
            
            // Turns off the list's create, clipboard, find, print, report and navigation actions
            // and forces the list to read-only.
            data.setProperty ( "Document", "ShowNew", false );
            data.setProperty ( "Document", "ShowCut", false );
            data.setProperty ( "Document", "ShowCopy", false );
            data.setProperty ( "Document", "ShowFind", false );
            data.setProperty ( "Document", "ShowPrint", false );
            data.setProperty ( "Document", "ShowReport", false );
            data.setProperty ( "Document", "ShowListToDock", false );
            data.setProperty ( "Document", "ShowToOverview", false );
            data.setProperty ( "Document", "ForceReadOnlyList", true );


        } catch ( DuplicateValueException ex ) {
        }


        // The caption is HTML: a bold title above the drop hint.
        String caption = "<STRONG>" + application.getCaption (
                "Access", "Evaluate Access" ) + "</STRONG><BR>" +
                application.getCaption ( "Access", "Please drop documents here" );
        View dialog = new SimpleInputDialog ( caption, data, new ExtendedActionListener () {

            @Override
            public void actionPerformed ( ActionEvent e ) {

                String cmd = e.getActionCommand ();
                View dialog = ( View ) e.getSource ();
                Document data = dialog.getDocument ();
                Application application = dialog.getApplication ();
                
                AccessManager accessManager = application.getAccessManager ();
                
                // Cancel closes without any checks. Every other command, including the FieldRights
                // row action, needs an employee first.
                if ( cmd.equals ( "Cancel" ) ) {
                    dialog.close ();
                } else {

                    // Starts as the current session, so both reports still run when the employee
                    // does not resolve to a user.
                    Application userApplication = application;
                    
                    DocumentLink employee = data.documentLinkValue ( "Employee" );
                    if ( J.isNull ( employee ) ) {
                        application.showMessage ( Phrase.mustNotBeEmpty ( Loc.name ( "Employee" ).toString ( application ) ) );
                    } else {

                        DirectoryService directoryService = application.getComponentOfType ( DirectoryService.class );
                        // A null user keeps the fallback, and the report then names the current
                        // user in its Employee column.
                        User user = directoryService.getUser ( application.getClientId (), employee );
                        if ( user != null ) {
                            userApplication = new UserApplication ( user );
                        }
                        
                        if ( cmd.equals ( "OK" ) ) {

                            ValueList documents = data.collectionValue ( "Document" );
                            if ( J.isEmpty ( documents ) ) {
                                application.showMessage ( Phrase.mustNotBeEmpty ( Loc.name ( "Document" ).toString ( application ) ) );
                            } else {

                                // Each row ends by opening the next one, and the final closing
                                // tags finish the last, empty row.
                                StringBuffer result = new StringBuffer ();
                                result.append ( "<table><tr>" );
                                if ( documents.size () > 0 ) {
                                    result.append ( "<th>" + application.getCaption ( "Document", "Employee" ) + "</th>" +
                                            "<th>" + application.getCaption ( "Document", "Document" ) + "</th>" +
                                            "<th>" + application.getCaption ( "Document", "Access" ) + "</th>" +
                                            "<th>" + application.getCaption ( "Document", "Details" ) + "</th></tr><tr>" );
                                }

                                for ( int i = 0; i < documents.size (); i++ ) {

                                    // Entries that are not document links (type 8) get a Not a
                                    // document row, and null links get an Empty row; neither kind
                                    // is loaded.
                                    Value value = documents.get ( i );

                                    String userName = null;

                                    if ( user != null ) {
                                        userName = user.getDescription ();
                                    } else {
                                        userName = application.getUser ().getDescription ();
                                    }
                                    result.append ( "<td>" + userName + "</td>" );

                                    if ( value.getType () != 8 ) {
                                        result.append ( "<td>" + value + "</td>" + "<td></td>" + "<td>" + application.getCaption ( "Access", "Not a document" ) + "</td>" );
                                    } else {
                                        if ( value.isNull () ) {
                                            result.append ( "<td>" + value + "</td>" + "<td></td>" + "<td>" + application.getCaption ( "Access", "Empty" ) + "</td>" );
                                        } else {
                                            DocumentLink link = value.documentLinkValue ();
                                            String caption = application.getCaption ( link );
                                            String accessLevelName = "";
                                            String accessResultName = "";
                                            try {
                                                Document document = application.load ( link );
                                                AccessInfo accessInfo = new AccessInfo ();
                                                // The call fills accessInfo, which becomes the
                                                // Details column. The returned level is shown as its
                                                // number, a colon and its localized access name.
                                                byte access = accessManager.getAccess (
                                                        userApplication,
                                                        userApplication.getUser (),
                                                        document,
                                                        AccessContext.DEFAULT,
                                                        ( byte ) 5,
                                                        accessInfo );
                                                accessLevelName = access + ": " + Loc.access ( AccessManager.getAccessName ( access ) ).toString (application );
                                                accessResultName = accessInfo.toString ( application );
                                            } catch ( DataNotFoundException ex ) {
                                                // A listed document that cannot be loaded aborts the
                                                // whole report with an unchecked exception instead
                                                // of adding a row.
                                                throw new RuntimeException ( ex );
                                            }
                                            result.append ( "<td>" + caption + "</td>" + "<td>" + accessLevelName + "</td>" + "<td>" + accessResultName + "</td>" );
                                        }
                                    }
                                    result.append ( "</tr><tr>" );
                                }
                                result.append ( "</tr></table>" );

                                application.showMessage ( result.toString () );

                            }
                        }                    
                        else if ( cmd.startsWith ( "FieldRights_" ) ) {
                            // Strips the 12-character prefix FieldRights_ and parses the rest as a
                            // document link; for example the command FieldRights_X passes X.
                            DocumentLink link = new Value ( cmd.substring ( 12 ) ).documentLinkValue ();
                            // Unlike the OK branch, this one does not load the document itself; it
                            // passes only the link to evaluate.
                            EvaluationResult evaluation = accessManager.evaluate (
                                    userApplication,
                                    link );        

                            String name = application.getCaption ( link );

                            StringBuffer result = new StringBuffer ();
                            result.append ( "<table><tr>" );
                            result.append ( "<th>" + application.getCaption ( "Document", "Document" ) + "</th>" +
                                    "<th>" + application.getCaption ( "Document", "Field" ) + "</th>" +
                                    "<th>" + application.getCaption ( "Document", "Access" ) + "</th>" +
                                    "<th>" + application.getCaption ( "Document", "Credentials" ) + "</th>" +
                                    "<th>" + application.getCaption ( "Document", "Description" ) + "</th>" +
                                    "<th>" + application.getCaption ( "Document", "Visible" ) + "</th>" +
                                    "<th>" + application.getCaption ( "Document", "VisibleCondition" ) + "</th>" +
                                    "<th>" + application.getCaption ( "Document", "Enabled" ) + "</th>" +
                                    "<th>" + application.getCaption ( "Document", "EnabledCondition" ) + "</th>" +
                                    "</tr><tr>" );
                            // With no field results, a single row fills only the Document and
                            // Access columns.
                            if ( evaluation.getFields().isEmpty() ) {
                                result.append ( "<td>" + name + "</td>" +
                                        "<td></td>" +
                                        "<td>" + evaluation.getAccess () + "</td>" +
                                        "<td></td>" +
                                        "<td></td>" + "<td></td>" + "<td></td>" + "<td></td>" + "<td></td>" );
                            }

                            // Cells must stay in the order of the nine headers above; the
                            // Description column carries the relation name.
                            for ( EvaluationFieldResult fieldEvaluation : evaluation.getFields () ) {
                                result.append ( "<td>" + name + "</td>" +
                                    "<td>" + fieldEvaluation.getField () + "</td>" +
                                    "<td>" + fieldEvaluation.getAccessName ( application ) + "</td>" +
                                    td ( fieldEvaluation.getCredentialsName ( application ), fieldEvaluation.isRelevantCredentials () ) +
                                    "<td>" + fieldEvaluation.getRelationName ( application ) + "</td>" +
                                    td ( fieldEvaluation.getVisible (), fieldEvaluation.isRelevantVisible() ) + 
                                    td ( fieldEvaluation.getVisibleCondition (), fieldEvaluation.isRelevantVisibleCondition () ) + 
                                    td ( fieldEvaluation.getEnabled (), fieldEvaluation.isRelevantEnabled () ) + 
                                    td ( fieldEvaluation.getEnabledCondition (), fieldEvaluation.isRelevantEnabledCondition () ) + 
                                            "</tr><tr>" );
                            }
                            result.append ( "</tr></table>" );
                            
                            application.showMessage ( result.toString () );                              
                            
                        }

                        
                        
                    }

                }

            }
            
            
            // Builds one table cell, in bold when the factor was marked relevant; the value is
            // concatenated into the HTML as it is.
            private String td ( String data, boolean bold ) {
                if ( bold ) {
                    return "<td><b>" + data + "</b></td>";
                } else {
                    return "<td>" + data + "</td>";
                }
            }
            
            
        } );

        return dialog;

    }
    
}
