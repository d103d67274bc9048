/*
 * Serves REST operations for one logged-in user through its UserApplication: JVM thread and
 * user-transaction monitoring, a configuration reload, caption lookup and an echo. Monitoring
 * operations first require the task-management credential in the user's ACL, and without it they
 * answer ACCESS_DENIED with NO_ACCESS. The reload requires two menu entries instead. Results come
 * back as Reply or EntityReply objects holding either entities or a status code and message. The
 * backend pool creates and destroys instances, and destroy logs the user out.
 */
package com.cyteto.v20.rest.backend;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.rest.modules.system.Caption;
import com.cyteto.v20.rest.modules.system.CaptionFilter;
import com.cyteto.v20.rest.modules.system.Echo;
import com.cyteto.v20.rest.modules.system.Reload;
import com.cyteto.v20.rest.modules.task.BackgroundTask;
import com.cyteto.v20.rest.modules.task.BackgroundTaskFilter;
import com.cyteto.v20.rest.modules.task.JvmThread;
import com.cyteto.v20.rest.modules.task.JvmThreadBean;
import com.cyteto.v20.rest.modules.task.JvmThreadFilter;
import com.cyteto.v20.rest.modules.task.TaskManagementCredential;
import com.cyteto.v20.rest.modules.task.UserTransactionInfo;
import com.cyteto.v20.rest.modules.task.UserTransactionInfoBean;
import com.cyteto.v20.rest.modules.task.UserTransactionInfoFilter;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.thread.ThreadInfo;
import com.cyteto.v20.util.thread.TransactionRequest;

import java.util.List;

public class BsmBackend {


    /**
     * The same text serves as the denial message in replies and as the entry written to the user's
     * application log.
     */
    private static final String NO_ACCESS =
        "No access to credential '"
                + TaskManagementCredential.CREDENTIAL.toString()
                + "'. Use the script 'CreateTaskManagementCredential.java' to create it if necessary.";


    /**
     * The user's application context, which supplies the ACL, captions, logging and action
     * execution for every operation.
     */
    private UserApplication application;


    public BsmBackend( UserApplication application ) {
        this.application = application;
    }


    /**
     * Each refusal writes NO_ACCESS to the user's application log, so every denied call leaves one
     * log entry.
     */
    private boolean taskManagementCredentialOk() {
        AccessControlList acl = application.getAcl();
        boolean ok = acl.enabled( TaskManagementCredential.CREDENTIAL, false );
        if ( !ok ) application.log( NO_ACCESS );
        return ok;
    }


    public Reply<BackgroundTask> listBackgroundTasks( BackgroundTaskFilter filter,
                                                      List<String> bsmExtraFields ) {
        if ( !taskManagementCredentialOk() )
            return new Reply<BackgroundTask>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        return null;
    }


    public EntityReply<BackgroundTask> getBackgroundTask( String id, List<String> bsmExtraFields ) {
        if ( !taskManagementCredentialOk() )
            return new EntityReply<BackgroundTask>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        return null;
    }


    public Reply<?> metaBackgroundTask( String id, String field ) {
        if ( !taskManagementCredentialOk() )
            return new Reply<BackgroundTask>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        return null;
    }


    public Reply<?> localBackgroundTask( String id, String field ) {
        if ( !taskManagementCredentialOk() )
            return new Reply<BackgroundTask>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        return null;
    }


    /**
     * The UserApplication itself acts as the translator.
     */
    public Translator getTranslator() {
        return application;
    }


    /**
     * Logs out the wrapped user application; BackendFactory.destroyObject calls this when the pool
     * discards the backend.
     */
    public void destroy() {
        application.logout();
    }


    public Reply<JvmThread> listJvmThreads( JvmThreadFilter filter, List<String> bsmExtraFields ) {
        if ( !taskManagementCredentialOk() )
            return new Reply<JvmThread>( StatusCode.ACCESS_DENIED, NO_ACCESS );

        // Builds one entry per JVM thread alive at call time, each paired with its ThreadInfo by
        // thread id.
        Reply<JvmThread> reply = new EntityReply<JvmThread>( JvmThread.class );
        for ( Thread t : ThreadUtils.getAllThreads() ) {
            JvmThread bean = JvmThreadBean.create( t, ThreadInfo.getThreadInfo( t.getId() ) );
            reply.add( bean );
        }
        return reply;
    }


