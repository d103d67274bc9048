/*
 * Links document fields to per-field folders of the Flyer module and keeps a text summary of each
 * folder's files in the field. showFlyer opens the folder view for a field and attaches a listener
 * that calls setFlyerFolderInfo for the view's document whenever files change. setFlyerFolderInfo
 * finds fields whose FlyerFolderInfo property is set and matches them to folders, either directly
 * by folder name or, for archive folders, through an action property. It writes each summary
 * through setFieldText, which uses the histories that getFileHistories collects. The document is
 * saved only when a written summary changed.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.views.PluginView;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldFlyerUtils {

    public static void showFlyer( View view, String fieldName, boolean alsoShowUploadView ) throws Exception {

        Application application = view.getApplication();
        Document document = view.getDocument();

        Flyer flyer = (Flyer)application.getModule( "Flyer" );
        // Does nothing when the Flyer module is absent or the document has not been stored yet.
        if ( flyer != null && document.getChangeState().isPersistent() ) {

            Folder folder = flyer.getFolder( document );

            String folderName = fieldName;

            Folder targetFolder = getTargetFolder( folder, folderName );

            Document fieldFolderDocument = targetFolder.getDocument();
            fieldFolderDocument.setAccessRights( document.getAccessRights() );
            // The back reference to the owning document is set and saved only once, while it is
            // still empty.
            if ( fieldFolderDocument.isNull( "Document" ) ) {
                fieldFolderDocument.setValue( "Document", document );
                fieldFolderDocument.save( true, false );
            }

            View folderView = FolderViewCreator.create( application, targetFolder, new FlyerListenerImpl( view ) );
            application.show( folderView );

            boolean isFlyerApp = folderView instanceof PluginView;

            if ( alsoShowUploadView && !isFlyerApp ) {
                application.show( new UploadView( folderView ) );
            }
        }
    }


    /**
     * Returns null when the document is not persistent, when the application or the Flyer module
     * is missing, when either folder is not found, or when the lookup throws. A thrown exception
     * is logged.
     */
    public static Folder getFieldFolder( Document document, String fieldName, boolean create ) {

        if ( !document.isPersistent() ) {
            return null;
        }

        Folder result = null;
        Application application = document.getApplication();
        if ( application != null ) {
            Flyer flyer = Flyer.getInstance( application );
            if ( flyer != null ) {

                try {
                    Folder folder = flyer.getFolder( document, create, false );
                    if ( folder != null ) {
                        result = folder.getFolder( fieldName, create, false );
                    }
                }
                catch ( Exception ex ) {
                    application.log( ex );
                }
            }
        }

        return result;
    }


    private static Folder getTargetFolder( Folder sourceFolder, String path ) throws QuotaException {

        Folder targetFolder = null;

        // A path containing colons is walked one segment at a time, and true is passed as the
        // third argument for segments named Archive. For example, "Reports:Archive" ends at the
        // Archive folder inside Reports. If any step returns null, the whole path is looked up as
        // a single folder name instead.
        if ( path.indexOf( ':' ) != -1 ) {
            targetFolder = sourceFolder;
            String[] parts = path.split( ":" );
            for ( String part : parts ) {
                targetFolder = targetFolder.getFolder( part, true, part.equals( "Archive" ) );
                if ( targetFolder == null ) {
                    break;
                }
            }
        }

        if ( targetFolder == null ) {
            targetFolder = sourceFolder.getFolder( path, true );
        }

        return targetFolder;
    }


    public static void setFlyerFolderInfo( View view ) throws Exception {
        setFlyerFolderInfo( view.getDocument() );
    }


    public static void setFlyerFolderInfo( Document document ) throws Exception {

        Application application = document.getApplication();
        Flyer flyer = (Flyer)application.getModule( "Flyer" );
        if ( flyer != null ) {

            Set<String> flyerFields = new HashSet<>();

            Map<String, String> archiveMapping = new HashMap<>();
            for ( int i = 0; i < document.size(); i++ ) {
                if ( document.getType( i ) == 0 ) {
                    String name = document.getName( i );
                    if ( document.getProperty( i, "FlyerFolderInfo", new Value( "0" ) ).booleanValue() ) {
                        flyerFields.add( name );
                    }

                    String property = document.getProperty( i, "Action_" + name, new Value( (byte)0 ) ).stringValue();
                    if ( property != null && property.startsWith( "actionEvent:Flyer_" ) && property.endsWith( ":Archive" ) ) {
                        // The target folder name sits between a fixed prefix and suffix.
                        // "actionEvent:Flyer_" has 18 characters and ":Archive" has 8, so
                        // "actionEvent:Flyer_Docs:Archive" maps the field to "Docs".
                        archiveMapping.put( name, property.substring( 18, property.length() - 8 ) );
                    }
                }
            }

            if ( !flyerFields.isEmpty() ) {

                Folder folder = flyer.getFolder( document, false );
                if ( folder != null ) {
                    // Only the direct subfolders are matched here; setFieldText reaches deeper
                    // levels when a field asks for them.
                    Folder[] fieldFolders = folder.getFolders( false, false );
                    boolean needSave = false;
                    for ( Folder fieldFolder : fieldFolders ) {

                        String folderName = fieldFolder.getName();

                        // An archive folder supplies the summary for every marked field whose
                        // mapped name equals the internal name of the archive folder's parent.
                        if ( fieldFolder.isArchive() ) {
                            String target = fieldFolder.getParent().getInternalName();
                            for ( String field : archiveMapping.keySet() ) {
                                if ( archiveMapping.get( field ).equals( target ) && flyerFields.contains( field ) ) {
                                    // needSave comes after the call so that setFieldText still
                                    // runs for every field once a save is already due.
                                    needSave = setFieldText( document, field, fieldFolder, application ) || needSave;
                                }
                            }
                        }
                        else if ( flyerFields.contains( folderName ) ) {
                            needSave = setFieldText( document, folderName, fieldFolder, application ) || needSave;
                        }
                    }

                    if ( needSave && document.isPersistent() ) {
                        document.save( true, false );
                    }
                }
            }
        }
    }


    /**
     * Builds the summary text and returns true only when the field is persistent and its value
     * changed, which tells the caller to save.
     */
    private static boolean setFieldText( Document document, String folderName, Folder fieldFolder, Application application ) {

        StringBuilder fieldFlyerInfo = new StringBuilder();

        FlyerUtils flyerUtils = fieldFolder.getFlyer().getUtils();

        boolean deep = document.getProperty( folderName, "SubFolderInfo", new Value( "0" ) ).equals( new Value( "1" ) );
        List<FileHistory> histories = getFileHistories( fieldFolder, deep );
        int folderFilesCount = histories.size();

        if ( folderFilesCount > 0 ) {

            // When gui4() is true, each file gets "name date user". Otherwise only a count
            // followed by the "files uploaded" caption is written.
            if ( application.gui4() ) {

                int filesCount = 0;
                boolean oneRow = document.getProperty( folderName, "TextRows", new Value( "0" ) ).equals( new Value( "1" ) );

                for ( FileHistory fileHistory : histories ) {
                    FileRevision current = fileHistory.getCurrent();
                    Date timestamp = current.getTime();

                    LocalizedString userName = flyerUtils.getUserName( current.getClientId(), current.getUser() );

                    fieldFlyerInfo.append( current.getFileName() ).append( " " );
                    fieldFlyerInfo.append( new DateTime( timestamp ).getDateString() ).append( " " );
                    fieldFlyerInfo.append( userName.toString( application ) );
                    // A separator follows every entry except the last, so three files get one
                    // after the first and one after the second. The separator is ", " when
                    // TextRows is "1" and a line break otherwise.
                    if ( filesCount < folderFilesCount - 1 ) {
                        if ( oneRow ) {
                            fieldFlyerInfo.append( ", " );
                        }
                        else {
                            fieldFlyerInfo.append( "\n" );
                        }
                        filesCount++;
                    }
                }
            }
            else {
                fieldFlyerInfo.append( folderFilesCount ).append( " " ).append( application.getCaption( "Document", "files uploaded" ) );
            }
        }

        ChangeState state = document.getChangeState();
        document.setValue( folderName, fieldFlyerInfo.toString() );
        // Restores the earlier change state so that writing the summary does not change the
        // document's overall state.
        document.setChangeState( state );

        if ( !document.isPersistent( document.getIndex( folderName ) ) ) {
            // For a field that is not persistent, the new value is marked unchanged and no save is
            // requested.
            document.getValue( folderName ).setUnchanged();
            return false;
        }
        else {
            return document.getValue( folderName ).hasChanged();
        }
    }


    private static List<FileHistory> getFileHistories( Folder fieldFolder, boolean deep ) {

        List<FileHistory> list = new ArrayList<>();
        // A folder whose file system cannot be read adds no files, because the exception is
        // ignored.
        try {
            FileSystem fileSystem = fieldFolder.getFileSystem( true );
            if ( fileSystem != null ) {
                for ( FileHistory history : fileSystem ) {
                    list.add( history );
                }
            }
        }
        catch ( Exception ex ) {
            // IGNORE
        }

        // The deep flag is passed on, so a deep read collects the whole subtree, with each
        // folder's own files listed before those of its subfolders.
        if ( deep ) {
            Folder[] subFolders = fieldFolder.getFolders( false, false );
            for ( Folder subFolder : subFolders ) {
                list.addAll( getFileHistories( subFolder, deep ) );
            }
        }

        return list;
    }


    static class FlyerListenerImpl implements FlyerListener {

        private View view;

        public FlyerListenerImpl( View view ) {
            this.view = view;
        }


        @Override
        public void filesChanged() {
            // Failures are logged and not passed on to the caller of filesChanged.
            try {
                FieldFlyerUtils.setFlyerFolderInfo( view );
            }
            catch ( Exception ex ) {
                view.getApplication().log( ex );
            }
        }
    }
}
