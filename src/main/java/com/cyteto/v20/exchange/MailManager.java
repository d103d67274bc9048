/*
 * Wraps an Exchange Web Services connection for one mailbox account. The constructor builds the
 * service from the config and collects the folders to import. The findAll methods then page
 * through those folders with an optional read-state filter and an optional age filter. Other
 * methods create items, bind them by id, save them to Drafts, update them and hard-delete them.
 * Most methods check the service first and return null, an empty list or false when there is none.
 */
package com.cyteto.v20.exchange;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.log4j.Logger;

public class MailManager {
	
	private static Logger log = Logger.getLogger( MailManager.class );
		
	
	
	/**
	 * Folders searched by the folder-less findAll methods; filled only in the constructor.
	 */
	private Set<FolderId> folderIds;
	private String account;
	/**
	 * Age limit in days from ImportLastDays; it stays 0 when that value is unset, and then no date
	 * filter is added.
	 */
	private int limit;
	
	private ExchangeService service;
	
	
	
	public MailManager( String account, String password, Document config ) {
		
		folderIds = new HashSet<>();
		this.account = account;
		
		service = ExchangeUtils.createExchangeService( config, account, password );
		
		Application application = config.getApplication();
		
		if ( config.hasValue( "DefaultImportFolders" ) ) {
			ValueList folders = config.collectionValue( "DefaultImportFolders" );
			for ( Value folderName : folders ) {
				try {
					// Names must match WellKnownFolderName constants exactly, e.g. "Inbox" or
					// "SentItems"; an invalid name is logged and skipped.
					WellKnownFolderName name = WellKnownFolderName.valueOf( folderName.stringValue() );
					folderIds.add( new FolderId( name ) );
				}
				catch ( Exception ex ) {
					application.log( ex );
				}
			}
		}
		
		if ( config.hasValue( "CustomImportFolders" ) ) {
			ValueList folders = config.collectionValue( "CustomImportFolders" );
			if ( folders.size() > 0 ) {
				try {
					// Custom folders are looked for among the children of the Inbox's parent
					// folder and matched by display name.
					FolderId root = Folder.bind( service, WellKnownFolderName.Inbox ).getParentFolderId();
					// Only the first page of up to 100 folders is read, so a custom folder beyond
					// that page is not found.
					FindFoldersResults result = service.findFolders( root, new FolderView( 100 ) );
					for ( Folder folder : result ) {
						if ( folders.contains( new Value( folder.getDisplayName() ) ) ) {
							folderIds.add( folder.getId() );
						}
					}
				}
				catch ( Exception ex ) {
					application.log( ex );
				}
			}
		}
		
		if ( config.hasValue( "ImportLastDays" ) ) {
			limit = config.intValue( "ImportLastDays" );
		} 
		
	}
	
	
	
	public Item createNewItem() throws Exception {
		if ( service != null ) {
			return new Item( service );
		}
		return null;
	}
	
	
	
	public EmailMessage createNew() throws Exception {
		if ( service != null ) {
			return new EmailMessage( service );
		}
		return null;
	}
	
	
	
	/**
	 * Returns null when the server rejects the id or when any other error occurs; other errors
	 * also print a stack trace.
	 */
	public Item getItem( String id ) throws Exception {
		
		if ( service != null ) {
		
			try {
				return Item.bind( service, new ItemId( id ) );
			}
			catch ( ServiceResponseException e ) {      	
				return null;
			}
			catch ( Exception ex ) {
				ex.printStackTrace();
				return null;
			}
			
		}
		return null;
		
	}	
	
	
	
	public EmailMessage get( String id ) throws Exception {
		
		if ( service != null ) {
		
			try {
				return EmailMessage.bind( service, new ItemId( id ) );
			}
			catch ( ServiceResponseException e ) {      	
				return null;
			}
			catch ( Exception ex ) {
				ex.printStackTrace();
				return null;
			}
			
		}
		return null;
		
	}
	
	
	
	public List<Item> findAll() throws Exception {
		
		if ( service != null ) {
			
			List<Item> result = new ArrayList<>();

			// A null read state adds no read filter, so only the age limit applies.
			SearchFilter filter = createFilter( null, limit );
			
			for ( FolderId folderId : folderIds ) {
				result.addAll( findAll( folderId, filter) );
			}
			
			return result;
			
		}
		
		return Collections.emptyList();
	}
	
	
	
