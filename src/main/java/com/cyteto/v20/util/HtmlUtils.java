package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.beans.StringBean;
import org.htmlparser.lexer.InputStreamSource;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;
import org.htmlparser.util.ParserException;

/**
 * Miscellaneous html utilities.
 */
public class HtmlUtils
{

  private static final Map<String, String> htmlMappings = new HashMap<>();

  private static final Map<String, String> urlMappings =
      new LinkedHashMap<>();

  private static final Map<String, String> urlReMappings =
      new LinkedHashMap<>();

  private static final Map<String, String> reservedCharMappings =
      new HashMap<>();

  private static final String LETTES_AND_DIGITS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";


  /**
   * Characters counting as half a normal character when calculating the
   * displayed width.
   */
  private static final String NARROW_CHARS = "iIl!;.,:\u00B4`\'\"{[]}()1";


  /**
   * Characters counting as one and a half normal characters when calculating
   * the displayed width.
   */
  private static final String WIDE_CHARS = "wWmM";


  /**
   * Maximum length of a title before it is cut off.
   */
  public static final int CONTENT_TITLE_CUT_LENGTH = 200;


  static {
    urlMappings.put( "%", "%25" );
    mapUrlCharacter( "\u00E4", "%E4" );
    mapUrlCharacter( "\u00F6", "%F6" );
    mapUrlCharacter( "\u00FC", "%FC" );
    mapUrlCharacter( "\u00C4", "%C4" );
    mapUrlCharacter( "\u00D6", "%D6" );
    mapUrlCharacter( "\u00DC", "%DC" );
    mapUrlCharacter( "\u00DF", "%DF" );
    mapUrlCharacter( " ", "%20" );
    mapUrlCharacter( "|", "%7C" );
    mapUrlCharacter( "\"", "%22" );
    mapUrlCharacter( "\'", "%27" );
    mapUrlCharacter( "<", "%3C" );
    mapUrlCharacter( ">", "%3E" );
    mapUrlCharacter( "#", "%23" );
    mapUrlCharacter( "{", "%7B" );
    mapUrlCharacter( "}", "%7D" );
    mapUrlCharacter( "\\", "%5C" );
    mapUrlCharacter( "^", "%5E" );
    mapUrlCharacter( "~", "%7E" );
    mapUrlCharacter( "[", "%5B" );
    mapUrlCharacter( "]", "%5D" );
    mapUrlCharacter( "`", "%60" );
    urlReMappings.put( "%C3%A4", "\u00E4" );
    urlReMappings.put( "%C3%B6", "\u00F6" );
    urlReMappings.put( "%C3%BC", "\u00FC" );
    urlReMappings.put( "%C3%84", "\u00C4" );
    urlReMappings.put( "%C3%96", "\u00D6" );
    urlReMappings.put( "%C3%9C", "\u00DC" );
    urlReMappings.put( "%25", "%" );

    reservedCharMappings.put( ":", "%3A" );
    reservedCharMappings.put( "/", "%2F" );
    reservedCharMappings.put( "?", "%3F" );
    reservedCharMappings.put( "#", "%23" );
    reservedCharMappings.put( "[", "%5B" );
    reservedCharMappings.put( "]", "%5D" );
    reservedCharMappings.put( "@", "%40" );
    reservedCharMappings.put( "!", "%21" );
    reservedCharMappings.put( "$", "%24" );
    reservedCharMappings.put( "&", "%26" );
    reservedCharMappings.put( "'", "%27" );
    reservedCharMappings.put( "(", "%28" );
    reservedCharMappings.put( ")", "%29" );
    reservedCharMappings.put( "*", "%2A" );
    reservedCharMappings.put( "+", "%2B" );
    reservedCharMappings.put( ",", "%2C" );
    reservedCharMappings.put( ";", "%3B" );
    reservedCharMappings.put( "=", "%3D" );

    htmlMappings.put( "\n", "<br>" );
    htmlMappings.put( "\"", "&quot;" );
    htmlMappings.put( StringUtils.INFINITY + "", "&infin;" );
  }


  /**
   * Replaces leading and trailing blanks by "&amp;nbsp;". TAB characters are
   * replaced by the given number of NBSPs.
   */
  public static String retainLeaderTrailer( String text, int tabSize )
  {
    StringBuffer result = new StringBuffer();

    int mode = 0; // 0 = leaders, 1 = text, 2 = trailers

    for ( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );

      if ( mode == 0 || mode == 2 ) {
        if ( c == ' ' ) {
          result.append( "&nbsp;" );
        } else if ( c == '\t' ) {
          result.append( StringUtils.repeat( "&nbsp;", tabSize ) );
        } else {
          mode = 1;
          i--;
        }
      } else {
        if ( ( c == ' ' || c == '\t' ) && ( text.substring( i ).trim()
            .equals( "" ) ) ) {
          mode = 2;
          i--;
        } else {
          result.append( c );
        }
      }

    }

