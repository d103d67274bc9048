package com.cyteto.v20.flow.tap;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Tap;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;

/**
 * A tap that reads its items from a storage (files, a database, a directory): read opens it,
 * hasMore and next hand out the items, close releases it. Each item goes through the flow as a
 * {@link FlowItem} copy; afterwards the success actor acts on the item as read, or, if the flow
 * threw, the failure actor. Either actor may be null.
 */
public abstract class AbstractStorageBasedTap implements Tap {

  private Target target;
  private Actor onSuccessActor;
  private Actor onFailureActor;


  public AbstractStorageBasedTap( Target target, Actor onSuccessActor, Actor onFailureActor ) {
    this.target = target;
    this.onSuccessActor = onSuccessActor;
    this.onFailureActor = onFailureActor;
  }


  @Override
  public void link( Target target ) {
    this.target = target;
  }


  @Override
  public void run( FlowContext context ) {

    read( context );
    try {
      while ( hasMore( context ) ) {
        DataItem item = next( context );
        // next may give null for an entry it could not load; it has logged that already.
        if ( item == null )
          continue;
        try {
          target.push( new FlowItem( item, this ), context );
          if ( onSuccessActor != null )
            onSuccessActor.act( item, context );
        } catch ( RuntimeException ex ) {
          context.getLog().log( new LogMessage( LogLevel.ERROR, new LocalizedString( "Flow", "Error while processing item $0", item ), ex ) );
          if ( onFailureActor != null )
            onFailureActor.act( item, context );
        }
      }
    } finally {
      close( context );
    }
    target.flush( context );
  }


  protected abstract void read( FlowContext context );


  protected abstract void close( FlowContext context );


  protected abstract boolean hasMore( FlowContext context );


  protected abstract DataItem next( FlowContext context );

}
