/*
 * Holds one timed profiler step: the start time is taken at construction and the end time when
 * stop is called.
 */
package com.cyteto.v20.util.thread;

public class ReportProfilerStep {

    private String type, base, detail;
    private long start, end;

    public ReportProfilerStep( String type, String base, String detail ){
        this.type = type;
        this.base = base;
        this.detail = detail;
        start = System.currentTimeMillis();
    }

    public void stop(){
        end = System.currentTimeMillis();
    }

    public void out(StringBuilder out){
        out.append( type ).append( ' ' ).append( base ).append( ' ' ).append( detail ).append( ' ' ).append( end-start ).append( "ms" );
    }

    public String getType(){
        return type;
    }

    public String getBase() {
        return base;
    }

    public String getDetail(){
        return detail;
    }

    public long getDuration(){
        // end stays 0 until stop runs, so an unfinished step reports a duration of 0 here, while
        // out prints end-start unchanged.
        if ( end==0 ){
            return 0;
        }
        return end-start;
    }


}