    public EntityReply<JvmThread> getJvmThread( String id, List<String> bsmExtraFields ) {
        if ( !taskManagementCredentialOk() )
            return new EntityReply<JvmThread>( StatusCode.ACCESS_DENIED, NO_ACCESS );

        // The id is the numeric JVM thread id; an id that matches no live thread gives notFound.
        long threadId = Value.toLong( id );
        Thread thread = ThreadUtils.getThreadById( threadId );
        if ( thread == null ) return Reply.notFound( "JvmThread: " + id );

        JvmThread bean =
            JvmThreadBean.create( thread, ThreadInfo.getThreadInfo( threadId ) );
        return new EntityReply<JvmThread>( JvmThread.class, bean );
    }


    public Reply<?> metaJvmThread( String id, String field ) {
        if ( !taskManagementCredentialOk() )
            return new Reply<JvmThread>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        return null;
    }


    public Reply<?> localJvmThread( String id, String field ) {
        if ( !taskManagementCredentialOk() )
            return new Reply<JvmThread>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        return null;
    }


    public EntityReply<JvmThread> updateJvmThread( String id, JvmThread entity ) {

        if ( !taskManagementCredentialOk() )
            return new EntityReply<JvmThread>( StatusCode.ACCESS_DENIED, NO_ACCESS );

        long threadId = Value.toLong( id );
        Thread thread = ThreadUtils.getThreadById( threadId );
        if ( thread == null ) return Reply.notFound( "JvmThread: " + id );

        // This looks up the same ThreadInfo as threadId. Only the transaction request is taken
        // from the entity; its other fields are ignored.
        ThreadInfo threadInfo = ThreadInfo.getThreadInfo( Value.toLong( id ) );
        String requestName = entity.getTransactionRequest();
        // An empty request name leaves the thread unchanged, and the reply just reports its
        // current state.
        if ( J.notEmpty( requestName ) ) {
            try {
                TransactionRequest request = TransactionRequest.valueOf( requestName );
                threadInfo.setTransactionRequest( request );
            }
            catch ( Exception ex ) {
                // A name that TransactionRequest.valueOf rejects comes back as an error reply
                // built from the exception.
                return new EntityReply<JvmThread>( ex, null );
            }
        }

        JvmThread bean =
            JvmThreadBean.create( thread, threadInfo );
        return new EntityReply<JvmThread>( JvmThread.class, bean );
    }


    public Reply<UserTransactionInfo> listUserTransactionInfos( UserTransactionInfoFilter filter,
                                                                List<String> bsmExtraFields ) {
        if ( !taskManagementCredentialOk() )
            return new EntityReply<UserTransactionInfo>( StatusCode.ACCESS_DENIED, NO_ACCESS );

        Reply<UserTransactionInfo> reply = new EntityReply<UserTransactionInfo>( UserTransactionInfo.class );
        List<Thread> allThreads = ThreadUtils.getAllThreads();
        // One timestamp and one thread snapshot are shared by all beans, so every entry is built
        // against the same moment.
        long now = System.currentTimeMillis();
        // Entries keep the order in which getDumpByTime returns them.
        for ( com.cyteto.v20.util.thread.UserTransactionInfo info : com.cyteto.v20.util.thread.UserTransactionInfo.getDumpByTime() ) {
            UserTransactionInfo bean = UserTransactionInfoBean.create( info, allThreads, now );
            reply.add( bean );
        }
        return reply;
    }


    public EntityReply<UserTransactionInfo> getUserTransactionInfo( String id, List<String> bsmExtraFields ) {
        if ( !taskManagementCredentialOk() )
            return new EntityReply<UserTransactionInfo>( StatusCode.ACCESS_DENIED, NO_ACCESS );

        // The id has the form clientId:userNumber. For "C1:42" the client id is C1 and the user
        // number is 42.
        String clientId = J.beforeFirst( id, ":" );
        String user = J.afterFirst( id, ":" );
        UserId userId = new UserId( clientId, Value.toInt( user ) );
        com.cyteto.v20.util.thread.UserTransactionInfo info =
                com.cyteto.v20.util.thread.UserTransactionInfo.getInfo( userId, null, false );
        // A user with no recorded transaction info gives notFound.
        if ( info == null ) {
        	return Reply.notFound( "UserTransactionInfo: " + id );
        }

        List<Thread> allThreads = ThreadUtils.getAllThreads();
        long now = System.currentTimeMillis();

        UserTransactionInfo bean = UserTransactionInfoBean.create( info, allThreads, now );
        return new EntityReply<UserTransactionInfo>( UserTransactionInfo.class, bean );
    }


