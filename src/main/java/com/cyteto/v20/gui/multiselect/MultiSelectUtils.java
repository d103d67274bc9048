package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Creates multi selects and registers them where they are shown.
 */
public class MultiSelectUtils {

	private MultiSelectUtils() {
	}

	/**
	 * Offers the results of the named query for selection; the selected documents are handed to
	 * the include target.
	 *
	 * @param question used as caption
	 */
	public static MultiSelect createQuerySelector(ServletApplication application, String queryName,
			LocalizeableObject question, IncludeTarget includeTarget) {
		ValueList options = new ValueList();
		try {
			Query query = application.getQueryManager().getQuery(application.getClientId(), queryName);
			CollectionDocument result = application.performQuery(query);
			for (Document document : result) {
				options.add(new Value(document.createDocumentLink()));
			}
		} catch (Exception ex) {
			application.show(ex);
			return null;
		}
		MultiSelect multiSelect = new MultiSelect(question, options, includeTarget);
		application.getMultiSelectPane().add(multiSelect);
		return multiSelect;
	}

	/**
	 * Offers the available values of the field for selection. The multi select is closed together
	 * with the view.
	 */
	public static MultiSelect createStandardSelector(Application application, DocumentField field,
			IncludeTarget includeTarget, Gui5EnabledView view) {
		ValueList options = null;
		MultiSelectSource source = field.getAvailableValueSource(application);
		try {
			if (source != null) {
				options = source.getValues(application);
			} else {
				options = field.getAvailableValues(application, view.getDocument(), null);
			}
		} catch (Exception ex) {
			application.show(ex);
			return null;
		}
		MultiSelect multiSelect = new MultiSelect(Loc.name("Options"), options == null ? new ValueList() : options,
				includeTarget);
		if (view instanceof View) {
			((View) view).addMultiSelect(multiSelect);
		}
		if (application instanceof ServletApplication) {
			((ServletApplication) application).getMultiSelectPane().add(multiSelect);
		}
		return multiSelect;
	}
}
