/*
 * Reads a delimited text file into a CollectionDocument of Documents, and writes such a collection
 * back to a file. The reading constructor first fixes the column names, types and key flags from
 * the header line or from the template. It then turns each parsed line into a Document whose
 * values are typed by the template, the header or a guess from the text, and keeps the document
 * only if the query accepts it. createCSV works the other way, using the same separator, encoding
 * and replacement helpers, applied in the opposite order to reading.
 */
package com.cyteto.v20.datastore.text;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;

/**
 * The documents of one CSV file. Each line is a document, each cell a field. The columns are named
 * by the header line, or else by the template's fields in order. The settings:
 * <ul>
 * <li>stringIndicator encloses cells (doubled inside them); stringForced encloses every cell, not
 * only those that need it;</li>
 * <li>encoded: line breaks, tabs and backslashes in cells are written as \n, \r, \t and \\;</li>
 * <li>encodedHeaderLine: header cells carry the field type and key flag, e.g. "*Id:INTEGER";</li>
 * <li>replacements: texts replaced in every cell when reading, and back when writing;</li>
 * <li>createMostLikely: columns without a known type become INTEGER or FLOAT when the text looks
 * like one.</li>
 * </ul>
 * Only lines that the query matches are kept.
 */
public class CSVDocument {


  /**
   * Up to 18 digits with an optional minus, so every match fits in a long; longer digit runs are
   * not taken as integers.
   */
  private static final Pattern INTEGER = Pattern.compile( "-?\\d{1,18}" );
  /**
   * Needs a dot followed by at least one digit: "3.5", ".5" and "-0.25" match, while "3." and
   * "1e5" do not.
   */
  private static final Pattern FLOAT = Pattern.compile( "-?\\d*\\.\\d+" );


  /**
   * Filled once by the reading constructor; it stays empty when the file has no lines at all.
   */
  private CollectionDocument collectionDocument;


  public CSVDocument(
    Application application,
    CSVDatastore datastore,
    String path,
    Query query,
    DocumentTemplate template,
    String itemSeparator,
    String stringIndicator,
    boolean headerLine,
    String documentType,
    boolean encoded,
    boolean stringForced,
    boolean encodedHeaderLine,
    Hashtable replacements,
    boolean createMostLikely)
    throws FileNotFoundException,
    IOException {
    // Delegates with the path turned into a File; all reading happens in the other constructor.
    this( application, datastore, new File( path ), query, template, itemSeparator, stringIndicator, headerLine,
      documentType, encoded, stringForced, encodedHeaderLine, replacements, createMostLikely );
  }


