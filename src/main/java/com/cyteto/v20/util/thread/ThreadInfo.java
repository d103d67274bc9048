/*
 * Keeps a per-thread record of what each thread is working on: transaction, user, report, query,
 * script, figure, database operation and progress. Records live in a static map keyed by thread
 * id. The static start, end and count methods act on the calling thread's record, while
 * getThreadInfo, getThreadsForApplication and toString let other code read the records.
 * startTransaction resets a record, and endTransaction adds the elapsed time to the thread and
 * user totals before clearing it again. Access to the map is synchronized on the map itself, but
 * the fields of a record are read and written without locking.
 */
package com.cyteto.v20.util.thread;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.management.ThreadStopper;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.profiler.ProgressLogger;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.time.DurationUtils;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThreadInfo {

    private long threadId = -1;
    private long applicationId = -1;
    private String clientId;
    private int userId = -1;
    private String userName;
    private long transactionTimestamp = -1;
    private String reportName;
    private String reportDocumentType;
    private String reportQueryName;
    private int reportSize;
    private String reportFormat;
    private String query;
    private String script;
    private String figureId;
    private String figureParam;
    private TransactionRequest transactionRequest;
    /**
     * These totals accumulate over all transactions this record has seen; endTransaction adds to
     * them and never resets them.
     */
    private long totalTransactionTime = 0;
    private long totalTransactionCount = 0;
    private Boolean preventStopRequests;
    private String dbOperation;
    private ProgressLogger progress = null;
    private String extraMessage;


    /**
     * Entries are created on first request and stay until cleanupOldThreads removes them for
     * threads no longer listed, or until reset clears the map.
     */
    private static Map<Long,ThreadInfo> threadInfos = new HashMap();


    public static ThreadInfo getThreadInfo( long threadId ){
        ThreadInfo threadInfo = null;
        // The first request for an id creates and stores a fresh entry, so callers never get null.
        synchronized ( threadInfos ) {
            threadInfo = threadInfos.get( threadId );
        }
        if ( threadInfo==null ){
            threadInfo = new ThreadInfo();
            synchronized ( threadInfos ) {
                threadInfos.put( threadId, threadInfo );
            }
        }
        return threadInfo;
    }

    public static void cleanupOldThreads( List<Thread> allThreads ){
        Set<Long> allIds = new HashSet();
        for ( Thread thread : allThreads ){
            allIds.add( thread.getId() );
        }

        // The keys are copied under the lock and checked outside it, with the lock taken again for
        // each removal, so the map is never iterated while another thread may change it.
        Set<Long> ids = new HashSet();
        synchronized ( threadInfos ) {
            ids.addAll( threadInfos.keySet() );
        }

        int count=0;
        for ( Long id : ids ){
            if ( ! allIds.contains( id ) ){
                synchronized ( threadInfos ) {
                    threadInfos.remove( id );
                    count++;
                }
            }
        }
    }

    /**
     * Although this is an instance method, it clears the records of all threads and the per-user
     * totals in UserTransactionInfo, not just this record.
     */
    public void reset(){
        synchronized ( threadInfos ) {
            threadInfos.clear();
        }
        UserTransactionInfo.reset();
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId( String clientId ) {
        this.clientId = clientId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId( int userId ) {
        this.userId = userId;
    }

    public long getTransactionTimestamp() {
        return transactionTimestamp;
    }

    public void setTransactionTimestamp( long transactionTimestamp ) {
        this.transactionTimestamp = transactionTimestamp;
    }

    static public void startTransaction( Application application, String transactionName, long timestamp ){
        long id = Thread.currentThread().getId();
        ThreadInfo info = getThreadInfo( id );
        // This thread's id is removed from ThreadStopper, and the request and stop-prevention
        // values are cleared, so nothing from an earlier transaction carries over.
        ThreadStopper.remove( id );
        info.setTransactionRequest( null );
        info.setPreventStopRequests( null );
        info.setThreadId( id );
        info.setApplicationId( application.getId() );
        info.setClientId( application.getClientId() );
        User user = application.getUser();
        // User id and name are set only when a user is present. Otherwise they keep their previous
        // values, which endTransaction leaves at -1 and null.
        if ( user!=null ){
            info.setUserId( application.getUserId() );
            info.setUserName( user.getDescription() );
        }
        info.setTransactionTimestamp( timestamp );

        info.setReportName( null );
        info.setReportDocumentType( null );
        info.setReportQueryName( null );
        info.setReportFormat( null );
        info.setReportSize( -1 );

        info.setQuery( null );
        // Setting total and count goes through getProgress, so this creates a ProgressLogger if
        // none exists.
        info.setTotal( -1 );
        info.setCount( -1 );
    }

    static public void endTransaction( long timestamp ){
        long id = Thread.currentThread().getId();
        ThreadInfo threadInfo = getThreadInfo( id );
        ThreadStopper.remove( id );
        // Example: a transaction started at 1000 and ended at 1750 adds 750 to
        // totalTransactionTime and 1 to totalTransactionCount.
        long transactionTime = timestamp-threadInfo.transactionTimestamp;

        threadInfo.totalTransactionTime += transactionTime;
        threadInfo.totalTransactionCount ++;

        // Per-user totals are kept only when both a client id and a user id were recorded when the
        // transaction started.
        if ( threadInfo.clientId!=null && threadInfo.userId!=-1 ){
            UserTransactionInfo userInfo = UserTransactionInfo.getInfo( new UserId( threadInfo.clientId, threadInfo.userId ), threadInfo.userName, true );
            userInfo.add( 1, transactionTime );
        }

        // Script, figure, database operation and stop-prevention values are not cleared here.
        // Progress is dropped, so the next transaction starts with a new ProgressLogger.
        threadInfo.threadId = -1;
        threadInfo.applicationId = -1;
        threadInfo.clientId = null;
        threadInfo.userId = -1;
        threadInfo.userName = null;
        threadInfo.transactionTimestamp = -1;

        threadInfo.reportName = null;
        threadInfo.reportDocumentType = null;
        threadInfo.reportQueryName = null;
        threadInfo.reportSize = -1;
        threadInfo.reportFormat = null;

        threadInfo.query = null;

        threadInfo.transactionRequest = null;

        threadInfo.progress = null;
        threadInfo.extraMessage = null;
    }

    static public void startReport( Report report ){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        ReportDefinition definition = report.getDefinition();
        info.setReportName( definition.getName() );
        info.setReportDocumentType( definition.getDocumentType() );
        info.setReportQueryName( definition.getQueryName() );
        info.setReportSize( report.getDocuments().size() );
        // String concatenation turns a null output format into the text 'null', so reportFormat is
        // never null after this line and toString shows the Report block.
        info.setReportFormat( "" + report.getOutputFormat() );
    }

    static public void endReport(){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.setReportName( null );
        info.setReportDocumentType( null );
        info.setReportQueryName( null );
        // Size becomes 0 rather than -1, but toString hides the whole Report block once
        // reportFormat is null.
        info.setReportSize( 0 );
        info.setReportFormat( null );
    }

    static public void start( int total ){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.setTotal( total );
        info.setCount( 0 );
    }

    static public void start( int total, String extraMessage ){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.setTotal( total );
        info.setCount( 0 );
        // Unlike start(int), this also sets the extra message. The message stays until another
        // call replaces it, stopAndClearMessage removes it, or the transaction ends.
        info.extraMessage = extraMessage;
    }

    static public void stop(){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        // With total and count at 0, toString hides the Progress line, since that line needs both
        // values above 0.
        info.setTotal( 0 );
        info.setCount( 0 );
    }

    static public void stopAndClearMessage(){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.setTotal( 0 );
        info.setCount( 0 );
        info.extraMessage = null;
    }

    static public void setExtraMessage( String extraMessage ){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.extraMessage = extraMessage;
    }

    static public void count(){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.getProgress().step();
    }

    /**
     * The ProgressLogger is created lazily with 0 and dropped by endTransaction, so every getter
     * and setter of total and count may create one.
     */
    private ProgressLogger getProgress() {
        if ( progress==null ){
            progress = new ProgressLogger( 0 );
        }
        return progress;
    }

    static public void count( String extraMessage ){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.getProgress().step();
        info.extraMessage = extraMessage;
    }

    static public void countAndCheckForStopRequest(){
        // Progress is recorded before the stop check, so this step counts even if the check does
        // not return normally.
        count();
        ThreadUtils.checkForStopRequest();
    }

    static public void countAndCheckForStopRequest( String extraMessage ){
        count( extraMessage );
        ThreadUtils.checkForStopRequest();
    }

    static public void startQuery( Query query ){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        // The query is stored as the text from toIdql, so later changes to the Query object do not
        // show here.
        info.setQuery( query.toIdql() );
    }

    static public void endQuery(){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.setQuery( null );
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName( String reportName ) {
        this.reportName = reportName;
    }

    public String getReportDocumentType() {
        return reportDocumentType;
    }

    public void setReportDocumentType( String reportDocumentType ) {
        this.reportDocumentType = reportDocumentType;
    }

    public String getReportQueryName() {
        return reportQueryName;
    }

    public void setReportQueryName( String reportQueryName ) {
        this.reportQueryName = reportQueryName;
    }

    public int getReportSize() {
        return reportSize;
    }

    public void setReportSize( int reportSize ) {
        this.reportSize = reportSize;
    }

    public int getTotal() {
        return getProgress().getTotal();
    }

    public void setTotal( int total ) {
        getProgress().setTotal( total );
    }

    public int getCount() {
        return getProgress().getStep();
    }

    public void setCount( int count ) {
        getProgress().step( count );
    }

    public String getReportFormat() {
        return reportFormat;
    }

    public void setReportFormat( String reportFormat ) {
        this.reportFormat = reportFormat;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName( String userName ) {
        this.userName = userName;
    }

    @Override
    public String toString(){
        return toString( "\n", System.currentTimeMillis(), true );
    }

    /**
     * sep joins the lines, now is the reference time for the elapsed transaction time, and
     * showUserName decides whether the user name appears next to the client and user id.
     */
    public String toString( String sep, long now, boolean showUserName ) {
        StringList result = new StringList( sep );
        long currentTime = -1;
        // The Transaction block appears only while a transaction is running, because
        // endTransaction resets the timestamp to -1.
        if ( transactionTimestamp != -1 ){
            result.add( "Transaction" );
            // Example: now 65000 and a start at 5000 give 60000, which DurationUtils formats with
            // a seconds unit.
            currentTime = now - transactionTimestamp;
            result.add( "  Transaction time        : " + DurationUtils.format( currentTime, ChronoUnit.SECONDS) );
            if ( transactionRequest != null ){
                result.add( "  Transaction request     : " + transactionRequest );
            }
            if ( preventStopRequests != null ){
                result.add( "  Prevent stop requests   : " + preventStopRequests );
            }
            if ( progress!=null && progress.getStep()>0 && progress.getTotal()>0 ){
                result.add( "  Progress                : "+progress );
            }
        }
        // applicationId is -1 outside a transaction, which shows as No Transaction.
        if ( applicationId != -1 ){
            result.add( "Application               : " + applicationId );
            if ( showUserName ){
                // formatClientUser receives the user id as text, so it gets '-1' when no user was
                // set.
                result.add( "User Name / CLIENT_USERID : " + userName + " / " + ThreadUtils.formatClientUser( clientId, ""+userId ) );
            } else {
                result.add( "CLIENT_USERID             : " + ThreadUtils.formatClientUser( clientId, ""+userId ) );
            }
        } else {
            result.add( "No Transaction" );
        }
        if ( reportFormat != null ){
            result.add( "Report" );
            result.add( "  Name                    : " + reportName );
            result.add( "  DocumentType            : " + reportDocumentType );
            if ( reportQueryName!=null ){
                result.add( "  Query                   : " + reportQueryName );
            }
            result.add( "  Size                    : " + reportSize );
            result.add( "  Format                  : " + reportFormat );
        }

        if ( query != null ){
            result.add( "Query                     : " + query );
        }

        if ( dbOperation != null ){
            result.add( "DB Operation              : " + dbOperation );
        }

        if ( script != null ){
            result.add( "Script                    : " + script );
        }

        if ( figureId != null ){
            result.add( "Figure" );
            result.add( "  Id                      : " + figureId );
            result.add( "  Param                   : " + figureParam );
        }

        return result.toString();
    }

    public String getQuery() {
        return query;
    }

    public void setQuery( String query ) {
        this.query = query;
    }

    public TransactionRequest getTransactionRequest() {
        return transactionRequest;
    }

    public void setTransactionRequest( TransactionRequest transactionRequest ) {
        this.transactionRequest = transactionRequest;
    }

    public long getTotalTransactionTime() {
        return totalTransactionTime;
    }

    public void setTotalTransactionTime( long totalTransactionTime ) {
        this.totalTransactionTime = totalTransactionTime;
    }

    public long getTotalTransactionCount() {
        return totalTransactionCount;
    }

    public void setTotalTransactionCount( long totalTransactionCount ) {
        this.totalTransactionCount = totalTransactionCount;
    }

    public static List<ThreadInfo> getThreadsForApplication( long applicationId ) {
        // The values are copied under the lock and filtered outside it. The list holds the live
        // records rather than copies, so their fields can change after this method returns.
        List<ThreadInfo> result = new ArrayList();
        List<ThreadInfo> copy = null;
        synchronized ( threadInfos ) {
            copy = new ArrayList( threadInfos.values() );
        }
        for ( ThreadInfo threadInfo : copy ){
            if ( threadInfo.getApplicationId()==applicationId ){
                result.add( threadInfo );
            }
        }
        return result;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId( long threadId ) {
        this.threadId = threadId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId( long applicationId ) {
        this.applicationId = applicationId;
    }

    public Boolean getPreventStopRequests() {
        return preventStopRequests;
    }

    public void setPreventStopRequests( Boolean preventStopRequests ) {
        this.preventStopRequests = preventStopRequests;
    }

    static public void startScript( String scriptName ){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.setScript( scriptName );
    }

    static public void endScript(){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.setScript( null );
    }

    public String getScript() {
        return script;
    }

    public void setScript( String script ) {
        this.script = script;
    }

    static public void startFigure( FigureId figureId, FigureParam param ){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        // Concatenation with an empty string turns null arguments into 'null', so figureId is
        // never null after this call and toString shows the Figure block until endFigure runs.
        info.setFigureId( "" + figureId );
        info.setFigureParam( ""+param );
    }

    static public void endFigure(){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.setFigureId( null );
        info.setFigureParam( null );
    }

    public String getFigureId() {
        return figureId;
    }

    public void setFigureId(String figureId) {
        this.figureId = figureId;
    }

    public String getFigureParam() {
        return figureParam;
    }

    public void setFigureParam(String figureParam) {
        this.figureParam = figureParam;
    }

    /**
     * Like the other start and end pairs, this holds a single value, so nested operations
     * overwrite each other and the end call clears the value entirely.
     */
    static public void startDbOperation( String operation ){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.dbOperation = operation;
    }

    static public void endDbOperation(){
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.dbOperation = null;
    }

    static public void resetTotal( int total ) {
        // Unlike start, this does not call setCount.
        ThreadInfo info = getThreadInfo( Thread.currentThread().getId() );
        info.setTotal( total );
    }

    public String getExtraMessage() {
        return extraMessage;
    }


}
