/*
 * Collects data items from every file in one directory whose name matches a wildcard pattern,
 * leaving the parsing of each file to a subclass's readFile. read gathers the items of all files
 * into one list up front and stores an iterator over it; hasMore and next then walk that iterator,
 * so read must run before next.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class FileTap extends AbstractStorageBasedTap {

  private File dir;
  private String fileNamePattern;

  private Iterator items;


  public FileTap( Target target,
      Actor onSuccessActor, Actor onFailureActor,
                  File dir, String fileNamePattern ) {
    super( target, onSuccessActor, onFailureActor );
    this.dir = dir;
    this.fileNamePattern = fileNamePattern;
  }


  protected void read( FlowContext context ) {

    List itemList = new ArrayList();
    // listFiles yields null when dir is not a readable directory, and that case is handled the
    // same as finding no matches.
    File[] files = dir.listFiles( FileUtils.wildcardFilter(fileNamePattern) );
    if ( files == null || files.length == 0 )
      context.getLog().log( new LogMessage( LogLevel.INFO, new LocalizedString( "Flow", "No files found: $0", fileNamePattern )) );
    else {
      for ( int i = 0; i < files.length; i++ ) {
        try {
          context.getLog().log( new LogMessage( LogLevel.INFO, new LocalizedString( "Flow", "Processing file $0", files[i].getName() )) );
          Collection collection = readFile( files[i] );
          itemList.addAll( collection );
        } catch ( Exception ex ) {
          // A failing file is logged and skipped, and the items from the remaining files are still
          // collected.
          context.getLog().log( new LogMessage( LogLevel.ERROR, new LocalizedString( "Flow", "Error while reading items from file $0: $1", files[i].getName(), ex.getMessage() ), ex ));
        }
      }
      // This is set only when at least one file matched; otherwise items keeps whatever it held
      // before.
      items = itemList.iterator();
    }
  }
  

  protected void close( FlowContext context ) {
  }
  
  
  protected abstract Collection readFile( File file ) throws FileNotFoundException, IOException;
  
  

  protected boolean hasMore( FlowContext context ) {
    return items != null && items.hasNext();
  }
  

  protected DataItem next( FlowContext context ) {
    return (DataItem) items.next();
  }

  
}
