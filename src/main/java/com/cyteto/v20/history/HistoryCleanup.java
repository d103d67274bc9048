/*
 * Deletes history entries of documents on a single background thread: deleteHistory queues a
 * request holding a client id and document link, and run moves queued requests into current and
 * queries the History datastore, passing each hit to iterate. With filterHistoryCleanupQueries
 * set, one query per request limited to that document and client is run and every hit deleted;
 * otherwise one query over all Entry documents of all clients runs and iterate matches each hit
 * against every current request. getInstance creates and starts the thread on first call.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.impl.AllClients;

import java.util.ArrayList;
import java.util.List;

public class HistoryCleanup
extends Thread implements QueryIterator
{
  private static HistoryCleanup instance;

  private Datastore datastore;
  
  /**
   * Requests from callers; all access is synchronized on this list, which is also the wait/notify
   * monitor.
   */
  private static List<CleanupRequest> queue = new ArrayList<CleanupRequest> ();
  /**
   * Batch being processed by the worker thread; iterate reads it while a query runs.
   */
  private static List<CleanupRequest> current = new ArrayList<CleanupRequest> ();
  
  private static boolean active = true;
  
  private HistoryCleanup (String id)
  {
    Application app = new ComponentApplication ("0");
    datastore = app.getDatastore ("History");
    
    setName (id + "." + app);
  }
  
  public static boolean getActive ()
  {
    // Both the flag and the system property, which defaults to "1", must allow cleanup; any other
    // property value turns it off.
    return active
      && System.getProperty ("bsm.separate.history.cleanup.active", "1").equals ("1");
  }
  
  public static void setActive (boolean a)
  {
    active = a;
  }
  
  public static HistoryCleanup getInstance ()
  {
    if (instance == null)
    {
      instance = new HistoryCleanup ("HistoryCleanup");
      // Started on first access, so the thread begins waiting for requests as soon as the instance
      // exists.
      instance.start ();
    }
    return instance;
  }
  
  public void run ()
  {    
    // Query over Entry documents of all clients, built once and reused for each unfiltered batch.
    Query q = Query.create (false, "Entry");
    q.setClientAccess (AllClients.ALL_CLIENTS);
    SQLDatastore.earlyLoad (q, "Document");
    
    while (true)
    {
      try
      {
        synchronized (queue)
        {
          // Waits only when empty, so requests queued while a batch ran are taken at once; a wake
          // with nothing queued moves an empty list and loops.
          if (queue.isEmpty ())
          {
            try
            {
              queue.wait ();        
            }
            catch (InterruptedException inter) {}
          }
          // Requests are moved out under the lock so callers can keep queuing while datastore work
          // runs unlocked.
          current.addAll (queue);
          queue.clear ();
        }
        if (!current.isEmpty ())
        {
          if (EmergencyFlags.filterHistoryCleanupQueries)
          {
            for (CleanupRequest cleanupReq : current)
            {
              Query cleanupQuery = Query.create (false, "Entry");
              cleanupQuery.add (
                  Query.exp ("Document", "=", new Value (cleanupReq.getDocumentLink ())));
              cleanupQuery.setClientId (cleanupReq.getClientId ());
              datastore.query (cleanupQuery, this);
            }
          }
          else
          {
            datastore.query (q, this);
          }
          // Cleared only after the queries finish because iterate reads current for each hit; if a
          // query throws, current keeps its requests and they join the next batch.
          current.clear ();
        }
      }
      catch (Throwable t)
      {
        // Any error is logged and the loop goes on, so the thread never ends.
        BsmLogger.logger.fatal ("Error in HistoryCleanup", t);
      }
    }
  }
  
  public boolean iterate (Document d, boolean fine)
  {
    if (EmergencyFlags.filterHistoryCleanupQueries)
    {
      try
      {
        // In filtered mode each hit already matches one request's document and client, so it is
        // deleted without further checks.
        datastore.delete (d, "Shredder");
      }
      catch (Exception ex)
      {
        BsmLogger.logger.fatal ("Error while deleting history", ex);
      }
    }
    else
    {
      DocumentLink dl = d.documentLinkValue ("Document");
      for (CleanupRequest cleanReq : current)
      {
        // An entry without a Document link is deleted outright; otherwise both the client id and
        // the document link must equal those of a request.
        if ((dl == null) || (d.getClientId ().equals (cleanReq.getClientId ()) &&
            dl.equals (cleanReq.getDocumentLink ())))
        {
          try
          {
            datastore.delete (d, "Shredder");
          }
          catch (Exception ex)
          {
            BsmLogger.logger.fatal ("Error while deleting history", ex);
          }
        }
      }
    }
    // Returning true keeps the iteration going over all results.
    return true;
  }

  public void deleteHistory (String clientId, DocumentLink documentLink)
  {
    if (documentLink != null)
    {
      // Requests hold the link in the form unlink returns, which iterate compares with the entry's
      // Document link; a null link is queued as is.
      documentLink = documentLink.unlink ();
    }
    synchronized (queue)
    {
      queue.add (new CleanupRequest (clientId, documentLink));
      // Wakes the worker if it is waiting on an empty queue.
      queue.notifyAll ();
    }
  }
}
