/*
 * Takes snapshots of JVM memory figures, labelled with a name and a progress index, and formats
 * them as one text line. Figures come from a MemInfoProvider, by default a wrapper around
 * Runtime.getRuntime(). Each cycle or stop call reads the provider anew into an immutable Stats
 * object. Its toString uses the number formats of the enclosing MemoryWatch.
 */
package com.cyteto.v20.profiler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class MemoryWatch {
    
    
    /**
     * Lets a caller supply memory figures other than the running JVM's, each in bytes as Runtime
     * reports them.
     */
    public interface MemInfoProvider {
        
        long totalMemory();
        long freeMemory();
        long maxMemory();
    }
    
    
    private static class StandardMemInfoProvider implements MemInfoProvider {
        
        private final Runtime runtime;
        
        
        public StandardMemInfoProvider() {
            this.runtime = Runtime.getRuntime();
        }
        
        @Override
        public long totalMemory() {
            return runtime.totalMemory();
        }
        
        @Override
        public long freeMemory() {
            return runtime.freeMemory();
        }
        
        @Override
        public long maxMemory() {
            return runtime.maxMemory();
        }
        
    }
    
    
    private final String name;
    private final long maxIndex;
    private final MemInfoProvider memInfoProvider;
    private long startMemUsed;
    
    
    /**
     * Decimal megabytes: 268,435,456 bytes print as 268.44 MB.
     */
    private static double BYTE_PER_MB = 1000 * 1000;

    
    /**
     * Separators are fixed so output does not depend on the default locale, e.g. 1234567.891
     * formats as 1,234,567.89.
     */
    static final DecimalFormatSymbols formatingSymbols = new DecimalFormatSymbols();
    
    static {
        formatingSymbols.setDecimalSeparator( '.' );
        formatingSymbols.setGroupingSeparator( ',' );
    }
    
    private final NumberFormat memoryFormat = new DecimalFormat( "#,##0.00",
            formatingSymbols );
    private final NumberFormat counterFormat = new DecimalFormat( "#,##0",
            formatingSymbols );
    private final NumberFormat percentFormat = new DecimalFormat( "#,##0.0",
            formatingSymbols );
    

    
    
    public MemoryWatch( String name, long maxIndex ) {
        this( name, maxIndex, null );
    }
    
    
    
    public MemoryWatch( String name, long maxIndex, MemInfoProvider memInfoProvider ) {
        this.name = name;
        this.maxIndex = maxIndex;
        // A null provider selects the Runtime-backed default.
        this.memInfoProvider = memInfoProvider == null ? new StandardMemInfoProvider() : memInfoProvider;
        this.startMemUsed = this.memInfoProvider.maxMemory() - this.memInfoProvider.freeMemory();
    }
    
    
    /**
     * Each call returns a fresh snapshot; the watch itself keeps no history of them.
     */
    public Stats cycle( int index ) {
        return new Stats( name, index, maxIndex, memInfoProvider );
    }
    
    
    public Stats stop( int index ) {
        return cycle( index );
    }
    
    
    
    /**
     * Inner rather than static so toString can use the enclosing watch's format objects.
     */
    public class Stats {
        
        
        private final String name;
        private final long index;
        private final long maxIndex;
        private final long total;
        private final long free;
        private final long max;
        private final long used;
        private double percentIndex = 0.;
        
    
        public Stats( final String name, long index, long maxIndex, MemInfoProvider runtime ) {
            this.name = name;
            this.index = index;
            this.maxIndex = maxIndex;
            this.total = runtime.totalMemory();
            this.free = runtime.freeMemory();
            this.max = runtime.maxMemory();
            this.used = max - free;
            // With maxIndex zero or negative no ratio is computed and percentIndex stays 0.
            if ( maxIndex > 0 ) {
                this.percentIndex = (double) index / maxIndex;
            }
        }
        
        
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder( name ).append( ": " ).append(
                    counterFormat.format( index ) );
            // The index-over-maximum part is written only when a maximum was given.
            if ( maxIndex > 0 ) {
                text.append( "/" ).append( counterFormat.format( maxIndex ) ).append( " (" ).append(
                        percentFormat.format( percentIndex ) ).append( "%)" );
            }
            text.append( ", mem total/max/free/used: " ).append( memoryFormat.format( total / BYTE_PER_MB ) ).append(
                    " MB" ).append( " / " ).append( memoryFormat.format(
                    max / BYTE_PER_MB ) ).append( " MB" ).append( " / " ).append(
                    memoryFormat.format( free / BYTE_PER_MB ) ).append( " MB " ).append(
                    memoryFormat.format( used / BYTE_PER_MB ) ).append( " MB" );
                // A positive index is required before dividing used memory by it; for example
                // 50,000,000 bytes used at index 100 prints 0.50 MB/op.
                if ( index > 0 ) {
                    text.append( " " ).append(
                            memoryFormat.format( ( (double) used / (double) ( index ) )
                                    / BYTE_PER_MB ) ).append( " MB/op" );
                }
                return text.toString();
        }
    
    }
    

}
