/*
 * Combines the directory services added to it into one DirectoryService. Calls about one entity
 * (getUser, getPropertyNames, getProperty) first pick a manager through isManager and then forward
 * to it. The other calls ask the services in insertion order and stop at the first non-null (or
 * true) answer, while getAddressbooks merges the answers of all of them. The registry is guarded
 * by the instance's lock, but every call loops over a copy of it, so the services themselves run
 * without that lock.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.Addressbook;
import com.cyteto.v20.workflow.WorkflowUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The directory services of the server, asked in the order they were added. Questions about one
 * entity go to the first service that manages it; other questions go to every service until one
 * answers.
 */
public class Directories implements DirectoryService, ServerComponent {

    /**
     * Insertion-ordered, so the order of add decides which service is asked first and therefore
     * whose answer wins when several could answer.
     */
    private final Map<String, DirectoryService> services = new LinkedHashMap<>();


    /**
     * Looks up the Directories component the application holds for this class.
     */
    public static Directories getInstance( Application application ) {
        return application.getComponentOfType( Directories.class );
    }


    /**
     * Adds the service under the name; a service added before under that name is replaced.
     */
    public synchronized void add( String name, DirectoryService service ) {
        // Putting an existing name keeps that name's old place in the order. With "a" and "b"
        // added and "a" then replaced, the new "a" is still asked before "b".
        services.put( name, service );
    }


    /**
     * The copy is taken under the lock and iterated outside it. An add during a running loop
     * therefore changes neither the services nor the order that loop sees.
     */
    private synchronized List<DirectoryService> getServices() {
        return new ArrayList<>( services.values() );
    }


    @Override
    public DirectoryService isManager( String clientId, Object entity ) {

        // The answer is whatever manager the service names, which need not be the service itself.
        // With no services added, or none knowing the entity, the result is null.
        for( DirectoryService service : getServices() ) {
            DirectoryService manager = service.isManager( clientId, entity );
            if( manager != null ) {
                return manager;
            }
        }
        return null;
    }


    @Override
    public User getUser( String clientId, Object userObject ) {

        // The user comes only from the manager found, never from a later service.
        DirectoryService manager = isManager( clientId, userObject );
        return manager == null ? null : manager.getUser( clientId, userObject );
    }


    @Override
    public Document remapUser( User user ) {

        for( DirectoryService service : getServices() ) {
            Document document = service.remapUser( user );
            if( document != null ) {
                return document;
            }
        }
        return null;
    }


    @Override
    public String[] getPropertyNames( String clientId, Object entity ) {

        DirectoryService manager = isManager( clientId, entity );
        // Callers get an empty array rather than null when no service manages the entity.
        return manager == null ? new String[ 0 ] : manager.getPropertyNames( clientId, entity );
    }


    @Override
    public String getProperty( String clientId, Object entity, String name ) {

        DirectoryService manager = isManager( clientId, entity );
        return manager == null ? null : manager.getProperty( clientId, entity, name );
    }


    /**
     * The address books of all services; of two with the same name the first one is kept.
     */
    @Override
    public Map<String, Addressbook> getAddressbooks() {

        Map<String, Addressbook> result = new LinkedHashMap<>();
        for( DirectoryService service : getServices() ) {
            Map<String, Addressbook> addressbooks = service.getAddressbooks();
            // A service may answer null here, and such a service adds no entries.
            if( addressbooks != null ) {
                for( Map.Entry<String, Addressbook> entry : addressbooks.entrySet() ) {
                    result.putIfAbsent( entry.getKey(), entry.getValue() );
                }
            }
        }
        return result;
    }


    @Override
    public Addressbook getPrimaryAddressbook() {

        // The first non-null answer is the primary one, so services added earlier decide.
        for( DirectoryService service : getServices() ) {
            Addressbook addressbook = service.getPrimaryAddressbook();
            if( addressbook != null ) {
                return addressbook;
            }
        }
        return null;
    }


    @Override
    public boolean mayReceiveInternalMail( String type ) {

        for( DirectoryService service : getServices() ) {
            // One service answering true is enough. The result is false only when every service
            // refuses, which includes the case of no services at all.
            if( service.mayReceiveInternalMail( type ) ) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean mayReceiveExternalMail( String type ) {

        for( DirectoryService service : getServices() ) {
            if( service.mayReceiveExternalMail( type ) ) {
                return true;
            }
        }
        return false;
    }


    @Override
    public LocalizedString getWorkflowGroupName( String clientId, String workflowGroupId ) {

        for( DirectoryService service : getServices() ) {
            LocalizedString name = service.getWorkflowGroupName( clientId, workflowGroupId );
            if( name != null ) {
                return name;
            }
        }
        return null;
    }


    @Override
    public Calendar getCalendar( User user ) {

        for( DirectoryService service : getServices() ) {
            Calendar calendar = service.getCalendar( user );
            if( calendar != null ) {
                return calendar;
            }
        }
        return null;
    }


    @Override
    public String getUserNameForBallot( WorkflowUser user ) {

        for( DirectoryService service : getServices() ) {
            String name = service.getUserNameForBallot( user );
            if( name != null ) {
                return name;
            }
        }
        return null;
    }


    @Override
    public UserId getUserIdForExternalId( String clientId, String id ) {

        // The first service that maps the outside id wins. Later services are not asked once one
        // has answered.
        for( DirectoryService service : getServices() ) {
            UserId userId = service.getUserIdForExternalId( clientId, id );
            if( userId != null ) {
                return userId;
            }
        }
        return null;
    }

}
