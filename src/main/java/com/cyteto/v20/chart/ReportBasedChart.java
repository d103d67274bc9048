/*
 * Chart driven by a report selection, obtained from chart parameters or set directly, which can
 * also offer sample report templates, the document types it covers and the report selections
 * available to it.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.selection.ReportSelection;

import java.util.List;

public interface ReportBasedChart
extends Chart {
	
	public ReportSelection getReportSelection(
		ChartParameters parameters );
	
	public void setReportSelection(
		ReportSelection id );
	
	@Deprecated
	public ReportSelection getReportSelection(
		Document storedChart );
	
	public DocumentTemplate[] createReportSamples();
	
	public void doChart(
		ChartParameters parameters, View querySelectionView );
	
	public List getDocumentTypes(
		ChartParameters parameters );
	
	public boolean isDesigneableReport();
	
	public List getAvailableReportSelections();

}
