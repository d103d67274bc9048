/*
 * All the work happens inside the constructor, which reads its settings from system properties,
 * lowers the calling thread's priority, deactivates the Consolidator and runs recalculate,
 * restoring both in finally. recalculate chooses the clients and calls recalculateClient for each
 * one. Sequentially, recalculateClient checks documents one at a time in per-document
 * transactions. In parallel mode it passes every document to DocumentIterator, which submits
 * RecalculateFiguresTask jobs to a static executor and supplies them with applications from a
 * static keyed pool. In that mode the constructor can return while submitted tasks are still
 * running.
 */
package com.cyteto.v20.figures.service;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.load.LoadManager;
import com.cyteto.v20.consolidator2.Consolidator;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FiguresConfig;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.log4j.Logger;

/**
 * Recalculates the figures of the documents of all clients, either sequentially
 * or in parallel threads, depending on the system properties.
 */
public class RecalculateFiguresAction implements ServerComponent, InstantiatingComponent {

  /**
   * Created lazily by getExecutor and shared by every later run; the thread count of the first
   * call fixes its size.
   */
  private static Executor executor;
  /**
   * Created lazily by getApplicationPool and shared by all tasks; it holds one group of
   * Application instances per client id.
   */
  private static GenericKeyedObjectPool<String,Application> pool;

  public RecalculateFiguresAction(
    ClientManager clientManager,
    FiguresConfig figuresConfig ) {

    // Saved so that the finally block can restore it after the priority may have been lowered.
    int priority = Thread.currentThread().getPriority();

    // Enabled by default, because the fallback value is "1".
    if ( Value.toBoolean( System.getProperty(
      "bsm.loadManager.recalculateFiguresAction.minPrio.active" , "1" )) ) {

      Thread.currentThread().setPriority( Thread.MIN_PRIORITY );

    }

    FigureAgeDefinition maxAge = new FigureAgeDefinition( figuresConfig.getRecalculateIfOlder() );
    boolean recalculateReport = Value.toBoolean( System.getProperty(
      "bsm.figures.recalculate.report", "0" ) );
    boolean parallelCalculation = Value.toBoolean( System.getProperty(
      "bsm.figures.parallel.threads.active", "0" ) );

    boolean logFigureInfo = Value.toBoolean( System.getProperty(
      "bsm.figures.parallel.threads.logFigureInfo", "0" ) );

    // A comma-separated list; names are trimmed and empty entries are dropped, so "a, ,b" yields
    // [a, b].
    String datastores = System.getProperty( "bsm.figures.priority.datastores" );
    List<String> highPrioDatastores = new ArrayList<>();
    if ( datastores != null ) {
      String[] names = datastores.split( "," );
      for ( String name : names ) {
        name = name.trim();
        if ( name.length() > 0 ) {
          highPrioDatastores.add( name );
        }
      }
    }

    String templates = System.getProperty( "bsm.figures.priority.templates" );
    List<String> highPrioTemplates = new ArrayList<>();
    if ( templates != null ) {
      String[] names = templates.split( "," );
      for ( String name : names ) {
        name = name.trim();
        if ( name.length() > 0 ) {
          highPrioTemplates.add( name );
        }
      }
    }

    // Load-based throttling applies only in sequential mode, and only when both load manager
    // properties are enabled (both default to "1").
    boolean sleep = (!parallelCalculation) && Value.toBoolean( System.getProperty(
      "bsm.loadManager.active" , "1" )) && Value.toBoolean( System.getProperty(
      "bsm.loadManager.recalculateFiguresAction.sleep.active" , "1" ));

    // 0 or a negative value falls back to the processor count; the second check still guarantees
    // at least one thread.
    int threads = Value.toInt( System.getProperty( "bsm.figures.parallel.threads.amount", "0" ) );
    if ( threads < 1 ) {
      threads = Runtime.getRuntime().availableProcessors();
    }
    if ( threads < 1 ) {
      threads = 1;
    }

    // the configured age is replaced by the emergency setting
    if ( EmergencyFlags.useCacheInFiguresDaemon ) {
      // Both branches replace the configured age, so the value read from figuresConfig is never
      // passed on.
      maxAge = new FigureAgeDefinition( FigureAgeMode.CALCULATION );
    } else {
      maxAge = new FigureAgeDefinition( 0.0 );
    }

    // The Consolidator stays inactive for the whole run, and finally switches it back on even when
    // recalculate throws.
    Consolidator.setActive( false );

    try {

      recalculate(
        maxAge,
        clientManager,
        sleep,
        parallelCalculation,
        logFigureInfo,
        threads,
        recalculateReport,
        highPrioDatastores,
        highPrioTemplates );

    } finally {

      Thread.currentThread().setPriority( priority );
      Consolidator.setActive( true );

    }

  }

