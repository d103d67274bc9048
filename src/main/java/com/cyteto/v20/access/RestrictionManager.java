/*
 * Registers access restrictions, indexes them by document type and tracks the lowest restricted
 * access for each type. checkRestriction starts from the given unrestricted level. It lowers that
 * level to the smallest restricted access among the applying restrictions for the document's type,
 * notes the restriction's class and fills accessInfo when one is given. clear resets all three
 * indexes together.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.model.AccessMode;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keep track of several access restrictions, that bring general limitations
 * to access, regardless of user credentials.
 *
 */
public class RestrictionManager implements ServerComponent, Serializable  {

    private static final long serialVersionUID = 1L;


    /**
     * Only one restriction per concrete class is kept: a later instance of the same class is
     * dropped, even when it is for another document type.
     */
    private Set<Class<? extends AccessRestriction>> restrictionsByClass;
    private Map<String,Set<AccessRestriction>> restrictionsByDocumentType;
    /**
     * Lowest restricted access per type, e.g. restrictions 3 and 1 for one type give 1;
     * checkRestriction uses it to skip the loop.
     */
    private Map<String,Byte> minRestrictionsByDocumentType;


    public RestrictionManager() {

        restrictionsByClass = new HashSet<>();
        restrictionsByDocumentType = new HashMap<>();
        minRestrictionsByDocumentType = new HashMap<>();
    }




    public void add( AccessRestriction restriction ) {

        if( !restrictionsByClass.contains( restriction.getClass() ) ) {

            restrictionsByClass.add( restriction.getClass() );

            String documentType = restriction.getDocumentType();

            Set<AccessRestriction> restrictions = restrictionsByDocumentType.get( documentType );
            if( restrictions == null ) {

                restrictions = new HashSet<>();
                this.restrictionsByDocumentType.put( documentType, restrictions );
            }

            restrictions.add( restriction );

            Byte minimumAccess = minRestrictionsByDocumentType.get( documentType );
            // Null means this is the first restriction for the type.
            if( minimumAccess == null || restriction.getRestrictedAccess() < minimumAccess ) {
                minRestrictionsByDocumentType.put( documentType, restriction.getRestrictedAccess() );
            }
        }
    }




    /**
     * Example: unrestricted is 4 and the type has two restrictions, at 2 and 1; if both apply the
     * result is 1, and if only the first applies it is 2. Only a strictly lower value replaces the
     * current one, so the result is the minimum whatever the set order. When two restrictions
     * share that minimum, the note names whichever one came first.
     */
    public AccessResult checkRestriction( Document document, AccessContext context, AccessInfo accessInfo, byte unrestricted ) {

        AccessResult result = new AccessResult().setAccess( unrestricted );

        String documentType = document.getType();
        Set<AccessRestriction> restrictions = restrictionsByDocumentType.get( documentType );
        if( restrictions != null ) {

            // Always present here, because add writes both maps. If even the lowest level is not
            // below the unrestricted one, no restriction can lower it and the loop is skipped.
            byte access = minRestrictionsByDocumentType.get( documentType );
            if( access < result.getAccess() ) {

                for( AccessRestriction restriction : restrictions ) {

                    if( restriction.applies( document, context ) ) {

                        if( restriction.getRestrictedAccess() < result.getAccess() ) {

                            result.setAccess( restriction.getRestrictedAccess() );
                            result.setNote( restriction.getClass().getSimpleName() );

                            // accessInfo may be null. When it is given, it is overwritten each
                            // time a lower level is found, so it ends up describing the
                            // restriction that set the result.
                            if( accessInfo != null ) {

                                accessInfo.setAccessMode( AccessMode.ACCESS_RESTRICTION );

                                LocalizedString description = restriction.getDescription();

                                String details = null;
                                if( description != null ) {
                                    details = description.toString();
                                }
                                else {
                                    // At least the class as a fallback
                                    details = restriction.getClass().getSimpleName();
                                }

                                accessInfo.setDetails( details );
                            }
                        }
                    }
                }
            }
        }

        return result;
    }




    @Override
    public void reload() {
        // no effect
    }



    /**
     * Counts the registered restriction classes.
     */
    public int size() {
        return restrictionsByClass.size();
    }




    /**
     * Clears all three indexes together, so a class can be registered again afterwards.
     */
    public void clear() {

        restrictionsByClass.clear();
        restrictionsByDocumentType.clear();
        minRestrictionsByDocumentType.clear();
    }
}
