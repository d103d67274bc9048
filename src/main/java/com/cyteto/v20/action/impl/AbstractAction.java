package com.cyteto.v20.action.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.locale.LocalizedString;

import java.io.Serializable;

/**
 * Base of actions: holds name, icon, caption and the ACL key that controls who may perform it.
 * Subclasses implement perform.
 */
public abstract class AbstractAction
implements Action, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String icon;

    private final LocalizedString caption;

    private final AccessControlKey accessControlKey;


    /**
     * Constructor.
     *
     * @param name              component name for referencing inside application
     * @param icon              icon location
     * @param caption           the caption
     * @param accessControlKey  the acl
     */
    public AbstractAction( String name, String icon, LocalizedString caption,
                           AccessControlKey accessControlKey ) {
        this.name = name;
        this.icon = icon;
        this.caption = caption;
        this.accessControlKey = accessControlKey;
    }


    @Override
    public String getName() {
        return name;
    }


    @Override
    public String getIcon() {
        return icon;
    }


    @Override
    public LocalizedString getCaption() {
        return caption;
    }


    /**
     * The key whose access rights decide whether this action may be shown and performed.
     */
    public AccessControlKey getAccessControlKey() {
        return accessControlKey;
    }


}
