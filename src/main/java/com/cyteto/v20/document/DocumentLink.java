package com.cyteto.v20.document;

import com.cyteto.v20.document.link.DocumentLinkFormat;
import com.cyteto.v20.document.link.LinkDataHelper;
import com.cyteto.v20.locale.Captions;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A link to a document: datastore, document type and either the values of the key fields
 * (non-standard link) or the document's primary key (standard link).
 * <p>
 * The text form is <code>^client|datastore|type|keyCount|key1|key2...</code>, e.g.
 * <code>^.|Default|Order|1|4711</code>; a standard link writes <code>=primaryKey</code> in place
 * of the key count and keys. The client "." stands for the current one. A key that is itself a
 * link is written in its own text form; other keys are escaped by LinkDataHelper. The legacy form
 * <code>//client:datastore/type/key1/key2...</code> is still read, and written by toString( 4 ).
 * <p>
 * The loaded document, the caption and the access control flag travel with the link but are no
 * part of its identity.
 */
public class DocumentLink implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Version of toString( byte ) that writes the legacy "//" form. */
    private static final byte LEGACY_FORMAT = 4;

    private static final String LOCAL_CLIENT = ".";

    private static final String SEP = "|";

    private String client = LOCAL_CLIENT;

    private String datastore;

    private String documentType;

    /** Key values as text; a key linking to another document holds that link's text form. */
    private List<String> keys = new ArrayList<String>();

    /** Set for standard links only. */
    private Long primaryKey;

    private boolean accessControl = true;

    private String caption;

    /** Shown until the link is bound to its document. */
    private String tempCaption;

    /** With a soft reference the cached document may be dropped when memory runs low. */
    private boolean softReference;

    private transient Object document;

    //~ Constructors ...........................................................

    /**
     * An empty link, to be filled through setDatastore, setDocumentType and addKey.
     */
    public DocumentLink() {
    }

    /**
     * Links to the document: by its primary key if it has one, else by its key fields. The link
     * is bound to the document.
     */
    public DocumentLink( Document document ) {
        this( false, document );
    }

    public DocumentLink( boolean softReference, Document document ) {
        this.softReference = softReference;
        copyId( document.createDocumentLink() );
        setDocument( document );
    }

    /**
     * Parses the text form; see the class comment.
     */
    public DocumentLink( String text ) throws MalformedDocumentLinkException {
        if ( text == null ) {
            throw new MalformedDocumentLinkException( null );
        }
        if ( text.startsWith( "//" ) ) {
            parseLegacy( text );
        } else {
            String[] tokens = text.split( "\\|", -1 );
            int end = parse( tokens, 0, text );
            if ( end != tokens.length ) {
                throw new MalformedDocumentLinkException( text );
            }
        }
    }

    /**
     * Parses text stored in the given format; without a format, the text form is read.
     */
    public DocumentLink( String text, DocumentLinkFormat format ) throws MalformedDocumentLinkException {
        this( format == null ? new DocumentLink( text ) : format.parse( text ) );
    }

    public DocumentLink( String datastore, String documentType, Value key ) {
        this( datastore, documentType, new Value[] { key } );
    }

    public DocumentLink( String datastore, String documentType, Value[] keys ) {
        this( LOCAL_CLIENT, datastore, documentType, keys );
    }

    /**
     * @param client the client (or server) the document belongs to, "." or null for the current one
     */
    public DocumentLink( String client, String datastore, String documentType, Value[] keys ) {
        this.client = client == null ? LOCAL_CLIENT : client;
        this.datastore = datastore;
        this.documentType = documentType;
        for ( Value key : keys ) {
            addKey( key );
        }
    }

    /**
     * A standard link by the document's primary key.
     */
    public DocumentLink( String datastore, String documentType, long primaryKey ) {
        this.datastore = datastore;
        this.documentType = documentType;
        this.primaryKey = Long.valueOf( primaryKey );
    }

    /**
     * A standard id gives a standard link, otherwise the id's keys are taken over.
     */
    public DocumentLink( String datastore, String documentType, DocumentId id ) {
        this.datastore = datastore;
        this.documentType = documentType;
        if ( id.isStandardLink() ) {
            primaryKey = id.getPrimaryKey();
        } else {
            for ( int i = 0; i < id.size(); i++ ) {
                keys.add( id.get( i ) );
            }
        }
    }

    public DocumentLink( String datastore, String documentType, PrimaryKeyFormat keys ) {
        this.datastore = datastore;
        this.documentType = documentType;
        for ( String key : keys ) {
            this.keys.add( key );
        }
    }

    /**
     * A full copy, including the bound document, caption and access control.
     */
    public DocumentLink( DocumentLink other ) {
        this( other.softReference, other );
    }

    /**
     * A copy that holds its document softly or hard, as given.
     */
    public DocumentLink( boolean softReference, DocumentLink other ) {
        copyId( other );
        this.accessControl = other.accessControl;
        this.caption = other.caption;
        this.tempCaption = other.tempCaption;
        this.softReference = softReference;
        setDocument( other.checkDocument() );
    }

    //~ Methods ................................................................

    public static DocumentLink parse( String text ) throws MalformedDocumentLinkException {
        return new DocumentLink( text );
    }

    private void copyId( DocumentLink other ) {
        client = other.client;
        datastore = other.datastore;
        documentType = other.documentType;
        primaryKey = other.primaryKey;
        keys = new ArrayList<String>( other.keys );
    }

    /**
     * Reads one link starting at tokens[start] and returns the index after its last token. Keys
     * starting with "^" are nested links and are read the same way.
     */
    private int parse( String[] tokens, int start, String text ) throws MalformedDocumentLinkException {
        if ( tokens.length < start + 4 || !tokens[start].startsWith( "^" ) ) {
            throw new MalformedDocumentLinkException( text );
        }
        client = tokens[start].substring( 1 );
        datastore = tokens[start + 1];
        documentType = tokens[start + 2];
        String count = tokens[start + 3];
        int pos = start + 4;
        try {
            if ( count.startsWith( "=" ) ) {
                primaryKey = Long.valueOf( count.substring( 1 ) );
                return pos;
            }
            int keyCount = Integer.parseInt( count );
            for ( int i = 0; i < keyCount; i++ ) {
                if ( pos >= tokens.length ) {
                    throw new MalformedDocumentLinkException( text );
                }
                if ( tokens[pos].startsWith( "^" ) ) {
                    int end = new DocumentLink().parse( tokens, pos, text );
                    StringBuilder key = new StringBuilder();
                    for ( int t = pos; t < end; t++ ) {
                        if ( t > pos ) {
                            key.append( SEP );
                        }
                        key.append( tokens[t] );
                    }
                    keys.add( key.toString() );
                    pos = end;
                } else {
                    keys.add( LinkDataHelper.decode( tokens[pos] ) );
                    pos++;
                }
            }
        } catch ( NumberFormatException ex ) {
            throw new MalformedDocumentLinkException( text );
        }
        return pos;
    }

    /**
     * Reads <code>//client:datastore/type/key1/key2...</code>.
     */
    private void parseLegacy( String text ) throws MalformedDocumentLinkException {
        int colon = text.indexOf( ':' );
        if ( colon == -1 ) {
            throw new MalformedDocumentLinkException( text );
        }
        client = text.substring( 2, colon );
        String[] tokens = text.substring( colon + 1 ).split( "/", -1 );
        if ( tokens.length < 3 ) {
            throw new MalformedDocumentLinkException( text );
        }
        datastore = tokens[0];
        documentType = tokens[1];
        if ( tokens.length == 3 && tokens[2].startsWith( "=" ) ) {
            try {
                primaryKey = Long.valueOf( tokens[2].substring( 1 ) );
            } catch ( NumberFormatException ex ) {
                throw new MalformedDocumentLinkException( text );
            }
        } else {
            for ( int i = 2; i < tokens.length; i++ ) {
                keys.add( LinkDataHelper.decode( tokens[i] ) );
            }
        }
    }

    public String getDatastore() {
        return datastore;
    }

    public void setDatastore( String datastore ) {
        this.datastore = datastore;
    }

    public String getDocumentType() {
        return documentType;
    }

    /**
     * Same as getDocumentType.
     */
    public String getType() {
        return documentType;
    }

    public void setDocumentType( String documentType ) {
        this.documentType = documentType;
    }

    public int getKeyCount() {
        return keys.size();
    }

    public String getKey( int index ) {
        return keys.get( index );
    }

    /**
     * With linkKey, a key that is itself a document link is returned in the current text form,
     * also when it was stored in the legacy form. Other keys come back as they are.
     */
    public String getKey( int index, boolean linkKey ) {
        String key = keys.get( index );
        if ( linkKey && key != null && key.startsWith( "//" ) ) {
            try {
                key = new DocumentLink( key ).toString();
            } catch ( MalformedDocumentLinkException ex ) {
                // not a link: the key stays as it is
            }
        }
        return key;
    }

    /**
     * Replaces the key at index. The cached document no longer matches and is dropped.
     */
    public void setKey( int index, Value key ) {
        keys.set( index, keyText( key ) );
        setDocument( null );
    }

    public void addKey( Value key ) {
        keys.add( keyText( key ) );
    }

    private static String keyText( Value key ) {
        return key == null || key.isNull() ? "" : key.stringValue();
    }

    /**
     * The keys, escaped and joined with "|"; a standard link gives "=" and its primary key.
     */
    public String encodeKeys() {
        if ( isStandardLink() ) {
            return "=" + primaryKey;
        }
        StringBuilder result = new StringBuilder();
        for ( int i = 0; i < keys.size(); i++ ) {
            if ( i > 0 ) {
                result.append( SEP );
            }
            result.append( LinkDataHelper.encode( keys.get( i ), SEP ) );
        }
        return result.toString();
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }

    /**
     * True if the link points to its document by the primary key.
     */
    public boolean isStandardLink() {
        return primaryKey != null;
    }

    public DocumentId getId() {
        return new DocumentId( this );
    }

    /**
     * A link without document type or without any key points nowhere.
     */
    public boolean isNull() {
        return documentType == null || documentType.length() == 0 || ( primaryKey == null && keys.isEmpty() );
    }

    /**
     * Valid links name a document type and have a primary key or at least one key.
     */
    public boolean isValid() {
        return !isNull();
    }

    /**
     * The bound document, or null; nothing is loaded.
     */
    public Document checkDocument() {
        if ( document instanceof SoftReference ) {
            return (Document)( (SoftReference<?>)document ).get();
        }
        return (Document)document;
    }

    /**
     * Binds the link to its document; null drops the binding. Binding also drops a temporary
     * caption.
     */
    public void setDocument( Document document ) {
        if ( document == null ) {
            this.document = null;
        } else {
            this.document = softReference ? new SoftReference<Document>( document ) : document;
            tempCaption = null;
        }
    }

    public boolean getSoftReference() {
        return softReference;
    }

    public boolean getAccessControl() {
        return accessControl;
    }

    /**
     * With access control off, loading through this link ignores the user's rights.
     */
    public void setAccessControl( boolean accessControl ) {
        this.accessControl = accessControl;
    }

    /**
     * The caption known without loading the document: the stored caption or else a temporary one,
     * or null.
     */
    public String checkCaption() {
        return caption != null ? caption : tempCaption;
    }

    /**
     * The stored caption, or null; a temporary caption does not count.
     */
    public String getCaption() {
        return caption;
    }

    public void setCaption( String caption ) {
        this.caption = caption;
    }

    /**
     * A caption shown only until the link is bound to its document.
     */
    public void setTempCaption( String tempCaption ) {
        this.tempCaption = tempCaption;
    }

    public DocumentLink createCopy() {
        return new DocumentLink( this );
    }

    /**
     * A copy without the bound document.
     */
    public DocumentLink unlink() {
        DocumentLink result = createCopy();
        result.setDocument( null );
        return result;
    }

    /**
     * A new link with only the identity of this one: no document, caption or access settings.
     */
    public DocumentLink clean() {
        DocumentLink result = new DocumentLink();
        result.copyId( this );
        return result;
    }

    /**
     * A copy that is shown without its document type.
     */
    public NoTypeDocumentLink noType() {
        return new NoTypeDocumentLink( this );
    }

    /**
     * A copy that can carry special properties for loading.
     */
    public ExtendedDocumentLink createExtended() {
        return new ExtendedDocumentLink( this );
    }

    /**
     * Same identity: datastore, document type and primary key or keys. With compareCaption the
     * stored captions must also agree.
     */
    public boolean equals( DocumentLink other, boolean compareCaption ) {
        if ( other == null ) {
            return false;
        }
        if ( !equal( datastore, other.datastore ) || !equal( documentType, other.documentType ) ) {
            return false;
        }
        if ( isStandardLink() != other.isStandardLink() ) {
            return false;
        }
        if ( isStandardLink() ) {
            if ( !primaryKey.equals( other.primaryKey ) ) {
                return false;
            }
        } else {
            if ( keys.size() != other.keys.size() ) {
                return false;
            }
            for ( int i = 0; i < keys.size(); i++ ) {
                if ( !equal( emptyOnNull( keys.get( i ) ), emptyOnNull( other.keys.get( i ) ) ) ) {
                    return false;
                }
            }
        }
        return !compareCaption || equal( checkCaption(), other.checkCaption() );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof DocumentLink && equals( (DocumentLink)obj, false );
    }

    @Override
    public int hashCode() {
        int result = ( datastore == null ? 0 : datastore.hashCode() ) * 31
            + ( documentType == null ? 0 : documentType.hashCode() );
        if ( isStandardLink() ) {
            return result * 31 + primaryKey.hashCode();
        }
        for ( String key : keys ) {
            result = result * 31 + emptyOnNull( key ).hashCode();
        }
        return result;
    }

    private static boolean equal( String a, String b ) {
        return a == null ? b == null : a.equals( b );
    }

    private static String emptyOnNull( String text ) {
        return text == null ? "" : text;
    }

    /**
     * The text form; see the class comment.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append( '^' ).append( client ).append( SEP )
            .append( emptyOnNull( datastore ) ).append( SEP )
            .append( emptyOnNull( documentType ) ).append( SEP );
        if ( isStandardLink() ) {
            result.append( '=' ).append( primaryKey );
        } else {
            result.append( keys.size() );
            for ( String key : keys ) {
                result.append( SEP );
                if ( isLinkText( key ) ) {
                    result.append( key );
                } else {
                    result.append( LinkDataHelper.encode( key, SEP ) );
                }
            }
        }
        return result.toString();
    }

    /**
     * Version 4 gives the legacy "//" form, any other the current text form.
     */
    public String toString( byte version ) {
        if ( version != LEGACY_FORMAT ) {
            return toString();
        }
        StringBuilder result = new StringBuilder();
        result.append( "//" ).append( client ).append( ':' )
            .append( emptyOnNull( datastore ) ).append( '/' )
            .append( emptyOnNull( documentType ) );
        if ( isStandardLink() ) {
            result.append( "/=" ).append( primaryKey );
        } else {
            for ( String key : keys ) {
                result.append( '/' ).append( LinkDataHelper.encode( key, "/" ) );
            }
        }
        return result.toString();
    }

    /**
     * A caption for display in the given language, without loading the document: the known
     * caption, else the bound document's display name, else the keys. With showType, the
     * translated document type is put in front.
     */
    public String toString( String language, boolean showType ) {
        String result = checkCaption();
        Document bound = checkDocument();
        if ( result == null && bound != null ) {
            result = bound.getDisplayName( false );
        }
        if ( result == null ) {
            result = isStandardLink() ? "bsmid=" + primaryKey : String.join( " ", keys );
        }
        if ( showType ) {
            result = Captions.getInstance().get( "Document", documentType, language ) + " " + result;
        }
        return result;
    }

    /**
     * A key holds a nested link when its text parses as one.
     */
    private static boolean isLinkText( String key ) {
        if ( key == null || !key.startsWith( "^" ) ) {
            return false;
        }
        try {
            new DocumentLink( key );
            return true;
        } catch ( MalformedDocumentLinkException ex ) {
            return false;
        }
    }

}
