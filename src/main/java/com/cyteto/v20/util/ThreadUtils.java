/*
 * Collects and prints diagnostic information about the JVM's threads, and lets transactions
 * running on them be stopped cooperatively and report progress. Each thread is classified as
 * foreground, background or other by searching its stack text for known servlet class names and
 * the com.cyteto. package. fullDump groups threads by that type, marks the deadlocked ones
 * reported by the ThreadMXBean, and appends a per-user transaction table built from ThreadInfo and
 * UserTransactionInfo. dumpstack wraps that dump with process, server and OS details, as plain
 * text or HTML. Stop handling goes through each thread's ThreadInfo: sendStopResuest sets a stop
 * request on an application's threads, and the running code sees it through hasStopRequest or
 * checkForStopRequest unless it has called preventStopRequests.
 */
package com.cyteto.v20.util;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.AjaxServlet;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.management.ThreadStopper;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.gui.cgi.Servlet;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.util.os.OsUtils;
import com.cyteto.v20.util.thread.ThreadInfo;
import com.cyteto.v20.util.thread.ThreadType;
import com.cyteto.v20.util.thread.TransactionRequest;
import com.cyteto.v20.util.thread.TransactionStoppedException;
import com.cyteto.v20.util.thread.UserTransactionInfo;
import com.cyteto.v20.util.time.DurationUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class ThreadUtils {

    /**
     * Shared by all static helpers here; the niceTrace variants log at fatal level.
     */
    private static Logger logger = Logger.getLogger("bsm");

    
    public static void niceTrace(Throwable ex) {
        
        logger.fatal(getNiceTrace(ex));
        
    }
    
    
    
    public static void niceTrace() {
        
        logger.fatal(getNiceTrace());
        
    }



    
    public static String getNiceTrace() {

        // Thread.dumpStack writes only to System.err, so the stream is swapped for a buffer, the
        // dump is taken, and the original is put back so later error output reaches the console
        // again.
        PrintStream err = System.err;
        ByteArrayOutputStream orig = new ByteArrayOutputStream();
        System.setErr(new PrintStream(orig));
        
        Thread.dumpStack();
        
        System.setErr(err);
        
        // The first line of the captured text is the header that dumpStack writes, and format sets
        // it apart from the frame lines below it.
        return format(orig.toString(), "\n");
    }

    

    public static String getNiceTrace(Throwable ex) {

        ByteArrayOutputStream orig = new ByteArrayOutputStream();
        ex.printStackTrace(new PrintStream(orig));
        
        return format(orig.toString(), "\n");
    }

    
    
    /**
     * HTML is escaped before format adds the separators, so a token such as an HTML line break
     * survives unescaped while markup inside exception messages is neutralised.
     */
    public static String getNiceTrace(Throwable ex, String lineBreakToken) {

        ByteArrayOutputStream orig = new ByteArrayOutputStream();
        ex.printStackTrace(new PrintStream(orig));
        
        // eventuelle html tags gleich entschärfen
        return format(HtmlUtils.escapeXss(orig.toString()), lineBreakToken);
    }

    
    
    /**
     * Wraps the trace in dashed rule lines and puts a blank line after its first line. With input
     * "E\n\tat A" and "\n" the result is "\n----\nE\n\n\tat A\n----\n". StringTokenizer skips
     * empty lines, and empty input yields only the closing rule.
     */
    private static String format(String a_result, String lineBreakToken) {
        StringBuffer result = new StringBuffer();
        StringTokenizer lines = new StringTokenizer(a_result, "\n");
        while (lines.hasMoreTokens()) {
            if (result.length()==0) {
                result.append(lineBreakToken+"--------------------------------------------------------------------------------"+lineBreakToken);
                result.append(lines.nextToken()+lineBreakToken);
                result.append(lineBreakToken);
                continue;
            }
            String line = lines.nextToken();
            result.append(line);
            result.append(lineBreakToken);
        }
        result.append("--------------------------------------------------------------------------------"+lineBreakToken);
        return result.toString();
    }
    
    
    /**
     * Walks up from the parent of the current thread's group to the group that has no parent, so
     * getAllThreads can enumerate every thread in the JVM.
     */
    public ThreadGroup getTopThreadGroup() {
        ThreadGroup parent = Thread.currentThread().getThreadGroup().getParent();
        while (parent.getParent() != null) {
            parent = parent.getParent();
        }
        return parent;
    }


    public static void fullDump(boolean showUserNames) {
        fullDump(System.out, false, showUserNames);
    }


    public static void fullDump(boolean foregroundOnly, boolean showUserNames) {
        fullDump(System.out, foregroundOnly, showUserNames);
    }

    
    /**
     * The OutputStream overloads wrap the stream in an OutputStreamWriter and always produce plain
     * text (html is false).
     */
    public static void fullDump(OutputStream out, boolean showUserNames) {
        fullDump(new OutputStreamWriter(out), false, false, showUserNames);
    }


    public static void fullDump(OutputStream out, boolean foregroundOnly, boolean showUserNames) {
        fullDump(new OutputStreamWriter(out), foregroundOnly, false, showUserNames);
    }


    public static void fullDump(Writer writer, boolean showUserNames) {
        fullDump(writer, false, false, showUserNames);
    }


    /**
     * Writes the deadlock count, then the foreground threads, then (unless foregroundOnly) the
     * background and other threads, and finally the user transaction table, all to the same
     * PrintWriter.
     */
    public static void fullDump(Writer writer, boolean foregroundOnly, boolean html, boolean showUserNames) {

        PrintWriter out = J.printWriter(writer);

        
        // Deadlocks are read before the stack snapshot, so the deadlock marker reflects an earlier
        // moment than the traces printed below.
        Set<Long> deadlocks = getDeadlocks();
        out.println(deadlocks.size() + " deadlocked threads");

        out.println("\n");
        
        List<Thread> allThreads = new ArrayList<Thread>();

        
        List<Entry<Thread, StackTraceElement[]>> foreground = new ArrayList<Entry<Thread, StackTraceElement[]>>();
        List<Entry<Thread, StackTraceElement[]>> background = new ArrayList<Entry<Thread, StackTraceElement[]>>();
        List<Entry<Thread, StackTraceElement[]>> other = new ArrayList<Entry<Thread, StackTraceElement[]>>();


        // One snapshot of every live thread and its stack; these dumped traces can differ from the
        // fresh traces that getThreadType reads for classification.
        Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();

        for (Entry<Thread, StackTraceElement[]> entry: all.entrySet()) {
            Thread thread = entry.getKey();
            ThreadType threadType = getThreadType(thread);
            if (threadType == ThreadType.Foreground) {
                foreground.add(entry);
            }
            else if (threadType == ThreadType.Background) {
                background.add(entry);
            }
            else {
                other.add(entry);
            }
            // Every thread is collected regardless of type, because the transaction table and the
            // ThreadInfo cleanup need the full set even when only foreground threads are printed.
            allThreads.add(thread);
        }

        dump("Foreground", out, foreground, deadlocks, showUserNames);
        if (!foregroundOnly) {
            dump("Background", out, background, deadlocks, showUserNames);
            dump("Other", out, other, deadlocks, showUserNames);
        }
        
        dumpUserTransactions(out, allThreads, html, showUserNames);
        
        
        // Cleanup of stale ThreadInfo entries happens only on dumps that show user names.
        if (showUserNames) {
            ThreadInfo.cleanupOldThreads(allThreads);
        }
    }


    /**
     * For each user known to UserTransactionInfo, in the order of getDumpByTime, scans all threads
     * for those whose ThreadInfo matches the user's client id and numeric id. It lists their ids
     * and adds running transactions to the recorded totals.
     */
    private static void dumpUserTransactions(PrintWriter out, List<Thread> allThreads, boolean html, boolean showUserNames) {

        // In HTML mode the section gets the "users" anchor that the page header links to.
        if (html) {
            out.println("<hr>");
            out.println("<a name=\"users\">");
            out.println("<a href=\"#top\">[top]</a>");
            out.println("");
        }
        else {
            out.println(".......................................................................");
        }
        out.println("User transactions");
        out.println();

        // One reference time for all users, so running transaction times are comparable within a
        // dump.
        long now = System.currentTimeMillis();


        UserTransactionTable table = new UserTransactionTable(showUserNames);
        int index = 1;

        for (UserTransactionInfo info: UserTransactionInfo.getDumpByTime()) {
            int transactionCount = 0;
            long transactionTime = 0;
            StringList runningThreads = new StringList(", ");
            for (Thread t: allThreads) {
                ThreadInfo threadInfo = ThreadInfo.getThreadInfo(t.getId());
                if (!J.equal(threadInfo.getClientId(), info.getUserId().getClientId())) continue;
                if (threadInfo.getUserId() != info.getUserId().getId().intValue()) continue;
                runningThreads.add(formatThreadId(t.getId()));
                // A timestamp of -1 is skipped, so only threads with a recorded transaction start
                // add to the count and elapsed time.
                if (threadInfo.getTransactionTimestamp()!=-1) {
                    transactionCount ++;
                    transactionTime += now - threadInfo.getTransactionTimestamp();
                }
            }

            String name = info.getUserName();
            String id = info.getUserId().getId().toString();
            String client = info.getUserId().getClientId();
            // The recorded total plus the transactions still running; for example 3 finished and 2
            // running gives 5.
            String count = info.getTotalTransactionCount() + transactionCount + "";
            // Recorded time plus the elapsed time of running transactions, formatted to seconds.
            String time = DurationUtils.format(info.getTotalTransactionTime() + transactionTime, ChronoUnit.SECONDS);
            String threads = runningThreads.toString();

            table.add("" + (index++), name, formatClientUser(client, id), count, time, threads);
        }

        out.println(table.create());

    }


    /**
     * Buffers rows of six text cells and tracks the longest text seen in each column, so create
     * can build one fixed-width format string for all rows.
     */
    private static class UserTransactionTable {

        /**
         * Column widths, one per cell, each holding the maximum length added so far; null cells
         * leave a width unchanged.
         */
        private int index = 0;
        private int name = 0;
        private int client_userid = 0;
        private int count = 0;
        private int time = 0;
        private int threads = 0;

        private boolean showUserNames;

        UserTransactionTable(boolean showUserNames) {
            this.showUserNames = showUserNames;
        }


        private List<String[]> entries = new ArrayList<String[]>();

        /**
         * Widths grow only. A later shorter value never shrinks a column, so every row fits the
         * widest entry.
         */
        void add(String index, String name, String client_userid, String count, String time, String threads) {

            if (index!=null && this.index < index.length()) {
                this.index = index.length();
            }
            if (name!=null && this.name < name.length()) {
                this.name = name.length();
            }
            if (client_userid!=null && this.client_userid < client_userid.length()) {
                this.client_userid = client_userid.length();
            }
            if (count!=null && this.count < count.length()) {
                this.count = count.length();
            }
            if (time!=null && this.time < time.length()) {
                this.time = time.length();
            }
            if (threads!=null && this.threads < threads.length()) {
                this.threads = threads.length();
            }

            String[] entry = new String[] {index, name, client_userid, count, time, threads};
            entries.add(entry);
        }


        /**
         * Builds a format such as "| # : %-2s | Client_UserId : %-8s | Transaction count : %3s
         * ..." from the widths, then applies it to each stored row. The transaction count is the
         * only right-aligned column.
         */
        String create() {


            String format = "";
            format += td("#", index);
            // The username column and its width are left out of the format when names are hidden,
            // and the matching row values skip entry[1].
            if (showUserNames) {
                format += td("Username", name);
            }
            format += td("Client_UserId", client_userid, false);
            format += td("Transaction count", count, true);
            format += td("Transaction time", time);
            format += td("Running threads", threads);

            // Closes the last cell so each row ends with a bar.
            format += "|";

            StringBuilder result = new StringBuilder();

            for (String[] entry: entries) {

                String row;
                if (showUserNames) {
                    row = String.format(format, entry[0], entry[1], entry[2], entry[3], entry[4], entry[5]);
                }
                else {
                    // ohne Username-Spalte
                    row = String.format(format, entry[0], entry[2], entry[3], entry[4], entry[5]);
                }
                result.append(row).append("\n");
            }

            return result.toString();
        }


        private String td(String label, int size) {
            return td(label, size, false);
        }
        /**
         * Width 5 gives "| label : %-5s " when left-aligned or "| label : %5s " when
         * right-aligned.
         */
        private String td(String label, int size, boolean right) {
            String p = right ? "%" : "%-";
            String s = size<=0 ? "" : p + size + "s ";
            String cell = "| " + label + " : " + s;
            return cell;
        }


        private String td(String label, String text) {
            return "| " + label + " : " + text;
        }

    }


    /**
     * Writes a section header and then each thread's block, using one timestamp for the whole
     * section.
     */
    private static void dump(String name, PrintWriter out, List<Entry<Thread, StackTraceElement[]>> threads, Set<Long> deadlocks, boolean showUserNames) {

        out.println("");
        out.println(".......................................................................");
        out.println(name);

        long now = System.currentTimeMillis();


        for (Entry<Thread, StackTraceElement[]> entry: threads) {

            Thread thread = entry.getKey();
            StackTraceElement[] lines = entry.getValue();
            out.println("");
            dump(thread, lines, out, deadlocks, now, showUserNames);

        }

    }


    /**
     * Prints the thread id as T_<id>, its state, a deadlock marker if its id is in the set, any
     * ThreadInfo details, and then the name and frames in the usual "at" layout.
     */
    private static void dump(Thread thread, StackTraceElement[] lines, PrintWriter out, Set<Long> deadlocks, long now, boolean showUserNames) {

        long id = thread.getId();

        out.println("================================================================");
        out.println("Thread: " + formatThreadId(id));
        out.println(" State: " + thread.getState());
        if (deadlocks.contains(thread.getId())) {
            out.println("*** [IN DEADLOCK] ***");
        }
        out.println("________________________________________________________________");

        ThreadInfo info = ThreadInfo.getThreadInfo(id);
        // Threads without a ThreadInfo entry get only the state, name and stack.
        if (info!=null) {
            out.println(info.toString("\n", now, showUserNames));
        }

        out.println("________________________________________________________________");
        out.println();
        out.println(thread.getName());
        for (StackTraceElement line: lines) {
            out.println("\tat " + line);
        }


    }


    /**
     * Example: id 42 gives "T_42". The same form is used in the transaction table, so the running
     * threads listed there can be found in the dump.
     */
    private static String formatThreadId(long id) {

        String formatted = "T_" + id;
        return formatted;
    }


    

    /**
     * Class names whose appearance in a stack trace makes a thread foreground. The list is public
     * and mutable, and getThreadType reads it on every call.
     */
    public static List<String> foregroundClasses = new ArrayList<String>();
    static {
        // Each name is added in its own try block, so a class that fails to load drops only its
        // own entry and not the ones after it.
        try {
            foregroundClasses.add(Servlet.class.getCanonicalName());
        }
        catch (Throwable ex) {}
        try {
            foregroundClasses.add(AjaxServlet.class.getCanonicalName());
        }
        catch (Throwable ex) {}
        try {
            foregroundClasses.add(FileServlet.class.getCanonicalName());
        }
        catch (Throwable ex) {}
        try {
            foregroundClasses.add(Gui5Servlet.class.getCanonicalName());
        }
        catch (Throwable ex) {}

    }


    /**
     * Takes a fresh stack trace of the thread on every call.
     */
    public static boolean isForegroundThread(Thread thread) {
        ThreadType type = getThreadType(thread);
        return type == ThreadType.Foreground;
    }



    /**
     * Writes a complete report: time and process id, version, server memory, disk and cache info,
     * OS info, then the full thread dump. It closes the writer at the end, so callers must not
     * write to it afterwards.
     */
    public static void dumpstack(PrintWriter out, boolean html, boolean foregroundOnly, boolean showUserNames) {

        DateTime today = new DateTime();
        if (html) {
            out.println("<html><head>");

            out.println("<title>" + today.getTimeString() + " dumpstack</title>");
            out.println("<meta http-equiv=\"expires\" content=\"0\">");
            out.println("<meta http-equiv=\"Pragma\" content=\"no-cache\"> ");


            // The page's Start button calls createDumpstacks from this script, using the number
            // and wait fields below, which default to 5 dumps with 1000 ms between them.
            out.println("<script src=\"bsm-resources/dumpstack.js\" ></script>");


            out.println("</head><body>");
            out.println("<a name=\"top\" >");
            out.println("<a href=\"#users\">[users]</a>");
            out.println("<a href=\"#bottom\">[bottom]</a>");

            out.println(" &nbsp; &nbsp; &nbsp; &nbsp; ");
            out.println("Create multiple dumpstacks - Number:<input id=\"number\" value=\"5\" size=\"3\"/>");
            out.println("Wait between:<input id=\"wait\" value=\"1000\" size=\"4\" /> ms");
            out.println("<button onclick=\"createDumpstacks()\" >Start</button>");

            out.println("<hr>");
        }

        out.println(html ? "<pre>" : "\n");

        out.println(today);
        out.println("PID " + OsUtils.getProcessId());
        // Version and server details are optional here; any Throwable is replaced by a short note
        // so the thread dump is still written.
        try {
            out.println(BsmVersion.getName());
        }
        catch (Throwable ex) {
            out.println("BSM Version not available");
        }

        out.println(html ? "</pre>" : "");
        out.println(html ? "<hr>" : "-----------------------------------");
        out.println(html ? "<pre>" : "\n");
        try {
            out.println(Server.getMemoryInfo());
            out.println(Server.getDiskInfo());
            Server.getCacheInfo(out);
        }
        catch (Throwable ex) {
            out.println("BSM Server Info not available");
        }

        out.println(html ? "<hr>" : "-----------------------------------");
        out.println(html ? "<pre>" : "\n");

        List<String> osInfo = OsUtils.getOSInfo();
        for (String line: osInfo) {
            out.println(line);
        }
        out.println(html ? "</pre>" : "");
        out.println(html ? "<hr>" : "-----------------------------------");
        out.println(html ? "<pre>" : "\n");

        ThreadUtils.fullDump(out, foregroundOnly, html, showUserNames);
        out.println(html ? "</pre>" : "");

        if (html) {
            out.println("<hr>");
            out.println("<a name=\"bottom\">");
            out.println("<a href=\"#top\">[top]</a>");

            out.println("</body></html>");
        }

        out.close();

    }



    /**
     * Returns every thread reachable from the top thread group, sorted by id with each id listed
     * once.
     */
    public static List<Thread> getAllThreads()  {

        SortedMap<Long, Thread> sorted = new TreeMap<Long, Thread>();

        addThreads(new ThreadUtils().getTopThreadGroup(), sorted);

        List<Thread> threads = new ArrayList<Thread>(sorted.values());

        return threads;

    }



    /**
     * enumerate on a Thread or ThreadGroup array also includes subgroups, so threads are met again
     * in the recursive calls. Keying the map by id removes these duplicates.
     */
    private static void addThreads(ThreadGroup group, SortedMap<Long, Thread> threads)  {

        // activeCount is only an estimate and enumerate silently drops threads that do not fit, so
        // ten spare slots are added; unused slots stay null and are skipped.
        Thread[] list = new Thread[group.activeCount() + 10];
        group.enumerate(list);

        for (int i=0; i<list.length; i++) {
            if (list[i]==null) continue;
            threads.put(list[i].getId(), list[i]);
        }

        // rekursion
        ThreadGroup[] groupList = new ThreadGroup[group.activeGroupCount() + 10];
        group.enumerate(groupList);

        for (int i=0; i<groupList.length; i++) {
            if (groupList[i]==null) continue;
            addThreads(groupList[i], threads);
        }

    }




    public static String getStackTrace(Thread thread) {
        return getStackTrace(thread, "\n");
    }


    /**
     * Collects the text of each frame of the thread's current stack into a StringList built with
     * the given separator.
     */
    public static String getStackTrace(Thread thread, String separator) {
        StringList result = new StringList(separator);
        StackTraceElement[] lines = thread.getStackTrace();
        for (StackTraceElement line: lines) {
            result.add("" + line);
        }
        return result.toString();
    }



    /**
     * Classifies each thread from its live stack, so the result reflects the moment of each check.
     */
    public static List<Thread> getAllForegroundThreads() {
        List<Thread> result = new ArrayList<Thread>();
        List<Thread> all = getAllThreads();
        for (Thread thread: all) {
            if (!isForegroundThread(thread)) continue;
            result.add(thread);
        }
        return result;
    }
    


    /**
     * The order of checks matters. A thread counts as foreground if any listed class name appears
     * anywhere in its stack text, even when it also runs com.cyteto code. The match is by
     * substring, so longer class names with the same prefix also match.
     */
    public static ThreadType getThreadType(Thread thread) {

        String trace = getStackTrace(thread);

        for (String className: foregroundClasses) {
            if (trace.indexOf(className) == -1) {
                continue;
            }
            return ThreadType.Foreground;
        }


        // Any frame from the com.cyteto. package makes the thread background, unless a foreground
        // class matched first.
        if (trace.indexOf("com.cyteto.") != -1) {
            return ThreadType.Background;
        }

        return ThreadType.Other;

    }


    /**
     * Dumps only the calling thread, with an empty deadlock set so no deadlock marker is printed.
     * Its trace includes the frames of this method itself.
     */
    public static String dumpCurrentThread(boolean showUserNames) {

        Thread t = Thread.currentThread();
        StackTraceElement[] lines = t.getStackTrace();
        StringWriter sout = new StringWriter();
        long now = System.currentTimeMillis();
        dump(t, lines, new PrintWriter(sout), new HashSet<Long>(), now, showUserNames);
        return sout.toString();

    }


    
    /**
     * Linear scan over all threads; returns null when no live thread has that id.
     */
    public static Thread getThreadById(long id) {
        List<Thread> all = ThreadUtils.getAllThreads();
        for (Thread t: all) {
            if (t.getId() == id) return t;
        }
        return null;
    }

    
    
    public static Set<Long> getDeadlocks() {
        
        ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

        // findDeadlockedThreads returns null when there is no deadlock, which is turned into an
        // empty set here.
        long[] deadlocksIds = mxBean.findDeadlockedThreads();
        Set<Long> result = new HashSet<Long>();
       if (deadlocksIds!=null) {
            for (long id: deadlocksIds) {
                result.add(id);
            }
        }
        return result;
        
    }
    
    
    
    /**
     * Whoever calls this will get a transactionstopped Exception thrown if the user
     * wants to cancel the transaction.
     */
    public static void checkForStopRequest() throws TransactionStoppedException {

        if (!hasStopRequest()) return;
        
        throw new TransactionStoppedException();
        
        
    }
    
    
    /**
     * Reads the calling thread's own ThreadInfo. A prevent flag set to true wins over any pending
     * stop; otherwise the result is true only when the stored request is a stop request.
     */
    public static boolean hasStopRequest() {

        ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());
        
        
        Boolean prevent = info.getPreventStopRequests();
        if (prevent!=null && prevent) {
            return false;
        }
        
        TransactionRequest request = info.getTransactionRequest();
        if (request==null) return false;
        if (!request.isStopRequest()) return false;
        
        return true;

    }

    
    /**
     * The flag is a single value, not a counter, so one allowStopRequests call undoes any number
     * of earlier prevent calls.
     */
    public static void preventStopRequests() {
        ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());
        info.setPreventStopRequests(true);
    }
    
    public static void allowStopRequests() {
        ThreadInfo info = ThreadInfo.getThreadInfo(Thread.currentThread().getId());
        // Null is used instead of false; hasStopRequest treats both as not preventing.
        info.setPreventStopRequests(null);
    }


    /**
     * Does nothing unless the application's current transaction is stoppable. The stop request is
     * only recorded in each of the application's ThreadInfo entries, and the threads must check it
     * themselves.
     */
    public static void sendStopResuest(com.cyteto.v20.application.Application application) {
        if (!application.currentTransaction().isStoppable()) return;

        long applicationId = application.getId();


        List<ThreadInfo> threadInfos = ThreadInfo.getThreadsForApplication(applicationId);
        for (ThreadInfo threadInfo: threadInfos) {
            threadInfo.setTransactionRequest(TransactionRequest.Stop);
            // Threads running a query or report are also registered with ThreadStopper by thread
            // id.
            if (threadInfo.getQuery()!=null || threadInfo.getReportName()!=null) {
                // sonderfall: report/query liste befuellen
                ThreadStopper.add(threadInfo.getThreadId(), 30000L);
            }
        }


    }


    /**
     * Writes a JSON object with the progress of the first of the application's threads that has
     * both a positive count and a positive total, then closes the writer.
     */
    public static void getProgress(PrintWriter out, com.cyteto.v20.application.Application application) {

        List<ThreadInfo> infos = ThreadInfo.getThreadsForApplication(application.getId());

        // nur der erste thread mit fortschritt wird ausgewertet

        int progress = -1;
        String time = null;
        String message = null;
        String text = null;

        String caption = application.getCaption("EarnedValue", "Progress");
        
        boolean cancel = application.currentTransaction().isStoppable();

        for (ThreadInfo info: infos) {

            long now = System.currentTimeMillis();
            long currentTime = now - info.getTransactionTimestamp();

            int count = info.getCount();
            int total = info.getTotal();

            if (count <= 0) continue;
            if (total <= 0) continue;

            // Integer percentage, truncated. Example: count 25 of total 100 with 20000 ms elapsed
            // gives progress 25, an estimated duration of 80000 ms and 60000 ms remaining.
            progress = count * 100 / total;

            // Linear extrapolation: elapsed time per item times the total gives the estimated full
            // duration.
            long duration = (long) (((double) currentTime / (double) count) * (double) total);
            long remaining = duration - currentTime;

            time = DurationUtils.format(remaining, ChronoUnit.SECONDS);

            message = caption + ": " + count + " / " + total;

            if (info.getExtraMessage() != null) {
                text = info.getExtraMessage();
            }
            
            break;

        }


        JSONObject json = new JSONObject();

        try {
            // Keys are added only when a value was found, so with no measurable thread the object
            // contains only "cancel".
            if (progress!=-1) {
                json.put("progress", progress);
            }
            if (time!=null) {
                json.put("remaining", time);
            }
            if (message!=null) {
                json.put("info", message);
            }

            if (text!=null) {
                json.put("text", text);
            }
            // Always present, so the client knows whether to offer cancelling.
            json.put("cancel", cancel);

        }
        catch (JSONException ex) {
            // exception here can never happen
        }

        out.print(json.toString());
        out.close();


    }


    /**
     * Runs the task on a new single-thread executor and waits up to timeoutMillis. A timeout, an
     * interruption or a task failure all return null, and only a failure is logged, so null cannot
     * be told apart from a task that returned null.
     */
    public static <T> T waitForTask(long timeoutMillis, Callable<T> task) {

        ExecutorService executor = Executors.newSingleThreadExecutor();


        Future<T> future = executor.submit(task);


        T result = null;


        try {

            result = future.get(timeoutMillis, TimeUnit.MILLISECONDS);

        } catch (InterruptedException ex) {

        } catch (ExecutionException ex) {

            BsmLogger.log(ex);

        } catch (TimeoutException e) {

        }
        finally {

            // shutdown does not interrupt a running task, so after a timeout the task keeps
            // running and its result is discarded.
            executor.shutdown();

        }


        return result;

    }





    /**
     * Example: client "a" and id "7" give "U_a_7".
     */
    public static String formatClientUser(String client, String id) {

        String formatted = "U_" + client + "_" + id;
        return formatted;
    }


}
