/*
 * Expiry checks for the package's certificate wrapper. A certificate counts as valid while the
 * check date is strictly before its notAfter date; notBefore is never consulted.
 */
package com.cyteto.v20.access.cert;

import java.util.Date;

public class X509Utils {

    
    
    /** Returns true if the certificate is not expired yet */
    public static boolean isCertificateValid ( X509Certificate cert ) {
        
        return isCertificateValid ( new Date(), cert );
        
    }

    
    public static boolean isCertificateValid ( Date date, X509Certificate cert ) {
        
        if ( cert == null ) return false;
        
        if ( date == null ) date = new Date ();
        
        
        Date notAfter = cert.getCertificate ().getNotAfter ();

        return date.compareTo ( notAfter ) < 0;
        
    }

    
    
    
    
}
