/*
 * Holds one static boolean, false until the setter changes it, which is shared by every caller in
 * the JVM through the static getter and setter.
 */
package com.cyteto.v20.gui.portal2;

public class Portal2Config {

	private static boolean loadInputDataFromQueryOnChartExecution = false;

	public static boolean getLoadInputDataFromQueryOnChartExecution() {
		return loadInputDataFromQueryOnChartExecution;
	}

	public static void setLoadInputDataFromQueryOnChartExecution(
			boolean loadInputDataFromQueryOnChartExecution) {
		Portal2Config.loadInputDataFromQueryOnChartExecution = loadInputDataFromQueryOnChartExecution;
	}

}
