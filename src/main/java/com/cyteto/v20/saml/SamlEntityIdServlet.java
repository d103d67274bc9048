/*
 * Serves the service provider's SAML metadata XML as a download named metadata.xml, answering GET
 * and POST the same way. When the metadata cannot be built because the settings or the certificate
 * encoding are rejected, the error is logged and the response gets status 500 with no body.
 */
package com.cyteto.v20.saml;

import com.cyteto.v20.BSM;
import com.cyteto.v20.log.Logger;
import com.onelogin.saml2.exception.SettingsException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SamlEntityIdServlet extends HttpServlet {
    protected void doGet( HttpServletRequest req, HttpServletResponse res ) throws IOException {
        try {
            String metadata = SamlSettingsProvider.getSPMetadata();
            res.setStatus( HttpServletResponse.SC_OK );
            res.setContentType( "text/xml" );
            res.addHeader( "Content-Disposition", "attachment; filename=metadata.xml" );
            // The length is counted from the same byte conversion that is written.
            res.setContentLength( metadata.getBytes().length );
            OutputStream os = res.getOutputStream();
            os.write( metadata.getBytes() );
            os.flush();
            os.close();
        } catch ( CertificateEncodingException | SettingsException ex ) {
            Logger logger = BSM.getLogger( "saml" );
            logger.fatal( "---- MALFORMED CONFIGURATION ----" );
            logger.fatal( ex.getMessage() );
            logger.fatal( "---------------------------------" );
            res.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * POST is answered exactly like GET.
     */
    protected void doPost( HttpServletRequest req, HttpServletResponse res ) throws IOException {
        doGet( req, res );
    }
}
