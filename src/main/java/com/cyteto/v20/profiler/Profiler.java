/*
 * Keeps all profiling state in static fields: the running block, a stack of suspended outer
 * blocks, every block ever started keyed by name, and the time of the first start. start suspends
 * the running block, pushes it and begins marker 0 of the named block. stop ends a block, pops its
 * parent and resumes it. createStats and report read the accumulated counts. No method holds a
 * lock.
 */
package com.cyteto.v20.profiler;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * A simple time profiler with support for nested
 * code blocks.
 * 
 * Profiles only code blocks, no code instrumentation
 * necessary, but needs access to source code.
 */
public class Profiler {
	
	
	protected static MilliTimeProvider millisTimeProvider = new SystemTimeProvider();
	private static CodeBlock currentCodeBlock = null;
	private final static Stack<CodeBlock> stack = new Stack<CodeBlock>();
	private final static Map<String, CodeBlock> allCodeBlocks = new HashMap<String, CodeBlock>();
	private static long startMillis = -1;
	protected static double minShareToDisplay = 0.;
	private static int maxStackDepth = 30;
	/**
	 * Read through Value.toBoolean from the system property of this package's name, with "1" as
	 * the default text.
	 */
	public static boolean throwExceptionOnStackDepthOverrun = Value.toBoolean( System.getProperty(
			"com.cyteto.v20.profiler", "1" ) );
	public static int defaultNumberOfMarkers = 1000;
	
	
	
	public static void reset() {
		currentCodeBlock = null;
		stack.clear();
		allCodeBlocks.clear();
		startMillis = -1;
	}
	
	
	
	public static CodeBlock start( String name ) {
		// Only the first start after a reset sets the time that the report's total is measured
		// from.
		if ( startMillis < 0 ) {
			startMillis = millisTimeProvider.time();
		}
		if ( currentCodeBlock != null ) {
			currentCodeBlock.stopImpl();
			// The depth is checked before pushing, so with the default of 30 the 33rd nested start
			// without an intervening stop is the first to fail.
			if ( stack.size() > maxStackDepth ) {
				RuntimeException ex = new RuntimeException( "Profiling level is greater than " +
						maxStackDepth + "\n" + "This is probably a mistake in profiling sub routines.\n" +
						"Usually a return statement without a call to CodeBlock.stop()" );
				if ( throwExceptionOnStackDepthOverrun ) {
					throw ex;
				}
				else {
					BsmLogger.log( ex );
				}
			}
			stack.push( currentCodeBlock );
		}
		// Blocks are reused by name, so repeated starts add to the same marker 0 counts.
		currentCodeBlock = allCodeBlocks.get( name );
		if ( currentCodeBlock == null ) {
			currentCodeBlock = new CodeBlock( name );
			allCodeBlocks.put( name, currentCodeBlock );
		}
		currentCodeBlock.mark( 0 );
		return currentCodeBlock;
	}
	
	
	public static void stop( CodeBlock codeBlock ) {
		codeBlock.stopImpl();
		// The parent resumes its remembered marker without a new call being counted.
		currentCodeBlock = stack.isEmpty() ? null : stack.pop();
		if ( currentCodeBlock != null ) {
			currentCodeBlock.restart();
		}
	}
	
	
	public static ProfilerStats createStats() {
		long endMillis = millisTimeProvider.time();
		Map<String, CodeBlockStats> allCodeBlockStats = new HashMap<String, CodeBlockStats>();
		for ( Map.Entry<String, CodeBlock> entry : allCodeBlocks.entrySet() ) {
			String codeBlockName = entry.getKey();
			CodeBlock codeBlock = entry.getValue();
			Map<Integer, CodeMarkerStats> markerStats = codeBlock.getStats();
			// The maps are fresh, but the CodeMarkerStats inside are the live objects, so later
			// profiling changes what the stats show.
			allCodeBlockStats.put( codeBlockName, new CodeBlockStats( markerStats ) );
		}
		return new ProfilerStats( allCodeBlockStats, startMillis, endMillis );
	}
	
	
	public static MilliTimeProvider getMillisTimeProvider() {
		return millisTimeProvider;
	}
	
	
	public static void setMillisTimeProvider( MilliTimeProvider millisTimeProvider ) {
		Profiler.millisTimeProvider = millisTimeProvider;
	}
	
	
	public static String report() {
		return createStats().toString();
	}


	
	public static double getMinShareToDisplay() {
		return minShareToDisplay;
	}



	public static void setMinShareToDisplay( double minShareToDisplay ) {
		Profiler.minShareToDisplay = minShareToDisplay;
	}



	protected static Stack<CodeBlock> getStack() {
		return stack;
	}



	public static int getMaxStackDepth() {
		return maxStackDepth;
	}


	
	public static void setMaxStackDepth( int maxStackDepth ) {
		Profiler.maxStackDepth = maxStackDepth;
	}
	
	
	
}
