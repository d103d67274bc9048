package com.cyteto.v20.access;

import com.cyteto.v20.document.Document;

import java.io.Serializable;

/**
 * A dynamic rule that may grant access to a document beyond its individual access rights. Rules
 * are collected in {@link AccessRules}, either server wide in the access manager or per
 * application.
 */
public interface AccessRule extends Serializable {

    /**
     * The access the rule grants to the current user of the document's application, with a note
     * naming the reason. An access of 0 or below grants nothing.
     */
    AccessResult evaluate( Document document );

}