  /**
   * static synchronized locks on the class, so runs started from separate instances never overlap
   * in this method; in parallel mode, though, only the submission of tasks is serialized.
   */
  private static synchronized void recalculate(
    FigureAgeDefinition maxAge,
    ClientManager clientManager,
    boolean sleep,
    boolean parallelCalculation,
    boolean logFigureInfo,
    int threads,
    boolean recalculateReport,
    List<String> highPrioDatastores,
    List<String> highPrioTemplates ) {

    Logger logger = Logger.getLogger( "usage" );
    // Mutable Value holders let recalculateClient add to shared totals across clients; only the
    // sequential path increments them.
    Value recalculations = new Value( 0 );
    Value checks = new Value( 0 );

    logger.info( "starting figure recalculation" );

    boolean multiClientEnabled = clientManager.getMultiClientEnabled();

    logger.info( "multi client " + ( (multiClientEnabled) ? "enabled" : "disabled" ) );

    if ( multiClientEnabled ) {

      Collection<Client> clients = clientManager.getClients();

      logger.info( "number of clients: " + clients.size() );

      // Multi-client mode with an empty client list falls back to a single run as client "0", the
      // same id the single-client branch uses.
      if ( clients.size() == 0 ) {

        recalculateClient(
          "0",
          "Basis",
          logger,
          maxAge,
          checks,
          recalculations,
          sleep,
          parallelCalculation,
          logFigureInfo,
          threads,
          recalculateReport,
          highPrioDatastores,
          highPrioTemplates );

      } else {

        for ( Client client : clients ) {

          // A null list means the client's figure datastores are ready; any other list means the
          // client is skipped and the listed names are logged.
          List<String> datastores = client.figureDatastoresInitialized();
          if ( datastores == null ) {

            recalculateClient(
              client.getId(),
              client.getDescription(),
              logger,
              maxAge,
              checks,
              recalculations,
              sleep,
              parallelCalculation,
              logFigureInfo,
              threads,
              recalculateReport,
              highPrioDatastores,
              highPrioTemplates );

          } else {

            StringList list = new StringList( ", " );
            list.addAll( datastores );

            logger.info(
              "could not start figure recalculation for client: " +
              client.getId() + " " + client.getDescription() );
            logger.info(
              "uninitialized datastores: " + list.toString() );

          }

        }

      }

    } else {

      recalculateClient(
        "0",
        "Default",
        logger,
        maxAge,
        checks,
        recalculations,
        sleep,
        parallelCalculation,
        logFigureInfo,
        threads,
        recalculateReport,
        highPrioDatastores,
        highPrioTemplates );

    }

    // The totals are logged only sequentially, because in parallel mode the counters stay at zero
    // and tasks may still be running.
    if ( !parallelCalculation ) {
      logger.info( "number of checked documents: " + checks );
      logger.info( "number of recalculated documents: " + recalculations );
      logger.info( "finished figure recalculation" );
    }

  }

