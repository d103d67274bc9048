/*
 * Supplies a report run with settings taken from an Application and its report definition.
 * Currency, URL base, the row-hiding flag, session templates, the chameleon flag and the temp
 * directory are captured once in the constructor. The transaction, user name, locale and
 * translator are read from the application on every call, so they reflect its state at that
 * moment. The back-to-application link starts false and changes only through its setter.
 */
package com.cyteto.v20.report.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.SessionTemplates;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.impl.MoneyField;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportExecutionContext;
import com.cyteto.v20.util.FileUtils;

import java.util.Locale;

/**
 * Report execution context that takes its state from an application.
 *
 */
public class ApplicationBasedReportExecutionContext implements ReportExecutionContext
{


  private final String urlBase;
  private final Application application;
  private final SessionTemplates sessionTemplates;
  /**
   * Defaults to false and the constructor leaves it alone, so callers must call
   * setShowBackToApplicationLink to enable the link.
   */
  private boolean showBackToApplicationLink = false;
  private String currency;
  private boolean hideReportRowsWhereAllCellsAccessDenied;
  private boolean createChameleonBundle;
  private String tempDir;



  /**
   * Constructor.
   * @param application Application.
   * @param reportDefinition Report definition.
   */
  public ApplicationBasedReportExecutionContext( Application application, ReportDefinition reportDefinition )
  {
    // Resolved once, at construction, through MoneyField.getCurrency from both the application and
    // the definition's own currency.
    this.currency = MoneyField.getCurrency( application, reportDefinition.getCurrency() );
    this.urlBase = FileUtils.getUrlBase( application );
    this.application = application;
    this.hideReportRowsWhereAllCellsAccessDenied = VisualConfig.getInstance( application ).getHideReportRowsWhereAllCellsAccessDenied();
    sessionTemplates = SessionTemplates.getInstance( application );
    // Read from the system property bsm.report.chameleon.active, which counts as "true" when
    // unset, and converted with Value.toBoolean.
    this.createChameleonBundle =
      Value.toBoolean( System.getProperty( "bsm.report.chameleon.active", "true" ) );
    this.tempDir = application.getTmpDir();
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public String getCurrency()
  {
    return currency;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public String getUrlBase()
  {
    return urlBase;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public Transaction getTransaction()
  {
    // Not cached: each call asks the application for its current transaction, so the result can
    // differ between calls.
    return application.currentTransaction();
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public String getUserName()
  {
    return application.getUser().getName();
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public Locale getLocale()
  {
    return application.getLocale();
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public Translator getTranslator()
  {
    // The application itself serves as the translator, which requires Application to implement
    // Translator.
    return application;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getHideReportRowsWhereAllCellsAccessDenied()
  {
    return hideReportRowsWhereAllCellsAccessDenied;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public SessionTemplates getSessionTemplates()
  {
    return sessionTemplates;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public EncodingManager getEncodingManager()
  {
    // Fetched through the static EncodingManager.getInstance on each call instead of being held in
    // a field.
    return EncodingManager.getInstance();
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getShowBackToApplicationLink()
  {
    return showBackToApplicationLink;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getCreateChameleonBundle()
  {
    return createChameleonBundle;
  }



  /**
   * Use this method to show a link to switch back from report to application.
   * @param showBackToApplicationLink Show back to application link if true.
   */
  public void setShowBackToApplicationLink( boolean showBackToApplicationLink )
  {
    this.showBackToApplicationLink = showBackToApplicationLink;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public String getTempDir()
  {
    return tempDir;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public void setCreateChameleonBundle( boolean createChameleon )
  {
    this.createChameleonBundle = false;
  }


}
