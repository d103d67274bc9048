/*
 * Collects the placeholder names used by a query under a normalized form and splits their count
 * into application variables and user inputs. A name counts as an application variable when it is
 * a key of the application's current values. That split is computed lazily and cached, and any
 * added name clears the cache.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.lang.Nullable;

import java.util.HashSet;
import java.util.Set;

public class QueryPlaceHolders implements Nullable {

    private Set<String> placeHolders = new HashSet<String>();
    private Set<String> applicationVariables;

    /**
     * Every name goes through add again, so normalization is applied once more to names taken from
     * the other set.
     */
    public void add( QueryPlaceHolders placeHolders ) {
        for ( String placeHolder : placeHolders.placeHolders )
            add( placeHolder );
    }

    /**
     * Example: "$$$USERINPUT$$$:$Region" loses the marker and then one leading '$', leaving
     * "Region". A repeated name is stored only once.
     */
    public void add( String placeHolder ) {
        if ( placeHolder.startsWith( "$$$USERINPUT$$$:" ) )
            placeHolder = StringUtils.after(
                    placeHolder,
                    "$$$USERINPUT$$$:" );

        if ( placeHolder.startsWith( "$" ) )
            placeHolder = StringUtils.after( placeHolder, "$" );

        placeHolders.add( placeHolder );
        dirty();
    }

    private void dirty() {
        // Clearing the cache makes the next count recompute against the application values.
        applicationVariables = null;
    }

    @Override
    public boolean isNull() {
        return placeHolders.size() == 0;
    }

    /**
     * Application values that change after the cache was built are not seen until another name is
     * added.
     */
    public int countApplicationVariables( Application application ) {
        checkVariables( application );
        return applicationVariables == null
                ? 0
                : applicationVariables.size();
    }

    public int countUserInputs( Application application ) {
        // Example: five placeholders of which two are application values give 3 user inputs.
        return placeHolders.size() - countApplicationVariables( application );
    }

    private void checkVariables( Application application ) {
        if ( applicationVariables == null ) {
            applicationVariables = new HashSet<>();
            Set<String> values = application
                    .getApplicationValues()
                    .getValues()
                    .keySet();
            for ( String placeHolder : placeHolders )
                if ( values.contains( placeHolder ) )
                    applicationVariables.add( placeHolder );
        }
    }


}
