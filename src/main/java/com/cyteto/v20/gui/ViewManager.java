package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.constants.ViewCallbackType;
import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Creates the views of an application and knows which views show which document, so that they
 * can be found again and told when their document was inserted, changed or deleted.
 */
public class ViewManager {

	private final Application application;

	private final Map<DocumentLink, Set<View>> viewsByDocument = new HashMap<DocumentLink, Set<View>>();

	public ViewManager(Application application) {
		this.application = application;
	}

	/**
	 * An empty view.
	 */
	public View createView() {
		return new View(application);
	}

	/**
	 * An empty view with the given ref.
	 */
	public View createView(Gui5Ref ref) {
		return new View(application, ref);
	}

	/**
	 * Creates an empty view and lets the given view action fill it, see
	 * {@link Application#performViewAction(View, String)}, e.g. "java:&lt;ViewAction class&gt;" or
	 * "bshfile:&lt;script&gt;".
	 */
	public View newView(String viewAction) throws ApplicationException {
		return newView(viewAction, null);
	}

	/**
	 * Creates a view for the document (perhaps null) and lets the given view action fill it.
	 */
	public View newView(String viewAction, Document document) throws ApplicationException {
		View view = createView();
		if(document!=null) {
			view.setDocument(document);
		}
		try {
			application.performViewAction(view, viewAction);
		} catch(ApplicationException ex) {
			throw ex;
		} catch(Exception ex) {
			throw new ApplicationException(ex);
		}
		return view;
	}

	public synchronized void registerViewForDocument(View view, DocumentLink link) {
		Set<View> views = viewsByDocument.get(link);
		if(views==null) {
			views = new LinkedHashSet<View>();
			viewsByDocument.put(link, views);
		}
		views.add(view);
	}

	public synchronized void unregisterViewForDocument(View view, DocumentLink link) {
		Set<View> views = viewsByDocument.get(link);
		if(views!=null) {
			views.remove(view);
			if(views.isEmpty()) {
				viewsByDocument.remove(link);
			}
		}
	}

	/**
	 * The views registered for the document, in the order of registration. The set is a copy, so
	 * views may be closed while it is iterated. Never null.
	 */
	public synchronized Set<View> getViewsForDocument(DocumentLink link) {
		Set<View> views = viewsByDocument.get(link);
		return views==null ? new LinkedHashSet<View>() : new LinkedHashSet<View>(views);
	}

	/**
	 * The document was inserted into the datastore.
	 */
	public void wasCreated(Document document) {
		fire(document, ViewCallbackType.AFTER_INSERT);
	}

	/**
	 * The document was updated in the datastore.
	 */
	public void wasChanged(Document document) {
		fire(document, ViewCallbackType.AFTER_UPDATE);
	}

	/**
	 * The document was deleted from the datastore.
	 */
	public void wasDeleted(Document document) {
		fire(document, ViewCallbackType.AFTER_DELETE);
	}

	private void fire(Document document, ViewCallbackType type) {
		for(View view : getViewsForDocument(new DocumentLink(document))) {
			view.fireCallback(type);
		}
	}
}
