/*
 * A view in which the user works on one print template file: upload a replacement, test it, make
 * it the production file, save it as a named version, delete a version, list placeholders, or edit
 * an FO template as text. Two fields hold the state. templateFile is the file on disk;
 * modifiedTemplateFile is a pending temporary copy that the actions prefer while it is set. The
 * public (ActionEvent, View) methods are the handlers reached through the ActionListenerHelper set
 * as this view's listener. Testing either hands the file to the printAction callback or briefly
 * copies the pending file over templateFile and replays testAction on the original view.
 */
package com.cyteto.v20.openoffice.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.gui.viewbuilder.ViewBuilder;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.openoffice.templating.SimpleContextData;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.TransientFile;
import com.cyteto.v20.util.fo.FoUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Work on a print template - let the user design the template
 */
public class TemplateDesigning extends View {
  
  /**
   * View whose action is replayed for testing and whose document fields are listed as generic
   * placeholders.
   */
  private View originalView;
  /**
   * Action string performed on originalView when there is no printAction callback.
   */
  private String testAction;
  private ActionListenerHelper actionForwarder = new ActionListenerHelper( this );
  private RapidView rav;
  private File templateFile;
  /**
   * Pending replacement; null means no change. loadUp and the FO editor set it, while
   * createVersion and the FO reset and discard handlers clear it.
   */
  private File modifiedTemplateFile;
  private FileManager fileManager;
  private String baseTemplateName;  // without taking into account original is a version
  /**
   * When set, testing and the placeholder listing hand the file to this callback instead of
   * swapping files on disk.
   */
  private TemplateSelectedCallback printAction = null;
  
