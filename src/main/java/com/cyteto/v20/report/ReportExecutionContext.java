package com.cyteto.v20.report;

import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.template.SessionTemplates;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.encoding.EncodingManager;

import java.util.Locale;

/**
 * Execution context of a report.
 * NOTE: This includes information on current language and translator.
 *
 */
public interface ReportExecutionContext {

	/**
	 * Returns the currency of user.
	 *
	 * @return Currency.
	 */
	public String getCurrency();

	/**
	 * Base URL employed to reference application server.
	 *
	 * @return URL.
	 */
	public String getUrlBase();

	/**
	 * Transaction of current session.
	 *
	 * @return Transaction.
	 */
	public Transaction getTransaction();

	/**
	 * Current user.
	 *
	 * @return User name.
	 */
	public String getUserName();

	/**
	 * Locale of session.
	 *
	 * @return Locale.
	 */
	public Locale getLocale();

	/**
	 * Translator of current session.
	 *
	 * @return Translator.
	 */
	public Translator getTranslator();

	/**
	 * Returns true if report rows must be hidden where all cells access denied.
	 *
	 * @return boolean
	 */
	public boolean getHideReportRowsWhereAllCellsAccessDenied();

	/**
	 * Session templates of current session.
	 *
	 * @return Session templates.
	 */
	public SessionTemplates getSessionTemplates();

	/**
	 * Returns encoding manager of attached application server.
	 *
	 * @return Encoding manager.
	 */
	public EncodingManager getEncodingManager();

	/**
	 * Whether the report output includes a link back to the application.
	 */
	public boolean getShowBackToApplicationLink();

	public boolean getCreateChameleonBundle();

	/**
	 * Unlike the other members, this flag can be changed through the context during execution.
	 */
	public void setCreateChameleonBundle( final boolean createChameleonBundle );

	/**
	 * Directory path for temporary files, as a string.
	 */
	public String getTempDir();


}
