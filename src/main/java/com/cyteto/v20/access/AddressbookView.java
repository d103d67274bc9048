/*
 * The constructor lists the directory service's address book names as a choice list and picks one,
 * and fillEntries turns that book's entries into a second choice list keyed by caption. Choosing
 * another book in the Addressbook field rebuilds that list. The Add action maps the picked caption
 * back to its recipient and hands an extended recipient list to the mailer view.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.views.MailerView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.mail.mail2.Addressbook;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick recipients of a mail from the address books of the directory services. A
 * picked recipient is added to the mail's internal or external recipients through the mailer
 * view, which checks the recipients again.
 */
public class AddressbookView extends View {

    /**
     * Both choice lists live in the application's collection manager under these fixed keys, which
     * the fields' "Collection" property names.
     */
    private static final String ADDRESSBOOKS_COLLECTION = "AddressbookView_Addressbooks";

    private static final String ENTRIES_COLLECTION = "AddressbookView_Entries";

    private final DirectoryService directoryService;

    private final PersistentMail mail;

    private final MailerView mailerView;

    /**
     * The entries of the chosen address book by their caption.
     */
    private final Map<String, MailRecipient> entries = new LinkedHashMap<>();

    private final ActionListenerHelper actions = new ActionListenerHelper( this );


    public AddressbookView( Application application, DirectoryService directoryService, PersistentMail mail, MailerView mailerView ) {

        super( application );
        this.directoryService = directoryService;
        this.mail = mail;
        this.mailerView = mailerView;
        // The fields must be set first, because installGui reads directoryService and fillEntries
        // fills entries.
        installGui();
    }


    /**
     * Choosing another address book lists its entries.
     */
    @Override
    public void setFieldValue( String fieldName, Value value ) {

        // Storing the value first keeps the document current before the entries are rebuilt.
        super.setFieldValue( fieldName, value );

        if( "Addressbook".equals( fieldName ) ) {
            fillEntries( value.stringValue() );
            redisplay();
        }
    }


    /**
     * Adds the chosen entry to the mail, unless it is a recipient already.
     */
    public void add( ActionEvent actionEvent, View view ) throws Exception {

        // The Recipient field holds a caption, the key into entries; the empty caption set after
        // each refill finds nothing and gives the message.
        MailRecipient recipient = entries.get( getDocument().stringValue( "Recipient" ) );
        if( recipient == null ) {
            showMessage( Phrase.mustNotBeEmpty( Loc.name( "Recipient" ) ) );
            return;
        }

        // Internal recipients and external addresses are stored in separate fields of the mail
        // document.
        String field = recipient.isInternal() ? "InternalRecipients" : "ExternalRecipients";
        Document mailDocument = mail.getDocument();

        ValueList recipients = new ValueList();
        // A mail with nothing in the field yet starts from an empty list.
        ValueList current = mailDocument.collectionValue( field );
        if( current != null ) {
            recipients = new ValueList( current );
        }

        Value address = recipient.getPersistentAddress();
        // An address already present leaves the mail unchanged and shows no message.
        if( !recipients.contains( address ) ) {
            recipients.add( address );
            mailerView.setFieldValue( field, new Value( recipients ) );
        }
    }


    public void done( ActionEvent actionEvent, View view ) throws Exception {
        close();
    }


    private void fillEntries( String addressbookName ) {

        // Cleared so no entry of the previous address book stays pickable.
        entries.clear();

        Map<String, Addressbook> addressbooks = directoryService.getAddressbooks();
        // A null or unknown name gives an empty entry list.
        Addressbook addressbook = addressbooks == null || addressbookName == null ? null : addressbooks.get( addressbookName );

        ValueList collection = new ValueList();
        if( addressbook != null ) {
            List<MailRecipient> recipients = addressbook.getEntries( application );
            if( recipients != null ) {
                for( MailRecipient recipient : recipients ) {
                    String caption = recipient.getCaption( application );
                    // Of several recipients with the same caption only the first is kept, since
                    // the caption is the only key the field carries back.
                    if( !entries.containsKey( caption ) ) {
                        entries.put( caption, recipient );
                        collection.add( new Value( caption ) );
                    }
                }
            }
        }

        application.getCollectionManager().put( ENTRIES_COLLECTION, collection );
        // Reset because the earlier caption may not exist in the new list.
        getDocument().setValue( "Recipient", new Value( "" ) );
    }


    private void installGui() {

        Document document = getDocument();

        ValueList names = new ValueList();
        Map<String, Addressbook> addressbooks = directoryService.getAddressbooks();
        if( addressbooks != null ) {
            for( String name : addressbooks.keySet() ) {
                names.add( new Value( name ) );
            }
        }
        application.getCollectionManager().put( ADDRESSBOOKS_COLLECTION, names );

        // The primary address book is shown first.
        Addressbook primary = directoryService.getPrimaryAddressbook();
        // Without a primary book the first name in map order is chosen, and with no books at all
        // the empty name, which lists no entries.
        String chosen = primary != null ? primary.getName() : names.size() > 0 ? names.get( 0 ).stringValue() : "";

        document.addValue( "Addressbook", new Value( chosen ) );
        document.setProperty( "Addressbook", "Collection", ADDRESSBOOKS_COLLECTION );
        document.addValue( "Recipient", new Value( "" ) );
        document.setProperty( "Recipient", "Collection", ENTRIES_COLLECTION );
        // Runs after the Recipient field exists, because fillEntries sets its value.
        fillEntries( chosen );

        setCaption( "Addressbook" );
        setActionListener( actions );

        // Labels take the first column and fields the next; each button row steps one column over,
        // so the buttons line up under the fields.
        Geometry g = new Geometry();

        addLabel( g, "Addressbook" );
        g = g.next();
        addField( g, "Addressbook" );
        g = g.newLine();

        addLabel( g, "Recipient" );
        g = g.next();
        addField( g, "Recipient" );
        g = g.newLine();

        g = g.next();
        addButton( g, "Add", null, null, "actionEvent:Add" );
        g = g.newLine();

        g = g.next();
        addButton( g, "Done", null, null, "actionEvent:Done" );
    }

}
