package com.cyteto.v20.multiclient.util;

import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.InvalidMultiClientIdException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Syntax of client ids and access masks. A client id is up to 10 letters, digits, '_' or '-'
 * ("0" is the standard client). An access mask is "*" (all clients) or a comma separated list
 * of client ids.
 */
public class ClientUtils {

  public static final String ALL_CLIENTS_MASK = "*";

  private static final Pattern ID_PATTERN = Pattern.compile( "[A-Za-z0-9_\\-]{1,10}" );

  /**
   * Trims the id. Null and blank ids are returned as they are.
   *
   * @throws InvalidMultiClientIdException if the id does not follow the syntax of client ids
   */
  public static String normalizeId( String id ) throws InvalidMultiClientIdException {
    if( id == null )
      return null;
    String result = id.trim();
    if( result.length() == 0 )
      return result;
    if( !ID_PATTERN.matcher( result ).matches() )
      throw new InvalidMultiClientIdException( id );
    return result;
  }

  /**
   * Trims the mask and each of its ids, and drops empty entries.
   *
   * @throws InvalidMultiClientIdException if an entry is no valid client id
   */
  public static String normalizeMask( String mask ) throws InvalidMultiClientIdException {
    if( mask == null )
      return null;
    if( isAllClients( mask ) )
      return ALL_CLIENTS_MASK;
    StringBuilder result = new StringBuilder();
    for( String entry : mask.split( "," ) ) {
      String id = normalizeId( entry );
      if( id.length() > 0 ) {
        if( result.length() > 0 )
          result.append( ',' );
        result.append( id );
      }
    }
    return result.toString();
  }

  public static boolean isAllClients( String mask ) {
    return mask != null && mask.trim().equals( ALL_CLIENTS_MASK );
  }

  /**
   * A mask opens several clients if it is "*" or lists more than one id.
   */
  public static boolean isMultiClient( String mask ) {
    return mask != null && ( isAllClients( mask ) || mask.indexOf( ',' ) >= 0 );
  }

  public static boolean contains( String mask, String id ) {
    if( mask == null || id == null )
      return false;
    if( isAllClients( mask ) )
      return true;
    for( String entry : mask.split( "," ) ) {
      if( entry.trim().equals( id.trim() ) )
        return true;
    }
    return false;
  }

  public static boolean isStandardClient( String id ) {
    return id == null || id.trim().length() == 0 || id.trim().equals( "0" );
  }

  /**
   * The data directories a client access may read: the base directory itself when not in
   * multi-client mode, else the sub directory of each client the access opens (all existing
   * client directories for "*").
   */
  public static List<File> findDirsForClient( File baseDir, boolean multiClientMode, ClientAccess clientAccess ) {
    List<File> result = new ArrayList<File>();
    if( !multiClientMode ) {
      result.add( baseDir );
      return result;
    }
    if( clientAccess == null ) {
      result.add( new File( baseDir, "0" ) );
      return result;
    }
    if( clientAccess.isAllClients() ) {
      File[] dirs = baseDir.listFiles();
      if( dirs != null ) {
        for( File dir : dirs ) {
          if( dir.isDirectory() && ID_PATTERN.matcher( dir.getName() ).matches() )
            result.add( dir );
        }
      }
      return result;
    }
    String mask = clientAccess.getAccessMask();
    if( mask == null )
      mask = clientAccess.getClientId();
    for( String entry : mask.split( "," ) ) {
      String id = entry.trim();
      if( id.length() > 0 )
        result.add( new File( baseDir, id ) );
    }
    return result;
  }

}
