package com.cyteto.v20.mail.util;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer.FieldFlyerUtils;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.gui.viewbuilder.ViewBuilder;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecipient;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DynamicContext;
import com.cyteto.v20.util.EMail;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Mailing {

	/**
	 * Pattern for inline uris referencing to files.
	 */

	private static final Pattern INLINE_MARKER_PATTERN =
			Pattern.compile( "#\\[inline\\((.*)\\)\\]" );

	/**
	 * Collects the external recipients for a given mailing list.
	 * The email addresses are gathered from the recipient employees, the manual
	 * recipient addresses, the units and projects (optionally with their sub units
	 * and sub projects), the customers (optionally with their sub customers) and
	 * the contacts of the mailing list.
	 *
	 * @param mailingList The mailing list document.
	 * @return the list of extracted external EMailRecipient. Never null.
	 */

	public static List<EMailRecipient> collectExternalRecipients( Document mailingList ) {

		if ( mailingList == null
		|| !"MailingList".equals( mailingList.getType() ) ) {

			return Collections.emptyList();

		}

		if ( !mailingList.booleanValue( "RecipientExternal" ) ) {
			return Collections.emptyList();
		}

		final ValueList employees = new ValueList();
		final HashSet< String > emails = new HashSet<>();

		// Direct employee inclusion by Mailing List
		employees.addAll( mailingList.collectionValue( "RecipientEmployees" ) );

		// Manual email inclusion by Mailing List
		for ( Value value : mailingList.collectionValue( "RecipientAddresses" ) ) {
			emails.add( value.stringValue() );
		}

		// Unit Management email inclusion by Mailing List

		List< Document > units =
				getListOfDocumentsWithSubDocumentsOnDemand( mailingList,
						"UnitsForLeaders",
						"SubUnitsForLeaders",
						"Subunits" );

		for ( Document unit : units ) {
			employees.addAll( unit.collectionValue( "UnitManagers" ) );
		}

		// Unit Member email inclusion by Mailing List

		units = getListOfDocumentsWithSubDocumentsOnDemand( mailingList,
				"UnitsForMembers",
				"SubUnitsForMembers",
				"Subunits" );

		for ( Document unit : units ) {
			employees.addAll( unit.collectionValue( "UnitMembers" ) );
		}

		// Project Management email inclusion by Mailing List

		final List< Document > projects = getListOfDocumentsWithSubDocumentsOnDemand( mailingList,
				"ProjectsForLeaders",
				"SubProjectsForLeaders",
				"Subprojects" );

		for ( Document project : projects ) {
			employees.addAll( project.collectionValue( "ProjectManagers" ) );
		}

		// Project Member email inclusion by Mailing List

		for ( Document project : getListOfDocumentsWithSubDocumentsOnDemand( mailingList,
				"ProjectsForMembers",
				"SubProjectsForMembers",
				"Subprojects" ) ) {
			employees.addAll( project.collectionValue( "ProjectTeam" ) );
		}

		Application application = mailingList.getApplication();

		// Collect the email addresses from the employees

		for ( Value value : employees ) {

			Document employee = application.loadSilent( value.documentLinkValue() );

			if ( employee != null ) {

				emails.add( employee.stringValue( "Email" ) );

			}
		}

		/*
		 * Iterate through the customers (Companies) and have an additional
		 * option to iterate through their child companies.
		 */

		ArrayDeque< Document > customers = new ArrayDeque<>();

		for ( Document customer : mailingList.followAllLinks( "Customers" ) ) {
			customers.push( customer );
		}

		boolean useSubCustomers = mailingList.booleanValue( "UseSubCustomers" );

		while ( !customers.isEmpty() ) {

			Document customer = customers.pop();

			// Collect the emails of the current customer

			emails.add( customer.stringValue( "Email" ) );

			/*
			 * Use sub-customers if desired
			 */

			if ( useSubCustomers ) {

				for ( Document subCustomer : customer.followAllLinks( "SubCustomers" ) ) {

					customers.push( subCustomer );

				}
			}
		}

		// Individual contacts that should be included manually

		for ( Document contact : mailingList.followAllLinks( "Contacts" ) ) {

			emails.add( contact.stringValue( "Email" ) );

		}

		MailRecipient.Type type;

		type = mailingList.booleanValue( "Bcc" ) ? MailRecipient.Type.BCC : MailRecipient.Type.TO;

		ArrayList< EMailRecipient > recipients = new ArrayList<>( emails.size() );

		for ( String email : emails ) {
			if ( email != null && !email.isEmpty() ) {
				EMailRecipient recipient = new EMailRecipient( email );
				recipient.setType( type );
				recipients.add( recipient );
			}
		}

		return recipients;
	}

	/**
	 * Collects the internal recipients for a given mailing list.
	 * The users are gathered from the recipient employees and the units and
	 * projects (optionally with their sub units and sub projects) of the
	 * mailing list.
	 *
	 * @param mailingList The mailing list
	 * @return The unique list of users.
	 */

	public static Set< User > collectInternalRecipients( Document mailingList ) {

		if ( mailingList == null
				|| !"MailingList".equals( mailingList.getType() ) ) {

			return Collections.emptySet();

		}

		if ( !mailingList.booleanValue( "RecipientInternal" ) ) {
			return Collections.emptySet();
		}

		final ValueList employees = new ValueList();

		// Direct employee inclusion by Mailing List
		employees.addAll( mailingList.collectionValue( "RecipientEmployees" ) );

		// Unit Management email inclusion by Mailing List

		List< Document > units =
				getListOfDocumentsWithSubDocumentsOnDemand( mailingList,
						"UnitsForLeaders",
						"SubUnitsForLeaders",
						"Subunits" );

		for ( Document unit : units ) {
			employees.addAll( unit.collectionValue( "UnitManagers" ) );
		}

		// Unit Member email inclusion by Mailing List

		units = getListOfDocumentsWithSubDocumentsOnDemand( mailingList,
				"UnitsForMembers",
				"SubUnitsForMembers",
				"Subunits" );

		for ( Document unit : units ) {
			employees.addAll( unit.collectionValue( "UnitMembers" ) );
		}

		// Project Management email inclusion by Mailing List

		final List< Document > projects = getListOfDocumentsWithSubDocumentsOnDemand( mailingList,
				"ProjectsForLeaders",
				"SubProjectsForLeaders",
				"Subprojects" );

		for ( Document project : projects ) {
			employees.addAll( project.collectionValue( "ProjectManagers" ) );
		}

		// Project Member email inclusion by Mailing List

		for ( Document project : getListOfDocumentsWithSubDocumentsOnDemand( mailingList,
				"ProjectsForMembers",
				"SubProjectsForMembers",
				"Subprojects" ) ) {
			employees.addAll( project.collectionValue( "ProjectTeam" ) );
		}

		final HashSet< User > recipients = new HashSet<>();

		final Application application = mailingList.getApplication();
		final AccessManager accessManager = AccessManager.getInstance( application );

		for ( Value value : employees ) {

			Document employee = application.loadSilent( value.documentLinkValue() );

			if ( employee != null ) {

				final String clientId = application.getClientId();

				String name = employee.stringValue( "Employee" );
				User user = accessManager.getUserByName( clientId, name );
				if ( user != null ) {
					recipients.add( user );
				}

			}
		}

		return recipients;
	}

	/**
	 * Helper function to obtain a list of documents (sources) from a given field (source collection).
	 * Optionally it allows poking into the source documents for subSource collections,
	 * effectively expanding the richness of items to pull from. The sources and
	 * subSource documents are loaded recursively and placed into a list which
	 * is returned.
	 * <p>
	 * Example 1: Given Department document (source) Members -> Employee (Sources)
	 * use the document field Department.Members as the sourceCollectionFieldName.
	 * This will return a list of documents of Employee belonging to Departments.
	 * </p>
	 * <p>
	 * Example 2: Given Department document (source) ManagerForTeam -> Team (Sources) with a
	 * subTeam collection of more Team for each team, and each Team has a member collection
	 * of Employee (sub sources). In order to retrieve all potential teams related as a member
	 * and sub members, we want to walk a levelSpecifierFieldName (use subTeam) to iterate out
	 * to the next level of teams and gather the Employee belonging to those members.
	 * </p>
	 *
	 * @param mailingList The MailingList document that holds the source (Start) definitions
	 * to gather the source collection documents and resolve the option boolean level modifier.
	 * @param sourceCollectionFieldName The field to use to retrieve the documents
	 * belonging to the main source (start) documents.
	 * @param levelSpecifierFieldName The boolean field to read from the mailing list. A
	 * true value will allow stepping into the source of sub collection in the current
	 * source document.
	 * @param subTeamCollectionFieldName The sub collection field inside the source
	 * to walk.
	 * @return The list of recursively expanded documents. The list may contain documents
	 * more than once if they are reachable in several ways.
	 */

	private static List< Document > getListOfDocumentsWithSubDocumentsOnDemand(
			Document mailingList,
			String sourceCollectionFieldName,
			String levelSpecifierFieldName,
			String subTeamCollectionFieldName ) {

		// First all of the mailing list's top level source documents
		ArrayDeque< Document > documents = new ArrayDeque<>();

		for ( Document unit : mailingList.followAllLinks( sourceCollectionFieldName ) ) {

			documents.push( unit );

		}

		// Loop over the documents to find all sub documents if option allows
		boolean useSubDocuments = mailingList.booleanValue( levelSpecifierFieldName );

		// List to store the resulting documents
		ArrayList< Document > allDocuments = new ArrayList<>();

		while ( !documents.isEmpty() ) {

			Document document = documents.pop();

			// Collect the current document
			allDocuments.add( document );

			// Use subUnits if desired
			if ( useSubDocuments ) {

				for ( Document subUnit : document.followAllLinks( subTeamCollectionFieldName ) ) {

					documents.push( subUnit );

				}
			}
		}
		return allDocuments;

	}

	/**
	 * This function determines who the sender is.
	 *
	 * @param application The Application object.
	 * @param mailingList A reference to the MailingList document.
	 * @return The MailRecipient object to be used as sender.
	 */

	public static MailRecipient getSender( Application application, Document mailingList ) {

		/*
		 * Simply get the default system configured sender if no mailing list is provided.
		 */

		if ( mailingList == null ) {
			return MailUtils.getRecipient( application );
		}

		/*
		 * The mailing list determines how the sender is determined.
 		 */

		final String senderSource = mailingList.stringValue( "SenderSource" );
		MailRecipient sender = null;

		if ( "Sender".equals( senderSource ) ) {

			// Sender is directly a employee that's present in the database
			Document senderEmployee = mailingList.followLinkSilent( "Sender" );
			if ( senderEmployee != null ) {
				AccessManager accessManager = AccessManager.getInstance( application );
				final String clientId = application.getClientId();
				final String name = senderEmployee.stringValue( "Employee" );
				User recipient = accessManager.getUserByName( clientId, name );
				if ( recipient != null ) {
					sender = new InternalMailRecipient( recipient );
				}
			}

		} else if ( "FromContext".equals( senderSource ) ) {

			String[] ruleFields = { "Context" };

			String ruleString = mailingList.stringValue( "SenderFromContext" );

			if ( ruleString != null ) {
				ruleString = ruleString.trim();
				ruleFields = ruleString.split( "\\." );
			}

			// Start at the head of the mailingList.

			Document current = mailingList;
			int start = 0;

			if ( "Context".equals( ruleFields[ 0 ] ) ) {
				start = 1;
			}

			for ( int i = start; i < ruleFields.length && current != null; i++ ) {

				String field = ruleFields[ i ];
				current = current.followLinkSilent( field );

			}

			if ( current != null
			&& "Employee".equals( current.getType() ) ) {

				Document senderEmployee = current;
				AccessManager accessManager = AccessManager.getInstance( application );
				final String clientId = application.getClientId();
				final String name = senderEmployee.stringValue( "Employee" );
				User recipient = accessManager.getUserByName( clientId, name );
				if ( recipient != null ) {
					sender = new InternalMailRecipient( recipient );
				}

			}

		}

		if ( sender == null ) {
			sender = MailUtils.getRecipient( application );
		}

		return sender;
	}

	/**
	 * Replaces all inline file markers in the given text with the
	 * referenced file path. This is used for the internal mail and
	 * the preview, which do not embed the inline files.
	 * @param text the formatted mail text
	 * @return the given text with all inline markers replaced by their file path
	 */

	private static String stripInlineMarkers( String text ) {

		Matcher m = INLINE_MARKER_PATTERN.matcher( text );

		return m.replaceAll( "$1" );

	}

	/**
	 * Converts the given text into a list of MailParts.
	 * The first MailPart will be the main text part
	 * which will, in turn, contain requested inline
	 * files. Inline files are included via a #[inline(fileName)] expression
	 * in the text, which is replaced by a content id reference.
	 * @param text the text that may contain file references.
	 * @return the list of mail parts. The first part is the main mail text with
	 * all inline references. The following parts are the inline parts.
	 */

	private static List< MailPart > toMailPartsWithInlineContent( String text ) {

		ArrayList< MailPart > mailParts = new ArrayList<>();

		mailParts.add( 0, null ); // first place: main text. will be constructed later.

		StringBuilder buffer = new StringBuilder();
		int currentIndex = 0;
		Matcher m = INLINE_MARKER_PATTERN.matcher( text );

		while ( currentIndex < text.length() ) {

			if ( m.find() ) {

				int matchIndex = m.start();

				// Append current text portion to the buffer

				buffer.append( text, currentIndex, matchIndex );

				// Create an inline part. Add it to the list and also use it
				// within the content id reference.

				String fileName = m.group( 1 );
				File file = new File( fileName );
				if ( file.exists() ) {

					MailPart inlinePart = new MailPart( file, EMail.ContentDisposition.INLINE );
					buffer.append( "cid:" ).append( inlinePart.getContentId() );
					mailParts.add( inlinePart );

				}

				currentIndex = m.end();

			} else {

				// Append remaining text and exit loop

				int matchIndex = text.length();
				buffer.append( text, currentIndex, matchIndex );

				currentIndex = matchIndex;

			}
		}

		mailParts.set( 0, new MailPart( buffer.toString() ) );

		return mailParts;
	}

	/**
	 * Loads the CustomContexts and IDQL referenced documents and combines them
	 * into a new collection which is returned.
	 *
	 * @param mailing The Mailing document to read from.
	 * @return The list of context documents or an empty list if mailing is null or has no application.
	 */

	public static List< Document > loadContextDocuments( Document mailing ) {

		if ( mailing == null ) {
			return Collections.emptyList();
		}

		Application application = mailing.getApplication();
		if ( application == null ) {
			return Collections.emptyList();
		}

		// Collect the resulting list of contexts into a ValueList.
		// It's populated first with the explicit custom contexts list.

		ValueList contexts = new ValueList( mailing.collectionValue( "CustomContexts" ) );

		// Append the IDQL result to the resulting context list

		String idql = mailing.stringValue( "IDQL" );

		if ( idql != null && !idql.isEmpty() ) {
			try {
				Query query = QueryManager.getIdqlQuery( application, idql );
				CollectionDocument documents = query.perform( application );
				// Copy the documents into new Value objects and avoid linking any further
				for ( Document document : documents ) {
					Value idqlEntry = new Value( document );
					idqlEntry.unlink();
					contexts.add( idqlEntry, (byte) 1 );
				}
			} catch ( Exception ex ) {
				application.log( ex );
			}
		}

		// All contexts are now available, we can resolve the links and collect the documents

		ArrayList< Document > contextsList = new ArrayList<>( contexts.size() );

		for ( Value context : contexts ) {

			if ( Value.isNull( context ) ) {
				continue;
			}

			// Only document links are resolved
			if ( context.getType() != 8 ) {
				continue;
			}

			Document contextDocument = application.loadSilent( context.documentLinkValue() );

			if ( contextDocument != null ) {
				contextsList.add( contextDocument );
			}

		}

		return contextsList;

	}

	/**
	 * Gathers all attachment files from the folder and the context.
	 *
	 * @param mailing The mailing document.
	 * @return The resulting set of files to add to the emails. Never null. May be empty.
	 */

	public static Set< File > getAttachments( Document mailing ) {

		if ( mailing == null ) {
			return Collections.emptySet();
		}

		HashSet< File > result = new HashSet<>();

		// Find and append all files from the Attachments folder

		Folder folder = FieldFlyerUtils.getFieldFolder( mailing, "Attachments", false );
		if ( folder != null ){
			result.addAll( folder.getAbsoluteFilesRecursively() );
		}

		Application application = mailing.getApplication();
		List< Document > contexts = loadContextDocuments( mailing );

		// Load the context attachments and append the referenced file(s)

		for ( Value contextAttachment : mailing.collectionValue( "ContextAttachments" ) ) {

			if ( Value.isNull( contextAttachment ) ) {
				continue;
			}

			// File white list syntax: Type or Type.Field (Field:Folder)
			// Inspect all context values and find the flyer folder link.
			// We return all files found below.
			String contextAttachmentFieldName = contextAttachment.stringValue();
			contextAttachmentFieldName = contextAttachmentFieldName.trim();

			int dotPos = contextAttachmentFieldName.indexOf( '.' );
			boolean containsTypeAndFieldName = dotPos > 0;

			if ( containsTypeAndFieldName ) {

				String contextType = contextAttachmentFieldName.substring( 0, dotPos );
				String contextFieldName = contextAttachmentFieldName.substring( dotPos + 1 );

				for ( Document context : contexts ) {
					if ( contextType.equals( context.getType() ) && context.has( contextFieldName ) ) {

						boolean isFlyerFolderInfo = Value.toBoolean( context.getProperty( contextFieldName, "FlyerFolderInfo" ) );
						boolean isImage = Value.toBoolean( context.getProperty( contextFieldName, "Image" ) );

						if ( isFlyerFolderInfo ) {

							Folder contextAttachmentFolder = FieldFlyerUtils.getFieldFolder( context, contextFieldName, false );
							if ( contextAttachmentFolder != null ) {
								result.addAll( contextAttachmentFolder.getAbsoluteFiles() );
							}

						} else if ( isImage ) {

							String imageFileId = contextAttachment.stringValue();

							if ( imageFileId != null ) {

								// Crop off the folder name
								imageFileId = imageFileId.substring( imageFileId.lastIndexOf( '/' ) + 1 );

								// decode the file name
								imageFileId = FlyerUtils.decodeFileName( imageFileId );

								File candidate = FlyerUtils.getFileFromFolderRevisionFileNameString(
										application,
										imageFileId );

								if ( candidate != null ) {
									result.add( candidate );
								}

							}
						}
					}
				}

			} else {

				// Use the flyer folder of each context document of the given type

				String contextType = contextAttachmentFieldName;

				for ( Document context : contexts ) {
					if ( contextType.equals( context.getType() ) ) {
						Folder contextAttachmentFolder = FlyerUtils.getFolder( context, false );
						if ( contextAttachmentFolder != null ) {
							result.addAll( contextAttachmentFolder.getAbsoluteFiles() );
						}
					}
				}

			}
		}

		return result;

	}

	/**
	 * Creates a new velocity context based on the given mailing document.
	 * @param mailing the mailing document
	 * @param usage Specifies whether the resulting mail is for external or internal use. This has
	 *              an impact on the way the flyer folders are resolved.
	 * @return the velocity context containing all data from the given documents.
	 */

	private static DynamicContext createDocumentVelocityContext( Document mailing, Destination usage ) {

		if ( mailing == null ) {
			throw new NullPointerException( "The mailing document is null. Cannot create velocity context." );
		}

		DynamicContext velocityContext = DynamicContext.getInstance( mailing );

		Application application = mailing.getApplication();

		if ( application != null ) {
			ApplicationValues values = application.getApplicationValues();
			velocityContext.addApplicationValues( values );
		}

		boolean useLocalPathForFlyerFields = usage == Destination.External;

		velocityContext.useLocalFilePathForFlyerFields = useLocalPathForFlyerFields;

		// List of context objects.
		final List< Document > contextDocuments = Mailing.loadContextDocuments( mailing );
		final DynamicContext.List< DynamicContext > contexts = new DynamicContext.List<>( contextDocuments.size() );

		for ( Document contextDocument : contextDocuments ) {
			final DynamicContext contextVC = velocityContext.getResolvedInstance( contextDocument );
			contexts.add( contextVC );
		}

		velocityContext.put( "Contexts", contexts );

		return velocityContext;
	}

	/**
	 * Uses the context to parse the given field.
	 *
	 * @param mailing The mailing document
	 * @param fieldName The field name to parse
	 * @param velocityContext The preprepared velocity context.
	 * @return The parsed field of the mailing document or an empty string if the field is not available.
	 */

	private static String parseTextField( Document mailing, String fieldName, DynamicContext velocityContext ) {

		String result;

		if ( mailing != null
		&& mailing.isAvailable( fieldName ) ) {
			Application application = mailing.getApplication();
			velocityContext.addApplicationValues( application.getApplicationValues() );
			result = mailing.stringValue( fieldName );
			result = VelocityUtils.mergeString( application, result, velocityContext );
		} else {
			result = "";
		}

		return result;
	}

	/**
	 * Creates a new MailBuilder based on the given mailing document. It loads the sender,
	 * parses the subject and text, and adds attachments.
	 *
	 * Note: This method does not add any recipients. The internal and external
	 * recipients have to be added by the caller.
	 *
	 * @param mailing The mailing document.
	 * @param usage Specifies whether the resulting mail is for external or internal use. This has
	 *              an impact on the way the flyer folders are resolved.
	 * @return a MailBuilder, never null
	 */

	public static MailBuilder createMailBuilderWithoutRecipients( Document mailing, Destination usage ) {

		Application application = mailing.getApplication();
		MailBuilder mb = MailBuilder.create( application );

		// Load the sender

		final Document mailingList = mailing.followLinkSilent( "MailingList" );
		if ( mailingList != null ) {
			final MailRecipient sender = getSender( application, mailingList );
			mb.setSender( sender.getUser() );
		}

		DynamicContext velocityContext = createDocumentVelocityContext( mailing, usage );

		// Set the subject field

		String subject = parseTextField( mailing, "Subject", velocityContext );
		mb.setSubject( subject );

		// Set the main text parts.
		// Inline content is referenced via #[inline(path)] markers in the Text field.

		String bodyText = parseTextField( mailing, "Text", velocityContext );

		if ( usage == Destination.External ) {

			List< MailPart > mailParts = toMailPartsWithInlineContent( bodyText );
			for ( MailPart mailPart : mailParts ) {
				mb.addMailPart( mailPart );
			}

		} else {

			// Replace the inline references with the original file name.

			mb.addText( stripInlineMarkers( bodyText ) );

		}

		// Add all attachments

		Set< File > files = Mailing.getAttachments( mailing );
		for ( File file : files ) {
			if ( file.exists() ) {
				mb.addAttachment( file );
			}
		}

		return mb;
	}

	/**
	 * Shows a mail preview dialog based on the given mailing document or
	 * mailing list document. The recipients list that is shown is determined
	 * by the mailing list only. The main mail text is determined by the mailing
	 * document. The sender is determined by the mailing list and the system
	 * mail configuration. The object for the mail
	 * (mailing or mailingList) that have to contain the definitions of sender
	 * data and recipient definitions is used to display a nice page for the
	 * user.
	 *
	 * @param mailing a preloaded mailing document that contains the text
	 *                of the mail. It may be null.
	 * @param mailingList a preloaded mailingList document that contains
	 *                    all definitions for sender and recipients.
	 */

	public static void showMailPreview( Document mailing, Document mailingList ) {

		Application application;

		if ( mailing != null ) {
			application = mailing.getApplication();
		} else if ( mailingList != null ) {
			application = mailingList.getApplication();
		} else {
			throw new IllegalStateException( "Both Mailing and MailingList are null." );
		}

		/*
		 * Determine the sender with the presence of a mailing list. If no such
		 * mailing list is given then simply the default system mail configuration
		 * is used as a sender.
		 */

		MailRecipient sender = getSender( application, mailingList );

		/*
		 * Load the Employee document of the sender user so that it can be
		 * shown in the preview.
		 */

		User user = sender.getUser();
		DocumentLink senderEmployeeLink = new DocumentLink( "Default", "Employee", new Value( user.getName() ) );
		Document senderEmployee = application.loadSilent( senderEmployeeLink );

		/*
		 * The sender email address is shown separately from the sender
		 * employee, as it may differ from the employee email address.
		 */

		String senderEmail = sender.getEMailAddress();

		ValueList externalRecipientAddresses = new ValueList();
		ValueList internalRecipientDocumentLinks = new ValueList();

		for ( User recipient : Mailing.collectInternalRecipients( mailingList ) ) {
			DocumentLink documentLink = new DocumentLink( "Default", "Employee", Value.create( recipient.getName() ) );
			internalRecipientDocumentLinks.add( new Value( documentLink ), (byte) 1 );
		}

		for ( EMailRecipient recipient : Mailing.collectExternalRecipients( mailingList ) ) {
			Value mailAddressValue = new Value( recipient.getEMailAddress() );
			externalRecipientAddresses.add( mailAddressValue, (byte) 1 );
		}

		ViewBuilder vb = ViewBuilder.from( application );

		// Document fields HTML field, sender employee and optional override email address, recipients lists.

		String mailHtml = "";

		Set< File > files = Mailing.getAttachments( mailing );
		ValueList fileNames = null;

		if ( mailing != null ) {

			// Small velocity parse first

			DynamicContext velocityContext = createDocumentVelocityContext( mailing, Destination.Internal );

			String subject = parseTextField( mailing, "Subject", velocityContext );
			String mailText = parseTextField( mailing, "Text", velocityContext );

			mailText = stripInlineMarkers( mailText );

			mailHtml = "<div class=\"bsm-mail-subject\">"
					+ subject
					+ "</div><div class=\"bsm-mail-body\">"
					+ mailText + "</div>";

			Set< File > attachments = Mailing.getAttachments( mailing );
			fileNames = new ValueList();

			for ( File f : attachments ) {
				fileNames.add( new Value( f.getName() ) );
			}

		}

		View dialog = vb.build( Loc.name( "Preview" ),
				vb.condition( !mailHtml.isEmpty(),
						vb.table(
								vb.label( "Document", "MailText" ), vb.newline(),
								vb.field( "MailText" )
										.property( FieldProperty.Enabled, new Value( false ) )
										.property( "HtmlEditor", true )
										.value( new Value( mailHtml ) )
							)
				),
				vb.table(
					vb.label( "Document", "Sender" ), vb.newline(),
					vb.field( "SenderEmployee" )
							.property( FieldProperty.Enabled, new Value( false ) )
							.property( FieldProperty.AllowedDocumentType, new Value( "Employee" ) )
							.value( new Value( senderEmployee ) ), vb.newline(),
					vb.field( "SenderEmail" )
							.property( FieldProperty.Enabled, new Value( false ) )
							.value( new Value( senderEmail ) ), vb.newline(),
					vb.label( "Document", "InternalRecipients" ), vb.newline(),
					vb.field( "InternalRecipients" )
							.property( FieldProperty.ForceReadOnlyList, new Value( true) )
							.property( FieldProperty.Enabled, new Value( false ) )
							.property( FieldProperty.DefaultType, new Value( "DOCUMENT_LINK" ) )
							.property( FieldProperty.Width, new Value(800))
							.value( new Value( internalRecipientDocumentLinks ) ), vb.newline(),
					vb.label( "Document", "ExternalRecipients" ), vb.newline(),
					vb.field( "ExternalRecipients" )
							.property( FieldProperty.ForceReadOnlyList, new Value( true ) )
							.property( FieldProperty.Enabled, new Value( false ) )
							.property( FieldProperty.DefaultType, new Value( "STRING" ) )
							.property( FieldProperty.Width, new Value(800))
							.value( new Value( externalRecipientAddresses ) ),
					vb.condition( fileNames != null,
							vb.newline(),
							vb.label( "Document", "Attachments" ), vb.newline(),
							vb.field( "Attachments" )
									.property( FieldProperty.ForceReadOnlyList, new Value( true ) )
									.property( FieldProperty.Enabled, new Value( false ) )
									.property( FieldProperty.DefaultType, new Value( "STRING" ) )
									.property( FieldProperty.Width, new Value(800))
									.value( new Value( fileNames ) ), vb.newline(),
								vb.button( "Document", "Download Attachments..." ).actionEvent( "DownloadAttachments" )
					)
				)

		);

		dialog.setActionListener( (ExtendedActionListener) event -> {

			String actionCommand = event.getActionCommand();

			if ( "DownloadAttachments".equals( actionCommand ) ) {
				BSM.download( application, files );
			}

		} );

		application.showView( dialog );

	}

	/**
	 * Sends the given mailing document to the recipients.
	 *
	 * @param mailing The mailing document to send out.
	 * @return true if the operation was successful, false otherwise.
	 */

	public static boolean send( Document mailing ) {

		final Document mailingList = mailing.followLinkSilent( "MailingList" );
		if ( mailingList == null ) {
			return false;
		}

		final boolean isInternalSuccess;

		{
			ArrayList< InternalMailRecipient > recipients = new ArrayList<>();
			for ( User user : Mailing.collectInternalRecipients( mailingList ) ) {
				recipients.add( new InternalMailRecipient( user ) );
			}

			// Send out internal email

			if ( recipients.size() > 0 ) {
				MailBuilder mb = Mailing.createMailBuilderWithoutRecipients( mailing, Destination.Internal );
				for ( MailRecipient recipient : recipients ) {
					mb.addRecipient( recipient );
				}
				isInternalSuccess = mb.send();
			} else {
				isInternalSuccess = true;
			}
		}

		final boolean isExternalSuccess;

		{
			List< EMailRecipient > recipients = Mailing.collectExternalRecipients( mailingList );

			if ( recipients.size() > 0 ) {
				MailBuilder mb = Mailing.createMailBuilderWithoutRecipients( mailing, Destination.External );
				for ( MailRecipient recipient : recipients ) {
					mb.addRecipient( recipient );
				}

				isExternalSuccess = mb.send();
			} else {
				isExternalSuccess = true;
			}
		}

		Application application = mailing.getApplication();

		// Write to status field and save

		// Build success /failure message

		if ( isInternalSuccess && isExternalSuccess ) {

			// Set successful timestamp
			mailing.set( "LastSendSuccess", new Value( new DateTime() ) );

			// Set status success message
			String status = new DateTime().toString();
			status += ": ";
			status += Loc.local( "Value.TimedActionState", "Success" ).toString( application );

			// Save the mailing document along with the status messages.
			mailing.set( "LastSendState", status );
			mailing.saveCaught( true, false );

		} else {

			StringBuilder status = new StringBuilder();

			status.append( new DateTime().toString() );
			status.append( ": " );
			status.append( Loc.local( "MailingList",
					"Could not send mail. " +
							"Check the server log files for further information." ).toString( application ) );

			// Save the mailing document along with the status messages.
			mailing.set( "LastSendState", status.toString() );
			mailing.saveCaught( true, false );
		}

		return isExternalSuccess && isInternalSuccess;
	}

	public enum Destination {
		Internal, External
	}
}