  /**
   * Reads the file; a missing file throws FileNotFoundException. Without template the documents
   * get documentType as their type.
   */
  public CSVDocument(
    Application application,
    CSVDatastore datastore,
    File file,
    Query query,
    DocumentTemplate template,
    String itemSeparator,
    String stringIndicator,
    boolean headerLine,
    String documentType,
    boolean encoded,
    boolean stringForced,
    boolean encodedHeaderLine,
    Hashtable replacements,
    boolean createMostLikely)
    throws FileNotFoundException,
    IOException {

    collectionDocument = new CollectionDocument( application );
    // The template's type wins over documentType, so documentType is used only when there is no
    // template.
    String type = template != null ? template.getType() : documentType;

    // The file is always read as UTF-8, the encoding createCSV writes. The finally block closes
    // the reader, also on the early return and on parse errors.
    Reader in = new InputStreamReader( new FileInputStream( file ), StandardCharsets.UTF_8 );
    try {
      // Comments are disabled, so every line is data. separator() is shared with createCSV, so the
      // text \t and an empty setting mean the same in both directions.
      CSVParser parser = new CSVParser( in, new CSVStrategy(
        separator( itemSeparator ), indicator( stringIndicator ), CSVStrategy.COMMENTS_DISABLED ) );

      // Three parallel lists with one entry per column by position; a null type means the header
      // did not give the column's type.
      List<String> names = new ArrayList<String>();
      List<Byte> types = new ArrayList<Byte>();
      List<Boolean> keys = new ArrayList<Boolean>();
      if ( headerLine ) {
        String[] header = parser.getLine();
        // A file without any line yields an empty collection.
        if ( header == null ) {
          return;
        }
        for ( String cell : header ) {
          String name = cell.trim();
          Byte columnType = null;
          boolean key = false;
          // Example: "*Id:INTEGER" gives key true, name "Id" and the type Value.type("INTEGER"),
          // while "Name" keeps its text with no type and no key. Without encodedHeaderLine the
          // whole trimmed cell is the name.
          if ( encodedHeaderLine ) {
            if ( name.startsWith( "*" ) ) {
              key = true;
              name = name.substring( 1 );
            }
            int colon = name.indexOf( ':' );
            if ( colon >= 0 ) {
              columnType = Value.type( name.substring( colon + 1 ) );
              name = name.substring( 0, colon );
            }
          }
          names.add( name );
          types.add( columnType );
          keys.add( key );
        }
      }
      else if ( template != null ) {
        // Without a header line, columns map in template order to the template's persistent fields
        // whose type is not 7, the same selection that createCSV writes.
        for ( int i = 0; i < template.size(); i++ ) {
          if ( template.getType( i ) != 7 && template.getField( i ).isPersistent() ) {
            names.add( template.getName( i ) );
            types.add( null );
            keys.add( false );
          }
        }
      }

      String[] line;
      while ( ( line = parser.getLine() ) != null ) {
        Document document = new Document( application );
        document.setNotifyOn( false );
        document.setType( type );
        for ( int c = 0; c < line.length; c++ ) {
          // Cells beyond the known names are named "column-" plus their index; for example, the
          // fifth cell of a line under a four-name header becomes "column-4".
          String name = c < names.size() ? names.get( c ) : "column-" + c;
          // Replacements run before decoding, the reverse of createCSV, which encodes first and
          // replaces afterwards.
          String text = replace( line[c], replacements, false );
          if ( encoded ) {
            text = decode( text );
          }
          int index = template != null ? template.getIndex( name ) : -1;
          Byte columnType = c < types.size() ? types.get( c ) : null;
          // A field the template knows takes its key flag from the template. Otherwise the
          // header's star decides, and a column with no header entry is never a key.
          boolean key = index >= 0 ? template.getField( index ).isKey() : c < keys.size() && keys.get( c );
          // Type priority is the template field, then the encoded header type, then a guess from
          // this cell's text, else 0. The guess is made per cell, so one column can get different
          // types in different lines.
          byte valueType;
          if ( index >= 0 ) {
            valueType = template.getType( index );
          }
          else if ( columnType != null ) {
            valueType = columnType;
          }
          else if ( createMostLikely ) {
            valueType = mostLikelyType( text );
          }
          else {
            valueType = 0;
          }
          // An empty cell becomes a null value, so empty text and a missing value are not told
          // apart.
          Value value = new Value( text == null || text.isEmpty() ? null : text, valueType );
          // When two columns share a name, the later cell overwrites the earlier value instead of
          // adding a second one.
          if ( document.hasValue( name ) ) {
            document.setValue( name, value );
          }
          else {
            document.addValue( name, value, key );
          }
        }
        if ( template != null ) {
          document.setTemplate( template );
        }
        if ( datastore != null ) {
          document.setDatastore( datastore );
        }
        // Notification was off while the values were filled; the document is marked Saved because
        // it matches the file.
        document.setNotifyOn( true );
        document.setChangeState( ChangeState.Saved );
        // The query sees the complete, typed document; lines it rejects are dropped and never
        // reach the collection.
        if ( query == null || query.evaluateDocument( document ) ) {
          document.setUnchanged();
          collectionDocument.addDocument( document );
        }
      }
    }
    finally {
      in.close();
    }

  }


  public CollectionDocument getCollectionDocument() {
    return collectionDocument;
  }


