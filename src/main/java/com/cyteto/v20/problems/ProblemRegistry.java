/*
 * Keeps a process-wide set of problems behind a shared instance, and every access to the set is
 * made while holding its lock. addProblem builds the full path, stores the problem and logs it.
 * getProblems selects by path prefix or returns a sorted copy of all, and clearProblems removes
 * what a prefix selection finds.
 */
package com.cyteto.v20.problems;

import com.cyteto.v20.BSM;
import com.cyteto.v20.log.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ProblemRegistry {

	
	private Logger logger = BSM.getLogger( "bsm.problems" );
	
	
	private static ProblemRegistry instance = new ProblemRegistry();
	public static ProblemRegistry getInstance() {
		return instance;
	}
	
	
	
	private Set<Problem> problems;
	
	
	public ProblemRegistry() {
		this.problems = new HashSet<Problem>();
	}
	

	/**
	 * The matches are gathered first and removed in a second locked step, so a problem added
	 * between the two steps stays.
	 */
	public void clearProblems( String path ) {
		Set<Problem> toDelete = getProblems( path, false );
		synchronized ( problems ) {
			for ( Problem delete : toDelete ) {
				problems.remove( delete );
			}
		}
	}
	
	
	public Set<Problem> getProblems( String path, boolean sort ) {
		Set<Problem> result = sort ? new TreeSet<Problem>() : new HashSet<Problem>();
		synchronized ( problems ) {
			String path1 = ProblemUtils.endWithDot( path );
			for ( Problem problem : problems ) {
				String current = problem.getPath();
				if ( current.startsWith( path ) || current.startsWith( path1 ) ) {
					result.add( problem );
				}
			}
		}
		return result;
	}
	
	
	
	public void addProblem( String path, String name, String message, Throwable exception ) {
		String fullpath = ProblemUtils.makePath( path, name );
		Problem problem = new Problem(
				System.currentTimeMillis(),
				fullpath,
				name,
				message,
				exception );
		synchronized ( problems ) {
			// Since problems compare by path, adding a path already present leaves the stored
			// problem unchanged, though the new one is still logged below.
			problems.add( problem );
		}
		problem.toLog( logger );
	}
	
	
	public SortedSet<Problem> getProblems() {
		synchronized ( problems ) {
			return new TreeSet<Problem>( problems );
		}
	}

	
	public Logger getLogger() {
		return logger;
	}
	

	public void setLogger( Logger logger ) {
		this.logger = logger;
	}

}