  /**
   * Uses one Application per client for the whole traversal. Every shutdown check returns
   * immediately, which skips the final request log and the closing endTransaction.
   */
  private static void recalculateClient(
    String clientId,
    String clientDescription,
    Logger logger,
    FigureAgeDefinition maxAge,
    Value checks,
    Value recalculations,
    boolean sleep,
    boolean parallelCalculation,
    boolean logFigureInfo,
    int threads,
    boolean recalculateReport,
    List<String> highPrioDatastores,
    List<String> highPrioTemplates ) {

    logger.info( "starting client " + clientId + " " + clientDescription );

    Application application = new ComponentApplication( clientId );

    application.startTransaction( "Recalculate Figures Daemon" );

    RecalculationTotalRequest totalRequest = new RecalculationTotalRequest();

    // Copied into a new list because it is sorted in place; List.sort is stable, so datastores
    // outside the priority list keep their original relative order.
    List<Datastore> datastores = new ArrayList<>( application.getDatastores().getAll() );
    if ( highPrioDatastores.size() > 0) {
      datastores.sort( new DatastoreComparator( highPrioDatastores ) );
    }

    int datastoreCount = datastores.size();
    int datastoreIndex = 0;
    for ( Datastore datastore : datastores ) {

      String datastoreMessage =
        "figure recalculation for datastore '" +
        (datastoreIndex + 1) +
        "/" +
        datastoreCount +
        " " +
        datastore.getName() + "'";
      datastoreIndex++;

      if ( Server.isShutDown() ) {
        logger.info( "server is shutting down" );
        return;
      }

      List<DocumentTemplate> templates =
        new ArrayList<>( Templates.getTemplates( application, datastore.getName() ) );

      if ( highPrioTemplates.size() > 0) {
        templates.sort( new TemplateComparator( highPrioTemplates ) );
      }

      int templateCount = templates.size();
      int templateIndex = 0;
      for ( DocumentTemplate template : templates ) {

        if ( Server.isShutDown() ) {
          logger.info( "server is shutting down" );
          return;
        }

        String templateMessage =
          "figure recalculation for template '" +
          ( templateIndex + 1 ) +
          "/" +
          templateCount +
          " " +
          template.getType() + "'";
        templateIndex++;

        // Templates without view figures are skipped entirely, so none of their documents is
        // queried.
        if ( template.hasViewFigures() ) {

          if ( parallelCalculation ) {

            // Collects the figure fields of this template, the task count and the profiling for
            // all documents handed out by the query.
            RecalculationRequest templateRequest = new RecalculationRequest(
              template.getType(), 1000 );

            Set<String> figures = template.getFigureFields( false, true, recalculateReport );
            templateRequest.addFigures( figures );

            Query query = Query.create( false, template.getType() );
            // Each document the query delivers becomes one task submitted to the executor, so this
            // call returns after submission, not after the calculations finish.
            datastore.query(
              query,
              new DocumentIterator( threads, maxAge, templateRequest, totalRequest ) );

            // Logged as soon as submission ends, while submitted tasks may still be executing.
            templateRequest.log();

          } else {

            Query query = Query.create( false, template.getType() );
            // Unlike the parallel path, this loads the whole result collection before the loop
            // begins.
            CollectionDocument documents = application.perform( query, datastore );

            int documentCount = documents.getDocumentCount();
            int documentIndex = 0;

            for ( Document document : documents ) {

              // Each document gets its own transaction; the transaction from startTransaction
              // above is closed before the first document.
              application.endTransaction();
              application.startTransaction();

              try {

                boolean recalculate = false;

                checks.setValue( checks.intValue() + 1 );

                if ( Server.isShutDown() ) {
                  logger.info( "server is shutting down" );
                  return;
                }

                // For example an average load of 0.4 gives load 40 and a sleep of 200 ms; a load
                // under 0.01 truncates to 0 and does not sleep.
                if ( sleep ) {
                  int load = (int)( 100 * LoadManager.instance.getAverageLoad() );
                  if ( load > 0 ) {
                    Thread.sleep( load * 5 );
                  }
                }
                // The first call passes false as its last flag; a false result marks the document
                // for the second call below, which passes true.
                if ( !document.recalculateFigures( maxAge, false, false ) ) {
                  recalculate = true;
                }

                if ( recalculate ) {

                  // The datastore and template headers are logged lazily, and only once each, when
                  // the first document in them needs recalculation; after that the messages are
                  // set to null.
                  if ( datastoreMessage != null ) {
                    logger.info ( datastoreMessage );
                    datastoreMessage = null;
                  }

                  if ( templateMessage != null ) {
                    logger.info ( templateMessage );
                    templateMessage = null;
                  }

                  if ( Server.isShutDown() ) {
                    logger.info( "server is shutting down" );
                    return;
                  }

                  if ( sleep ) {
                    int load = (int)( 100 * LoadManager.instance.getAverageLoad() );
                    if ( load > 0 ) {
                      Thread.sleep( load * 5 );
                    }
                  }
                  document.recalculateFigures( maxAge, false, true );
                  logger.info(
                    "figure recalculation for document " +
                    (documentIndex + 1) +
                    "/" +
                    documentCount +
                    " '" + document + "'" );
                  recalculations.setValue( recalculations.intValue() + 1 );

                }

                // This counter is skipped when the try block throws, so later log lines number
                // documents by successful passes, not by position.
                documentIndex++;

              } catch ( Throwable ex ) {
                // Any Throwable, including an interrupted sleep, is logged and the loop moves on
                // to the next document.
                BsmLogger.logger.fatal(
                  "Error while recalculating figures for document '" + document + "'",
                  ex );
              }

            }

          }

        }

      }

    }

    totalRequest.log();

    application.endTransaction();

    if ( !parallelCalculation ) {
      logger.info( "finished client " + clientId + " " + clientDescription );
    }

  }

  /**
   * The component holds no reloadable state, so reload does nothing.
   */
  @Override
  public void reload() {

  }

  /**
   * Because the sizes are equal and the queue is unbounded, the pool runs a fixed number of
   * threads and queues every further task instead of rejecting it.
   */
  private static Executor getExecutor( int threads ) {

    if ( executor == null ) {

      int corePoolSize = threads;
      int maximumPoolSize = threads;
      long keepAliveTime = 60;
      TimeUnit unit = TimeUnit.SECONDS;
      BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<>();

      executor = new ThreadPoolExecutor(
        corePoolSize,
        maximumPoolSize,
        keepAliveTime,
        unit,
        workQueue );

    }

    return executor;

  }