    return result.toString();
  }


  /**
   * Add a character mapping.
   */
  private static void mapUrlCharacter( String original, String url )
  {
    urlMappings.put( original, url );
    urlReMappings.put( url, original );
  }


  /**
   * Fixed some problems in an URL, used in non-ASCII characters to conform with
   * RFC 2396.
   */
  public static String fixSpecialCharsInUrl( String filename )
  {
    Iterator iter = urlMappings.entrySet().iterator();
    while ( iter.hasNext() ) {
      Map.Entry entry = (Map.Entry) iter.next();
      filename = StringUtils
          .replace( filename, (String) entry.getKey(),
              (String) entry.getValue() );
    }
    return filename;
  }


  /**
   * Determines, if the text contains a percent encoding such as "%20".
   */
  public static boolean containsPercentEncoding( String text )
  {
    return PERCENT_ENCODING.matcher( text ).find();
  }


  /**
   * A pattern for the percent encoding "%AB".
   */
  private final static Pattern PERCENT_ENCODING =
      Pattern.compile( "%[0-9A-Fa-f]{2}" );


  /**
   * Decode the percent encoding "%xy", such as "%20". This method does
   * NOT decode "+". One can preprocess the url to replace "+" by " ".
   *
   * @throws IllegalArgumentException upon invalid percent encoding.
   */
  public static String decodePercentEncoding( String url )
  {
    StringBuilder result = new StringBuilder( url.length() );

    for ( int i = 0; i < url.length(); ) {
      char c = url.charAt( i );
      if ( c != '%' ) {
        result.append( c );
        i++;
      } else {
        if ( i + 3 <= url.length() ) {
          try {
            String hex = url.substring( i + 1, i + 3 );
            char character = (char) Integer.parseInt( hex, 16 );
            if ( character > 0 ) {
              result.append( character );
              i += 3;
            } else {
              throw new IllegalArgumentException(
                  "Illegal hex characters in escape (%) pattern - negative value: " +
                      url );
            }
          }
          catch ( NumberFormatException ex ) {
            throw new IllegalArgumentException(
                "Illegal hex characters in escape (%) pattern - " +
                    ex.getMessage() );
          }
        } else {
          throw new IllegalArgumentException(
              "Incomplete trailing escape (%) pattern: " + url );
        }

      }
    }

    return result.toString();
  }


  /**
   * Reverts {@link #fixSpecialCharsInUrl(String)}.
   *
   * @param filename the string to represent
   * @return representation
   */
  public static String unfixSpecialCharsInUrl( String filename )
  {
    Iterator iter = urlReMappings.entrySet().iterator();
    while ( iter.hasNext() ) {
      Map.Entry entry = (Map.Entry) iter.next();
      filename = StringUtils
          .replace( filename, (String) entry.getKey(),
              (String) entry.getValue() );
    }
    return filename;
  }


  /**
   * Encodes the reserved char sequences ":/?#[]@!$&'()*+,;=" in Url.
   *
   * @param text the string to represent
   * @return representation
   */
  public static String encodeReservedCharsInUrl( String text )
  {
    Iterator iter = reservedCharMappings.entrySet().iterator();
    while ( iter.hasNext() ) {
      Map.Entry entry = (Map.Entry) iter.next();
      text = StringUtils
          .replace( text, (String) entry.getKey(), (String) entry.getValue() );
    }
    return text;
  }


  /**
   * Decodes the reserved char sequences ":/?#[]@!$&'()*+,;=" in Url.
   *
   * @param text
   * the string to represent
   * @return representation
   */
  public static String decodeReservedCharsInUrl( String text )
  {
    Iterator iter = reservedCharMappings.entrySet().iterator();
    while ( iter.hasNext() ) {
      Map.Entry entry = (Map.Entry) iter.next();
      text = StringUtils
          .replace( text, (String) entry.getValue(), (String) entry.getKey() );
    }
    return text;
  }


  /**
   * Encodes all characters, which are not letters or digits.
   *
   * @param fileName The string to represent
   * @return representation
   */
  public static String encodeNonLettersAndDigits( String fileName )
  {
    return StringUtils
        .encodeQP( fileName, null, LETTES_AND_DIGITS, '_' );
  }


  public static String format( Color color )
  {
    if ( color == null ) {
      return "#4455aa";
    }

    String result = "000000" + Integer.toHexString( color.getRGB() );
    return "#" + ( result.substring( result.length() - 6 ) )
        .toUpperCase();
  }


  public static String getAlignment( byte valueType )
  {
    switch ( valueType ) {
      case 1:
      case 2:
        return "right";

      case 3:
        return "center";

      default:
        return "left";
    }
  }


  public static String getBooleanImage( boolean v )
  {
    return v ? "checked_i1_16.gif" : "unchecked_i1_16.gif";
  }


  public static boolean isBooleanType( byte type )
  {
    return type == 3;
  }


  public static boolean isCollectionType( byte type )
  {
    return type == 7;
  }


  public static String filterHtml( String source )
  {
    if ( source.indexOf( '<' ) != -1 ) {
      source = StringUtils.replace( source, "<", "&lt;" );
    }
    if ( source.indexOf( '\'' ) != -1 ) {
      source = StringUtils.replace( source, "'", "&apos;" );
    }

    return source;
  }


  public static String oneLine( String source )
  {
    if ( source != null ) {
      return source.replace( '\n', ' ' ).replace( '\r', ' ' );
    }
    return source;
  }


  /**
   * Estimates the width a word in a string. This can be helpful to calculate
   * line breaks.
   */
  public static float wordWidth( String word )
  {
    return wordWidth( word, 1f );
  }


  /**
   * @param normCharacterWidth the width of a normal character.
   */
  public static float wordWidth( String word, float normCharacterWidth )
  {
    if ( word == null ) {
      return 0f;
    }
    float wordWith = 0f;
    for ( int i = 0; i < word.length(); i++ ) {
      wordWith += characterWidth( word.charAt( i ) );
    }
    return wordWith * normCharacterWidth;
  }


  /**
   * Assigns an average character width in normal characters. The normal
   * character width would be "x" having 1x1 pixels.
   */
  public static float characterWidth( char c )
  {
    float characterWidth = 1f;
    if ( NARROW_CHARS.indexOf( c ) != -1 ) {
      characterWidth = 0.5f;
    } else if ( WIDE_CHARS.indexOf( c ) != -1 ) {
      characterWidth = 1.5f;
    }
    if ( Character.isUpperCase( c ) ) {
      characterWidth *= 1.3;
    }

    return characterWidth;
  }


  /**
   * Old HTML escaping using a fixed mapping of line breaks, quotes and the
   * infinity sign.
   */
  public static String escapeHtml_Old( String text )
  {
    Iterator iter = htmlMappings.entrySet().iterator();
    while ( iter.hasNext() ) {
      Map.Entry entry = (Map.Entry) iter.next();
      text = StringUtils
          .replace( text, (String) entry.getKey(), (String) entry.getValue() );
    }

    return text;
  }



  /**
   * Pattern of the HTML tags, which are not escaped by
   * {@link #escapeXssWhitelisted(String)}.
   */
  private static Pattern xssWhitelistedPattern;
  static {
    String[] tags = new String[] { "br", "b", "em", "h[1-5]", "hr", "i", "li",
        "ol", "pre", "strong", "span", "table", "td", "th", "tr", "ul", "u" };

    String[] att = new String[] { "style", "id" };
    String attrValueRegex = "=\"[^\"]+\"";

    StringBuilder regex = new StringBuilder();
    regex.append( "<\\/?((?>" ).append( tags[ 0 ] );
    for ( int i = 1; i < tags.length; ++i ) {
      String tag = tags[ i ];
      regex.append( "|" ).append( tag );
    }
    regex.append( "))" );
    regex.append( "(?> (?>" ).append( att[ 0 ] );
    for ( int i = 1; i < att.length; ++i ) {
      String attribute = att[ i ];
      regex.append( "|" ).append( attribute );
    }
    regex.append( ")" ).append( attrValueRegex ).append( ")*" );
    regex.append( ">" );
    int flags = Pattern.MULTILINE | Pattern.CASE_INSENSITIVE;
    xssWhitelistedPattern = Pattern.compile( regex.toString(), flags );
  }


  /**
   * Encode 5 reserved characters for defense against XSS.
   * Note that in addition, we allow a white list of HTML tags to
   * appear unescaped.
   */
  public static String escapeXssWhitelisted( String text )
  {
    if ( text == null ) {
      return null;
    }

    // Extract the white listed tags, avoid them being escaped by
    // escapeXss method.
    StringBuilder result = new StringBuilder( text.length() * 2 );
    Matcher m = xssWhitelistedPattern.matcher( text );
    int start = 0;
    while ( m.find() ) {
      String untrusted = text.substring( start, m.start() );
      String trusted = escapeXss( untrusted );
      result.append( trusted );
      result.append( m.group() );
      start = m.end();
    }
    result.append( escapeXss( text.substring( start ) ) );
    return result.toString();
  }


  /**
   * Encode 5 reserved characters for defense against XSS.
   *
   * Dependent upon <code>application.guiLevel</code> configuration option.
   */
  public static String escapeXss( Application application, String text )
  {
    if ( application.getGuiLevel().isFive() ) {
        text = escapeXss( text );
    }

    return text;
  }


  /**
   * Encode 5 reserved characters for defense against XSS.
   */
  public static String escapeXss( String text )
  {
    if ( text == null ) {
      return null;
    }

    StringBuilder result = new StringBuilder( text.length() * 2 );
    for ( int i = 0; i < text.length(); i++ ) {
      char character = text.charAt( i );
      switch ( character ) {
      case '<': case '>':
      case '"': case '\'':
      case '/':
        result.append( "&#" ).append( (int)character ).append( ';' );
        break;
      default:
        result.append( character );
      }
    }
    return result.toString();
  }


  /**
   * Replace special HTML characters by HTML 4.0 entities.
   *
   * @deprecated Use Apache Commons StringEscapeUtils
   */
  @Deprecated
  public static String escapeHtml( String text )
  {
    return StringEscapeUtils.ESCAPE_HTML4.translate( text );
  }


  /**
   * Two strings are equal, if they are identically rendered. I.e. we assume
   * that rendering doesn't differentiate "\n\r" from "\n" or "   " from " ".
   * Rendering is done by a browser, for example.
   */
  public static boolean equalTextValueRendering( String s1, String s2 )
  {
    return StringUtils
        .equal( normalizeTextValueRendering( s1 ),
            normalizeTextValueRendering( s2 ), true, true, false );
  }


  private static String normalizeTextValueRendering( String value )
  {
    if ( value != null ) {
      value = value.trim();

      // A TEXT value "a\nb" is displayed as
      // a
      // b
      // If it is replaced by "a\r\nb", then it is displayed the same.
      value = StringUtils.replace( value, "\r\n", "\n" );
      value = StringUtils.replace( value, "\r", "\n" );

      // Do not consider heading/leading stuff as significant
      value = StringUtils.replace( value, "\t", "  " );
      while ( value.startsWith( "\n" ) ) {
        value = value.substring( 1 );
      }
      while ( value.endsWith( "\n" ) ) {
        value = value.substring( 0, value.length() - 1 );
      }
    }

    return value;
  }


  /**
   * Same as StringUtils.initials().
   */
  public static String initials( String name )
  {
    return StringUtils.initials( name );
  }


  /**
   * Extracts the text out of an HTML string.
   *
   * @throws ParserException if anything goes wrong during parsing the HTML.
   */
  public static String extractText( String html )
      throws ParserException
  {
    StringBean sb = new StringBean();

    // set desired properties on the bean
    sb.setLinks( false );

    Parser parser = new Parser( new Lexer( html ) );
    parser.visitAllNodesWith( sb );
    return ( sb.getStrings() );
  }


  /**
   * Create a normalized form of the HTML source. Here, we make all tags
   * lower case and do not insert any white spaces between tags. This is useful
   * for comment normalization, such that there is not difference between
   * &lt;code&gt;&lt;br/&gt;&lt;/code&gt; vs.
   * &lt;code&gt;&lt;br /&gt;&lt;/code&gt;
   *
   * Note that there might be white spaces between text.
   */
  public static void normalizeHtml( InputStream in, Writer out )
      throws UnsupportedEncodingException, ParserException
  {
    PrintWriter pout = new PrintWriter( out );

    // choose an input stream
    Lexer lexer = new Lexer( new Page( new InputStreamSource( in ) ) );

    // loop through the nodes, treating Text and Tag nodes differently
    Node node = lexer.nextNode();
    boolean inCode = false;
    while ( node != null ) {
      if ( node instanceof Tag ) {
        Tag tag = (Tag) node;
        pout.print( tag.toHtml().toLowerCase() );

        // Text inside "<code></code>" elements is kept as it is.
        if ( "code".equalsIgnoreCase( tag.getTagName() ) ) {
          if ( ( !tag.isEndTag() ) && ( !inCode ) ) {
            inCode = true;
          } else if ( tag.isEndTag() && inCode ) {
            inCode = false;
          }
        }
      } else if ( node instanceof Text ) {
        Text text = (Text) node;
        if ( inCode ) {
          pout.print( text.getText() );
        } else {
          pout.print( normalizeHtmlText( text.getText() ) );
        }
      } else {
        pout.print( node.toHtml() );
      }

      node = lexer.nextNode();
    }

    pout.close();
  }


  private static String normalizeHtmlText( String text )
  {
    while ( text.indexOf( "  " ) != -1 ) {
      text = StringUtils.replace( text, "  ", " " );
    }

    // Tabs and line breaks become spaces
    text = text.replace( '\t', ' ' );
    text = text.replace( '\n', ' ' );

    text = text.trim();

    return text;
  }


  /**
   * Create a Javascript string from <code>input</code>.
   * Line breaks are retained if <code>keepLineBreaks</code> is set.
   */
  public static String makeJsString( String input, boolean keepLineBreaks )
  {
    return makeJsString( input, keepLineBreaks, 0 );
  }


  /**
   * Create a Javascript string from <code>input</code>.
   *
   * @param maxLen if positive, the input is cut to this length and
   * ends with "...".
   */
  public static String makeJsString( String input, boolean keepLineBreaks,
      int maxLen )
  {
    if ( !keepLineBreaks ) {
      input = singleLine( input );
    }
    if ( maxLen > 0 ) {
      input = StringUtils
          .cutToFit( input, maxLen, StringUtils.CUT_END, "..." );
    }

    return makeJsString( input );
  }


  /**
   * Create a quoted Javascript string from <code>input</code>. For avoiding
   * script inclusions, "&lt;/" is replaced by "&amp;lt;BSM/" if the input
   * contains "script".
   */
  public static String makeJsString( String input )
  {
    if ( input == null ) {
      return "''";
    }

    if ( input.contains( "</" ) && input.toLowerCase().contains(  "script") ) {
      input = input.replace( "</", "&lt;BSM/" );
    }

    return "'" +
        input
            .replace( "\\", "\\\\" )
            .replace( "'", "\\'")
            .replace( "\r\n", "\\n" )
            .replace( "\n", "\\n" ) +
        "'";
  }


  /**
   * Create a single line representation of <code>input</code> by replacing
   * special characters such as \n
   */
  public static String singleLine( String input )
  {
    if ( input != null ) {
      input = input.replace( '\t', ' ' ).replace( '\n', ' ' ).replace( '\r', ' ' );
      input = StringUtils.replace( input, "<br>", " " );
    }

    return input;
  }


  public static String singleLine( String input, String sep )
  {
    if ( sep == null ) {
      return singleLine( input );
    }

    if ( input != null ) {
      input = StringUtils.replace( input, "\t", sep );
      input = StringUtils.replace( input, "\n", sep );
      input = StringUtils.replace( input, "<br>", sep );
    }

    return input;
  }


  /**
   * Replaces the various instances of the &#128; character
   * by character of this font.
   */
  public static String filterEuro( String value )
  {
    if ( value != null ) {
      value = StringUtils.replace( value, "&#128;", "\u0080" );
      value = value.replace( '\u20AC', '\u0080' );
      value = value.replace( '\u00A4', '\u0080' );
    }

    return value;
  }


  public static String createWindowTitle( String title )
  {
    if ( title != null ) {
      title =
          ( ( ( title.length() > CONTENT_TITLE_CUT_LENGTH ) ? title
              .substring( 0, CONTENT_TITLE_CUT_LENGTH ) + "..." : title ) );
      title = escapeHtml( StringUtils.replace( title, "\n", "" ) );
    }

    return title;
  }


  /**
   * Examples: "#ffeedd", "rgb (56,178,255)".
   */
  public static Color parseColor( String colorString )
  {
    Color color = null;

    if ( J.notEmpty( colorString ) ) {
      colorString = colorString.trim();
      colorString = colorString.toLowerCase();

      if ( colorString.startsWith( "#" ) ) {
        color = new Value( colorString ).colorValue();
      } else if ( colorString.startsWith( "rgb" ) ) {
        colorString = J.after( colorString, "rgb" );
        colorString = colorString.trim();
        if ( colorString.startsWith( "(" ) ) {
          colorString = J.after( colorString, "(" );
        }
        if ( colorString.endsWith( ")" ) ) {
          colorString = J.before( colorString, ")" );
        }
        colorString = colorString.trim();
        Iterator<String> tokens =
            J.tokenize( colorString, ", \t" ).iterator();

        int r = tokens.hasNext() ? Value.toInt( tokens.next() ) : 0;
        int g = tokens.hasNext() ? Value.toInt( tokens.next() ) : 0;
        int b = tokens.hasNext() ? Value.toInt( tokens.next() ) : 0;

        color = new Color( r, g, b );
      }
    }

    return color;
  }


  /**
   * Move a color a bit into the red.
   */
  public static Color warmer( Color color, int amount )
  {
    amount /= 2;
    int r = range( color.getRed() + amount );
    int g = range( color.getGreen() - amount );
    int b = range( color.getBlue() - amount );

    return new Color( r, g, b );
  }


  public static Color brighter( Color color, int amount )
  {
    int r = range( color.getRed() + amount );
    int g = range( color.getGreen() + amount );
    int b = range( color.getBlue() + amount );

    return new Color( r, g, b );
  }


  public static Color grayer( Color color, int amount )
  {
    int r = color.getRed();
    int g = color.getGreen();
    int b = color.getBlue();

    int med = ( r + g + b ) / 3;

    r = closer( r, amount, med );
    g = closer( g, amount, med );
    b = closer( b, amount, med );

    return new Color( r, g, b );
  }


  private static int closer( int value, int amount, int target )
  {
    int diff = Math.abs( target - value );
    amount = Math.min( amount, diff );

    if ( value < target ) {
      value = value + amount;
    } else {
      value = value - amount;
    }

    return value;
  }


  private static int range( int amount )
  {
    return Math.max( 0, Math.min( 255, amount ) );
  }


  public static String normalizeHtml( InputStream input )
      throws UnsupportedEncodingException, ParserException
  {
    StringWriter sout = new StringWriter();
    normalizeHtml( input, sout );
    return sout.toString();
  }


  public static String normalizeHtml( File file )
      throws UnsupportedEncodingException, ParserException,
      FileNotFoundException
  {
    return normalizeHtml( new FileInputStream( file ) );
  }


  /**
   * Extract an HTML property from a node like
   * <code>&lt;a style="font-size: 72px" id="xyz987" &gt;</code>.
   * For example, <code>getProperty(node, "id")</code> will return
   * <code>xyz987</code>.
   *
   * <p> <b>Attention:</b> This method does not create a DOM representation of
   * the HTML. We use old-fashion regular expressions to get the value.
   */
  public static String getProperty( String node, String property )
  {
    if ( !node.contains( property ) ) {
      return null;
    }
    return node
        .replaceFirst( "^<[^>]*" + property + "\\s*=\\s*\"", "" )
        .replaceFirst( "\".*", "" );
  }


  /**
   * Extract an HTML style property from a node like
   * <code>&lt;span style="bsm-font-family: Courier; background: green"&gt;</code>.
   * For example, <code>getStyleProperty(node, "bsm-font-family")</code> will return <code>Courier</code>.
   * Note that if the property is not found, instead of <code>""</code>, we
   * return <code>null</code> to differentiate it from empty value <code>""</code>.
   *
   * <p> <b>Attention:</b> This method does not create a DOM representation of
   * the HTML. We use old-fashion regular expressions to get the value.
   */
  public static String getStyleProperty( String node, String property )
  {
    String style = getProperty(node, "style");

    if ( style == null || style.trim().isEmpty() ) {
      return null;
    }

    if ( !style.matches( ".*" + property + "\\s*" + ":.*" ) ) {
      return null;
    }
    return style
        .replaceFirst( "^.*" + property + "\\s*:\\s*", "" )
        .replaceFirst( "\\s*;.*", "" );
  }


  /**
   * Convert HTML font size levels 1 to 7, as used with element
   * <code>&lt;font size=".."</code>, to a value for the
   * <code>font-size</code> style property.
   */
  public static String estimateFontSize( String size )
  {
    if ( size == null ) {
      return null;
    }

    switch ( size ) {
    case "1":
      return "10px";
    case "2":
      return "13px";
    case "3":
      return "16px";
    case "4":
      return "18px";
    case "5":
      return "24px";
    case "6":
      return "32px";
    case "7":
      return "48px";
    default:
      return "16px";
    }
  }


  private static final Map<String, Character> ENTITY_NAME_MAP = new HashMap<>();
  static {
    ENTITY_NAME_MAP.put("AElig", (char) 0x00C6);
    ENTITY_NAME_MAP.put("Aacute", (char) 0x00C1);
    ENTITY_NAME_MAP.put("Acirc", (char) 0x00C2);
    ENTITY_NAME_MAP.put("Agrave", (char) 0x00C0);
    ENTITY_NAME_MAP.put("Aring", (char) 0x00C5);
    ENTITY_NAME_MAP.put("Atilde", (char) 0x00C3);
    ENTITY_NAME_MAP.put("Auml", (char) 0x00C4);
    ENTITY_NAME_MAP.put("Ccedil", (char) 0x00C7);
    ENTITY_NAME_MAP.put("ETH", (char) 0x00D0);
    ENTITY_NAME_MAP.put("Eacute", (char) 0x00C9);
    ENTITY_NAME_MAP.put("Ecirc", (char) 0x00CA);
    ENTITY_NAME_MAP.put("Egrave", (char) 0x00C8);
    ENTITY_NAME_MAP.put("Euml", (char) 0x00CB);
    ENTITY_NAME_MAP.put("Iacute", (char) 0x00CD);
    ENTITY_NAME_MAP.put("Icirc", (char) 0x00CE);
    ENTITY_NAME_MAP.put("Igrave", (char) 0x00CC);
    ENTITY_NAME_MAP.put("Iuml", (char) 0x00CF);
    ENTITY_NAME_MAP.put("Ntilde", (char) 0x00D1);
    ENTITY_NAME_MAP.put("Oacute", (char) 0x00D3);
    ENTITY_NAME_MAP.put("Ocirc", (char) 0x00D4);
    ENTITY_NAME_MAP.put("Ograve", (char) 0x00D2);
    ENTITY_NAME_MAP.put("Oslash", (char) 0x00D8);
    ENTITY_NAME_MAP.put("Otilde", (char) 0x00D5);
    ENTITY_NAME_MAP.put("Ouml", (char) 0x00D6);
    ENTITY_NAME_MAP.put("THORN", (char) 0x00DE);
    ENTITY_NAME_MAP.put("Uacute", (char) 0x00DA);
    ENTITY_NAME_MAP.put("Ucirc", (char) 0x00DB);
    ENTITY_NAME_MAP.put("Ugrave", (char) 0x00D9);
    ENTITY_NAME_MAP.put("Uuml", (char) 0x00DC);
    ENTITY_NAME_MAP.put("Yacute", (char) 0x00DD);
    ENTITY_NAME_MAP.put("aacute", (char) 0x00E1);
    ENTITY_NAME_MAP.put("acirc", (char) 0x00E2);
    ENTITY_NAME_MAP.put("acute", (char) 0x00B4);
    ENTITY_NAME_MAP.put("aelig", (char) 0x00E6);
    ENTITY_NAME_MAP.put("agrave", (char) 0x00E0);
    ENTITY_NAME_MAP.put("amp", (char) 0x0026);
    ENTITY_NAME_MAP.put("aring", (char) 0x00E5);
    ENTITY_NAME_MAP.put("atilde", (char) 0x00E3);
    ENTITY_NAME_MAP.put("auml", (char) 0x00E4);
    ENTITY_NAME_MAP.put("brvbar", (char) 0x00A6);
    ENTITY_NAME_MAP.put("ccedil", (char) 0x00E7);
    ENTITY_NAME_MAP.put("cedil", (char) 0x00B8);
    ENTITY_NAME_MAP.put("cent", (char) 0x00A2);
    ENTITY_NAME_MAP.put("copy", (char) 0x00A9);
    ENTITY_NAME_MAP.put("curren", (char) 0x00A4);
    ENTITY_NAME_MAP.put("deg", (char) 0x00B0);
    ENTITY_NAME_MAP.put("divide", (char) 0x00F7);
    ENTITY_NAME_MAP.put("eacute", (char) 0x00E9);
    ENTITY_NAME_MAP.put("ecirc", (char) 0x00EA);
    ENTITY_NAME_MAP.put("egrave", (char) 0x00E8);
    ENTITY_NAME_MAP.put("eth", (char) 0x00F0);
    ENTITY_NAME_MAP.put("euml", (char) 0x00EB);
    ENTITY_NAME_MAP.put("frac12", (char) 0x00BD);
    ENTITY_NAME_MAP.put("frac14", (char) 0x00BC);
    ENTITY_NAME_MAP.put("frac34", (char) 0x00BE);
    ENTITY_NAME_MAP.put("gt", (char) 0x003E);
    ENTITY_NAME_MAP.put("iacute", (char) 0x00ED);
    ENTITY_NAME_MAP.put("icirc", (char) 0x00EE);
    ENTITY_NAME_MAP.put("iexcl", (char) 0x00A1);
    ENTITY_NAME_MAP.put("igrave", (char) 0x00EC);
    ENTITY_NAME_MAP.put("iquest", (char) 0x00BF);
    ENTITY_NAME_MAP.put("iuml", (char) 0x00EF);
    ENTITY_NAME_MAP.put("laquo", (char) 0x00AB);
    ENTITY_NAME_MAP.put("lt", (char) 0x003C);
    ENTITY_NAME_MAP.put("macr", (char) 0x00AF);
    ENTITY_NAME_MAP.put("micro", (char) 0x00B5);
    ENTITY_NAME_MAP.put("nbsp", (char) 0x00A0);
    ENTITY_NAME_MAP.put("not", (char) 0x00AC);
    ENTITY_NAME_MAP.put("ntilde", (char) 0x00F1);
    ENTITY_NAME_MAP.put("oacute", (char) 0x00F3);
    ENTITY_NAME_MAP.put("ocirc", (char) 0x00F4);
    ENTITY_NAME_MAP.put("ograve", (char) 0x00F2);
    ENTITY_NAME_MAP.put("ordf", (char) 0x00AA);
    ENTITY_NAME_MAP.put("ordm", (char) 0x00BA);
    ENTITY_NAME_MAP.put("oslash", (char) 0x00F8);
    ENTITY_NAME_MAP.put("otilde", (char) 0x00F5);
    ENTITY_NAME_MAP.put("ouml", (char) 0x00F6);
    ENTITY_NAME_MAP.put("para", (char) 0x00B6);
    ENTITY_NAME_MAP.put("plusmn", (char) 0x00B1);
    ENTITY_NAME_MAP.put("pound", (char) 0x00A3);
    ENTITY_NAME_MAP.put("raquo", (char) 0x00BB);
    ENTITY_NAME_MAP.put("reg", (char) 0x00AE);
    ENTITY_NAME_MAP.put("sect", (char) 0x00A7);
    ENTITY_NAME_MAP.put("shy", (char) 0x00AD);
    ENTITY_NAME_MAP.put("sup1", (char) 0x00B9);
    ENTITY_NAME_MAP.put("sup2", (char) 0x00B2);
    ENTITY_NAME_MAP.put("sup3", (char) 0x00B3);
    ENTITY_NAME_MAP.put("szlig", (char) 0x00DF);
    ENTITY_NAME_MAP.put("thorn", (char) 0x00FE);
    ENTITY_NAME_MAP.put("times", (char) 0x00D7);
    ENTITY_NAME_MAP.put("uacute", (char) 0x00FA);
    ENTITY_NAME_MAP.put("ucirc", (char) 0x00FB);
    ENTITY_NAME_MAP.put("ugrave", (char) 0x00F9);
    ENTITY_NAME_MAP.put("uml", (char) 0x00A8);
    ENTITY_NAME_MAP.put("uuml", (char) 0x00FC);
    ENTITY_NAME_MAP.put("yacute", (char) 0x00FD);
    ENTITY_NAME_MAP.put("yen", (char) 0x00A5);
    ENTITY_NAME_MAP.put("yuml", (char) 0x00FF);
  }


  /**
   * Decode HTML entities, such as "&amp;amp;" or "&amp;#64;".
   * Unknown named entities are dropped.
   */
  public static String unescapeHtmlEntities( String text )
  {
    // Pattern to match &name; or &#0000;
    Pattern pattern = Pattern.compile("&(([a-zA-Z]+)|#([0-9]{1,4}));");
    Matcher matcher = pattern.matcher(text);

    int end = 0;
    StringBuilder result = new StringBuilder( text.length() );
    while (matcher.find()) {
      // Append the non-matching text
      result.append( text, end, matcher.start() );

      String name = matcher.group(2); // Named entity
      String number = matcher.group(3); // Decimal entity

      if (name != null && !name.isEmpty()) {
        // Handle named entities
        Character character = ENTITY_NAME_MAP.get(name);
        if (character != null) {
          result.append(character);
        }
      } else if (number != null && !number.isEmpty()) {
        // Handle decimal entities
        int id = Integer.parseInt(number);
        result.append((char) id);
      }

      end = matcher.end();
    }

    // Append the remaining text
    result.append( text.substring( end ) );

    return result.toString();
  }


  /**
   * Create an HTML table with the given header and rows.
   */
  public static StringBuilder createTable(
      Iterable<String> header,
      Iterable<List<Object>> rows )
  {
    StringBuilder html = new StringBuilder();

    html.append( "<table border=1><thead><tr>\n" );

    for  ( String columnName : header ) {
      html.append( "<th>" + columnName + "</th>" );
    }

    html.append( "</tr></thead>\n" );

    html.append( "<tbody>\n" );

    for  ( List<Object> row : rows ) {
      html.append( "<tr>\n" );

      for  ( Object cell : row ) {
        html.append( "<td>" + cell + "</td>" );
      }

      html.append( "</tr>\n" );
    }

    html.append( "</tbody></table>\n" );

    return html;
  }


  private static String makeSortableTableCode()
  {
    return
      "        <style>\n" +
      "\n" +
      ".sortable thead th:not(.no-sort)::after {\n" +
      "  content: \"\";\n" +
      "}\n" +
      ".sortable thead th:not(.no-sort)[aria-sort=descending]::after {\n" +
      "  content: \" v\";\n" +
      "}\n" +
      ".sortable thead th:not(.no-sort)[aria-sort=ascending]::after {\n" +
      "  content: \" ^\";\n" +
      "}\n" +
      ".sortable thead th:not(.no-sort).indicator-left::after {\n" +
      "  content: \"\";\n" +
      "}\n" +
      ".sortable thead th:not(.no-sort).indicator-left::before {\n" +
      "  content: \"\";\n" +
      "}\n" +
      ".sortable thead th:not(.no-sort).indicator-left[aria-sort=descending]::before {\n" +
      "  content: \" v\";\n" +
      "}\n" +
      ".sortable thead th:not(.no-sort).indicator-left[aria-sort=ascending]::before {\n" +
      "  content: \" ^\";\n" +
      "}\n" +
      "\n" +
      "        </style>\n" +
      "\n" +
      "        <script>\n" +
      "/**\n" +
      " * sortable v3.0.0\n" +
      " *\n" +
      " * https://www.npmjs.com/package/sortable-tablesort\n" +
      " * https://github.com/tofsjonas/sortable\n" +
      " *\n" +
      " */\n" +
      " document.addEventListener('click', function (e) {\n" +
      "    try {\n" +
      "        // allows for elements inside TH\n" +
      "        function findElementRecursive(element, tag) {\n" +
      "            return element.nodeName === tag ? element : findElementRecursive(element.parentNode, tag);\n" +
      "        }\n" +
      "        var ascending_table_sort_class = 'asc';\n" +
      "        var no_sort_class = 'no-sort';\n" +
      "        var null_last_class = 'n-last';\n" +
      "        var table_class_name = 'sortable';\n" +
      "        var alt_sort_1 = e.shiftKey || e.altKey;\n" +
      "        var element = findElementRecursive(e.target, 'TH');\n" +
      "        var tr = element.parentNode;\n" +
      "        var thead = tr.parentNode;\n" +
      "        var table = thead.parentNode;\n" +
      "        function getValue(element) {\n" +
      "            var _a;\n" +
      "            var value = alt_sort_1 ? element.dataset.sortAlt : (_a = element.dataset.sort) !== null && _a !== void 0 ? _a : element.textContent;\n" +
      "            return value;\n" +
      "        }\n" +
      "        if (thead.nodeName === 'THEAD' && // sortable only triggered in `thead`\n" +
      "            table.classList.contains(table_class_name) &&\n" +
      "            !element.classList.contains(no_sort_class) // .no-sort is now core functionality, no longer handled in CSS\n" +
      "        ) {\n" +
      "            var column_index_1;\n" +
      "            var nodes = tr.cells;\n" +
      "            var tiebreaker_1 = parseInt(element.dataset.sortTbr);\n" +
      "            // Reset thead cells and get column index\n" +
      "            for (var i = 0; i < nodes.length; i++) {\n" +
      "                if (nodes[i] === element) {\n" +
      "                    column_index_1 = parseInt(element.dataset.sortCol) || i;\n" +
      "                }\n" +
      "                else {\n" +
      "                    nodes[i].setAttribute('aria-sort', 'none');\n" +
      "                }\n" +
      "            }\n" +
      "            var direction = 'descending';\n" +
      "            if (element.getAttribute('aria-sort') === 'descending'\n" +
      "                ||\n" +
      "                    (table.classList.contains(ascending_table_sort_class) && element.getAttribute('aria-sort') !== 'ascending')) {\n" +
      "                direction = 'ascending';\n" +
      "            }\n" +
      "            // Update the `th` class accordingly\n" +
      "            element.setAttribute('aria-sort', direction);\n" +
      "            var reverse_1 = direction === 'ascending';\n" +
      "            var sort_null_last_1 = table.classList.contains(null_last_class);\n" +
      "            var compare_1 = function (a, b, index) {\n" +
      "                var x = getValue(b.cells[index]);\n" +
      "                var y = getValue(a.cells[index]);\n" +
      "                if (sort_null_last_1) {\n" +
      "                    if (x === '' && y !== '') {\n" +
      "                        return -1;\n" +
      "                    }\n" +
      "                    if (y === '' && x !== '') {\n" +
      "                        return 1;\n" +
      "                    }\n" +
      "                }\n" +
      "                var temp = Number(x) - Number(y);\n" +
      "                var bool = isNaN(temp) ? x.localeCompare(y) : temp;\n" +
      "                return reverse_1 ? -bool : bool;\n" +
      "            };\n" +
      "            // loop through all tbodies and sort them\n" +
      "            for (var i = 0; i < table.tBodies.length; i++) {\n" +
      "                var org_tbody = table.tBodies[i];\n" +
      "                // Put the array rows in an array, so we can sort them...\n" +
      "                var rows = [].slice.call(org_tbody.rows, 0);\n" +
      "                // Sort them using Array.prototype.sort()\n" +
      "                rows.sort(function (a, b) {\n" +
      "                    var bool = compare_1(a, b, column_index_1);\n" +
      "                    return bool === 0 && !isNaN(tiebreaker_1) ? compare_1(a, b, tiebreaker_1) : bool;\n" +
      "                });\n" +
      "                // Make an empty clone\n" +
      "                var clone_tbody = org_tbody.cloneNode();\n" +
      "                // Put the sorted rows inside the clone\n" +
      "                clone_tbody.append.apply(clone_tbody, rows);\n" +
      "                // And finally replace the unsorted tbody with the sorted one\n" +
      "                table.replaceChild(clone_tbody, org_tbody);\n" +
      "            }\n" +
      "        }\n" +
      "    }\n" +
      "    catch (error) {\n" +
      "        // console.log(error)\n" +
      "    }\n" +
      "});\n" +
      "        </script>\n";
  }
}
