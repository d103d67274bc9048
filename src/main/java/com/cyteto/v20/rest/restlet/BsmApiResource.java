/*
 * Runs every REST verb through one shared wrapper before a subclass sees it. The wrapper marks the
 * response as uncacheable and reads the format route attribute. It then lets getAccess refuse the
 * call and borrows a Login from a static BackendPool keyed by the caller's AuthenticationInfo. The
 * abstract doGet, doPost, doPut or doDelete then works with the borrowed BsmBackend, and any
 * exception it throws is logged and turned into an error Reply. The finally block hands the Login
 * back to the pool after success, an exception or a login error.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.bean.FromJsonBeanHelper;
import com.cyteto.v20.bean.FromXmlBeanHelper;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.rest.backend.BackendPool;
import com.cyteto.v20.rest.backend.BsmBackend;
import com.cyteto.v20.rest.backend.Login;
import com.cyteto.v20.util.html.Html;

import java.util.List;

import org.restlet.Request;
import org.restlet.data.CacheDirective;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;

public abstract class BsmApiResource extends BsmResource {

    /**
     * Static, so every instance of every subclass borrows from and returns to this one pool;
     * login() and logoff() are the only places that touch it.
     */
    private static BackendPool pool = new BackendPool();

    /**
     * Per-instance helpers that EntityResource uses to copy parsed request data onto a new bean,
     * one for JSON-formatted requests and one for all other formats.
     */
    protected FromJsonBeanHelper fromJsonHelper = new FromJsonBeanHelper();
    protected FromXmlBeanHelper fromXmlHelper = new FromXmlBeanHelper();

    /**
     * Builds the caller's AuthenticationInfo (client id, user, application key) and asks the
     * shared pool for a matching backend; each Login obtained here is handed back through logoff.
     */
    protected Login login() {
        AuthenticationInfo authenticationInfo = getAuthenticationInfo();
        return pool.getBackend( authenticationInfo );
    }

    /**
     * By default every request passes; a subclass can override this to refuse a call, and because
     * it runs before login() a refused request never borrows a backend.
     */
    public Reply<?> getAccess() {
        return new Reply( StatusCode.OK, null );
    }

    @Get
    public Representation doGet( Representation entity ) {

        noCache();

        Request request = getRequest();
        String encoding = RestletUtils.getEncodingFromHeader( request );
        String format = J.safe( decode( (String) request.getAttributes().get("format"), encoding ) );

        // Checked before login(), so an early error reply holds no pooled backend and never
        // reaches the finally block.
        Reply<?> access = getAccess();
        if( access.isError() ) {
            return createRepresentation( format, access, null );
        }

        Login login = login();

        try {

            // The login check sits inside the try so that even a failed Login is handed back to
            // the pool by the finally block.
            if( login.isError() ) {
                return createRepresentation( format, login, null );
            }

            BsmBackend backend = login.getBackend();
            return doGet( backend, entity );

        } catch( Exception ex ) {

            BsmLogger.log( ex );
            return createRepresentation( format, new Reply( ex, getTranslator( login ) ), null );

        } finally {

            logoff( login );

        }
    }

    @Post
    public Representation doPost( Representation entity ) {

        noCache();

        Request request = getRequest();
        String encoding = RestletUtils.getEncodingFromHeader( request );
        String format = J.safe( decode( (String) request.getAttributes().get("format"), encoding ) );

        Reply<?> access = getAccess();
        if( access.isError() ) {
            return createRepresentation( format, access, null );
        }

        Login login = login();

        try {

            if( login.isError() ) {
                return createRepresentation( format, login, null );
            }

            BsmBackend backend = login.getBackend();
            return doPost( backend, entity );

        } catch( Exception ex ) {

            BsmLogger.log( ex );
            return json(  new Reply( ex, getTranslator( login ) ) );

        } finally {

            logoff( login );

        }
    }

    @Put
    public Representation doPut( Representation entity ) {

        noCache();

        Request request = getRequest();
        String encoding = RestletUtils.getEncodingFromHeader( request );
        String format = J.safe( decode( (String) request.getAttributes().get("format"), encoding ) );

        Reply<?> access = getAccess();
        if( access.isError() ) {
            return createRepresentation( format, access, null );
        }

        Login login = login();

        try {

            if( login.isError() ) {
                return createRepresentation( format, login, null );
            }

            BsmBackend backend = login.getBackend();
            return doPut( backend, entity );

        } catch( Exception ex ) {

            BsmLogger.log( ex );
            return createRepresentation( format, new Reply( ex, getTranslator( login ) ), null );

        } finally {

            logoff( login );

        }
    }

    /**
     * Returns null when there is no Login or no backend, so an error Reply can still be built when
     * the backend could not be obtained.
     */
    private Translator getTranslator( Login login ) {
        if( login != null && login.getBackend() != null ) {
            return login.getBackend().getTranslator();
        } else {
            return null;
        }
    }

    public Representation createRepresentation( String format, Reply<?> bean, Application application ) {

        // The base URL is the request's root reference joined by Html.url with doc/xsd/down. It is
        // set on the reply before rendering so that the chosen representation can include it.
        String schemaBaseUrl = Html.url( getRequest().getRootRef().toString(), "doc/xsd/down" );
        bean.setSchemaBaseUrl( schemaBaseUrl );

        Representation representation = representation( format, bean, application );
        return representation;
    }

    /**
     * Adds no-cache, no-store and max-age=0 to the response directives. Each verb handler calls
     * this first, so access and login error replies carry these directives as well.
     */
    private void noCache() {
        List<CacheDirective> directives = getResponseCacheDirectives();
        directives.add( CacheDirective.noCache() );
        directives.add( CacheDirective.noStore() );
        directives.add( CacheDirective.maxAge( 0 ) );
    }

    @Delete
    public Representation doDelete( Representation entity ) {

        noCache();

        Request request = getRequest();
        String encoding = RestletUtils.getEncodingFromHeader( request );
        String format = J.safe( decode( (String) request.getAttributes().get("format"), encoding ) );

        Reply<?> access = getAccess();
        if( access.isError() ) {
            return createRepresentation( format, access, null );
        }

        Login login = login();

        try {

            if( login.isError() ) {
                return createRepresentation( format, login, null );
            }

            BsmBackend backend = login.getBackend();
            return doDelete( backend, entity );

        } catch( Exception ex ) {

            BsmLogger.log( ex );
            return createRepresentation( format, new Reply( ex, getTranslator( login ) ), null );

        } finally {

            logoff( login );

        }
    }

    private void logoff( Login login ) {
        pool.returnBackend( login );
    }

    /**
     * Subclasses get a backend only after the access and login checks have passed; whatever they
     * throw is caught by the public handlers above.
     */
    protected abstract Representation doGet( BsmBackend backend, Representation entity );

    protected abstract Representation doPost( BsmBackend backend, Representation entity );

    protected abstract Representation doPut( BsmBackend backend, Representation entity );

    protected abstract Representation doDelete( BsmBackend backend, Representation entity );

}
