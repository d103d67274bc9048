/*
 * Supplies the two fixed templates of the export feature, Export and BiExport, both registered
 * under the ReportExport datastore name. create builds each one from a definition Document with no
 * application, sets properties on its fields and wraps it in a DocumentBasedTemplate. The two
 * templates refer to each other: Export's BiExport link names Exports as its back link, and
 * BiExport's Exports list names BiExport in return. getOrder returns 2000 and reload does nothing.
 */
package com.cyteto.v20.report.export;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

public class ReportExportTemplates extends TemplateFactory implements ServerComponent, OrderedReloadable {

    /**
     * The feature name is shared with ReportExport.
     */
    public ReportExportTemplates() {
		super(ReportExport.FEATURE_NAME);
	}
    
    @Override
    public Collection<DocumentTemplate> create () {    
        Collection<DocumentTemplate> tmpls = new ArrayList<>();
        Document def;

        // Export
        
        def = new Document((Application) null);
        def.setType("Export");
        def.addValue("Id", (byte) 0, true);
        def.setProperty("Id", FieldProperty.Size, 20);
        // Id is filled with an automatic number from "$UID" after the document is created, and
        // Date starts as "$now".
        def.setProperty("Id", FieldProperty.AutoNumber, "$UID");
        def.setProperty("Id", FieldProperty.AutoNumberAfterCreate, true);
        def.setProperty("Id", FieldProperty.Descriptive, "0");
        def.addValue("Date", (byte) 5);
        def.setProperty("Date", FieldProperty.InitialValue, "$now");
        def.setProperty("Date", FieldProperty.Enabled, false);
        def.setProperty("Date", FieldProperty.Descriptive, "2");
        def.addValue("End", (byte) 5);
        def.setProperty("End", FieldProperty.Enabled, false);
        def.addValue("User", (byte) 8);
        def.setProperty("User", FieldProperty.AllowedDocumentType, "Rights.User");
        def.setProperty("User", FieldProperty.Enabled, false);
        def.addValue("Name", (byte) 0);
        def.setProperty("Name", FieldProperty.Enabled, false);
        def.setProperty("Name", FieldProperty.Descriptive, "1");
        def.setProperty("Name", FieldProperty.Size, 255);
        def.setProperty("Name", FieldProperty.TextRows, 1);
        def.addValue("Report", (byte) 8);
        def.setProperty("Report", FieldProperty.AllowedDocumentType, "Reports.Report");
        def.setProperty("Report", FieldProperty.Enabled, false);
        def.setProperty("Report", FieldProperty.Visible, false);
        def.setProperty("Report", FieldProperty.Descriptive, "0");
        def.addValue("Interval", (byte) 0);
        def.setProperty("Interval", FieldProperty.Size, 30);
        def.setProperty("Interval", FieldProperty.Enabled, false);
        def.setProperty("Interval", FieldProperty.Collection, "TimeInterval");
        def.setProperty("Interval", FieldProperty.CaptionsCategory, "Value.Period");
        def.addValue("PeriodBegin", (byte) 4);
        def.setProperty("PeriodBegin", FieldProperty.Enabled, false);
        def.addValue("PeriodEnd", (byte) 4);
        def.setProperty("PeriodEnd", FieldProperty.Enabled, false);
        def.addValue("Table", (byte) 0);
        def.setProperty("Table", FieldProperty.Enabled, false);
        def.setProperty("Table", FieldProperty.Size, 255);
        def.setProperty("Table", FieldProperty.TextRows, 1);
        def.addValue("Exported", (byte) 1);
        def.setProperty("Exported", FieldProperty.Enabled, false);
        def.addValue("Failed", (byte) 1);
        def.setProperty("Failed", FieldProperty.Enabled, false);
        def.addValue("BiExport", (byte) 8);
        def.setProperty("BiExport", FieldProperty.Enabled, false);
        def.setProperty("BiExport", FieldProperty.Visible, false);
        def.setProperty("BiExport", FieldProperty.AllowedDocumentType, "ReportExport.BiExport");
        // The back link names the Exports field of the BiExport template, so both ends of the link
        // must keep these field names.
        def.setProperty("BiExport", FieldProperty.BackLink, "Exports");
        DocumentTemplate exportTemplate
                                = new DocumentBasedTemplate(def, ReportExport.DATASTORE_NAME, true);
        tmpls.add(exportTemplate);
        
        // BI Export
        
        def = new Document((Application) null);
        def.setType("BiExport");
        def.addValue("Id", (byte) 0, true);
        def.setProperty("Id", FieldProperty.Size, 20);
        def.setProperty("Id", FieldProperty.AutoNumber, "$UID");
        def.setProperty("Id", FieldProperty.AutoNumberAfterCreate, true);
        def.addValue("Begin", (byte) 5);
        def.setProperty("Begin", FieldProperty.InitialValue, "$now");
        def.setProperty("Begin", FieldProperty.Enabled, false);
        def.setProperty("Begin", FieldProperty.Descriptive, "1");
        def.addValue("End", (byte) 5);
        def.setProperty("End", FieldProperty.Enabled, false);
        def.addValue("URL", (byte) 0);
        def.setProperty("URL", FieldProperty.Enabled, false);
        def.setProperty("URL", FieldProperty.Size, 255);
        def.setProperty("URL", FieldProperty.TextRows, 1);
        def.addValue("Exports", (byte) 7);
        def.setProperty("Exports", FieldProperty.AllowedDocumentType, "ReportExport.Export");
        def.setProperty("Exports", FieldProperty.Enabled, false);
        // The list is read-only and shows Name, Table, Exported and Failed, which are all fields
        // of the Export template above, so renaming those fields requires changing this column
        // list too.
        def.setProperty("Exports", FieldProperty.ForceReadOnlyList, true);
        def.setProperty("Exports", FieldProperty.BackLink, "BiExport");
        def.setProperty("Exports", FieldProperty.ColumnConfig, "Name,Table,Exported,Failed");
        DocumentTemplate biExportTemplate
                                = new DocumentBasedTemplate(def, ReportExport.DATASTORE_NAME, true);
        tmpls.add(biExportTemplate);
        
        return tmpls;
    }

    @Override
    public int getOrder() {
        // Order value 2000 among OrderedReloadable components.
        return 2000;
    }

	@Override
	public void reload() {
	}

}
