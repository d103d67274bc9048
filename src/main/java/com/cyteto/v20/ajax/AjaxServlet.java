package com.cyteto.v20.ajax;

import com.cyteto.v20.ajax.drill.DrillData;
import com.cyteto.v20.ajax.drill.DrillManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the ajax calls of the browser under ".../ajax". The parameter "cmd" selects the
 * command; "cmd=drill&amp;sub=page&amp;drillId=..." shows a page of registered drill data
 * (see {@link DrillManager}).
 */
public class AjaxServlet extends HttpServlet {


    private static final long serialVersionUID = 1L;


    /**
     * Only callers within a session of this server are answered; others get 403. An unknown
     * command gives 400, an unknown drill id 404.
     */
    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        if ( request.getSession( false ) == null ) {
            response.sendError( HttpServletResponse.SC_FORBIDDEN );
            return;
        }

        String cmd = request.getParameter( "cmd" );
        if ( !"drill".equals( cmd ) ) {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, "Unknown command: " + cmd );
            return;
        }

        DrillData drillData = null;
        try {
            drillData = DrillManager.getDrillData( Long.valueOf( request.getParameter( "drillId" ) ) );
        } catch ( NumberFormatException ex ) {
            // no or no numeric id: no drill data
        }
        if ( drillData == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND, "Unknown drill id" );
            return;
        }

        String sub = request.getParameter( "sub" );
        response.setContentType( "text/html; charset=UTF-8" );
        try {
            drillData.drill( sub != null ? sub : "page", request.getParameterMap(), response.getWriter() );
        } catch ( IOException | RuntimeException ex ) {
            throw ex;
        } catch ( Exception ex ) {
            throw new ServletException( ex );
        }
    }


}
