/*
 * Imports mails from Exchange mailboxes as "Action" documents and builds Exchange Web Services
 * clients. The public importEmails first checks that the feature is active. It then collects the
 * ExchangeIds already stored on actions, loads the Exchange config and its field mappings, and
 * imports each employee's mailbox through a MailManager. The list of known ids and a contact cache
 * by address are shared by all employees in one run. A mail already imported from one mailbox is
 * skipped in the others, and each address is looked up only once. A mail becomes one action per
 * matching contact, found through the sender first and otherwise through the recipients, within
 * the address filters. createExchangeService builds the client from the config or from explicit
 * credentials.
 */
package com.cyteto.v20.exchange;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.health.SystemHealthLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.Templates;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

public class ExchangeUtils {
	

	
	public static boolean isActive( Application application ) {
		// Active only when the global Action template has an ExchangeId value and the Exchange
		// feature is granted; having the value without the feature logs an expired license and
		// returns false.
		if ( Templates.getGlobalTemplate( "Default", "Action" ).hasValue( "ExchangeId" ) ) {
			if ( application.getAccessManager().hasFeature( "Exchange" ) ) {
				return true;
			}
			else {
				SystemHealthLogger.logLicenseExpired( "Exchange", application );
			}
		}
		return false;
	}
	
	
	
	/**
	 * Imports all e-mails for all employees.
	 * 
	 * @param application
	 */
	public static void importEmails( Application application ) {
		
		if ( isActive( application ) ) {
			
			Query query;

			
			/*
			 * Collect all existing Action.ExchangeIds
			 */
			query = Query.create( false, "Action" );
			query.add( "ExchangeId", "!=", new Value( (byte) 0 ) );
			SQLDatastore.earlyLoad( query, "ExchangeId" );
			CollectionDocument exchangeActions = application.perform( query );
			// Grows during the run as mails are imported, so a mail whose id was imported from one
			// employee's mailbox is skipped for every later employee.
			List<String> existingActions = new ArrayList<>();
			for ( Document action : exchangeActions ) {
				existingActions.add( action.stringValue( "ExchangeId" ) );
			}
			
			
			
			/*
			 * Maintain a cache for Contacts, mapped by e-mail address, 
			 * to avoid the same query again and again.
			 */
			Map<String, DocumentList> contactCache = new HashMap<String, DocumentList>();
			
			
			/*
			 * Read all employees
			 */
			query = Query.create( false, "Employee" );
			CollectionDocument employees = application.perform( query );
			
			
			// Loaded once and reused for every employee's import.
			Document config = ExchangeUtils.getExchangeConfig( application );
			
			
			/*
			 * Mapping
			 */
			Map<String, String> mappings = new HashMap<>();
			// Each Mapping link points to a document that pairs an internal action field with an
			// external mail field, e.g. InternalEntityField "Name" and ExternalEntityField
			// "Subject".
			ValueList links = config.collectionValue( "Mapping" );
			for ( Value link : links ) {
				try {
					// A link whose document cannot be found is skipped; if two mappings name the
					// same internal field, the later one wins.
					Document mapping = application.load( link.documentLinkValue() );
					mappings.put( mapping.stringValue( "InternalEntityField" ), mapping.stringValue( "ExternalEntityField" ) );
				}
				catch ( DataNotFoundException ignore ) {	
				}
			}
			
			
			
			/*
			 * Import e-mails for all employees
			 */
			for ( Document employee : employees ) {
				// existingActions and contactCache are the same objects for every employee, so
				// changes made for one employee carry over to the next.
				importEmails( employee, config, existingActions, contactCache, mappings );
			}
		}
	}
	
	
	