  /**
   * The factory builds a ComponentApplication for a client id on demand; its other lifecycle hooks
   * do nothing and validation always passes, so pooled instances are reused as they are. The
   * pool's default limits apply.
   */
  private static GenericKeyedObjectPool<String,Application> getApplicationPool() {

    if ( pool == null ) {

      KeyedPoolableObjectFactory<String, Application> factory =
        new KeyedPoolableObjectFactory<String, Application>() {
  
        @Override
        public void activateObject( String client, Application application )
          throws Exception {
        }
  
        @Override
        public void destroyObject( String client, Application application )
          throws Exception {
        }
  
        @Override
        public Application makeObject( String client ) throws Exception {
          return new ComponentApplication( client );
        }
  
        @Override
        public void passivateObject( String client, Application application )
          throws Exception {
        }
  
        @Override
        public boolean validateObject( String client, Application application ) {
          return true;
        }
  
      };

      pool = new GenericKeyedObjectPool<>( factory );

    }

    return pool;

  }

  /**
   * Bridges the datastore query to the executor: each delivered document becomes one
   * RecalculateFiguresTask that shares the same template and total requests.
   */
  private static class DocumentIterator implements QueryIterator {

    private int threads;
    private FigureAgeDefinition maxAge;
    private RecalculationRequest templateRequest;
    private RecalculationTotalRequest totalRequest;

    public DocumentIterator(
      int threads,
      FigureAgeDefinition maxAge,
      RecalculationRequest templateRequest,
      RecalculationTotalRequest totalRequest ) {

      this.threads = threads;
      this.maxAge = maxAge;
      this.templateRequest = templateRequest;
      this.totalRequest = totalRequest;

    }

    @Override
    public boolean iterate( Document document, boolean useAccessControl ) {

      // Once shutdown has begun, iterate submits no more tasks and reports false.
      if ( Server.isShutDown() ) {
        return false;
      }


      // Tasks are counted on both requests before submission, so a task can never finish before it
      // has been counted.
      int figureCount = templateRequest.getFigureCount();
      templateRequest.countTasks( figureCount );
      totalRequest.countTasks( figureCount );

      // The task receives only a link and loads its own document through a pooled application for
      // the document's client, not the instance this query delivered.
      DocumentLink link = document.createDocumentLink().unlink();
      RecalculateFiguresTask task = new RecalculateFiguresTask(
        getApplicationPool(), document.getClientId(), link, maxAge, templateRequest, totalRequest );
      getExecutor( threads ).execute( task );

      return true;

    }

  }

  /**
   * Orders datastores named in the priority list by their position in it and puts all other
   * datastores after them; those compare as equal, so the stable sort keeps their order. With
   * priorities [b, a], the order becomes b, a, then the rest.
   */
  private static class DatastoreComparator implements Comparator<Datastore>{

    private List<String> highPrioDatastores = new ArrayList<String>();

    public DatastoreComparator( List<String> highPrioDatastores ) {
      this.highPrioDatastores = highPrioDatastores;
    }

    @Override
    public int compare( Datastore o1, Datastore o2 ) {

      if ( o1 != null && o2 != null ) {

        int i1 = highPrioDatastores.indexOf( o1.getName() );
        int i2 = highPrioDatastores.indexOf( o2.getName() );

        if ( i1 == -1 && i2 == -1 ) {
          return 0;
        }

        if ( i1 == -1 ) {
          return 1;
        }

        if ( i2 == -1 ) {
          return -1;
        }

        // The indices are small non-negative list positions, so the subtraction cannot overflow.
        return i1 - i2;

      }

      return 0;
    }

  }

  /**
   * Works like DatastoreComparator, but matches template types instead of datastore names.
   */
  private static class TemplateComparator implements Comparator<DocumentTemplate>{

    private List<String> highPrioTemplates = new ArrayList<String>();

    public TemplateComparator( List<String> highPrioTemplates ) {
      this.highPrioTemplates = highPrioTemplates;
    }

    @Override
    public int compare( DocumentTemplate o1, DocumentTemplate o2 ) {

      if ( o1 != null && o2 != null ) {

        int i1 = highPrioTemplates.indexOf( o1.getType() );
        int i2 = highPrioTemplates.indexOf( o2.getType() );

        if ( i1 == -1 && i2 == -1 ) {
          return 0;
        }

        if ( i1 == -1 ) {
          return 1;
        }

        if ( i2 == -1 ) {
          return -1;
        }

        return i1 - i2;

      }

      return 0;
    }

  }

}
