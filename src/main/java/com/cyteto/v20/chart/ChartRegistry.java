package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The ChartRegistry contains the chart classes that can be applied to Documents of a
 * specific type.
 */
public class ChartRegistry {

	/**
	 * Maps a document type to a map from action command to chart class; documentTypesForChart is
	 * the reverse index, and only registerChart fills both.
	 */
	private static Map charts = new HashMap();

	private static Map documentTypesForChart = new HashMap();

	public static Map<String, ChartMapping> chartMappings = new HashMap<String, ChartMapping>();

	/**
	 * Register a chart for a document type with the given chart class.
	 * 
	 * @param documentType
	 *            The name of the document type to which the chart is bound.
	 * @param actionCommand
	 *            The action command that can be used to retrieve the chart.
	 * @param chart
	 *            The chart class.
	 */
	public static void registerChart(String documentType, String actionCommand,
			Class<? extends Chart> chart) {
		Map chartsForDocument = (Map) charts.get(documentType);

		if (chartsForDocument == null) {
			chartsForDocument = new HashMap();
			charts.put(documentType, chartsForDocument);
		}

		// Registering the same type and command again replaces the class, but the old class still
		// lists this type in the reverse index.
		chartsForDocument.put(actionCommand, chart);

		Set documentTypes = (Set) documentTypesForChart.get(chart);

		if (documentTypes == null) {
			documentTypes = new HashSet();
			documentTypesForChart.put(chart, documentTypes);
		}

		documentTypes.add(documentType);
	}

	/**
	 * The type and command must be registered, since getChartClass returns null otherwise. The
	 * class needs a public constructor taking only an Application, or NoSuchMethodException
	 * follows.
	 */
	public static Chart createChart(Application application,
			String documentType, String actionCommand)
			throws IllegalAccessException, InstantiationException,
			InvocationTargetException, NoSuchMethodException {
		Class chartClass;
		Constructor constructor;
		Chart chart;
		Class[] constructorParametersTypes;
		Object[] constructorParameters;

		chartClass = getChartClass(documentType, actionCommand);

		constructorParametersTypes = new Class[1];
		constructorParametersTypes[0] = Application.class;

		constructor = chartClass.getConstructor(constructorParametersTypes);

		constructorParameters = new Object[1];
		constructorParameters[0] = application;

		chart = (Chart) constructor.newInstance(constructorParameters);

		return chart;
	}

	/**
	 * Get the chart class registered for a document type with the given action
	 * command.
	 * 
	 * @param documentType
	 *            The document type for which to get the chart.
	 * @param actionCommand
	 *            The action command that identifies the chart.
	 * @return The Chart class or null if no chart is registered.
	 */
	public static Class getChartClass(String documentType, String actionCommand) {
		Map chartsForDocument = (Map) charts.get(documentType);

		if (chartsForDocument == null) {
			return null;
		}

		return (Class) chartsForDocument.get(actionCommand);
	}

	public static Set getDocumentTypes(Class chart) {
		Set result = (Set) documentTypesForChart.get(chart);

		if (result == null) {
			// Unknown classes get the shared empty set; for registered classes the internal set
			// itself is returned.
			return Collections.EMPTY_SET;
		}

		return result;
	}
	
	public static void registerChartMapping (String chartType, ChartMapping chartMapping) {
		chartMappings.put (chartType, chartMapping);
	}
	
	/**
	 * A mapping registered for the chart's type wins over the chart's own ChartAction field.
	 */
	public static String getChartAction (Document chart) {
		ChartMapping chartMapping = chartMappings.get (chart.getType ());
		if (chartMapping != null) {
			return chartMapping.getChartAction (chart);
		}
		
		return chart.stringValue ("ChartAction");
	}
	
	
}
