package com.cyteto.v20.application.health;

import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.SimpleLocalizeableChain;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An instance of this class represents the health status of the system. This
 * instance is immutable. Instead every change of a health variable leads to a
 * new SystemHealth instance.
 */
public class SystemHealth implements Iterable<HealthProblem> {

    /**
     * All seems ok
     */
    public final static SystemHealth OK = new SystemHealth();

    /**
     * Null means no problems; isOK, toString and iterator rely on that. add only ever assigns a
     * set holding at least one problem.
     */
    private Set<HealthProblem> problems;


    /**
     * Add a problem. Returns a copy of the object and does not modify this
     * object.
     */
    public SystemHealth add( HealthProblem problem ) {

        if ( problem == null ) {
            return this;
        }

        // Copy-on-write: a fresh set is built so this instance, including the shared OK constant,
        // never changes.
        SystemHealth newHealth = new SystemHealth();
        newHealth.problems = new HashSet<>();
        if ( problems != null ) {
            newHealth.problems.addAll( problems );
        }
        newHealth.problems.add( problem );
        return newHealth;
    }


    public SystemHealth add( SystemHealth other ) {
        if ( other == null || other.problems == null ) {
            return this;
        }

        SystemHealth newHealth = this;

        // Merges one problem at a time; a problem present in both stays once because the backing
        // set is a HashSet.
        for ( HealthProblem problem : other ) {
            newHealth = newHealth.add( problem );
        }

        return newHealth;
    }


    public boolean isOK() {
        return problems == null;
    }


    @Override
    public String toString() {
        return problems == null ? "OK" : problems.toString();
    }


    @Override
    public Iterator<HealthProblem> iterator() {
        return problems != null ? problems.iterator() : Collections.<HealthProblem>emptySet()
                .iterator();
    }


    /**
     * Returns null when there are no problems; otherwise messages are chained in the set's
     * iteration order, which is not fixed.
     */
    public LocalizeableChain getMessage() {

        SimpleLocalizeableChain message = null;

        for ( HealthProblem problem : this ) {

            if ( message == null ) {
                message =
                        new SimpleLocalizeableChain( problem.getMessage() );
            } else {
                message.append( problem.getMessage() );
            }

        }

        return message;
    }

}
