/*
 * Records the timing of repeated actions in milliseconds and scores them against a reference
 * value. Each startAction stores one start time, and endAction measures from it, updating the
 * total, minimum and maximum. getIndex turns the average into a score that PerformanceIndex
 * weights.
 */
package com.cyteto.v20.profiler.performance;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Meter {

	private String name;

	private int startedActions;
	private int finishedActions;

	/**
	 * Only one start time is held, so overlapping actions are all measured from the latest start.
	 */
	private long timer;

	private long totalTime;
	private long minTime;
	private long maxTime;

	private float normal;
	private int weight;

	private NumberFormat digits2 = new DecimalFormat( "0.00" );
	private NumberFormat digits0 = new DecimalFormat( "0.00" );


	public Meter( String name, float normal, int weight ) {

		this.name = name;
		this.normal = normal;
		this.weight = weight;
	}


	public void startAction() {

		startAction( System.currentTimeMillis() );
	}


	public void startAction( long timer ) {

		startedActions++;
		this.timer = timer;
	}


	public void endAction() {

		endAction( System.currentTimeMillis() );
	}


	public void endAction( long timer ) {

		finishedActions++;
		long currentTime = timer - this.timer;
		totalTime += currentTime;
		// The first finished action seeds min and max so that their initial 0 does not distort the
		// range.
		if( finishedActions == 1 ) {
			this.minTime = currentTime;
			this.maxTime = currentTime;
		} else {
			if( currentTime < minTime ) minTime = currentTime;
			if( currentTime > maxTime ) maxTime = currentTime;
		}
	}


	@Override
	public String toString() {

		String result = "\n" + name + " " + finishedActions + " iterations";
		// A mismatch means some started actions have not been ended yet.
		if( startedActions != finishedActions ) {
			result += "\n(started: " + startedActions + ")";
		}
		result += "\ntotal time: " + totalTime + "ms";
		float avgTime = getAverageTime();
		result += "\nmin/max/avg time: " + minTime + "/" + maxTime + "/" + digits2.format( avgTime );
		result += "\nIndex: " + digits0.format( getIndex() );
		return result;
	}


	public float getAverageTime() {

		// With no finished actions, the float division yields NaN rather than throwing.
		return ( (float) totalTime ) / finishedActions;
	}


	/**
	 * @return name
	 */
	public String getName() {

		return name;
	}


	/**
	 * @return startedActions
	 */
	public int getStartedActions() {

		return startedActions;
	}


	/**
	 * @return finishedActions
	 */
	public int getFinishedActions() {

		return finishedActions;
	}


	/**
	 * @return timer
	 */
	public long getTimer() {

		return timer;
	}


	/**
	 * @return totalTime
	 */
	public long getTotalTime() {

		return totalTime;
	}


	/**
	 * @return minTime
	 */
	public long getMinTime() {

		return minTime;
	}


	/**
	 * @return maxTime
	 */
	public long getMaxTime() {

		return maxTime;
	}


	/**
	 * @return normal
	 */
	public float getNormal() {

		return normal;
	}


	/**
	 * @return weight
	 */
	public int getWeight() {

		return weight;
	}


	public float getIndex() {

		float avg = getAverageTime();
		// Faster runs score higher: a normal of 50 with an average of 25 ms gives 50 / 25 * 1000 =
		// 2000. A zero average returns 0 rather than infinity.
		return avg == 0 ? 0.0f : normal / avg * 1000.0f;
	}
}