	/**
	 * Imports one employee's mailbox; skipped when no account address or no password can be found.
	 */
	private static void importEmails( Document employee, Document config, List<String> existingActions, Map<String, DocumentList> contactCache, Map<String, String> mappings ) {
		
		Application application = employee.getApplication();
		
		// Email is the default account, replaced by ExchangeAccount when that value is set and not
		// null.
		String email = employee.stringValue( "Email" );
		if ( employee.hasValue( "ExchangeAccount" ) ) {
			String exchangeAccount = employee.stringValue( "ExchangeAccount" );
			if ( exchangeAccount != null ) {
				email = exchangeAccount;
			}
		}
		
		String password = null;
		if ( employee.hasValue( "ExchangePassword" ) ) {
			// The password is stored encrypted and is decrypted only for the connection.
			password = employee.decryptedValue( "ExchangePassword" );
		}
		
		if ( email != null && password != null ) {
			
			// Each employee gets a MailManager of their own, built from their credentials and the
			// shared config.
			MailManager mailManager = new MailManager( email, password, config );
			
			// Any exception while reading this mailbox ends the import for this employee only; the
			// caller goes on with the next employee.
			try {
				
				
				ValueList filterFrom = config.collectionValue( "AddressFilterFrom" );
				ValueList filterTo = config.collectionValue( "AddressFilterTo" );


				
				/*
				 * Get mails
				 */
				PropertySet propertySet = new PropertySet( BasePropertySet.FirstClassProperties );
				// Asks for the body as text, which getValue then reads for the "Body" field.
				propertySet.setRequestedBodyType( BodyType.Text );
				
				
				// Covers every configured import folder, limited to the ImportLastDays window when
				// it is set.
				List<Item> items = mailManager.findAll();
									
				for ( Item item : items ) {
					
					// Known ids are skipped before loading, so already imported mails cost no
					// further server call.
					if ( !existingActions.contains( item.getId().toString() ) ) {
						
						// Loads the full first-class properties, including body and recipients,
						// before they are read below.
						item.load( propertySet );
						EmailMessage mail = (EmailMessage) item;
					
						String from = mail.getFrom().getAddress();
						// To, Cc and Bcc are merged into one set, so an address that appears twice
						// counts once; set order decides the order of the "To:" lines in the body.
						Set<String> to = new HashSet<>();
						
						for ( EmailAddress address : mail.getToRecipients() ) {
							to.add( address.getAddress() );
						}
						
						for ( EmailAddress address : mail.getCcRecipients() ) {
							to.add( address.getAddress() );
						}
						
						for ( EmailAddress address : mail.getBccRecipients() ) {
							to.add( address.getAddress() );
						}
						
						boolean actionCreated = false;
						// Marks a sender who has contacts but is excluded by filterFrom, so the
						// recipient pass does not import through that same address.
						boolean senderIsFiltered = false;
						
						/*
						 * Check sender first
						 */
						DocumentList contacts = findContacts( from, application, contactCache );
						// findContacts returns null for an empty address or when no unblocked
						// contact has this address.
						if ( contacts != null ) {
							if ( filter( from, filterFrom ) != null ) {
								for ( Document contact : contacts ) {
									// One action per matching contact; actionCreated becomes true
									// as soon as any save succeeds.
									Document action = importEmail( mail, contact, from, to, config, application, mappings );
									if ( action != null ) {
										actionCreated = true;
									}
								}
								if ( actionCreated ) {
									// Recording the id keeps later mailboxes from importing the
									// same mail again.
									existingActions.add( mail.getId().toString()  );
								}
							}
							else {
								senderIsFiltered = true;
							}
						}
						
						
						/*
						 * If no action was created for the sender address, check the recipients.
						 */
						if ( !actionCreated ) {
							
							// Reached only when the sender pass created nothing; every recipient
							// with contacts who passes filterTo gets actions, so one mail can
							// yield actions for contacts of several recipients.
							for ( String address : to ) {
								contacts = findContacts( address, application, contactCache );
								
								if ( contacts != null ) {
									if ( filter( address, filterTo ) != null ) {
										if ( !from.equals( address ) || !senderIsFiltered ) {
											for ( Document contact : contacts ) {
												Document action = importEmail( mail, contact, from, to, config, application, mappings );
												if ( action != null ) {
													actionCreated = true;
												}
											}										
										}
									}
								}
								
							} 
							
							if ( actionCreated ) {
								existingActions.add( mail.getId().toString()  );
							}
						}
						

					}					
				}
			}
			catch ( Exception ex ) {
			}
			
		}
	}
	
	
	
	/**
	 * Returns null when any expression matches, otherwise the address itself; an empty expression
	 * list lets every address pass.
	 */
	private static String filter( String address, ValueList expressions ) {
		for ( Value expression : expressions ) {
			if ( filter( address, expression.toString() ) ) {
				return null;
			}
		}
		return address;
	}
	
	
	
