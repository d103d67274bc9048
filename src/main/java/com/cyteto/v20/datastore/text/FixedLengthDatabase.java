/*
 * Keeps documents as fixed width records, one file per document in one directory, with each file
 * name built from the document type and its key values. The column list comes from the mask or
 * from the template and drives both directions. Reading cuts the record at each width and trims
 * the text, while writing pads or truncates to each width. query lists the directory, reads every
 * file whose name fits a requested type and filters with the query. load, insert, update and
 * delete go straight to the one file named by the document's link.
 */
package com.cyteto.v20.datastore.text;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.FixedLengthDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores each document as one fixed length record in a file of its own, named
 * &lt;type&gt;&lt;intermediate&gt;&lt;key&gt;...&lt;suffix&gt;, e.g. "Order_4711.dat". The record
 * is the header, the fields padded with blanks or cut to their widths, and the tail, followed by a
 * line break if useLines is set. The mask lists the fields and widths as "Name:20,Id:10"; without
 * mask the template's persistent fields are used with their sizes.
 */
public class FixedLengthDatabase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so after deserialization it is null; getTemplate then returns null and the
     * columns come only from the mask.
     */
    private transient Application application;
    private String databaseDirectory;
    private String filenameSuffix;
    private FixedLengthDatastore datastore;
    private String header;
    private String tail;
    private String mask;
    private String intermediate;
    private boolean useLines;


    public FixedLengthDatabase( Application application, String databaseDirectory, String filenameSuffix,
                                FixedLengthDatastore datastore, String header, String tail, String mask,
                                String intermediate, boolean useLines ) {
        this.application = application;
        this.databaseDirectory = databaseDirectory;
        // Null settings become empty texts and the intermediate defaults to "_", so neither file
        // names nor records contain "null".
        this.filenameSuffix = filenameSuffix == null ? "" : filenameSuffix;
        this.datastore = datastore;
        this.header = header == null ? "" : header;
        this.tail = tail == null ? "" : tail;
        this.mask = mask;
        this.intermediate = intermediate == null ? "_" : intermediate;
        this.useLines = useLines;
    }


    public String getDatabaseDirectory() {
        return databaseDirectory;
    }


    /**
     * One field of the record.
     */
    private static class Column {
        String name;
        int width;

        Column( String name, int width ) {
            this.name = name;
            this.width = width;
        }
    }


    private DocumentTemplate getTemplate( String documentType ) {
        // Without an application no template is found, so values are read with type 0 and without
        // keys.
        return application == null ? null : Templates.getTemplate( application, datastore.getName(), documentType );
    }


    private List<Column> getColumns( DocumentTemplate template ) {
        List<Column> columns = new ArrayList<Column>();
        // A mask overrides the template; "Name:20,Id:10" puts Name at positions 0 to 19 and Id at
        // 20 to 29. The last colon splits each part, so names may contain colons. Parts with
        // nothing before the colon are skipped, and a width that is not a number throws
        // NumberFormatException.
        if ( mask != null && mask.trim().length() > 0 ) {
            for ( String part : mask.split( "," ) ) {
                int colon = part.lastIndexOf( ':' );
                if ( colon > 0 ) {
                    columns.add( new Column( part.substring( 0, colon ).trim(),
                            Integer.parseInt( part.substring( colon + 1 ).trim() ) ) );
                }
            }
        }
        else if ( template != null ) {
            for ( DocumentField field : template ) {
                // Template fields without a size have no column and are neither read nor written.
                if ( field.isPersistent() && field.getType() != 7 && field.getSize() != null ) {
                    columns.add( new Column( field.getName(), field.getSize() ) );
                }
            }
        }
        return columns;
    }


    private File getFile( DocumentLink link ) {
        // Example: type "Order", keys "A/B" and "7", intermediate "_" and suffix ".dat" give
        // Order_A_B_7.dat, because \ / : * ? " < > | in keys are replaced by "_". A null key adds
        // only the intermediate.
        StringBuilder name = new StringBuilder( link.getDocumentType() );
        for ( int i = 0; i < link.getKeyCount(); i++ ) {
            String key = link.getKey( i );
            name.append( intermediate ).append( key == null ? "" : key.replaceAll( "[\\\\/:*?\"<>|]", "_" ) );
        }
        return new File( databaseDirectory, name.append( filenameSuffix ).toString() );
    }


    private Document read( DocumentLink link ) throws DataNotFoundException {
        File file = getFile( link );
        // A missing file and a read error both surface as DataNotFoundException for the link.
        if ( ! file.isFile() ) {
            throw new DataNotFoundException( link );
        }
        try {
            return read( file, link.getDocumentType() );
        }
        catch ( IOException ex ) {
            throw new DataNotFoundException( link );
        }
    }


    private Document read( File file, String documentType ) throws IOException {
        String record = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
        // The header is removed only when the record starts with it; the tail and any line break
        // lie past the last column and are never read.
        if ( record.startsWith( header ) ) {
            record = record.substring( header.length() );
        }

        DocumentTemplate template = getTemplate( documentType );
        Document document = new Document( application );
        document.setNotifyOn( false );
        document.setType( documentType );
        int position = 0;
        for ( Column column : getColumns( template ) ) {
            // The position advances by the full width even when the record is shorter, so columns
            // past its end read as empty and become null values. Trimming removes the padding but
            // also blanks that were part of the value.
            int end = Math.min( position + column.width, record.length() );
            String text = position < end ? record.substring( position, end ).trim() : "";
            position += column.width;
            int index = template == null ? -1 : template.getIndex( column.name );
            // Columns unknown to the template get type 0 and are not keys.
            byte type = index >= 0 ? template.getType( index ) : 0;
            boolean key = index >= 0 && template.getField( index ).isKey();
            document.addValue( column.name, new Value( text.isEmpty() ? null : text, type ), key );
        }
        if ( template != null ) {
            document.setTemplate( template );
        }
        document.setNotifyOn( true );
        return document;
    }


    /**
     * The stored documents that the query matches: the records of the query's types, or without
     * types of every type that has a record.
     */
    public CollectionDocument query( Query query ) {
        CollectionDocument result = new CollectionDocument( application );
        // With requested types, a file name must start with a type plus the intermediate, and if
        // several types match, the last one in the list wins. Without types, the text before the
        // first intermediate is taken as the type, and names that begin with the intermediate are
        // skipped.
        List<String> types = query.getDocumentTypes();
        // listFiles returns null when the directory is missing or unreadable, which gives an empty
        // result.
        File[] files = new File( databaseDirectory ).listFiles();
        if ( files == null ) {
            return result;
        }
        for ( File file : files ) {
            String name = file.getName();
            if ( ! file.isFile() || ! name.endsWith( filenameSuffix ) ) {
                continue;
            }
            String documentType = null;
            if ( types != null && ! types.isEmpty() ) {
                for ( String type : types ) {
                    if ( name.startsWith( type + intermediate ) ) {
                        documentType = type;
                    }
                }
            }
            else if ( name.indexOf( intermediate ) > 0 ) {
                documentType = name.substring( 0, name.indexOf( intermediate ) );
            }
            if ( documentType == null ) {
                continue;
            }
            try {
                Document document = read( file, documentType );
                // Only matching documents are tied to the datastore and marked Saved and
                // unchanged.
                if ( query.evaluateDocument( document ) ) {
                    document.setDatastore( datastore );
                    document.setChangeState( ChangeState.Saved );
                    document.setUnchanged();
                    result.addDocument( document );
                }
            }
            catch ( IOException ex ) {
                // A record that cannot be read is left out of the result.
            }
        }
        return result;
    }


    public void load( Document document ) throws DataNotFoundException {
        Document stored = read( new DocumentLink( document ) );
        // Fills the caller's own document object from the stored record instead of handing back a
        // new one.
        document.cloneFrom( stored, true, false, false );
    }


    public Document load( DocumentLink documentLink ) throws DataNotFoundException {
        return read( documentLink );
    }


    /**
     * Unless the datastore's duplicate check is off, an existing record throws
     * DuplicateKeyException.
     */
    public void insert( Document document ) throws IOException, DuplicateKeyException {
        File file = getFile( new DocumentLink( document ) );
        // Without a datastore the check is always made; an existing record is overwritten only
        // when the datastore turns duplicate checks off.
        if ( file.exists() && ( datastore == null || datastore.getCheckDuplicates() ) ) {
            throw new DuplicateKeyException( document );
        }
        write( document, file );
    }


    public void update( Document document ) throws IOException, DataNotFoundException {
        File file = getFile( new DocumentLink( document ) );
        // update requires the record file to exist already and never creates one.
        if ( ! file.isFile() ) {
            throw new DataNotFoundException( document );
        }
        write( document, file );
    }


    public void delete( Document document ) throws IOException, DataNotFoundException {
        File file = getFile( new DocumentLink( document ) );
        if ( ! file.isFile() ) {
            throw new DataNotFoundException( document );
        }
        Files.delete( file.toPath() );
    }


    private void write( Document document, File file ) throws IOException {
        StringBuilder record = new StringBuilder( header );
        // The template is looked up anew on each write, and the columns it or the mask gives fix
        // the layout. With Id of width 5, the value "1234567" writes "12345" and the value "12"
        // writes "12" followed by three blanks.
        for ( Column column : getColumns( getTemplate( document.getType() ) ) ) {
            Value value = document.hasValue( column.name ) ? document.getValue( column.name ) : null;
            String text = value == null || value.isNull() ? "" : value.stringValue();
            if ( text.length() > column.width ) {
                text = text.substring( 0, column.width );
            }
            record.append( text );
            for ( int i = text.length(); i < column.width; i++ ) {
                record.append( ' ' );
            }
        }
        record.append( tail );
        if ( useLines ) {
            // Uses the platform line separator; reading ignores it, since it follows the tail.
            record.append( System.lineSeparator() );
        }
        // Creates the directory on the first write; Files.write then replaces any existing content
        // of the file.
        file.getParentFile().mkdirs();
        Files.write( file.toPath(), record.toString().getBytes( StandardCharsets.UTF_8 ) );
    }


}
