/*
 * Lists what a view must offer to be saved. This covers checks such as needSave and isSubView,
 * hooks around the save such as willSaveNow, notifyEditorsOnBeforeSave and fireCallback, and steps
 * that save sub views, editors and invisible documents. It also covers ways to report validity,
 * messages and errors back to the user.
 */
package com.cyteto.v20.gui.gui5.migration;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.locale.LocalizeableObject;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public interface SaveView {

	boolean isEditListDocumentView();

	boolean needSave();

	void willSaveNow();

	boolean isSubView();

	void notifyEditorsOnBeforeSave();

	Application getApplication();

	void redisplayEditListViews();

	void showValidity( DocumentValidity validity, boolean error );

	boolean reuseParentTable();

	ViewTag getParentViewTag();

	void saveSubViews();

	void saveEditors();

	Document getDocument();

	boolean isEditListView();

	/**
	 * Runs within the caller's UserTransaction and may pass on its IllegalStateException or
	 * SystemException.
	 */
	void saveInvisibleDocuments( UserTransaction ut ) throws IllegalStateException, SystemException;

	void fireCallback( boolean cancelled );

	void registerView();

	void showMessage( String msg );

	void showError( LocalizeableObject msg );

	void showError( LocalizeableObject msg, Exception ex );

	void updateOpenViews();

}