  public TemplateDesigning( Application application, View originalView, String testAction, File templateFile, TemplateSelectedCallback printAction, String baseTemplateName ) throws IOException {
    super( application, new Gui5Ref( TemplateDesigning.class, baseTemplateName ) );
    this.originalView = originalView;
    this.testAction = testAction;
    this.templateFile = templateFile;
    this.printAction = printAction;
    this.baseTemplateName = baseTemplateName;
    fileManager = Server.getServer().getFileManager();

    Document document = getDocument();
    
    // rav
    Set<String> definitions = new HashSet<String>();
    
    // FO templates get the "isFOP" definition when the RapidView layout is loaded.
    if (baseTemplateName.endsWith( ".fo" )) {  
      definitions.add( "isFOP" );
    }

    try {
      rav = new RapidView( application, this, "TemplateDesigning.rav", definitions );
    }
    catch ( IOException ex ) {
      application.log( ex );
    }
    
    // add button to upload a template
    document.setProperty( "Multipart", true );
    document.addValue( "Upload", new Value( ( byte ) 0 ) );
    document.setProperty( "Upload", "ShowLoadButton", true );

    update();
    
    
    setActionListener( actionForwarder );

  }
  
  
  /**
   * Rebuilds the view: it clears the files the file manager holds for this document and reinstalls
   * the layout, then shows templateFile in the TemplateFile sub-view. It runs again after
   * templateFile changes, so the display follows the new file.
   */
  private void update() {
    
    fileManager.clear( document );

    clear();
    
    rav.install( this );
    
    Fileset files = new Fileset( templateFile );
    FilesetView filesetView = new FilesetView( application, "", files, "", true, false );
    
    ( ( SubViewComponent ) get( "TemplateFile" ) ).setSubView( filesetView );
    
  }
  
  
  /**
   * Needs exactly one uploaded file. The file is moved into a temporary file, and the template on
   * disk stays unchanged until production or createVersion.
   */
  public void loadUp( ActionEvent actionEvent, View view ) throws Exception {
    
    File[] currentFiles = fileManager.getFileObjects( document, "Upload" );
            
    if ( currentFiles == null || currentFiles.length != 1 ) {
      showError( "Error", "Please select exactly one file." );
    } 
    else {
      
      // The suffix is the template name, so the extension is kept: "Invoice.odt" gives a file such
      // as "test-123Invoice.odt".
      modifiedTemplateFile = new TransientFile( File.createTempFile( "test-", templateFile.getName() ) );
      FileUtils.move( currentFiles[ 0 ], modifiedTemplateFile );
      view.setFieldValue( "Upload", new Value( "" ) );
      
      if( modifiedTemplateFile.exists() ) {
        application.bubble( application.getCaption( "System", "Upload successful" ) );
      }
      
    }
    
  }
  
  
  public void testTemplate( ActionEvent actionEvent, View view ) throws Exception {

    
    if ( printAction != null ) {
      if ( templateFile.getName().startsWith( "InvoiceProofSheet" ) ) {
          // Special invoice handling to print bills from database. The data are loaded and transferred to the proofing sheet 
          // via DataContainer using the file as key -> put the current printing file as temporary file into the Dataconainer         
          File file = null;
          if ( modifiedTemplateFile != null ) {
              file = modifiedTemplateFile;
          }
          else {
              file = templateFile;
          }  
          application.putData( file.getName(), file );                      
          // The action name carries the same file name that was just used as the data key, so the
          // invoice handler can look the file up.
          application.performViewAction( originalView, "actionEvent:PrintInvoiceProofSheet_" + file.getName() );
      }
      else {
          if ( modifiedTemplateFile != null ) {
              printAction.call( modifiedTemplateFile );
          }
          else {
            printAction.call( templateFile );
          }
      }          
    }
    else {        
        // Backup of the current template, because the pending file is copied over templateFile at
        // the path the original view reads.
        TransientFile savedOriginal = new TransientFile( File.createTempFile( "save-", templateFile.getName() ) );

        boolean needUndo = false;

        if ( modifiedTemplateFile != null ) {

          FileUtils.copy( templateFile, savedOriginal );

          FileUtils.copy( modifiedTemplateFile, templateFile );

          needUndo = true;

        }

        try {
          
          application.show( originalView );

          application.performViewAction( originalView, testAction );

          // The view that is current after the test action is captured; this designer and then
          // that result are shown again, so the result is shown last.
          View filesView = application.getCurrentView();

          application.show( view );

          application.show( filesView );

        }
        finally {

          // Runs even if the test action throws, so the disk template only changes permanently
          // through production or createVersion.
          if ( needUndo ) {

            FileUtils.copy( savedOriginal, templateFile );

          }

        }
     }
   
  }
  
  
  /**
   * Copies the pending file over templateFile. modifiedTemplateFile stays set, so later tests
   * still use it.
   */
  public void production( ActionEvent actionEvent, View view ) throws Exception {

    if ( modifiedTemplateFile != null ) {

      FileUtils.copy( modifiedTemplateFile, templateFile );
      
      if( templateFile.exists() ) {
        view.getApplication().bubble( new LocalizedString( "System", "Template '$0' successfully replaced",
            templateFile.getName() ) );        
      }

    } 
    else {

      view.getApplication().bubble( new LocalizedString("System", "Please upload a template" ) );   
      
    }

  }
  
  
  public void newVersion( ActionEvent actionEvent, View view ) throws Exception {
    
    // request a name for the version
    String message = application.getCaption( "System", "Short name of new version" );

    // The dialog's answer is routed to the CreateVersion_ action, which is handled by
    // createVersion.
    view.showDialog( new ViewDialog( ( byte ) 3, message, "actionEvent:CreateVersion_" ));
  }

  
  /**
   * Builds "<base>.<name>.<ext>" in the template's directory: base "Invoice.odt" and name "v2"
   * give "Invoice.v2.odt". The source is the pending file if there is one, otherwise the current
   * template.
   */
  public void createVersion( ActionEvent actionEvent, View view, String ok ) throws Exception {
    
    Value value = view.getDialogValue();
    if ( value == null || value.isNull() ) {

      view.showError( new LocalizedString( "Error", "Field '$0' may not be empty", 
                                            new LocalizedString( "Document", "Name" ) ) );
      return;

    }
    
    String name = value.stringValue();
    
    // Rejecting the separator keeps the new file inside the template directory.
    if ( name.contains( File.separator ) ) {
      view.showError( Phrase.mayNotContain( new LocalizedString( "System", "Filename" ), "\"" + File.separator + "\"" ) );
    }
    else {
      
      String sep = ".";
      int sepIndex = baseTemplateName.lastIndexOf( sep );
      String extension = baseTemplateName.substring( sepIndex + 1 );
      String baseName = J.beforeLast(baseTemplateName, sep);
      
      String fileName = baseName + sep + name + sep + extension;
      
      File sourceFile = null;
      File targetFile = null;
      
      targetFile = new File( templateFile.getParentFile(), fileName );

      if ( modifiedTemplateFile != null ) {
        sourceFile = modifiedTemplateFile;
      }
      else {
        sourceFile = templateFile;
      }

      // An existing file is never overwritten; the user only gets an error.
      if ( targetFile.exists() ) {
        view.showError( new LocalizedString( "System", "Template file $0 exists already", fileName ));        
      }
      else {
        FileUtils.copy( sourceFile, targetFile );
        // The designer switches to the new version, and the pending change is dropped because it
        // now lives in the target file.
        templateFile = targetFile;
        modifiedTemplateFile = null;
        update();
        
        redisplay( true, true );
        
        if ( targetFile.exists() ) {
            view.getApplication().bubble( new LocalizedString("System", "New Version $0 created", fileName) );   
        }
      }
      
    }
    
  }
  
  
  /**
   * Derives the base name from the text before the first dot plus the last extension.
   * "Invoice.v2.odt" gives "Invoice.odt", which differs, so it may be deleted; "Invoice.odt" maps
   * to itself and is refused.
   */
  public void delete( ActionEvent actionEvent, View view ) throws Exception {

    String fileName = templateFile.getName();
    
    int sep1 = fileName.indexOf('.');
    int sep2 = fileName.lastIndexOf('.');
    String extension = fileName.substring( sep2 + 1 );

    fileName = fileName.substring( 0, sep1 ) + "." + extension;
    
    if ( fileName.equals( templateFile.getName() ) ) {

      view.showError( new LocalizedString( "System", "Cannot delete base template '$0'", fileName ));

    }
    else {
      String message = application.getCaption( "Application", "Really delete" ) + ": '" + templateFile.getName() + "'?";      
      // The yes/no answer is routed to the ReallyDelete_ action, which is handled by reallyDelete.
      view.showDialog( new ViewDialog( ( byte ) 4, message, "actionEvent:ReallyDelete_", 
                                       ViewDialog.yesNoOptions(), ViewDialog.yesNoCaptions( application ) ));
    }
    
  }
  
  
  /**
   * Only an answer matching "Yes" deletes the file, and the designer view is then closed.
   */
  public void reallyDelete( ActionEvent actionEvent, View view, String yes ) throws Exception {
    
    if ( StringUtils.equal( "Yes", yes, true, true, true ) ) {        
      templateFile.delete();
      application.close( view );
    }
    
  }
  
  
  /**
   * Does nothing without printAction. It runs the callback with the preferred file, then reads a
   * TemplateReplacer from application data; if there is none, nothing is shown. Otherwise it
   * builds one text of unique placeholders, table placeholders and the original form's fields, and
   * shows it in a new view.
   */
  public void showPlaceholder( ActionEvent actionEvent, View view ) throws Exception {
      
    if( printAction != null ) {
        if ( modifiedTemplateFile != null ) {
            printAction.call( modifiedTemplateFile );
        }
        else {
            printAction.call( templateFile );
        }
        
        TemplateReplacer templateReplacer = ( TemplateReplacer ) application.getData( "TemplateReplacer" );
        
        // collect Placeholders

        if( templateReplacer != null ) {
          
            StringList placeholders = new StringList( "\n" );
            
            placeholders.add( "_____Placeholders____" );
            placeholders.add( "" );
            placeholders.add( Loc.name( "Unique placeholders:" ).toString( application ) );
            placeholders.add( Loc.name( "(Unique code generated placeholders)" ).toString( application ) );
                      
            SimpleContextData contextData = templateReplacer.getContext();
            
            // add unique placeholders
            
            Map<String, String> phSorted = new TreeMap<String, String>();
            
            for ( String name : contextData.getFieldNames() ) {              
              String value = contextData.getValue( name ).isNull() ? "" : contextData.getValue( name ).stringValue();
              phSorted.put( name, value );
            }
            
            for ( String name : phSorted.keySet() ) {
              String placeholder = "${" + name + "}";
              placeholders.add( placeholder + getDistance( placeholder ) + phSorted.get( name ) );
            }
            
            // add placeholders for tables
            
            if ( contextData.getTableNames().size() != 0 ) {
              
              placeholders.add( "" );
              placeholders.add( Loc.name( "Table placeholder:" ).toString( application ) );
              
              for ( String tableName : contextData.getTableNames() ) {
                  
                placeholders.add( "" );
                placeholders.add( Loc.name( "OpenOffice_TableName" ).toString( application ) + ": " + tableName );                  

                placeholders.add( "" );
                
                for ( Object name : contextData.getTableFields( tableName ) ) {
                  placeholders.add( "${" + ( String ) name + "}" );
                }
                
              }
              
            }
            
            if ( originalView != null ) {
              
              // add fields of the original form as placeholder, as well. only for the form that was the orinal of 
              // the list, list may have tables, but generic placeholders won't support tables.
              
              Document originalDoc = originalView.getDocument();
              if ( originalDoc != null ) {
                
                placeholders.add( "" );
                placeholders.add( "" );
                placeholders.add( "" );
                placeholders.add( Loc.name( "Generic placeholders:" ).toString( application ) );
                placeholders.add( Loc.name( "(All document fields as placeholders (exclude collections (tables))" ).toString( application ) );
                
                for ( DocumentField documentField : originalDoc.getFields() ) {
                  
                  if ( documentField.getType() == 7 ) {
                    continue;  // collections are not supported here
                  }
                  
                  String fieldName = documentField.getName();
                  int index = originalDoc.getIndex( fieldName );
                  Value value = originalDoc.getValueForView( index );
                  String placeholder = "${" + fieldName + "}";
                  placeholders.add( placeholder + getDistance( placeholder ) + originalDoc.getLocalizedValue( index, value ) );
                  
                }
                
              }
              
            }
            
            // finally show the placeholder
            
            application.getCurrentView().close();
            
            // The text is shown in a 200 by 50 field. Under gui5 a blank label comes first;
            // otherwise the field size is set to the text length.
            View view2 = new View( application, new Gui5Ref( "PlaceHolder", baseTemplateName ) );
            
            Document document = view2.getDocument();
            document.addValue( "Placeholders", new Value( placeholders.toString() ) );
            document.setProperty( "Placeholders", "TextColumns", 200 );                   
            document.setProperty( "Placeholders", "TextRows", 50 );                                       

            Geometry geometry = new Geometry();
            
            if ( application.gui5() ) {
              view2.addLabel( geometry, "" );
              geometry = geometry.next();
            }
            else {
              document.setProperty( "Placeholders", "Size", placeholders.toString().length() );            
            }
            
            view2.addField( geometry, "Placeholders" );
            application.show( view2 );            
       
            
            // Clearing the entry means a later call does not list this run's context again.
            application.putData( "TemplateReplacer", null );
        }
        
    }
  }
  
  
  /**
   * Pads with 55 minus twice the length in spaces, plus one more. "${name}" has length 7, so 41 +
   * 1 = 42 spaces; a length of 28 or more, or an empty input, gives a single space.
   */
  private String getDistance( String fieldName ) {

      String distanceString = "";
      
      if ( fieldName.length() != 0 ) {
      
          int distance = 55 - fieldName.length() * 2;
          
          if ( distance > 0 ) {      
            for ( int i = 0; i < distance; i++ ) {
              distanceString = distanceString + " ";
            }
          }
          
      }
      
      return " " + distanceString;

  }
  
  
  /**
   * Opens a text editor on the template content. Its four buttons reach the *FoTemplate handlers
   * of this designer through a new ActionListenerHelper, so those handlers get the editor as their
   * view.
   */
  public void editFoTemplate( final ActionEvent e, final View view ) throws Exception {
    
    String content = FileUtils.readFile( templateFile ).toString();

    ViewBuilder vb = ViewBuilder.from( application );
    View view2  = vb.build( 
       
      vb.field( "Content", new Value( content) )
        .property( "TextColumns", 200 )
        .property( "TextRows", 50 ),
      vb.newline(),
        
      vb.button("System", "Test template")
        .actionEvent( "actionEvent:TestFoTemplate" )
        .image( "perform_i1_16.gif" ),
      vb.next(),

      vb.button( "DesignTemplate", "Reset changes" )
          .actionEvent( "actionEvent:ResetFoTemplate" )
          .image( "reload_i1_16.gif" ),
      vb.newline(),

      vb.button( "DesignTemplate", "Apply changes and close" )
          .actionEvent( "actionEvent:ApplyFoTemplate" )
          .image( "ok_i1_16.gif" ),
      vb.next(),

      vb.button("DesignTemplate", "Discard changes and close")
          .actionEvent( "actionEvent:DiscardFoTemplate" )
          .image("remove_i1_16.gif"));
    view2.setCaption( templateFile.getName() );
    view2.setActionListener( new ActionListenerHelper( this ) );
    application.show( view2 );          

  }

  
  /**
   * Writes the edited text as UTF-8 to a temporary file and parses it with FoUtils before testing.
   * If parsing or the test fails, the pending file is cleared and the exception is rethrown.
   */
  public void testFoTemplate( final ActionEvent e, final View view ) throws Exception {
    
    modifiedTemplateFile = new TransientFile( File.createTempFile( "test-", templateFile.getName() ) );
    
    String content = view.getDocument().stringValue( "Content" );
    FileUtils.setText( modifiedTemplateFile, content, "UTF-8");
    try {
      FoUtils.readFromFile( modifiedTemplateFile );
      testTemplate( e, view );
    } 
    catch ( Exception ex ) {
      modifiedTemplateFile = null;
      throw ex;
    } 
    
  }
  

  /**
   * Reloads the disk content into the editor and drops any pending change.
   */
  public void resetFoTemplate( final ActionEvent e, final View view ) throws Exception {
    
    String content = FileUtils.readFile( templateFile ).toString();
    view.getDocument().setValue( "Content", content );
    modifiedTemplateFile = null;    
    
  }
  

  /**
   * Checks the text the same way as testFoTemplate, then closes the editor and leaves the pending
   * file for testing, production or a new version.
   */
  public void applyFoTemplate( final ActionEvent e, final View view ) throws Exception {

    modifiedTemplateFile = new TransientFile( File.createTempFile( "test-", templateFile.getName() ) );
    
    String content = view.getDocument().stringValue( "Content" );
    FileUtils.setText( modifiedTemplateFile, content, "UTF-8");
    try {
      FoUtils.readFromFile( modifiedTemplateFile );
      view.close();
      // now we have a modified file, no need to reset
    } 
    catch ( Exception ex ) {
      modifiedTemplateFile = null;
      throw ex;
    } 
    
  }
  

  /**
   * Drops the pending change, so later actions use templateFile again.
   */
  public void discardFoTemplate( final ActionEvent e, final View view )  {
    
    modifiedTemplateFile = null;    
    view.close();
    
  }
  
}
