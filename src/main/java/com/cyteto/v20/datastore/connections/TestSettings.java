/*
 * Holds tuning-test parameters with defaults: the target number of MainEntry documents, how many
 * update and query threads to start, and how many operations each thread performs.
 */
package com.cyteto.v20.datastore.connections;

public class TestSettings {

	/**
	 * Target number of MainEntry documents that PoolTuning creates or deletes before the threads
	 * start.
	 */
	private int massDataCount = 1000;
	
	private int threadUpdates = 20;
	private int threadQueries = 5;
	
	/**
	 * Number of update() calls each update thread makes; repeatQueries plays the same role for
	 * query threads.
	 */
	private int repeatUpdates = 20;
	
	private int repeatQueries = 10;

	
	public int getMassDataCount() {
		return massDataCount;
	}
	
	
	public void setMassDataCount( int massDataCount ) {
		this.massDataCount = massDataCount;
	}
	
	
	public int getThreadUpdates() {
		return threadUpdates;
	}
	
	
	public void setThreadUpdates( int threadUpdates ) {
		this.threadUpdates = threadUpdates;
	}
	
	
	public int getThreadQueries() {
		return threadQueries;
	}
	
	
	public void setThreadQueries( int threadQueries ) {
		this.threadQueries = threadQueries;
	}
	
	
	public int getRepeatUpdates() {
		return repeatUpdates;
	}
	
	
	public void setRepeatUpdates( int repeatUpdates ) {
		this.repeatUpdates = repeatUpdates;
	}
	
	
	public int getRepeatQueries() {
		return repeatQueries;
	}
	
	
	public void setRepeatQueries( int repeatQueries ) {
		this.repeatQueries = repeatQueries;
	}
	
	
}
