package com.cyteto.v20.access;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import java.io.Serializable;

/**
 * A general limitation of access to the documents of one type, regardless of the user's
 * credentials, for example outside office hours. Restrictions are registered at the
 * {@link RestrictionManager}, which lowers any granted access to the restricted level while a
 * restriction applies.
 */
public abstract class AccessRestriction implements Serializable {

    private static final long serialVersionUID = 1L;


    /**
     * The document type the restriction belongs to.
     */
    public abstract String getDocumentType();


    /**
     * The highest access level left while the restriction applies.
     */
    public abstract byte getRestrictedAccess();


    /**
     * Whether the restriction limits access to the document in the given context now.
     */
    public abstract boolean applies( Document document, AccessContext context );


    /**
     * Text for the user explaining the restriction; may be <code>null</code>.
     */
    public abstract LocalizedString getDescription();

}
