package com.cyteto.v20.report.impl;

import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.template.SessionTemplates;
import com.cyteto.v20.locale.NullTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.report.ReportExecutionContext;

import java.util.Locale;

/**
 * Simple implementation of a report execution context that permits setting
 * every field individually.
 *
 */
public class SimpleReportExecutionContext implements ReportExecutionContext
{


  private String currency;
  private String urlBase;
  private Transaction transaction;
  private String userName;
  private Locale locale;
  private Translator translator;
  /**
   * Rows where every cell is access denied stay visible unless this is set.
   */
  private boolean hideReportRowsWhereAllCellsAccessDenied = false;
  private SessionTemplates sessionTemplates;
  private EncodingManager encodingManager;
  private boolean showBackToApplicationLink = false;
  /**
   * Off by default here. Use the setter to enable chameleon bundles.
   */
  private boolean createChameleonBundle = false;
  /**
   * Currency, URL base, user name and temp directory stay null after the no-argument constructor
   * until their setters are called.
   */
  private String tempDir;



  /**
   * Constructor.
   */
  public SimpleReportExecutionContext()
  {
    // One timestamp is used for both the transaction name suffix and its time, so the two always
    // agree. For example, now = 1000 gives "NoApplication_1000".
    long now = System.currentTimeMillis();
    transaction = new Transaction( "NoApplication_" + now, null, now );
    locale = Locale.getDefault();
    translator = new NullTranslator();
    sessionTemplates = new SessionTemplates();
    encodingManager = new EncodingManager( false );
  }



  /**
   * Constructor.
   * Copies values from another report execution context.
   * @param other Other.
   */
  public SimpleReportExecutionContext( ReportExecutionContext other )
  {
    // This constructor does not run the no-argument constructor, so every field comes from the
    // other context. The result is a snapshot. Values the other context computes per call, such as
    // an application's current transaction or user name, are fixed to what they were at this
    // moment.
    setCreateChameleonBundle( other.getCreateChameleonBundle() );
    setCurrency( other.getCurrency() );
    setEncodingManager( other.getEncodingManager() );
    setHideReportRowsWhereAllCellsAccessDenied( other.getHideReportRowsWhereAllCellsAccessDenied() );
    setLocale( other.getLocale() );
    setSessionTemplates( other.getSessionTemplates() );
    setShowBackToApplicationLink( other.getShowBackToApplicationLink() );
    setTempDir( other.getTempDir() );
    setTransaction( other.getTransaction() );
    setTranslator( other.getTranslator() );
    setUrlBase( other.getUrlBase() );
    setUserName( other.getUserName() );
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
   * Sets currency to be used for money values.
   * @param currency Currency, an empty string or null.
   */
  public void setCurrency( String currency )
  {
    this.currency = currency;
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
    return transaction;
  }



  /**
   * Sets the server's base URL, e. g. "https://server.example" or
   * "https://server.example:443".
   * @param urlBase URL base.
   */
  public void setUrlBase( String urlBase )
  {
    this.urlBase = urlBase;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public String getUserName()
  {
    return userName;
  }



  /**
   * Sets user's locale.
   * @param locale Locale.
   */
  public void setLocale( Locale locale )
  {
    this.locale = locale;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public Locale getLocale()
  {
    return locale;
  }



  /**
   * Sets user's name.
   * @param user User.
   */
  public void setUserName( String user )
  {
    this.userName = user;
  }



  /**
   * Sets transaction.
   * @param transaction Transaction.
   */
  public void setTransaction( Transaction transaction )
  {
    this.transaction = transaction;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public Translator getTranslator()
  {
    return translator;
  }



  /**
   * Sets translator.
   * @param translator Translator.
   */
  public void setTranslator( Translator translator )
  {
    this.translator = translator;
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
   * True, to hide report rows where all cells are "access denied".
   * @param hideReportRowsWhereAllCellsAccessDenied Hide report rows.
   */
  public void setHideReportRowsWhereAllCellsAccessDenied( boolean hideReportRowsWhereAllCellsAccessDenied )
  {
    this.hideReportRowsWhereAllCellsAccessDenied = hideReportRowsWhereAllCellsAccessDenied;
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
    return encodingManager;
  }



  /**
   * Sets encoding manager.
   * @param encodingManager Encoding manager.
   */
  public void setEncodingManager( EncodingManager encodingManager )
  {
    this.encodingManager = encodingManager;
  }



  /**
   * Sets session templates.
   * @param sessionTemplates Session templates.
   */
  public void setSessionTemplates( SessionTemplates sessionTemplates )
  {
    this.sessionTemplates = sessionTemplates;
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
  public void setCreateChameleonBundle( boolean createChameleon )
  {
    // Unlike the plain fields, this one can also be changed through the interface, so code holding
    // only a ReportExecutionContext can switch it.
    this.createChameleonBundle = createChameleon;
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
   * Sets temporary directory.
   * @param tempDir Temp directory.
   */
  public void setTempDir( String tempDir )
  {
    this.tempDir = tempDir;
  }



}