	/**
	 * Case-sensitive match supporting exact text, "*", "*text*", "*suffix" and "prefix*"; an empty
	 * expression, or one with its only star in the middle such as "a*b", matches nothing.
	 */
	private static boolean filter( String address, String expression ) {
		
		int length = expression.length();
		if ( length > 0 ) {
			int index = expression.indexOf( '*' );
			if ( index == -1 ) { // simple compare
				return address.equals( expression );
			}
			else if ( index == 0 ) {
				if ( length == 1 ) { // a single * matches everything
					return true;
				}
				index = expression.lastIndexOf( '*' );
				// Example "*shop*": the last star is at index 5 = length - 1, so the test is
				// contains("shop").
				if ( index == length - 1 ) { // something like *blahblah*
					return address.contains( expression.substring( 1, index ) );
				}
				else { // something like *.de
					// Everything after the leading star is compared literally, so "*.de" means
					// endsWith(".de") and "*a*b" means endsWith("a*b").
					return address.endsWith( expression.substring( 1 ) );
				}
			}
			else if ( index == length - 1 ) { // something like info*
				// Example "info*": the star is at index 4 = length - 1, so the test is
				// startsWith("info").
				return address.startsWith( expression.substring( 0, index ) );
			}
		}
		
		return false;
	}
	
		
	
	/**
	 * Creates and saves one Action linking the mail to the contact and its customer; it returns
	 * the action only when save reports success, otherwise null, and logs any exception.
	 */
	private static Document importEmail( EmailMessage mail, Document contact, String from, Set<String> to, Document config, Application application, Map<String, String> mappings ) {
		
		Document action = application.create( "Action" );
		boolean ok = false;
		
		try {

			String id = mail.getId().toString();
			// Browser link built from the configured base URL, "/owa/" and the mail's read-form
			// query string.
			String link = config.stringValue( "URL" ) + "/owa/" + mail.getWebClientReadFormQueryString();
			
			action.setValue( "ExchangeId", id );
			action.setValue( "OutlookWebLink", link );
			action.setValue( "OutlookLink", "Outlook:" + id );
			action.setValue( "Customer", contact.getValue( "Customer" ) );
			action.setValue( "Contact", contact );
			action.setValue( "ToDo", "Email" );
			
			// When mappings exist, only mapped fields are filled and the default Name/Note fields
			// are left out.
			if ( mappings != null && mappings.size() > 0 ) {
				
				for ( String internal : mappings.keySet() ) {
					String external = mappings.get( internal );
					Value value = getValue( mail, external );
					// A mapped Body gets the same From/To header as in the default case.
					if ( external.equals( "Body" ) ) {
						value = getBody( value, from, to );
					}
					// Unknown external field names give null from getValue and leave the internal
					// field unset.
					if ( value != null && !value.isNull() ) {
						action.setValue( internal, value );
					}
				}
				
			}
			else { // default consolidation
				
				action.setValue( "Name", mail.getSubject() );
				action.setValue( "Note", getBody( getValue( mail, "Body" ), from, to ) );
				
			}

			try {
				// Save errors are logged here and leave ok false, so the caller does not count
				// this contact.
				ok = action.save( false );
			}
			catch ( DatastoreException ex ) {
				application.log( ex );
			}
			catch ( ApplicationException ex ) {
				application.log( ex );
			}
	
		}
		catch ( Exception ex ) {
			application.log( ex );
		}

			
		if ( ok ) {
			return action;
		}
		return null;
	}
	
	
	
	/**
	 * Puts a "From:" line and one "To:" line per recipient before the text, e.g. from "a@x", to
	 * {"b@y"}, body "Hi" gives "From: a@x\nTo: b@y\n\nHi"; without a sender the value comes back
	 * unchanged.
	 */
	private static Value getBody( Value value, String from, Set<String> to ) {
		if ( from == null ) {
			return value;
		}
		String body = "From: " + from;		
		if ( to != null ) {
			for ( String address : to ) {
				body = body + "\nTo: " + address;
			}
		}
		if ( value != null && !value.isNull() ) {
			body = body + "\n\n" + value;
		}
		return new Value( body );
	}
	
	
	
	/**
	 * Only Subject, Body, DateTimeReceived and DateTimeSent are supported, the same names that
	 * Mapping documents use as external fields.
	 */
	private static Value getValue( EmailMessage mail, String field ) throws Exception {
		if ( field.equals( "Subject" ) ) {
			return new Value( mail.getSubject() );
		}
		else if ( field.equals( "Body" ) ) {
			return new Value( MessageBody.getStringFromMessageBody( mail.getBody() ) );
		}
		else if ( field.equals( "DateTimeReceived" ) ) {
			return new Value( mail.getDateTimeReceived() );
		}
		else if ( field.equals( "DateTimeSent" ) ) {
			return new Value( mail.getDateTimeSent() );
		}
		// Any other field name gives null, so mapped fields with such names stay empty.
		return null;
	}
	
	
	
