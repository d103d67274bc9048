/*
 * Keeps one daemon thread that writes status logs until server shutdown, at an interval set by a
 * system property: heap state, periodic cache info, a thread dump, a report of tracked operations
 * and connection usage, followed by a call to LockFile.ensureExists(). As an option it frees
 * memory when the heap is nearly full by clearing the document pool and requesting garbage
 * collection. System properties are read on every pass, so changing them takes effect without
 * restarting the thread.
 */
package com.cyteto.v20.application.management;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.installation.LockFile;
import com.cyteto.v20.datastore.connections.ConnectionLog;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.EarlyLoadLog;
import com.cyteto.v20.log.LogWriter;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.lang.MemoryInfo;
import com.cyteto.v20.util.lang.MemorySize;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UsageLog {


    public static final Logger logger = BSM.getLogger( "usage" );


    public static StatusLogger statusLogger;


    /**
     * When true, ensureStatusLoggerIsRunning() does nothing, so no status thread is created or
     * replaced.
     */
    public static boolean THREAD_DISABLED = false;


    public static void ensureStatusLoggerIsRunning() {

        if ( THREAD_DISABLED ) {
            // thread was explicitly disabled
            return;
        }

        // A thread that has ended is replaced by a new one, and the replacement writes the start
        // marker again because that flag belongs to each instance.
        if ( statusLogger == null || ! statusLogger.isAlive() ) {

            statusLogger = new StatusLogger();
            statusLogger.start();

        }

    }


    static class StatusLogger extends Thread {


        private boolean systemStarted = true;

        private int counter = 0;

        private ConnectionLog connectionLog;


        StatusLogger() {

            connectionLog = ConnectionLog.getInstance();

            setDaemon( true );

            setName( "bsm.threadlogger" );

        }


        @Override
        public void run() {

            // Only the server shutdown flag ends the loop; an interrupt during sleep is logged and
            // the loop continues.
            while ( ! Server.isShutDown() ) {

                logMemory();
                logOperations();
                connectionLog.logUsage();

                LockFile.ensureExists();

                sleep();

            }

        }


        private void logOperations() {

            logger.fatal( "-------------------------------------------------------" );
            logger.fatal( "Operations:\n" + UsageTracker.getInstance().createReport() );
            logger.fatal( "-------------------------------------------------------" );

        }


        private void logMemory() {

            try {

                Logger memoryLog = BSM.getLogger( "memory" );

                if ( systemStarted ) {
                    memoryLog.fatal( "---------- System started" );
                    systemStarted = false;
                }


                memoryLog.fatal( Server.getMemoryInfo().toString() );

                // The counter starts at 0, so cache info is logged on the first pass and then on
                // every tenth; at the 60-second default that is every ten minutes.
                if ( counter % 10 == 0 ) {
                    Server.getCacheInfo( new PrintWriter( new LogWriter( memoryLog ) ) );
                }


                StringWriter lout = new StringWriter();


                Logger threadLog = BSM.getLogger( "thread" );
                LogWriter logWriter = new LogWriter( threadLog );
                boolean showUserNames = true;
                try {
                    // If the property cannot be parsed, a warning is logged and user names stay
                    // shown.
                    showUserNames = Value.toBoolean(
                        System.getProperty( "bsm.logging.logger.thread.userNames", "true" ));
                } catch ( Exception ex ) {
                    BsmLogger.logger.warn( ex.getMessage(), ex );
                }
                ThreadUtils.dumpstack( new PrintWriter( logWriter ), false, false, showUserNames );
                logWriter.flush();
                threadLog.fatal( "\n\n" );
                threadLog.fatal( "=======================================================================" );
                threadLog.fatal( "\n\n" );
                threadLog.fatal( lout.toString() );


                boolean checkMemoryLow =
                    Value.toBoolean(
                        System.getProperty(
                            "bsm.status.gc.perform_if_low", "false" ) );

                // Off by default, since the property defaults to "false".
                if ( checkMemoryLow ) {

                    checkMemoryLow( memoryLog );

                }


                // log earlyload

                EarlyLoadLog.getInstance().createReport( BsmLogger.earlyload );


            } catch ( Throwable ex ) {
                // Catching Throwable keeps one failed step from ending the thread, and the counter
                // below still advances.
                BsmLogger.log( ex );
            }


            counter++;

        }


        /**
         * Performs various actions if memory is low
         */
        private void checkMemoryLow( Logger logger ) {
            
            // Defaults to 95; the branch runs when the used percentage is at or above it, e.g.
            // 95.0% used with the limit at 95.
            int limitPercent =
                Value.toInt(
                    System.getProperty(
                        "bsm.status.gc.memory_full_limit_percent", "95" ) );

            MemoryInfo memoryInfo = Server.getMemoryInfo();
            if ( memoryInfo.getPercentUsed() >= limitPercent ) {
                
                logger.fatal( "  Memory is low (" + ( (int) memoryInfo.getPercentUsed() ) + "% used)." );
                
                // clear document pool

                boolean clearDocumentPool =
                    Value.toBoolean(
                        System.getProperty(
                            "bsm.status.gc.clear_document_pool", "true" ) );

                // The pool is cleared by default, since the property defaults to "true".
                if ( clearDocumentPool ) {
                    logger.fatal( "    Will clear document pool." );
                    Server.getServer().getDocumentPool().clear();
                }


                // do some gc calls

                int numberOfGcCalls =
                    Value.toInt(
                        System.getProperty(
                            "bsm.status.gc.calls", "3" ) );

                logger.fatal( "    Will perform Garbage Collection " + numberOfGcCalls + " times." );
                for ( int i = 0; i < numberOfGcCalls; i++ ) {
                    System.gc();
                }

                // The freed amount is the bytes used before the collection calls minus the bytes
                // used now, so it is negative if allocation outpaced collection.
                MemorySize usedNew = new MemoryInfo( 0 ).getUsed();

                long freedMemory =
                    memoryInfo.getUsed().getBytes() -
                        usedNew.getBytes();

                logger.fatal( "    Freed memory: " + new MemorySize( freedMemory ).toString() );

                // log again

                logger.fatal( Server.getMemoryInfo().toString() );

            }
            
        }


        private void sleep() {

            int sleeptime = 60;

            try {
                sleeptime =
                    Value.toInt( System.getProperty( "bsm.status.log_every_seconds", "60" ) );
            } catch ( Exception ex ) {
                // keep default sleeptime
            }

            // Values below one, such as 0 or -5, become one second, and an unparsable value keeps
            // 60.
            if ( sleeptime < 1 ) {
                // min sleep time one second
                sleeptime = 1;
            }


            try {
                Thread.sleep( sleeptime * 1000 );
            } catch ( InterruptedException ex ) {
                BsmLogger.log( ex );
            }


        }


    }


}
