package com.cyteto.v20.chart;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.Fileset;

/**
 * Schnittstelle fuer das Ergebnis einer Action
 */
public interface ActionResult {
	
	/**
	 * liefert zurueck ob das Dokument gueltig ist.
	 */
	boolean getValid();

	/*
	 * Liefert das erzeugte Ergebniss als View zurück, 
	 * damit dieser im BSM angezeigt werden kann
	 */
	View getView();
	
	/**
	 * Liefert Dateien zurück, die bei der Ausführung des Charts erzeugt worden sind.
	 * @return
	 */
	Fileset getFiles();

	
	
}
