/*
 * Static factory entry points that wrap an application or document in the standard Bsm adapters;
 * each call builds a fresh wrapper and keeps no state, so two calls never share an instance.
 */
package com.cyteto.v20.bsmapi;

import com.cyteto.bsmapi.BsmDocument;
import com.cyteto.bsmapi.BsmGui;
import com.cyteto.bsmapi.BsmSession;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Document;

public class StandardBsmApi {


    public static BsmGui getGui( final WebBasedApplication application ) {

        return new StandardBsmGui( application );
    }


    public static BsmSession getSession( final Application application ) {

        return new StandardBsmSession( application );
    }


    public static BsmDocument getDocument( final Document document ) {

        return new StandardBsmDocument( document );
    }

}