    public Reply<?> metaUserTransactionInfo( String id, String field ) {
        if ( !taskManagementCredentialOk() )
            return new Reply<UserTransactionInfo>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        return null;
    }


    public Reply<?> localUserTransactionInfo( String id, String field ) {
        if ( !taskManagementCredentialOk() )
            return new Reply<UserTransactionInfo>( StatusCode.ACCESS_DENIED, NO_ACCESS );
        return null;
    }


    public EntityReply<Reload> createReload( Reload entity ) {
        AccessControlList acl = application.getAcl();
        // Both the Administration and ReloadServerConfiguration menu entries must be enabled.
        // Otherwise the denial text is the localized not-allowed phrase for that menu.
        boolean ok =
            acl.enabled( new MenuEntryKey( "Administration" ), false )
                    && acl.enabled( new MenuEntryKey( "ReloadServerConfiguration" ), false );
        if ( !ok ) {
            return new EntityReply<Reload>( StatusCode.ACCESS_DENIED, Phrase.notAllowed(
                Loc.menu( "ReloadServerConfiguration" ) ).toString( application ) );
        }
        try {
            // Runs the reload action as this user; any exception it throws becomes an error reply.
            application.performAction( "bshclass:Action_ReloadConfigs.java" );
            return new EntityReply<Reload>( StatusCode.OK, "Configurations reloaded" );
        }
        catch ( Exception ex ) {
            return new EntityReply<Reload>( ex, application );
        }
    }


    public Reply<Caption> listCaptions( CaptionFilter filter, List<String> bsmExtraFields ) {
        Reply<Caption> reply = new EntityReply<Caption>( Caption.class );
        // Builds one caption per requested id, in the filter's order, each resolved by the private
        // getCaption.
        for ( String id : filter.getId() ) {
            reply.add( getCaption( id ) );
        }
        return reply;
    }


    public EntityReply<Caption> getCaption( String id, List<String> bsmExtraFields ) {
            Caption bean = getCaption( id );
        return new EntityReply<Caption>( Caption.class, bean );
    }


    /**
     * Resolves one id in one of four forms. Without '|', the whole id is a caption name. With '|',
     * the part before the first '|' picks the handling: $link and $shortlink treat the rest as a
     * document link, and $allLanguages splits the rest again into category and name and collects
     * the caption in every language. Any other prefix is a caption category followed by the name.
     * For "$allLanguages|Menu|Save" the category is Menu and the name is Save.
     */
    private Caption getCaption( String id ) {
        String name = id;
        String translation = null;
        List<String> translations = null;

        if ( id.indexOf( '|' ) != -1 ) {
            // Extended format
            String category = J.beforeFirst( id, "|" );
            name = J.afterFirst( id, "|" );
            if ( category.equals( "$shortlink" ) || category.equals( "$link" ) ) {
                try {
                    DocumentLink link = new DocumentLink( name );
                    // $link asks for the caption with the document type; $shortlink asks without
                    // it.
                    boolean withType = ( category.equals( "$link" ) ? true : false );
                    translation = application.getCaption( link, withType );
                }
                catch ( MalformedDocumentLinkException ex ) {
                    // Text that is not a valid document link is returned as its own caption.
                    translation = name;
                }
            }
            else if ( category.equals( "$allLanguages" ) ) {
                category = J.beforeFirst( name, "|" );
                name = J.afterFirst( name, "|" );
                translations = Captions.getInstance().getAllCaptions( category, name );
            }
            else {
                translation = application.getCaption( category, name );
            }
        }
        else {
            // Simple format
            translation = application.getCaption( name );
        }

        Caption bean = new Caption();
        bean.setId( id );
        // At most one of translation and translations is non-null here. If neither is, the bean
        // carries only the id.
        if ( translation != null ) {
            bean.setTranslation( translation );
        }
        else if ( translations != null ) {
            bean.setTranslations( translations );
        }
        return bean;
    }


    /**
     * Returns fixed text built from the id and performs no credential check.
     */
    public EntityReply<Echo> getEcho( String id, List<String> bsmExtraFields ) {
        EntityReply<Echo> reply = new EntityReply<Echo>( Echo.class );
        Echo echo = new Echo();
        echo.setId( id );
        echo.setEcho( "Echo for id: " + id );
        reply.setEntity( echo );
        return reply;
    }


    public Application getApplication() {
        return application;
    }


}
