/*
 * Static registry that maps each feature name to the set of parent features that include it.
 * register builds it up and getFeatures reads it; the map is shared by the whole process.
 */
package com.cyteto.v20.license;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FeatureMapping {

    /**
     * Key is a feature; value is every parent registered for it, directly or passed down by a
     * later registration of its parent.
     */
    private static Map<String, Set<String>> mapping = new HashMap<>();

    public static void register( String parentFeature, String ... features ) {

        for ( String feature : features ) {
            register( parentFeature, feature );
        }

    }

    private static void register( String parentFeature, String feature ) {

        // Passes the new parent to any feature whose parents already contain this feature. After
        // register(A, B) then register(P, A), B's parents are {A, P}. In the reverse order B gets
        // only A, because a parent registered earlier is not passed down to children added later.
        for ( Set<String> parents : mapping.values() ) {
            if ( parents.contains( feature ) ) {
                parents.add( parentFeature );
            }
        }

        Set<String> parents = mapping.get( feature );
        if ( parents == null ) {
            parents = new HashSet<>();
            mapping.put( feature, parents );
        }
        parents.add( parentFeature );

    }

    /**
     * Returns null for a feature never registered.
     */
    public static Set<String> getFeatures( String feature ) {
        return mapping.get( feature );
    }

}
