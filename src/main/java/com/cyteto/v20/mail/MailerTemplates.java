/*
 * Builds the document templates for the Mail datastore: the Mail document with header, recipient,
 * text, buffer and attachment fields; a MailText document keyed by Id and Index; a MailFolder
 * document listing its mails with four row actions; and MailFolder_SENT, derived from the folder
 * template with recipient columns. Several sizes and flags come from system or BSM properties read
 * each time create runs. All four are registered under the same datastore name, which also names
 * the main template.
 */
package com.cyteto.v20.mail;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.gui5.views.MailRowActions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.mail.mail2.persistency.MailerFields;

import java.util.ArrayList;
import java.util.Collection;

public class MailerTemplates 
    extends TemplateFactory
    implements MailerFields
{
    /**
     * Datastore each template is registered in; also passed to the factory's super constructor.
     */
    public static final String DATASTORE_NAME = "Mail";
    /**
     * Type of the main mail document; the folder collection accepts only documents of this type.
     */
    public static final String MAIL_TEMPLATE_NAME = "Mail";
    
    public MailerTemplates()
    {
        super(DATASTORE_NAME);
    }
    
    public Collection<DocumentTemplate> create()
    {
        Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();
        
        // Built with no application; the template carries only field definitions and properties.
        Document template = new Document((Application)null);
        template.setType(MAIL_TEMPLATE_NAME);
        
        template.setProperty("Icon", "mail");
        template.setProperty("DefaultView", new Value("java:com.cyteto.v20.mail.MailViewCreator"));
        template.setProperty("BeforeDelete", new Value("actionEvent:BeforeDelete"));
        
        // When the bsm.mail.conditionalRowActions system property converts to true, MailRowActions
        // is installed as the conditional row actions class; the default 0 leaves the property
        // unset.
        boolean conditionalRowActions = Value.toBoolean(System.getProperty("bsm.mail.conditionalRowActions", "0"));
        if( conditionalRowActions )
            template.setProperty( DocumentProperty.ConditionalRowActions, MailRowActions.class.getName() );
        
        // Id is the only field here added with true as third argument; MailText uses it on Id and
        // Index, MailFolder on Name.
        template.addValue("Id", new Value((byte) 0), true);
        template.addValue("CurrentOwner", new Value((byte) 0), false);
        template.addValue("Type", new Value((byte) 1), false);
        
        template.addValue("Timestamp", new Value((byte) 5), false);
        template.addValue("Scheduled", new Value((byte) 5), false);
        template.addValue("Sender", new Value((byte) 0), false);
        template.addValue("SenderName", new Value((byte) 0), false);
        template.addValue("Recipients", new Value((byte) 7), false);
        template.addValue("InternalRecipients", new Value((byte) 7), false);
        template.addValue("ExternalRecipients", new Value((byte) 7), false);
        template.addValue("RecipientGroups", new Value((byte) 7), false);
        template.addValue("Sent", new Value(false), false);
        template.addValue("Read", new Value(false), false);
        template.addValue("Folder", new Value((byte) 0), false);
        template.addValue("Subject", new Value((byte) 0), false);
        // Ten Text fields, each given size 250 by the loop further down.
        template.addValue("Text0", new Value((byte) 0), false);
        template.addValue("Text1", new Value((byte) 0), false);
        template.addValue("Text2", new Value((byte) 0), false);
        template.addValue("Text3", new Value((byte) 0), false);
        template.addValue("Text4", new Value((byte) 0), false);
        template.addValue("Text5", new Value((byte) 0), false);
        template.addValue("Text6", new Value((byte) 0), false);
        template.addValue("Text7", new Value((byte) 0), false);
        template.addValue("Text8", new Value((byte) 0), false);
        template.addValue("Text9", new Value((byte) 0), false);
        
        template.addValue("TextBuffer", new Value((byte) 0), false);
        template.addValue("References", new Value((byte) 7), false);
        template.addValue("Attachments", new Value((byte) 7), false);
        
        // Search results show these six fields in the order given by 1 to 6.
        template.setProperty("Subject", FieldProperty.ShowInSearchResult, 1);
        template.setProperty("Timestamp", FieldProperty.ShowInSearchResult, 2);
        template.setProperty("SenderName", FieldProperty.ShowInSearchResult, 3);
        template.setProperty("InternalRecipients", FieldProperty.ShowInSearchResult, 4);
        template.setProperty("ExternalRecipients", FieldProperty.ShowInSearchResult, 5);
        template.setProperty("Read", FieldProperty.ShowInSearchResult, 6);
        
        // TableColumn numbers put Read, Timestamp, Sender and Subject in columns 1 to 4, with
        // SenderName sharing column 3 with Sender.
        template.setProperty("Id", "Size", new Value(100));
        template.setProperty("Id", "Descriptive", new Value(false));
        template.setProperty("Read", "TableColumn", new Value(1));
        template.setProperty("Read", "ValueBasedFormats", new Value("MailRead"));
        template.setProperty("Read", "Descriptive", new Value(true));
        template.setProperty("Timestamp", "Descriptive", new Value(true));
        template.setProperty("Timestamp", "TableColumn", new Value(2));
        // Timestamp is shown but not editable.
        template.setProperty("Timestamp", "Enabled", new Value(false));
        template.setProperty("Sender", "Size", new Value(250));
        // EarlyLoad is set on Sender, Folder, Sent, Read and Type.
        template.setProperty("Sender", "EarlyLoad", true);
        template.setProperty("Sender", "TextRows", new Value(1));
        template.setProperty("Sender", "TextColumns", new Value(50));
        template.setProperty("Sender", "TableColumn", new Value(3));
        template.setProperty("SenderName", "Size", new Value(250));
        template.setProperty("SenderName", "TextRows", new Value(1));
        template.setProperty("SenderName", "TextColumns", new Value(50));
        template.setProperty("SenderName", "TableColumn", new Value(3));
        template.setProperty("Recipients", "DefaultType", "STRING");
        template.setProperty("Recipients", "DefaultExpanded", true);
        template.setProperty("InternalRecipients", "DefaultType", "STRING");
        template.setProperty("InternalRecipients", "DefaultExpanded", true);
        // A change to the internal or external recipient list fires the RecipientsChanged action
        // event; both lists hide the list tag, find and new tools.
        template.setProperty("InternalRecipients", "OnChange", "actionEvent:RecipientsChanged");
        template.setProperty("InternalRecipients", "ShowListTag", false);
        template.setProperty("InternalRecipients", "ShowFind", false);
        template.setProperty("InternalRecipients", "ShowNew", false);
        template.setProperty("ExternalRecipients", "DefaultType", "STRING");
        template.setProperty("ExternalRecipients", "DefaultExpanded", true);
        template.setProperty("ExternalRecipients", "OnChange", "actionEvent:RecipientsChanged");
        template.setProperty("ExternalRecipients", "ShowListTag", false);
        template.setProperty("ExternalRecipients", "ShowFind", false);
        template.setProperty("ExternalRecipients", "ShowNew", false);
        template.setProperty("RecipientGroups", "DefaultType", "STRING");
        template.setProperty("Folder", "EarlyLoad", new Value(true));
        template.setProperty("Sent", "EarlyLoad", new Value(true));
        template.setProperty("Read", "EarlyLoad", new Value(true));
        template.setProperty("Type", "EarlyLoad", new Value(true));
        template.setProperty("Folder", "Size", new Value(250));
        template.setProperty("Folder", "Enabled", new Value(false));
        template.setProperty("Subject", "Size", new Value(250));
        template.setProperty("Subject", "Descriptive", new Value(true));
        template.setProperty("Subject", "TableColumn", new Value(4));
        // References hold document links of any document type, shown expanded.
        template.setProperty("References", "DefaultType", "DOCUMENT_LINK");
        template.setProperty("References", "ShowDocumentTypes", true);
        template.setProperty("References", "DefaultExpanded", true);
        template.setProperty("References", FieldProperty.UnspecifiedLinkType, true);
        // These list tool settings match the ones MailView applies when it creates the field, plus
        // ShowNew and ShowFind off, a STRING default type and the OpenFile action on open.
        template.setProperty("Attachments", "ShowCopy", false);
        template.setProperty("Attachments", "DefaultExpanded", true);
        template.setProperty("Attachments", "ShowExpand", false);
        template.setProperty("Attachments", "ShowReport", false);
        template.setProperty("Attachments", "ShowInvert", false);
        template.setProperty("Attachments", "ShowQuickSearch", false);
        template.setProperty("Attachments", "ShowNew", false);
        template.setProperty("Attachments", "ShowFind", false);
        template.setProperty("Attachments", "ShowCut", false);
        template.setProperty("Attachments", "ShowPaste", false);
        template.setProperty("Attachments", "ShowRemove", true);
        template.setProperty("Attachments", "DefaultType", "STRING");
        template.setProperty("Attachments", "OpenAction", "actionEvent:OpenFile");
        // Visibility comes from bsm.mailer.isAttachmentsVisible, default true.
        template.setProperty("Attachments", "Visible", BsmProperties.getBoolean("bsm.mailer.isAttachmentsVisible", true));
        
        // MailText size comes from the bsm.mailer.mailtextSize system property, default 4000; this
        // field is added through the four-argument addValue, with false as the last argument.
        int mailTextSize = Value.toInt(System.getProperty("bsm.mailer.mailtextSize", "4000"));
        template.addValue("MailText", new Value((byte) 0), false, false);
        template.setProperty("MailText", "Size", new Value(mailTextSize));
        // The HTML editor is on unless bsm.mailer.htmlEditor is false.
        if( BsmProperties.getBoolean( "bsm.mailer.htmlEditor", true ) )
            template.setProperty("MailText", "HtmlEditor", new Value(true));
        
        for(int i=0;i<10;i++)
            template.setProperty("Text" + i, "Size", new Value(250));
        
        // TextBuffer size is the larger of bsm.mailer.textBufferSize (default 10000) and MailText
        // size minus 2500, capped at 65535. Defaults give max(1500, 10000) = 10000; a mail text
        // size of 80000 gives max(77500, 10000) = 77500, capped to 65535.
        int textBufferSize = Value.toInt(System.getProperty("bsm.mailer.textBufferSize", "10000"));
        textBufferSize = Math.max(mailTextSize - 2500, textBufferSize);
        textBufferSize = Math.min(textBufferSize, 65535);
        template.setProperty("TextBuffer", "Size", new Value(textBufferSize));
        
        
        // Registered before the variable is reassigned, so this DocumentBasedTemplate keeps the
        // Mail document.
        templates.add(new DocumentBasedTemplate(template, DATASTORE_NAME, true));
        
        
        /*
         * Mail text collection document template:
         */
        template = new Document((Application)null);
        // MailText documents are keyed by Id and Index and carry ten more text fields of size 250
        // each.
        template.setType("MailText");
        
        template.addValue("Id", new Value((byte) 0), true);
        template.addValue("Index", new Value((byte) 1), true);
        
        template.addValue("Text0", new Value((byte) 0), false);
        template.addValue("Text1", new Value((byte) 0), false);
        template.addValue("Text2", new Value((byte) 0), false);
        template.addValue("Text3", new Value((byte) 0), false);
        template.addValue("Text4", new Value((byte) 0), false);
        template.addValue("Text5", new Value((byte) 0), false);
        template.addValue("Text6", new Value((byte) 0), false);
        template.addValue("Text7", new Value((byte) 0), false);
        template.addValue("Text8", new Value((byte) 0), false);
        template.addValue("Text9", new Value((byte) 0), false);
        
        template.setProperty("Id", "Size", new Value(100));
        
        for(int i=0;i<10;i++)
            template.setProperty("Text" + i, "Size", new Value(250));
        
        
        templates.add(new DocumentBasedTemplate(template, DATASTORE_NAME, true));
        
        
        
        
        
        /*
         * Mail folder document template
         */
        template = new Document((Application)null);
        template.setType("MailFolder");
        
        template.addValue("Name", new Value((byte) 0), true);
        // The only non-key field of a folder; it is configured through the CollectionField below.
        template.addValue("MailsInCurrentFolder", new Value((byte) 7));
        
        // The list accepts only Mail documents, sorts newest first by Timestamp, then shows
        // SenderName, Read and Subject; it is disabled, in list style and has all tools hidden.
        CollectionField collectionField = 
            new CollectionField(template, "MailsInCurrentFolder");
        collectionField.setAllowedDocumentType(MAIL_TEMPLATE_NAME);
        
        collectionField.setColumnConfig("Timestamp DESC, SenderName, Read, Subject");
        
        collectionField.setEnabled(false);
        collectionField.setStyle(ListStyle.List);
        collectionField.hideAllTools();
        
        // Row actions for mark read, delete, reply and forward
        LocalizeableObject markReadCaption = local("Mail", "Mark read");
        // Row actions sit at positions 0 to 3 as mark read, delete, reply and forward; each gets
        // an id, an icon name, a caption localized in the Mail category and the action event it
        // fires.
        RowAction rowAction = 
            new RowAction("MarkRead", "ok", markReadCaption, "actionEvent:RowMarkRead");
        collectionField.addRowAction(0, rowAction);
        
        LocalizeableObject deleteCaption = local("Mail", "Delete");
        rowAction = 
            new RowAction("Delete", "cancel", deleteCaption, "actionEvent:RowDelete");
        collectionField.addRowAction(1, rowAction);
        
        LocalizeableObject replyCaption = local("Mail", "Reply");
        rowAction = 
           new RowAction("Reply", "reply", replyCaption, "actionEvent:RowReply");
        collectionField.addRowAction(2, rowAction);
        
        LocalizeableObject forwardCaption = local("Mail", "Forward");
        rowAction = 
            new RowAction("Forward", "fff_arrow_right", forwardCaption, "actionEvent:RowForward");
        collectionField.addRowAction(3, rowAction);
        
        templates.add(new DocumentBasedTemplate(template, DATASTORE_NAME, true));
        
        
        
        
        
        /* 
         * Sent folder document template extending Mail folder document template
         */
        template = new Document(template);
        // Built from the folder template; its column configuration lists internal and external
        // recipients where the folder list shows SenderName.
        template.setType("MailFolder_SENT");
        template.setProperty(
            "MailsInCurrentFolder",
            "ColumnConfig", 
            new Value("Timestamp DESC, InternalRecipients, ExternalRecipients, Read, Subject"));
        
        templates.add(new DocumentBasedTemplate(template, DATASTORE_NAME, true));
        
        return templates;
    }
    
    /**
     * Shorthand for Loc.local, used for the row action captions.
     */
    private LocalizeableObject local( String category, String caption )
    {
        return Loc.local( category, caption );
    }
}
