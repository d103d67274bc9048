/*
 * Process and host utilities: launching external commands, listing and killing processes with the
 * platform's own tools, identifying the current JVM process, and building status text about the
 * OS, JVM properties, disk and heap. OS flags computed once at class load choose which command
 * line each method runs. All exec overloads funnel into one Runtime.exec call on a token array.
 * taskList, ps and the single-argument isRunning overloads each read the output of a freshly
 * started listing command per call.
 */
package com.cyteto.v20.util.os;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.lang.MemoryUtils;
import com.cyteto.v20.util.time.DurationUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public class OsUtils {
	
	
	/**
	 * Detected from os.name at class load; every OS that is not Windows counts as Unix-like, Mac
	 * included, and MAC only changes which ps flags are used.
	 */
	public static final boolean WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("windows");
	public static final boolean UNIXLIKE = !WINDOWS;
	public static final boolean MAC = System.getProperty("os.name").toLowerCase().startsWith("mac");
	/**
	 * True when the JVM reports a 64-bit data model; on Windows this picks taskkill over tskill in
	 * kill.
	 */
	public static final boolean x64 = System.getProperty("sun.arch.data.model").equals("64");	

	/**
	 * Filled by getProcessName on first use and shared with getProcessId.
	 */
	private static String processId;
	private static String processName;
	

	/**
	 * Kills every process with the given name forcefully: taskkill /F /IM on 64-bit Windows JVMs,
	 * tskill on 32-bit ones, and killall -9 elsewhere. The command is only started; its exit
	 * status and output are not checked, so an unknown name raises no error here.
	 */
	public static void kill(String programName) throws IOException {

		if (OsUtils.WINDOWS) {
			if (!x64) {
				exec("tskill", programName);
			} else {
				exec("taskkill", "/F", "/IM", programName);
			}
		} else {
			exec("killall", "-9", programName);
		}

	}


	/**
	 * Uses matches, so the pattern must cover the whole listing line, for example ".*java.*"
	 * rather than "java".
	 */
	public static boolean isRunning(Pattern namePattern) {
		List<String> taskList = taskList();
		for (String taskEntry : taskList) {
			if (namePattern.matcher(taskEntry).matches())
				return true;
		}
		return false;
	}

	
	public static boolean isRunning(String programName) {

		return isRunning(programName, taskList());
		
	}

	
	/**
	 * Plain substring test on each raw line, so "java" also matches a javaw line or a path
	 * containing java; passing the list lets callers test several names against one snapshot.
	 */
	public static boolean isRunning(String programName, List<String> taskList) {
		for (String taskEntry: taskList ) {
			if (taskEntry.indexOf(programName) != -1)
				return true;
		}
		
		return false;
	}

	
	public static List<String> taskList() {

		List<String> taskList = new ArrayList<String>();

		Process process = null;
		try {
			// /NH drops the tasklist header, but ps output keeps its header line as the first
			// entry; on Mac, ps is called without the dash.
			if (OsUtils.WINDOWS)
				process = exec ("tasklist", "/NH");
			else if (OsUtils.MAC)
				process = exec ("ps", "xua");
			else
				process = exec ("ps", "-xua");
		} catch (Throwable ex) {
			// Launch failures, including a missing command, are rethrown unchecked with the OS
			// name in the message.
			throw new RuntimeException("Cannot create tasklist on '"
					+ System.getProperty("os.name") + "'", ex);
		}

		if (process == null) {
			throw new RuntimeException("Cannot create tasklist on '"
					+ System.getProperty("os.name") + "'");
		}

		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			// Reads standard output until end of stream, which waits for the listing command to
			// close it; lines are kept unparsed.
			for (String line = in.readLine(); line != null; line = in
					.readLine()) {
				taskList.add(line);
			}
			
		} catch (Throwable ex) {
			throw new RuntimeException("Cannot create tasklist on '"
					+ System.getProperty("os.name") + "'", ex);
		}

		return taskList;
	}

	
	public static Process exec(String program) throws IOException {
		// The cast selects the two-argument overload; each fixed-arity overload passes one more
		// null down until the eight-parameter version drops all nulls.
		return exec(program, (String)null);
	}
	
	
	public static Process exec(String program, String param1) throws IOException {
		return exec(program, param1, null);
	}


	public static Process exec(String program, String param1, String param2) throws IOException {
		return exec(program, param1, param2, null);
	}
	

	public static Process exec(String program, String param1, String param2, String param3) throws IOException {
		return exec(program, param1, param2, param3, null);
	}
	

	public static Process exec(String program, String param1, String param2, String param3, 
			String param4
		) throws IOException {
		return exec(program, param1, param2, param3, param4, null);
	}


	public static Process exec(String program, String param1, String param2, String param3, 
			String param4, 
			String param5) throws IOException {
		return exec(program, param1, param2, param3, param4, param5, null);
	}
	


	public static Process exec(String program, String param1, String param2, String param3, 
			String param4, 
			String param5, 
			String param6) throws IOException {
		return exec(program, param1, param2, param3, param4, param5, param6, null);
	}


	public static Process exec(String program, String param1, String param2, String param3, 
			String param4, 
			String param5, 
			String param6, 
			String param7) throws IOException {
		return exec(program, param1, param2, param3, param4, param5, param6, param7, null);
	}


	public static Process exec(String program, String param1, String param2, String param3, 
			String param4, 
			String param5, 
			String param6, 
			String param7,
			String param8) throws IOException {

		// Null parameters are skipped wherever they occur, so exec("ps", null, "-x") runs ps -x.
		List<String> params = new ArrayList<String>();

		if (param1 != null)		params.add(param1);
		if (param2 != null)		params.add(param2);
		if (param3 != null)		params.add(param3);
		if (param4 != null)		params.add(param4);
		if (param5 != null)		params.add(param5);
		if (param6 != null)		params.add(param6);
		if (param7 != null)		params.add(param7);
		if (param8 != null)		params.add(param8);

		return exec(program, params);			
	}

	
	/**
	 * Reached only for nine or more parameters or an explicit array, since Java prefers the
	 * fixed-arity overloads; here null elements are not filtered and reach Runtime.exec, which
	 * rejects them with NullPointerException.
	 */
	public static Process exec(String program, String... params) throws IOException {
		return exec(program, Arrays.asList(params));			
	}

	
	public static Process exec(String program, List<String> params) throws IOException {

		List<String> tokens = new ArrayList<String>();
		tokens.add(program);
		tokens.addAll(params);
				
		return exec(tokens);
						
	}
	

	public static Process exec(List<String> tokens) throws IOException {

		// The array form starts the program directly, without a shell, so each token is exactly
		// one argument and no quoting, piping or wildcard expansion applies.
		return Runtime.getRuntime().exec(
				tokens.toArray(new String[tokens.size()])
			);
	
	}

	
	public static String ps() {
		return ps(null);
	}

	
	/**
	 * A null name keeps every line, including any header; otherwise lines are kept by substring
	 * match and joined with newlines.
	 */
	public static String ps(String name) {

		StringList ps = new StringList("\n");
		
		for(String line: taskList()) {
			if(name != null) {
				if(line.indexOf(name) != -1) {
					ps.add(line);
				}
			} else {
				ps.add(line);
			}
		}
		
		return ps.toString();
		
	}
	
	
	public static String getProcessId() {
		// processId is filled as a side effect of getProcessName.
		if(processId == null) getProcessName();
		return processId;
	}
	
	
	public static String getProcessName() {
		if(processName == null) {
			// After a failure both fields hold "undefined", so the lookup is not retried on later
			// calls.
			try {
				processName = ManagementFactory.getRuntimeMXBean().getName();
				processId = J.beforeFirst(processName, "@");
			} catch(Throwable ex) {
				processId = "undefined";
				processName = "undefined";
				BsmLogger.logger.fatal("Cannot find process id and name", ex);
			}
		}
		return processName;
	}

	
	public static List<String> getOSInfo() {

		List<String> result = new ArrayList<String>();
		
		try {
			OperatingSystemMXBean osMBean = ManagementFactory.getOperatingSystemMXBean();
			
			double load = osMBean.getSystemLoadAverage();
			int proc = osMBean.getAvailableProcessors();

			result.add("Name         : " + osMBean.getName());
			result.add("Version      : " + osMBean.getVersion());
			result.add("Arch         : " + osMBean.getArch());
			result.add("Cores        : " + proc);

			// getSystemLoadAverage returns a negative value when the platform cannot supply it.
			if (load < 0.0) {
				result.add("Avg. Load    : not available on this JVM");
			} else {
				// Load is shown as a share of all cores, truncated, so a load of 3.0 on 4 cores
				// gives 75%.
				result.add("Avg. Load    : " + load + " (" + (int)(load/proc*100) + "%)");
			}
			
			DateTime startupTime = Server.getServerStartupTime();
			DateTime now = Server.getServer().now();
			Duration uptime = Duration.between(startupTime.getLocalDateTime(), now.getLocalDateTime());

			result.add("Uptime       : " + DurationUtils.format(uptime.toMillis(), ChronoUnit.MINUTES).trim());
			result.add("Last startup : " + Server.getServerStartupTime());
			
			result.add("Build times  : " + BsmVersion.getJarTimestampText());

		} catch (Exception ex) {
			result.add("OperatingSystemMXBean not available");
		}

		return result;
		
	}
	
	
	public static Collection<String> getJVMInfo() {

		List<String> result = new ArrayList<String>();

		Properties properties = System.getProperties();
		
		// Keeps properties whose names start with java.vendor, java.vm or java.version, in the
		// unsorted order of the property table.
		for (Object key: properties.keySet()) {
			String keyString = (String)key;
			if (
					   keyString.startsWith("java.vendor") 
					|| keyString.startsWith("java.vm") 
					|| keyString.startsWith("java.version")
				) {
				result.add(keyString + ": " + properties.getProperty(keyString));
			}

		}
		
		return result;
	}

	
	public static String diskUsage() {

		File baseDir = new File(Fullname.fullname("."));
		long t0 = baseDir.getTotalSpace();
		long t1 = baseDir.getUsableSpace();
		
		double diskTotal = MemoryUtils.gigaBytes(t0);
		// Used space is total minus usable, so space unusable by this JVM counts as used: 100 GB
		// total and 40 GB usable give 60%.
		double diskUsed = MemoryUtils.gigaBytes(t0 - t1);
		double diskFree = MemoryUtils.gigaBytes(t1);
		
		int diskShare = (int)(diskUsed/diskTotal*100);
		
		return "used: " + diskShare + "% of " + diskTotal + " GB, free: " + diskFree + " GB";

	}
	
	public static String usageLine() {

		// Get current size of heap in bytes
	    Runtime runtime = Runtime.getRuntime();		
		
	    long max = runtime.maxMemory();
		long free = runtime.freeMemory();
		long total = runtime.totalMemory();
		long used = total - free;

		// The share is of the heap currently allocated, not the maximum, so 256 MB used of a 512
		// MB total gives 50% even when max is far larger.
		int percent = (int)(((double)used/(double)total)*100.0);

		return 
			  "Software version: " + BsmVersion.getName()
			+ " Build times: " + BsmVersion.getJarTimestampText() 
			+ " Heap space " 
			+ percent
			+ "% used = " + MemoryUtils.humanReadable(used) + " of " + MemoryUtils.humanReadable(total) + " (max: " + MemoryUtils.humanReadable(max) + ")";

	}
	
	
}
