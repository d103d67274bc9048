/*
 * Collects timings of queries and figures during one report run and logs a summary when the run
 * ends. A single profile lives in a static field: start creates it only while active is true, the
 * static query and figure calls open and close steps on it, and end writes the summary and clears
 * it. Every static entry point does nothing when no profile exists.
 */
package com.cyteto.v20.util.thread;

import com.cyteto.v20.BSM;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportProfiler {

    private static boolean active = false;

    // -- Configuration ----------------------------------------------------------------------------------------------

    private static boolean logAll = true;
    /**
     * logPart marks whether a log section is open. log adds time only when this state changes, so
     * repeated log(true) or log(false) calls are ignored.
     */
    private static boolean logPart = false;

    static public void log( boolean log ){
        if ( profile!=null ){
            if ( log && ! logPart ){
                profile.logStart = System.currentTimeMillis();
            } else if ( !log && logPart ){
                // Example: log(true) at 1000 ms and log(false) at 1400 ms add 400 ms to logTime,
                // which finish reports.
                profile.logTime += System.currentTimeMillis()-profile.logStart;
            }
        }
        logPart = log;
    }

    // -- /Configuration ---------------------------------------------------------------------------------------------

    private static ReportProfiler profile = null;

    static public void start( String name ){
        if ( active ){
            // A new start replaces any current profile without finishing it, so the replaced
            // profile's steps are never logged.
            profile = new ReportProfiler( name );
        }
    }

    static public void end(){
        if ( profile!=null){
            profile.finish();
            profile = null;
        }
    }

    static public void startQuery( Query query ){
        if ( profile!=null ){
            profile.startStep( "query", query.getType(), query.toIdql() );
        }
    }

    static public void endQuery( Query query ){
        if ( profile!=null ){
            profile.stopStep( "query", query.getType(), query.toIdql() );
        }
    }

    static public void startFigure( FigureId id, FigureParam param ){
        if ( profile!=null ){
            profile.startStep( "figure", id.toString(), param.toString() );
        }
    }

    static public void endFigure( FigureId id, FigureParam param ){
        if ( profile!=null ){
            profile.stopStep( "figure", id.toString(), param.toString() );
        }
    }

    private String name;

    /**
     * runningKeys and runningSteps are parallel lists in which the same index holds a step and its
     * key, so they must always be added to and removed from together.
     */
    private List<ReportProfilerStep> steps = new ArrayList();
    private List<String> runningKeys = new ArrayList();
    private List<ReportProfilerStep> runningSteps = new ArrayList();

    private long logStart, logTime;
    private long start, end;

    private ReportProfiler( String name ){
        this.name = name;
        start = System.currentTimeMillis();
    }

    private void startStep( String type, String base, String detail ){
        // While logAll stays true, every step is recorded regardless of logPart.
        if ( logAll || logPart ) {
            ReportProfilerStep step = new ReportProfilerStep(type, base, detail);
            steps.add(step);
            // The key is base and detail joined with no separator; stopStep needs the same two
            // strings to find the step again.
            runningKeys.add(base + detail);
            runningSteps.add(step);
        }
    }

    private void stopStep( String type, String base, String detail ){
        if ( logAll || logPart ) {
            // indexOf returns the oldest running step with this key, so identical steps close in
            // the order they started. A stop with no matching start is ignored.
            int index = runningKeys.indexOf(base + detail);
            if (index != -1) {
                runningKeys.remove(index);
                runningSteps.remove(index).stop();
            }
        }
    }

    private void finish(){

        end = System.currentTimeMillis();

        StringBuilder message = new StringBuilder( "=== PROFILE "+name+" ==========" );
        Map<String,Long> figures = new HashMap();
        Map<String,Long> queries = new HashMap();
        // Steps are printed in start order, and their durations are summed per base, separately
        // for figures and queries. A step that was never stopped adds 0, because getDuration
        // returns 0 for it.
        for ( ReportProfilerStep step : steps ){
            message.append( '\n' );
            step.out( message );
            if ( step.getType().equals( "figure" ) ){
                Long duration = figures.get( step.getBase() );
                if ( duration==null ){
                    duration = 0L;
                }
                // Example: two figure steps with the same base taking 120 ms and 30 ms produce one
                // line 'base 150ms'.
                figures.put( step.getBase(), duration+step.getDuration() );
            } else if ( step.getType().equals( "query" ) ){
                Long duration = queries.get( step.getBase() );
                if ( duration==null ){
                    duration = 0L;
                }
                queries.put( step.getBase(), duration+step.getDuration() );
            }
        }

        message.append( '\n' ).append( '\n' ).append( "=== FIGURES "+figures.size()+" ===" );
        for ( String figure : figures.keySet() ){
            message.append( '\n' ).append( figure ).append( ' ' ).append( figures.get(figure) ).append( "ms" );
        }

        message.append( '\n' ).append( '\n' ).append( "=== QUERIES "+queries.size()+" ===" );
        for ( String query : queries.keySet() ){
            message.append( '\n' ).append( query ).append( ' ' ).append( queries.get(query) ).append( "ms" );
        }

        if ( logTime>0 ){
            message.append( '\n' ).append( '\n' ).append( "== LOCAL LOG "+logTime+"ms ==" );
        }

        message.append( '\n' ).append( '\n' ).append( "===" ).append( "PROFILE " ).append( end-start ).append( "ms ==========" );

        BSM.getLogger().log( message.toString() );

    }


}