  /**
   * Writes the documents to the file, replacing it. The columns are the template's persistent
   * fields, or without template those of the first document. Two documents with the same key
   * throw DuplicateKeyException before anything is written.
   */
  public static void createCSV(
    Application application,
    String path,
    DocumentTemplate template,
    CollectionDocument documents,
    String itemSeparator,
    String stringIndicator,
    boolean headerLine,
    boolean stringForced,
    boolean encoded,
    boolean encodedHeaderLine,
    Hashtable replacements)
    throws FileNotFoundException,
    IOException,
    DuplicateKeyException {

    // Column choice mirrors the reader: the template's persistent fields, or else the first
    // document's values, in both cases leaving out type 7. With neither a template nor any
    // document there are no columns, and with headerLine set an empty first line is written.
    List<String> names = new ArrayList<String>();
    List<Byte> types = new ArrayList<Byte>();
    List<Boolean> keys = new ArrayList<Boolean>();
    if ( template != null ) {
      for ( int i = 0; i < template.size(); i++ ) {
        if ( template.getType( i ) != 7 && template.getField( i ).isPersistent() ) {
          names.add( template.getName( i ) );
          types.add( template.getType( i ) );
          keys.add( template.getField( i ).isKey() );
        }
      }
    }
    else if ( documents.getDocumentCount() > 0 ) {
      Document first = documents.getDocument( 0 );
      for ( int i = 0; i < first.size(); i++ ) {
        if ( first.getValue( i ).getType() != 7 ) {
          names.add( first.getName( i ) );
          types.add( first.getValue( i ).getType() );
          keys.add( first.isKey( i ) );
        }
      }
    }

    // Each document's link is compared with the links of all earlier documents. A document without
    // keys is not checked, and sameKey also never matches one. The whole check runs before the
    // file is opened, so a duplicate leaves an existing file untouched.
    List<DocumentLink> links = new ArrayList<DocumentLink>();
    for ( Document document : documents ) {
      if ( ! links.isEmpty() && linkOf( document ).getKeyCount() > 0 ) {
        for ( DocumentLink link : links ) {
          if ( sameKey( link, linkOf( document ) ) ) {
            throw new DuplicateKeyException( new LocalizedString( "Error", "Duplicate key in '$0'", document.toString() ) );
          }
        }
      }
      links.add( linkOf( document ) );
    }

    // Only the first character of itemSeparator is used, the same as when reading. An empty
    // indicator means that no cell is ever enclosed.
    String separator = String.valueOf( separator( itemSeparator ) );
    String indicator = stringIndicator == null ? "" : stringIndicator;
    // FileOutputStream truncates an existing file, and every line ends with CRLF whatever the
    // platform.
    Writer out = new OutputStreamWriter( new FileOutputStream( path ), StandardCharsets.UTF_8 );
    try {
      if ( headerLine ) {
        List<String> header = new ArrayList<String>();
        for ( int c = 0; c < names.size(); c++ ) {
          String name = names.get( c );
          if ( encodedHeaderLine ) {
            // Example: a key field Id whose type Value.typeName renders as "INTEGER" becomes
            // "*Id:INTEGER", which the reader splits back into name, type and key.
            name = ( keys.get( c ) ? "*" : "" ) + name + ":" + Value.typeName( types.get( c ) );
          }
          header.add( cell( name, separator, indicator, stringForced ) );
        }
        out.write( String.join( separator, header ) );
        out.write( "\r\n" );
      }
      for ( Document document : documents ) {
        List<String> cells = new ArrayList<String>();
        for ( String name : names ) {
          // A document lacking a column, or holding null there, writes an empty cell, which reads
          // back as null.
          Value value = document.hasValue( name ) ? document.getValue( name ) : null;
          String text = value == null || value.isNull() ? "" : value.stringValue();
          if ( encoded ) {
            text = encode( text );
          }
          text = replace( text, replacements, true );
          cells.add( cell( text, separator, indicator, stringForced ) );
        }
        out.write( String.join( separator, cells ) );
        out.write( "\r\n" );
      }
    }
    finally {
      out.close();
    }

  }


  private static DocumentLink linkOf( Document document ) {
    return new DocumentLink( document );
  }


  /**
   * Same type and the same key texts; documents without key are never the same.
   */
  static boolean sameKey( DocumentLink link1, DocumentLink link2 ) {
    // Example: keys ("A","1") and ("A","1") of the same type are the same, while ("A") against
    // ("A","1") is not, because the key counts differ. A null key equals only a null key.
    if ( link1.getKeyCount() == 0 || link1.getKeyCount() != link2.getKeyCount()
        || ! link1.getDocumentType().equals( link2.getDocumentType() ) ) {
      return false;
    }
    for ( int i = 0; i < link1.getKeyCount(); i++ ) {
      String key1 = link1.getKey( i );
      String key2 = link2.getKey( i );
      if ( key1 == null ? key2 != null : ! key1.equals( key2 ) ) {
        return false;
      }
    }
    return true;
  }


