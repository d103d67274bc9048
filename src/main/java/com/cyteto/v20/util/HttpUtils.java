package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.util.http.FileHandler;
import com.cyteto.v20.util.http.MiniWebserver;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class HttpUtils {

  public static String dump( HttpResponse response ) {
    com.cyteto.bsmcommons.StringList out = new com.cyteto.bsmcommons.StringList( "\n" );
    dump( response, out );
    return out.toString();
  }


  public static void dump( HttpResponse response, com.cyteto.bsmcommons.StringList out ) {

    out.add( "Status code: " + response.getStatusLine().getStatusCode() );
    out.add( "Protocol version: " + response.getProtocolVersion() );
    out.add( "Status line: " + response.getStatusLine() );
    out.add( "Headers" );
    for ( Header header : response.getAllHeaders() ) {
      out.add( "" + header );
    }
    HttpEntity entity = response.getEntity();
    if ( entity == null ) {
      out.add( "No content" );
    } else {
      out.add( "Content lenght: " + entity.getContentLength() );
      out.add( "Content encoding: " + entity.getContentEncoding() );
      out.add( "Content type: " + entity.getContentType() );
      out.add( "Content" );
      // Reading the content consumes the entity stream. For a non-repeatable entity the body
      // cannot be read again after dumping.
      try {
        out.add( FileUtils.getText( entity.getContent() ) );
      } catch ( IOException e ) {
        BsmLogger.log( e );
      }
    }

  }


  public static String dump( ServletRequest request ) {
    com.cyteto.bsmcommons.StringList out = new com.cyteto.bsmcommons.StringList( "\n" );
    dump( request, out );
    return out.toString();
  }


  public static void dump( ServletRequest request, com.cyteto.bsmcommons.StringList out ) {

    out.add( "Remote Address : " + request.getRemoteAddr() );
    out.add( "Remote Host    : " + request.getRemoteHost() );
    out.add( "Remote Port    : " + request.getRemotePort() );
    out.add( "" );

    if ( request instanceof HttpServletRequest ) {
      HttpServletRequest r = (HttpServletRequest) request;
      out.add( "Method      : " + r.getMethod() );
      out.add( "Request URL : " + r.getRequestURL() );
      out.add( "Request URI : " + r.getRequestURI() );
      out.add( "" );
      out.add( "Headers" );
      Enumeration<?> headers = r.getHeaderNames();
      while ( headers.hasMoreElements() ) {
        String headerName = (String) headers.nextElement();
        out.add( "  " + headerName + " = " + r.getHeader( headerName ) );
      }
    } else {
      out.add( "Request of type: " + request.getClass() );
    }
    out.add( "" );
    out.add( "Parameters" );
    // Parameters are read before the body. For form posts the container may already have used the
    // body for them, so Content can be empty.
    Enumeration<?> e = request.getParameterNames();
    while ( e.hasMoreElements() ) {
      String name = (String) e.nextElement();
      out.add( "  " + name );
      // Each name comes from getParameterNames, so values is non-null here.
      String[] values = request.getParameterValues( name );
      for ( String paramVal : values ) {
        out.add( "    " + paramVal );
      }
    }

    out.add( "" );
    out.add( "Attributes" );
    e = request.getAttributeNames();
    while ( e.hasMoreElements() ) {
      String attrName = (String) e.nextElement();
      Object attr = request.getAttribute( attrName );
      out.add( "  " + attrName + " = " + attr );
    }

    try {

      // Consumes the request body and decodes it as UTF-8 whatever encoding the request declares.
      // The body cannot be read again afterwards.
      BufferedReader reader = new BufferedReader(
        new InputStreamReader( request.getInputStream(), StandardCharsets.UTF_8 ) );

      StringWriter content = new StringWriter();

      FileUtils.pipe( reader, content );
      out.add( "" );
      out.add( "Content" );
      out.add( content.toString() );
    } catch ( IOException e1 ) {
      BsmLogger.log( e1 );
    }


  }


  /**
   * Tries to find the cookie in the request with the given path and name.
   * @param request Request to be searched.
   * @param path Path of the cookie.
   * @param cookieName Name of the cookie.
   * @return Found cookie, or null.
   */
  public static Cookie findCookie( HttpServletRequest request, String path, String cookieName ) {
    for ( Cookie cookie : J.iterable( request.getCookies() ) ) {
      // An empty path matches a cookie with any path. The name must match exactly.
      if (
        J.equal( cookieName, cookie.getName() ) &&
          ( J.isEmpty( path ) || J.equal( cookie.getPath(), path ) ) ) {
        return cookie;
      }
    }
    return null;
  }


  /**
   * Creates a cookie with an empty value and the path "/" and sets the
   * respective http options.
   * @param path Not applied, the cookie path is always "/".
   * @param cookieName Cookie's name.
   * @param cookieValue Not applied, the cookie value is always empty.
   * @param httpsOnly Set to true if the cookie may only be sent over https.
   * @return cookie
   */
  public static Cookie createCookie(
    String path, String cookieName, String cookieValue, boolean httpsOnly ) {

    // path and cookieValue are ignored, as documented. The cookie always has an empty value and
    // path "/".
    Cookie cookie = new Cookie( cookieName, "" );
    cookie.setPath( "/" );

    // HttpOnly and Secure are applied only when the matching emergency flag is on. Otherwise the
    // container defaults stay.
    if ( EmergencyFlags.supportCookieHttpOnly ) {
      cookie.setHttpOnly( true );
    }

    if ( EmergencyFlags.supportCookieSecure ) {
      cookie.setSecure( httpsOnly );
    }

    return cookie;
  }


  public static String getCookie(HttpExchange httpExchange, String cookieKey){
    String cookieValue = null;
    List<String> cookies = httpExchange.getRequestHeaders().get("Cookie");
    if(cookies == null)
      return null;
    // Several Cookie headers are joined with ';' so that all their pairs are scanned together.
    StringBuilder cookiesToString = new StringBuilder();
    for(String s : cookies){
      cookiesToString.append(s).append(";");
    }
    for (String cookie: cookiesToString.toString().split(";")){
      // split only at the first '=' so that values may contain '='
      String[] keyVal = cookie.trim().split("=", 2);
      // The key must match exactly after trimming. Pairs without '=' are skipped. The loop does
      // not stop at a match, so the last matching pair wins. Example: "a=1; b=x=y" gives "x=y" for
      // b.
      if(keyVal.length > 1 && keyVal[0].equals(cookieKey))
        cookieValue = keyVal[1].trim();
    }
    return cookieValue;
  }


  /**
   * Creates a mini webserver that serves all files from the given server directory.
   * @param port Port number.
   * @param serverDir Directory of root html files.
   * @return Mini webserver.
   * @throws IOException
   */
  public static MiniWebserver startMiniWebServer( int port, File serverDir ) 
    throws IOException {
    
    MiniWebserver server = 
      new MiniWebserver( 
        port, 
        new FileHandler( serverDir ) );
    
    return server;
    
  }
  
  
  /**
   * Encodes a utf string to fit inside RFC 5987 encoded header.
   * @param str Any string.
   * @return Encoded string.
   */
  public static String rfc5987Encode( String str ) {
    
    // Null stays null and empty stays empty.
    if ( str == null ) {
      return null;
    }
    
    if ( str.isEmpty() ) {
      return "";
    }
    
    byte[] bytes = str.getBytes( StandardCharsets.UTF_8 );
    char[] hex = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    
    // sorted, for the binary search below
    byte[] must_not_escape = {
        '!',  '#',  '$',  '&',
        '+',  '-',  '.', '0', '1',  '2',  '3',  '4',  '5',  '6',  '7',  '8',  '9', 'A',
        'B',  'C',  'D',  'E',  'F',  'G',  'H',  'I',  'J',  'K',  'L',  'M',  'N',  'O',
        'P',  'Q',  'R',  'S',  'T',  'U',  'V',  'W',  'X',  'Y',  'Z',  '^',  '_',  '`',
        'a',  'b',  'c',  'd',  'e',  'f',  'g',  'h',  'i',  'j',  'k',  'l',  'm',  'n',
        'o',  'p',  'q',  'r',  's',  't',  'u',  'v',  'w',  'x',  'y',  'z',  '|',  '~'        
    };
    
    // Initial capacity only. Each escaped byte takes three characters.
    StringBuilder b = new StringBuilder( str.length() << 1 );
    for ( byte cur : bytes ) {
      
      // The table holds only ASCII, so every byte of a multi-byte UTF-8 sequence is escaped, since
      // such bytes are negative as Java bytes. Example: "ä b" gives "%c3%a4%20b".
      if ( Arrays.binarySearch( must_not_escape, cur ) >= 0 ) {
        b.append( (char) cur );
      } else {
        b.append( "%" );
        // Masking after the shift removes the sign extension of negative bytes: 0xC3 (-61) >> 4 is
        // -4, and & 0xF gives 0xC. Hex digits are lower case.
        b.append( hex[ ( cur >> 4 ) & 0xF ] );
        b.append( hex[ cur & 0xF ] );
      }
      
    }
    
    return b.toString();
           
  }
  
  

}
