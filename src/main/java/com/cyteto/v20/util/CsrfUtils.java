package com.cyteto.v20.util;

import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.impl.VolatileProperties;
import com.cyteto.v20.gui.cgi.Request;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility class for CSRF validation.
 */
public class CsrfUtils
{
    public static final String COOKIE_NAME = "CsrfSessionToken";
    public static final String HEADER_NAME = COOKIE_NAME;
    public static final String VOLATILE_PROPERTY = "csrf.token.enable";
    
    
    private CsrfUtils() {}
    
    
    
    /**
     * Sets the CSRF token as a cookie. This cookie needs to be added in a 
     * form creation method or in a response after a POST request. This allows
     * that the CSRF token can be provided in a header; e.g. in an XmlHttp 
     * request. This token is verified by {@link #validateAndHandleSession(WebBasedApplication, HttpServletRequest, HttpServletResponse)}.
     * <p>
     * @param application The current application; does nothing if null.
     * @param response The response to add the token to. Does nothing if null.
     */
    public static void addSessionToken( WebBasedApplication application, HttpServletResponse response )
    {
        if(application==null || !application.getSendCsrfToken()) return;
        if(response==null) return;
        
        String token = application.getCsrfToken();
        String cookie = COOKIE_NAME + "=" + token;
        cookie += "; SameSite=strict";
        response.addHeader( "Set-Cookie", cookie );
    }
    
    
    /**
     * Calls {@link #validateAndHandleSession(WebBasedApplication, HttpServletRequest, HttpServletResponse)}
     * with the response being null. Basically, this returns true, if the session
     * is valid, false otherwise.
     * <p>
     * @see #validateAndHandleSession(WebBasedApplication, HttpServletRequest, HttpServletResponse)
     * 
     * @param application The current application; cannot be null.
     * @param request The current request; cannot be null.
     * @return True, if the session is valid, false otherwise.
     */
    public static boolean validateSession( WebBasedApplication application, HttpServletRequest request )
    {
        return validateAndHandleSession( application, request, null );
    }
    
    
    
    /**
     * Validates the current session, i.e. "{@code bsm.security.anti_csrf.enabled=true}".
     * If the anti CSRF measurement is not enabled, this returns true. Besides, it
     * checks the CSRF token, if the method is POST and the parameter 'action' is not 'logout'.
     * <p>
     * If the session is invalid and the response is not null, this sends a servlet Error
     * with HTTP code 403 and the message "expected CSRF token not found".
     * <p>
     * The following requests are allowed:
     * <ul>
     * <li>not a post request</li>
     * <li>a logout</li>
     * <li>a multi part form post</li>
     * </ul>
     * <p>
     * @param application The current application; cannot be null.
     * @param request The current request; cannot be null.
     * @param response The response to send an error to, if the session is invalid; may be null.
     * @return True, if the session is valid, false otherwise.
     * 
     * @throws NullPointerException If either the request or the application is null.
     */
    public static boolean validateAndHandleSession( WebBasedApplication application, HttpServletRequest request, HttpServletResponse response )
    {
        if(application==null || request==null) throw new NullPointerException( "Cannot validate session for CSRF token" );
        
        if(application.getSendCsrfToken()) {
            // the session is always valid when the token is sent as a cookie
            return true;
        }
        
        if(!BsmProperties.getBoolean( "bsm.security.anti_csrf.enabled", true )) {
            // do not check for anti csrf token when this is false
            return true;
        }
        
        if(!VolatileProperties.getInstance().getBoolean(VOLATILE_PROPERTY, true)) {
            // do not check for anti csrf token when this is false
            return true;
        }
        
        if(!request.getMethod().equals("POST")) {
            // anti csrf token is only provided for POST requests
            return true;
        }
        
        String requestedAction = request.getParameter("action");
        if("logout".equals(requestedAction)) {
            // don't care about CSRF when the session is going down anyway
            return true;
        }
        
        String contentType = request.getContentType();
        if(contentType!=null && contentType.toLowerCase().startsWith(Request.MULTIPART_FORM_DATA)) {
            // allow multi part form data
            return true;
        }
        
        String expectedToken = application.getCsrfToken();
        String actualToken = request.getHeader( HEADER_NAME );
        boolean isValid = expectedToken.equals(actualToken);
        if(!isValid) {
            // log the rejected request without the token values
            String message = "Sent 403 response due to invalid CSRF token.";
            application.log(new SecurityException(message));
            
            // send back error code 403
            if(response!=null) {
                try {
                    String error = "Expected CSRF token not found; your session may have expired.";
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, error);
                }
                catch(IOException ex) {
                    throw new IllegalStateException("Could not invalidate session.", ex);
                }
            }
        }
        return expectedToken.equals(actualToken);
    }

}