	public List<Item> findAll( Boolean isRead ) throws Exception {
		
		if ( service != null ) {
			
			List<Item> result = new ArrayList<>();
		
			SearchFilter filter = createFilter( isRead, limit );
			
			for ( FolderId folderId : folderIds ) {
				result.addAll( findAll( folderId, filter) );
			}
			
			return result;
			
		}
		
		return Collections.emptyList();
	}
	
	
	
	/**
	 * Joins the read filter and the date filter with AND; with neither filter it returns null.
	 */
	private SearchFilter createFilter( Boolean isRead, int limit ) {
		
		SearchFilter.SearchFilterCollection collection = null;	
		List<SearchFilter> expressions = new ArrayList<>();
							
							
		/*
		 * If true or false is expected, add a filter expression,
		 * otherwise (isRead == null) don't filter at all.
		 */
		addReadFilter( expressions, isRead );
		
		
		/*
		 * We import only the emails from the last n days, where n
		 * is the <ImportLastDays> configuration value.
		 */
		if (limit > 0) {
			DateTime date = new DateTime();
			date.setMidnight( false );
			// Example: with ImportLastDays 7, the date is moved back 7 days after
			// setMidnight(false).
			date.add( Calendar.DATE, -limit );
			addDateFilter( expressions, date.getTime() );
		}
		
		if ( !expressions.isEmpty() ) {
			collection = new SearchFilter.SearchFilterCollection( LogicalOperator.And, expressions );
		}
			
		return collection;
	}
	
	
	
	private void addReadFilter( List<SearchFilter> filters, Boolean isRead ) {
		if ( isRead != null ) {
			filters.add( new SearchFilter.IsEqualTo( EmailMessageSchema.IsRead, isRead ) );
		}
	}	
	
	
	
	private void addDateFilter( List<SearchFilter> filters, Date date ) {
		if ( date != null ) {
			// OR of sent, received and created times, so an item passes if any one of them is
			// later than the cutoff.
			SearchFilter.SearchFilterCollection expressions = new SearchFilter.SearchFilterCollection( LogicalOperator.Or );
			expressions.add( new SearchFilter.IsGreaterThan( EmailMessageSchema.DateTimeSent, date ) );
			expressions.add( new SearchFilter.IsGreaterThan( EmailMessageSchema.DateTimeReceived, date ) );
			expressions.add( new SearchFilter.IsGreaterThan( EmailMessageSchema.DateTimeCreated, date ) );
			filters.add( expressions );
		}
	}	
	
	
	
	/**
	 * Fetches pages of 100 items, starting each next page at the offset the server reported, until
	 * no more are available; all items are kept in memory.
	 */
	public List<Item> findAll( FolderId folderId, SearchFilter filter ) throws Exception {
		
		if ( service != null ) {
			
			List<Item> result = new ArrayList<>();

			int size = 100;
			Folder folder = Folder.bind( service, folderId );
			ItemView bucket = new ItemView( size );
			
			FindItemsResults<Item> items = folder.findItems( filter, bucket );
			result.addAll( items.getItems() );	
			
			while ( items.isMoreAvailable() ) {
				bucket.setOffset( items.getNextPageOffset() );
				items = folder.findItems( filter, bucket );
				result.addAll( items.getItems() );
			}
			
			return result;

		}
	
		return Collections.emptyList();
		
	}	
		
	
	
	public String insert( Item item ) throws Exception {
		// Saves into Drafts; the id that save assigns is then returned as a string.
		item.save( new FolderId( WellKnownFolderName.Drafts ) );
		return item.getId().toString();
	}
	
	
	
	public void update( Item item ) throws Exception {
		// AlwaysOverwrite makes local changes replace the server copy even when it has been
		// changed meanwhile.
		item.update( ConflictResolutionMode.AlwaysOverwrite );
	}
	
	
	
	public void delete( Item item ) throws ServiceLocalException, Exception {
		// HardDelete removes the item for good instead of moving it to Deleted Items.
		item.delete( DeleteMode.HardDelete );
	}
	
	
	
	/**
	 * Checks access by binding the Inbox; any failure is logged together with the account and
	 * gives false.
	 */
	public boolean mailFolderAccessable() {
		
		if ( service == null ) {
			return false;
		}
				
		try {
			Folder.bind( service, new FolderId( WellKnownFolderName.Inbox ) );
			return true;
		} 
		catch ( Exception ex ) {
			log.warn( "can not access account " + account + " on exchange server" );
			log.error( ex );
			return false;
		}

	}
	
	
	
	public String getAccount() {
		return account;
	}
	
	
	
}