	/**
	 * Finds the associated contacts for the given e-mail address. 
	 * The result may be null, if no contact was found. If we have
	 * allready executed this query for the given e-mail address,
	 * we don't query again, but use the cache.
	 * 
	 * @param email must be the unencrypted e-mail address!
	 * @param application
	 * @param contactCache
	 * @return the contacts or null
	 */
	private static DocumentList findContacts( String email, Application application, Map<String, DocumentList> contactCache ) {
		
		if ( J.isEmpty( email ) ) {
			return null;
		}
		
		
		// The cache can hold null for an address with no contact, so containsKey tells "looked up,
		// none found" apart from "not looked up yet".
		DocumentList contacts = contactCache.get( email );
		if ( contacts == null ) {
			if ( !contactCache.containsKey( email ) ) {
				Query query = Query.create( false, "Contact" );
				query.add( "Email", "=", new Value( email ) );
				// Blocked contacts are left out, so they never receive imported actions.
				query.add( "Blocked", "=", new Value( false ) );
				SQLDatastore.earlyLoad( query, "Email" );
				SQLDatastore.earlyLoad( query, "Blocked" );
				SQLDatastore.earlyLoad( query, "Customer" );
				CollectionDocument result = application.perform( query );
				if ( result.getDocumentCount() > 0 ) {
					contacts = new DocumentList( result );
				}
				contactCache.put( email, contacts );
			}
		}
		
		return contacts;
	}
	
	
	
	/**
	 * Loads the Clients/Exchange document with key "Default"; returns null if it does not exist.
	 */
	public static Document getExchangeConfig( Application application ) {
		try {
			DocumentLink link = new DocumentLink( "Clients", "Exchange", new Value( "Default" ) );
			return application.load( link );
		}
		catch ( DataNotFoundException ex ) {
			return null;
		}			
	}
		
		
	
	/**
	 * Creates a new ExchangeService based on Document configuration.
	 * Usually used in combination with {@link #getExchangeConfig(Application)}.
	 * 
	 * @param config
	 * @return an ExchangeService or null if config is null
	 */
	public static ExchangeService createExchangeService( Document config, String account, String password ) {
		
		if ( config != null ) {
			
			// The endpoint is the configured URL followed by the standard "/EWS/Exchange.asmx"
			// path.
			String url = config.stringValue( "URL" ) + "/EWS/Exchange.asmx";
			
			// Null account or password falls back to the config's User and Password, giving one
			// shared account.
			if ( account == null ) {
				account = config.stringValue( "User" );
			}
		
			if ( password == null ) {
				password = config.stringValue( "Password" );
			}
			
			return createExchangeService( account, password, url, null );
			
		}
		
		return null;
	}
	
	
	
	/**
	 * Creates a new MS Exchange service.
	 * 
	 * @param user
	 * @param password
	 * @param url
	 * @param exchangeVersion
	 * @return the configured ExchangeService
	 */
	public static ExchangeService createExchangeService( String user, String password, String url, String exchangeVersion ) {
		
		// Exchange2010_SP2 is used when no version name is given.
		ExchangeVersion version = ExchangeVersion.Exchange2010_SP2;
		
		if ( exchangeVersion != null ) {
			try {
				// The name must match an ExchangeVersion constant exactly; any other name fails
				// with a RuntimeException.
				version = ExchangeVersion.valueOf( exchangeVersion );
			}
			catch ( Exception ex ) {
				throw new RuntimeException( ex );
			}
		}
		
		
		
		ExchangeService exchangeServer = new ExchangeService( version );
		
		
		
		ExchangeCredentials credentials = new WebCredentials( 
			 user,
			 password );

			exchangeServer.setCredentials( credentials );

			try {
				// A malformed URL is rethrown unchecked, so callers get no service at all instead
				// of a partly set up one.
				exchangeServer.setUrl( new URI( url ) );
			}
			catch ( URISyntaxException e ) {
				throw new RuntimeException( e );
			}



			exchangeServer.setTraceListener( new TraceListener() );

			return exchangeServer;
				
	  }
	
	
	
	
}
