package com.cyteto.v20.profiler;

import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.text.TextProgressBar;

/**
 * Logger to visualize progress. Shows completion percentage,
 * remain time, elapsed time, total time (estimated) and
 * average duration per step. Note that remain time and
 * total time are estimated, and only reliable when
 * throughout all steps the time per steps remains
 * constant.
 * 
 *
 */
public class ProgressLogger {

	
	private final TextProgressBar progressBar;
	private int total;
	private final long startTime;
	/**
	 * Completed steps. step(int) sets this directly, so it can go backwards or exceed total.
	 */
	private int current = 0;
	private final MilliTimeProvider timeProvider;
	
	
	public ProgressLogger( int total ) {
		this( total, new SystemTimeProvider() );
	}

	
	public ProgressLogger( int total, MilliTimeProvider timeProvider ) {
		this.total = total;
		this.timeProvider = timeProvider;
		this.startTime = timeProvider.time();
		this.progressBar = new TextProgressBar( 20 );
		this.progressBar.setFull( '-' );
		this.progressBar.setEmpty( '.' );
		this.progressBar.setShowBrackets( true );
	}
	
	
	/**
	 * Increments the process number and
	 * returns {@link #status()}. This is
	 * a convenience method for calling
	 * {@link #step(int)} with
	 * getStep() + 1.
	 * 
	 * @return status
	 */
	public String step() {
		return step( current + 1 );
	}
	
	
	/**
	 * Set the current process number.
	 * 
	 * @param currentStep
	 *          number of completed steps
	 *          
	 * @return the result of {@link #status()}
	 */
	public String step( int currentStep ) {
		this.current = currentStep;
		return status();
	}
	
	
	/**
	 * Calls {@link #status()}.
	 * 
	 * @return status
	 */
	@Override
	public String toString() {
		return status();
	}


	public int getStep() {
		return current;
	}


	public int getTotal() {
		return total;
	}


	public void setTotal( int total ) {
		this.total = total;
	}
	
	
	/**
	 * Text description of current progress: steps, elapsed,
	 * remaining, total and average time, speed, progress bar
	 * and percentage.
	 *
	 * @return progress status or "No progress".
	 */
	public String status() {
		// Errors are printed and returned as text instead of thrown, so asking for progress never
		// breaks the caller.
		try {
			// Nothing is computed until at least one step is done and total is positive, which
			// also keeps averageTime from dividing by zero.
			if ( ( current <= 0 ) || ( total <= 0 ) ) {
				return "No progress";
			}
			else {
				long timeSofar = timeProvider.time() - startTime;
				// Integer division: 10 ms over 3 steps gives an average of 3 ms.
				long averageTime = timeSofar / current;
				double percent = 100. * ( ( (double)current ) / total );
				this.progressBar.setProgressPercent( percent );
				// Steps per second, or 0 while no time has elapsed.
				double speed = timeSofar == 0 ? 0 : ( (double)current / timeSofar ) * 1000.;
				// Clamped at 0 once current passes total.
				int remainCount = total - current < 0 ? 0 : total - current;
				// Uses the larger of current and total, and never reports less than elapsed time.
				// Example: 4 of 10 steps in 2000 ms gives average 500, remaining 3000, total 5000.
				long totalTime = ( current > total ? current : total ) * averageTime;
				totalTime = timeSofar > totalTime ? timeSofar : totalTime;
				return "Step: " + current + " / " + total + " time: " + DateUtils.humanReadableDuration(
						timeSofar ) + " remain: " + DateUtils.humanReadableDuration(
						remainCount * averageTime ) + " total: " + DateUtils.humanReadableDuration(
						totalTime ) + " avg: " + DateUtils.humanReadableDuration(
						averageTime ) + " speed: " + String.format(
						"%.02f", speed ) + " op/s " + progressBar + " " + String.format( "%.02f", percent ) + " %";
			}
		}
		catch ( Exception ex ) {
			ex.printStackTrace( System.err );
			return "Error in progress logger: " + ex;
		}
	}
	
	


}
