/*
 * Builds the document templates for the Flyer datastore. `create()` returns one template, a Folder
 * document whose fields, tabs, row actions and indexes are set property by property. As a side
 * effect it registers two row templates globally under "Temp". The Folder's Files and RelatedFiles
 * lists name these row templates as their allowed row types. The system property
 * `bsm.flyer.folder.fileListOnly` chooses between a files-only layout and a full tabbed layout.
 * The two row templates are registered again on every call to `create()`.
 */
package com.cyteto.v20.flyer;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.tabs.AllTab;

import java.util.ArrayList;
import java.util.Collection;

public class FlyerTemplates extends TemplateFactory {

  		/**
  		 * Passed to the superclass and used as the datastore of the Folder template;
  		 * `FlyerViewAction` loads folders with the literal "Flyer", so the two must stay equal.
  		 */
  		public static final String DATASTORE_NAME = "Flyer";

	  public FlyerTemplates() {
	      super( DATASTORE_NAME );
	    }
  	@Override
	  public Collection<DocumentTemplate> create(){
		    
		    Collection<DocumentTemplate> templates = new ArrayList<>();
		    
  	   	GeneralAccessRights accessRights = null;
		    CreateAccessRights accessRights2 = new CreateAccessRights( ( byte )5, ( byte )0, ( byte )0, ( byte )0 );
		    
  Document doc6 = new Document( true, accessRights, accessRights2,"0" );

// Read on every `create()` call; an unset property falls back to "true", so the files-only layout
// is the default.
boolean fileListOnly = Value.toBoolean(System.getProperty("bsm.flyer.folder.fileListOnly","true"));

doc6.setType( "Folder" );
doc6.setProperty( "Icon", "folder" );
// Handlers are named through `Class.getName()` with a "java:" prefix, so renaming these classes
// keeps the strings in step, while the "actionEvent:" values are plain names.
doc6.setProperty( "DefaultView", new Value ("java:" + FolderViewCreator.class.getName() ) );
doc6.setProperty( "AfterDelete", new Value ("java:" + AfterDelete.class.getName() ) );
doc6.setProperty( "AllTab", new Value (AllTab.NONE.name() ) );
doc6.setProperty( "QuickSearch", new Value ("actionEvent:QuickSearch" ) );
doc6.setProperty( "BeforeViewCreation", new Value ("actionEvent:BeforeViewCreation" ) );
doc6.setProperty( "ViewActionListener", new Value (FolderFrontendListener.class.getName() ) );

// In files-only mode only the "Files" tab is listed and the folder-level FolderUp and Upload
// actions are left out. Fields that are later put on the "Properties" or "Internal" tabs point at
// tabs listed only in the full layout.
if (fileListOnly){
doc6.setProperty( "Tabs", new Value ("Files" ) );
}else{
doc6.setProperty( "Tabs", new Value ("Files, Properties, Internal" ) );

doc6.setProperty( "Action_FolderUp", new Value ("actionEvent:FolderUp" ) );
doc6.setProperty( "Icon_FolderUp", new Value ("folder_up" ) );

doc6.setProperty( "Action_Upload", new Value ("actionEvent:Upload" ) );
doc6.setProperty( "Icon_Upload", new Value ("upload" ) );
}

// Each index property names a field declared by the `addValue` calls below (Document, Name,
// Parent); the part after `CreateIndex_` becomes the index name.
doc6.setProperty( "CreateIndex_IdxFolderDocument", "Document" );
doc6.setProperty( "CreateIndex_IdxFolderName", "Name" );
doc6.setProperty( "CreateIndex_IdxFolderParent", "Parent" );


// Id is the only field given true as the third argument; Files and RelatedFiles use the
// four-argument overload with an extra false.
doc6.addValue("Id", new Value( ( byte )1 ), true );
doc6.addValue("Files", new Value( ( byte )7 ), false, false );
doc6.addValue("RelatedFiles", new Value( ( byte )7 ), false, false );
doc6.addValue("SeeAlso", new Value( ( byte )7 ), false );
doc6.addValue("SubFolders", new Value( ( byte )7 ), false );
doc6.addValue("Description", new Value( ( byte )0 ), false );
doc6.addValue("Document", new Value( ( byte )8 ), false );
doc6.addValue("Keywords", new Value( ( byte )0 ), false );
doc6.addValue("Name", new Value( ( byte )0 ), false );
doc6.addValue("Parent", new Value( ( byte )8 ), false );
doc6.addValue("SyncDescription", new Value( ( byte )3 ), false );
doc6.addValue("Text1", new Value( ( byte )0 ), false );
doc6.addValue("Text2", new Value( ( byte )0 ), false );
doc6.addValue("Text3", new Value( ( byte )0 ), false );
doc6.addValue("MaxSpace", new Value( ( byte )2 ), false );
doc6.addValue("MaxFiles", new Value( ( byte )1 ), false );
doc6.addValue("Archive", new Value( ( byte )3 ), false );

// Rows of Files must be of type `Temp.FlyerFolderFileRow`, registered further down. Every column
// in ColumnConfig matches a field of that row template, whose URL field is not shown as a column.
doc6.setProperty( "Files", "Enabled", false );
doc6.setProperty( "Files", "ColumnConfig", "File, Version, Size, Timestamp, User, Comment" );
doc6.setProperty( "Files", "AllowedDocumentType", "Temp.FlyerFolderFileRow" );
doc6.setProperty( "Files", "OpenAction", "actionEvent:OpenFile" );
doc6.setProperty( "Files", FieldProperty.ForceReadOnlyList, true );
doc6.setProperty( "Files", "Tab", "Files" );
doc6.setProperty( "Files", "Action_Upload", "actionEvent:Upload" );
doc6.setProperty( "Files", "Icon_Upload", "upload" );

// Row actions are ordered by Index 0, 1, 2. Edit and Unlock are marked IsConditional and Delete is
// not; the row template names `FlyerFileRowActions` as its ConditionalRowActions class.
doc6.setProperty( "Files", "RowAction_DeleteFile_Action", "actionEvent:DeleteFile" );
doc6.setProperty( "Files", "RowAction_DeleteFile_Icon", "fff_page_white_delete" );
doc6.setProperty( "Files", "RowAction_DeleteFile_Tooltip", "Tooltip<<>>Delete" );
doc6.setProperty( "Files", "RowAction_DeleteFile_Index", "0" );

doc6.setProperty( "Files", "RowAction_EditFile_Action", "actionEvent:EditFile" );
doc6.setProperty( "Files", "RowAction_EditFile_Icon", "fff_page_white_edit" );
doc6.setProperty( "Files", "RowAction_EditFile_Tooltip", "Tooltip<<>>Edit" );
doc6.setProperty( "Files", "RowAction_EditFile_Index", "1" );
doc6.setProperty( "Files", "RowAction_EditFile_IsConditional", "1" );

doc6.setProperty( "Files", "RowAction_UnlockFile_Action", "actionEvent:UnlockFile" );
doc6.setProperty( "Files", "RowAction_UnlockFile_Icon", "fff_lock" );
doc6.setProperty( "Files", "RowAction_UnlockFile_Tooltip", "Tooltip<<>>Unlock" );
doc6.setProperty( "Files", "RowAction_UnlockFile_Index", "2" );
doc6.setProperty( "Files", "RowAction_UnlockFile_IsConditional", "1" );


doc6.setProperty( "Files", "FieldSet", "Files" );
doc6.setProperty( "SeeAlso", "Tab", "Files" );
doc6.setProperty( "SeeAlso", "FieldSet", "SeeAlso" );
doc6.setProperty( "SeeAlso", FieldProperty.UnspecifiedLinkType, true );
doc6.setProperty( "SeeAlso", FieldProperty.ForceReadOnlyList, true );
doc6.setProperty( "RelatedFiles", "Enabled", false );
doc6.setProperty( "RelatedFiles", "Caption", "Related Documents" );
doc6.setProperty( "RelatedFiles", "Tab", "Files" );
doc6.setProperty( "RelatedFiles", "FieldSet", "SeeAlso" );
// The columns match fields of `Temp.FlyerFolderRelatedFileRow`; its Id, FolderDocument and URL
// fields are not shown as columns.
doc6.setProperty( "RelatedFiles", "ColumnConfig", "Relation, Folder, File, Size, Timestamp" );
doc6.setProperty( "RelatedFiles", FieldProperty.AllowedDocumentType, "Temp.FlyerFolderRelatedFileRow" );
doc6.setProperty( "RelatedFiles", FieldProperty.ForceReadOnlyList, true );
doc6.setProperty( "RelatedFiles", "OpenAction", "actionEvent:OpenRelatedFile" );
doc6.setProperty( "RelatedFiles", "RowAction_OpenFolder_Action", "actionEvent:OpenFolder" );
doc6.setProperty( "RelatedFiles", "RowAction_OpenFolder_Icon", "fff_folder_page" );
doc6.setProperty( "RelatedFiles", "RowAction_OpenFolder_Tooltip", "Tooltip<<>>OpenFolder" );
doc6.setProperty( "RelatedFiles", "RowAction_OpenFolder_Index", "0" );
// SubFolders is hidden in both layouts and accepts only Folder documents. The same Visible false
// is set again in the files-only block below.
doc6.setProperty( "SubFolders", "Visible", false );
doc6.setProperty( "SubFolders", "AllowedDocumentType", new Value ("Folder" ) );
doc6.setProperty( "SubFolders", "DefaultExpanded", new Value ("Folder" ) );
doc6.setProperty( "SubFolders", "ShowCut", false );
doc6.setProperty( "SubFolders", "ShowRemove", false );
doc6.setProperty( "SubFolders", "ShowCopy", false );
doc6.setProperty( "SubFolders", "Tab", "Files" );
doc6.setProperty( "SubFolders", "ColumnConfig", "Description" );
doc6.setProperty( "SubFolders", "ShowSum", false );
doc6.setProperty( "SubFolders", FieldProperty.ForceReadOnlyList, true );
doc6.setProperty( "SubFolders", "Action_FolderUp", "actionEvent:FolderUp" );
doc6.setProperty( "SubFolders", "Icon_FolderUp", "folder_up" );
doc6.setProperty( "SubFolders", "FieldSet", "SeeAlso" );
doc6.setProperty( "Description", "Size", new Value (255) );
doc6.setProperty( "Description", "Descriptive", new Value (true ) );
doc6.setProperty( "Description", "Tab", "Files" );
doc6.setProperty( "Description", "FieldSet", "Description" );
// Document is the link that `FlyerViewAction.getAccess` follows to decide whether a non-admin may
// open the folder.
doc6.setProperty( "Document", "EarlyLoad", true );
doc6.setProperty( "Document", "Tab", "Files" );
doc6.setProperty( "Document", FieldProperty.UnspecifiedLinkType, true );
doc6.setProperty( "Document", "FieldSet", "Description" );
doc6.setProperty( "Keywords", "Size", new Value (255) );
doc6.setProperty( "Keywords", "Tab", "Files" );
doc6.setProperty( "Keywords", "FieldSet", "Description" );
doc6.setProperty( "Id", "Size", new Value (50) );
// Id takes its value from the auto-number named `Flyer_FolderId`, with `AutoNumberAfterCreate`
// set, and is shown only on the Internal tab.
doc6.setProperty( "Id", "AutoNumber", Value.create("Flyer_FolderId") );
doc6.setProperty( "Id", "AutoNumberAfterCreate", Value.create(true) );
doc6.setProperty( "Id", "Tab", "Internal" );
doc6.setProperty( "Name", "Size", new Value (255) );
doc6.setProperty( "Name", "EarlyLoad", true );
doc6.setProperty( "Name", "Tab", "Internal" );
doc6.setProperty( "Name", "Enabled", false );
// SyncDescription starts as true for a new folder.
doc6.setProperty( "SyncDescription", "InitialValue", new Value (true ) );
doc6.setProperty( "SyncDescription", "EarlyLoad", true );
doc6.setProperty( "SyncDescription", "Tab", "Internal" );
doc6.setProperty( "Parent", "Enabled", false );
doc6.setProperty( "Parent", "EarlyLoad", true );
doc6.setProperty( "Parent", "AllowedDocumentType", new Value ("Folder" ) );
doc6.setProperty( "Parent", "Tab", "Internal" );
doc6.setProperty( "Archive", "Tab", "Internal" );
doc6.setProperty( "Archive", "Enabled", false );
doc6.setProperty( "Archive", "EarlyLoad", true );

doc6.setProperty( "Text1", "Size", new Value (255) );
doc6.setProperty( "Text1", "Tab", "Properties" );

doc6.setProperty( "Text2", "Size", new Value (255) );
doc6.setProperty( "Text2", "Tab", "Properties" );

doc6.setProperty( "Text3", "Size", new Value (255) );
doc6.setProperty( "Text3", "Tab", "Properties" );

// MaxSpace is given in MB. MaxSpace and MaxFiles are hidden in both layouts, so the files-only
// block does not need to hide them.
doc6.setProperty( "MaxSpace", "Unit", new Value ("MB" ) );
doc6.setProperty( "MaxSpace", "Tab", "Properties" );
doc6.setProperty( "MaxSpace", "Visible", false );

doc6.setProperty( "MaxFiles", "Tab", "Properties" );
doc6.setProperty( "MaxFiles", "Visible", false );

// After this block the only fields left visible are Files, Id and Archive. Id and Archive sit on
// the Internal tab, which this mode does not list, so Files is the only visible field on a listed
// tab.
if ( fileListOnly ) {
  
  doc6.setProperty( "RelatedFiles", "Visible", false );
  doc6.setProperty( "SeeAlso", "Visible", false );
  doc6.setProperty( "SubFolders", "Visible", false );
  doc6.setProperty( "Description", "Visible", false );
  doc6.setProperty( "Document", "Visible", false );
  doc6.setProperty( "Keywords", "Visible", false );
  doc6.setProperty( "Name", "Visible", false );
  doc6.setProperty( "Parent", "Visible", false );
  doc6.setProperty( "SyncDescription", "Visible", false );
  doc6.setProperty( "Text1", "Visible", false );
  doc6.setProperty( "Text2", "Visible", false );
  doc6.setProperty( "Text3", "Visible", false );
  
}

  // Runs after all Files properties are set and before `doc6` is wrapped in its template.
  new CollectionField( doc6, "Files" ).hideAllTools();


// The Folder template is the only one returned; the row templates below are registered globally
// instead.
templates.add( new DocumentBasedTemplate( doc6, DATASTORE_NAME, true ) );

  // The row templates use the server-based constructor rather than the access-rights one used for
  // the Folder.
  Document doc7 = new Document( Server.getServer() );

// The type is prefixed with the "Temp" name it is registered under to form
// `Temp.FlyerFolderFileRow`, which Files refers to.
doc7.setType( "FlyerFolderFileRow" );
doc7.addValue("File", ( byte )0 );
doc7.addValue("URL", ( byte )0 );
doc7.addValue("Version", ( byte )0 );
doc7.addValue("Size", ( byte )0 );
doc7.addValue("Timestamp", ( byte )0 );
doc7.addValue("User", ( byte )0 );
doc7.addValue("Comment", ( byte )0 );

doc7.setProperty( DocumentProperty.ConditionalRowActions, FlyerFileRowActions.class.getName() );

// The template is registered globally on every `create()` call rather than added to the returned
// collection.
Templates.addGlobalTemplate( "Temp", new DocumentBasedTemplate( doc7, "Temp", false ) );

  Document doc8 = new Document( Server.getServer() );

doc8.setType( "FlyerFolderRelatedFileRow" );
// Id is the only field of this row given true as the third argument. FolderDocument uses the same
// type code as the Folder's Document and Parent link fields.
doc8.addValue("Id", ( byte )0, true );
doc8.addValue("Relation", ( byte )0 );
doc8.addValue("FolderDocument", ( byte )8 );
doc8.addValue("Folder", ( byte )0 );
doc8.addValue("File", ( byte )0 );
doc8.addValue("URL", ( byte )0 );
doc8.addValue("Size", ( byte )0 );
doc8.addValue("Timestamp", ( byte )0 );

// This registration makes `Temp.FlyerFolderRelatedFileRow` the allowed row type of RelatedFiles.
Templates.addGlobalTemplate( "Temp", new DocumentBasedTemplate( doc8, "Temp", false ) );

return templates;
  	
  }
  
}