  /**
   * Example: with ',' and '"' the text a,b is enclosed while ab is left as it is. Encoded text
   * holds no line breaks, so for it only the separator and the indicator cause enclosing.
   */
  private static String cell( String text, String separator, String indicator, boolean stringForced ) {
    if ( indicator.isEmpty() ) {
      return text;
    }
    boolean needed = stringForced || text.contains( separator ) || text.contains( indicator )
      || text.indexOf( '\n' ) >= 0 || text.indexOf( '\r' ) >= 0;
    return needed ? StringUtils.encode( text, indicator, true ) : text;
  }


  /**
   * Examples: null or "" give ','; the two-character text \t gives a tab; ";" gives ';'; "ab"
   * gives 'a'.
   */
  static char separator( String itemSeparator ) {
    if ( itemSeparator == null || itemSeparator.isEmpty() ) {
      return ',';
    }
    if ( itemSeparator.equals( "\\t" ) ) {
      return '\t';
    }
    return itemSeparator.charAt( 0 );
  }


  /**
   * Without an indicator the parser does no enclosing, so a quote character is ordinary text.
   */
  private static char indicator( String stringIndicator ) {
    return stringIndicator == null || stringIndicator.isEmpty()
      ? CSVStrategy.ENCAPSULATOR_DISABLED
      : stringIndicator.charAt( 0 );
  }


  /**
   * Returns 1 for integer-like text, 2 for decimal-like text and 0 otherwise, including empty
   * text, which becomes a null value anyway.
   */
  private static byte mostLikelyType( String text ) {
    if ( text == null || text.isEmpty() ) {
      return 0;
    }
    if ( INTEGER.matcher( text ).matches() ) {
      return 1;
    }
    if ( FLOAT.matcher( text ).matches() ) {
      return 2;
    }
    return 0;
  }


  /**
   * Replaces each key of the table by its value, or back when writing.
   */
  private static String replace( String text, Map<?, ?> replacements, boolean back ) {
    // Entries are applied in the Hashtable's iteration order, each on the result of the ones
    // before, so the outcome of overlapping replacements depends on that order. Entries whose
    // source text is empty are skipped.
    if ( text == null || replacements == null ) {
      return text;
    }
    for ( Map.Entry<?, ?> replacement : replacements.entrySet() ) {
      String from = String.valueOf( back ? replacement.getValue() : replacement.getKey() );
      String to = String.valueOf( back ? replacement.getKey() : replacement.getValue() );
      if ( ! from.isEmpty() ) {
        text = StringUtils.replace( text, from, to );
      }
    }
    return text;
  }


  /**
   * Backslashes are doubled so that decode can tell them from escapes; for example, a tab followed
   * by a backslash becomes the four characters \t\\.
   */
  private static String encode( String text ) {
    StringBuilder result = new StringBuilder();
    for ( char c : text.toCharArray() ) {
      switch ( c ) {
        case '\\': result.append( "\\\\" ); break;
        case '\n': result.append( "\\n" ); break;
        case '\r': result.append( "\\r" ); break;
        case '\t': result.append( "\\t" ); break;
        default: result.append( c );
      }
    }
    return result.toString();
  }


  /**
   * An unknown escape keeps the character after the backslash, so \\ gives one backslash and \x
   * gives x. A backslash at the very end is kept as it is.
   */
  private static String decode( String text ) {
    if ( text == null || text.indexOf( '\\' ) < 0 ) {
      return text;
    }
    StringBuilder result = new StringBuilder();
    for ( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      if ( c == '\\' && i + 1 < text.length() ) {
        char next = text.charAt( ++i );
        switch ( next ) {
          case 'n': result.append( '\n' ); break;
          case 'r': result.append( '\r' ); break;
          case 't': result.append( '\t' ); break;
          default: result.append( next );
        }
      }
      else {
        result.append( c );
      }
    }
    return result.toString();
  }


}
