package com.cyteto.v20.access;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.Addressbook;
import com.cyteto.v20.workflow.WorkflowUser;

import java.util.Map;

/**
 * A directory of the people an installation knows: it maps users to their employee (or person)
 * documents and back, and supplies their properties, address books, calendars and workflow
 * groups. The server holds all directory services in {@link Directories}.
 */
public interface DirectoryService {

    /**
     * The directory service responsible for the entity (a user, a document link, ...) in the
     * client, or <code>null</code> if this service does not know it.
     */
    DirectoryService isManager( String clientId, Object entity );


    /**
     * The user an entity of this directory, e.g. the link to an employee, stands for; may be
     * <code>null</code>.
     */
    User getUser( String clientId, Object userObject );


    /**
     * The directory's document for the user, e.g. his employee document; may be <code>null</code>.
     */
    Document remapUser( User user );


    String[] getPropertyNames( String clientId, Object entity );


    /**
     * A property of the entity, such as its e-mail address; <code>null</code> if unknown.
     */
    String getProperty( String clientId, Object entity, String name );


    /**
     * The address books by name; may be <code>null</code>.
     */
    Map<String, Addressbook> getAddressbooks();


    Addressbook getPrimaryAddressbook();


    /**
     * Whether documents of the type may receive internal mail.
     */
    boolean mayReceiveInternalMail( String type );


    /**
     * Whether documents of the type may receive external mail.
     */
    boolean mayReceiveExternalMail( String type );


    LocalizedString getWorkflowGroupName( String clientId, String workflowGroupId );


    /**
     * The working calendar of the user; <code>null</code> if none is known.
     */
    Calendar getCalendar( User user );


    /**
     * The name shown for the user in ballots; <code>null</code> if the directory has none.
     */
    String getUserNameForBallot( WorkflowUser user );


    /**
     * The user an id of an outside system stands for; <code>null</code> if unknown.
     */
    UserId getUserIdForExternalId( String clientId, String id );

}
