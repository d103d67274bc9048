package com.cyteto.v20.access;

import com.cyteto.v20.document.Document;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A set of access rules. The access they grant together is the highest access any of them grants.
 */
public class AccessRules implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Rules may be added while other threads evaluate.
     */
    private final List<AccessRule> rules = new CopyOnWriteArrayList<>();


    public void add( AccessRule accessRule ) {
        rules.add( accessRule );
    }


    /**
     * Starts at access 0. A rule's result replaces the current one only when it is strictly
     * higher, so among equal results the first rule keeps the note. Evaluation stops at 5
     * ("All rights").
     */
    public AccessResult evaluate( Document document ) {

        AccessResult result = new AccessResult().setAccess( (byte) 0 );

        for( AccessRule rule : rules ) {

            AccessResult ruleResult = rule.evaluate( document );
            if( ruleResult != null && ruleResult.getAccess() > result.getAccess() ) {

                result.set( ruleResult );
                if( result.getAccess() >= 5 ) {
                    break;
                }
            }
        }

        return result;
    }

}
