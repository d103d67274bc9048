package com.cyteto.v20.gui.documenttoolbar;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Collection;
import java.util.Collections;

/**
 * One entry of a document toolbar: a quick button or an entry of one of its drop menus. The name
 * is the command sent to the toolbar's controller when the entry is selected.
 */
public class ToolbarAction implements Browseable {

    private final LocalizeableObject caption;
    private final String icon;
    private final String name;
    private final ToolbarController controller;
    private final AccessControlKey accessControlKey;
    private final Condition condition;
    private final String group;

    private boolean showCaptionInBar = false;
    private boolean ajax = false;
    private boolean confirmOnFrontend = false;

    /**
     * @param caption the caption, also shown as tooltip
     * @param icon the icon name, perhaps null
     * @param name the command of the entry
     * @param controller the controller that performs the command, perhaps null
     * @param accessControlKey the key that must be enabled to show the entry
     * @param condition shows the entry only while it is true; null for always
     * @param group the group whose sub menu holds the entry; null for none
     */
    public ToolbarAction(LocalizeableObject caption, String icon, String name, ToolbarController controller,
            AccessControlKey accessControlKey, Condition condition, String group) {
        this.caption = caption;
        this.icon = icon;
        this.name = name;
        this.controller = controller;
        this.accessControlKey = accessControlKey;
        this.condition = condition;
        this.group = group;
    }

    /**
     * The caption is looked up in the "Tooltip" category of the translation system.
     */
    public ToolbarAction(String caption, String icon, String name, ToolbarController controller,
            AccessControlKey accessControlKey, Condition condition, String group) {
        this(caption==null ? null : Loc.tooltip(caption), icon, name, controller, accessControlKey, condition, group);
    }

    public ToolbarAction(String caption, String icon, String name, ToolbarController controller,
            AccessControlKey accessControlKey, Condition condition) {
        this(caption, icon, name, controller, accessControlKey, condition, null);
    }

    @Override
    public LocalizeableObject getCaption() {
        return caption;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public ToolbarController getController() {
        return controller;
    }

    public AccessControlKey getAccessControlKey() {
        return accessControlKey;
    }

    public Condition getCondition() {
        return condition;
    }

    public String getGroup() {
        return group;
    }

    public boolean getShowCaptionInBar() {
        return showCaptionInBar;
    }

    public void setShowCaptionInBar(boolean showCaptionInBar) {
        this.showCaptionInBar = showCaptionInBar;
    }

    /**
     * True if the command is sent in the background, without reloading the page.
     */
    public boolean getAjax() {
        return ajax;
    }

    public void setAjax(boolean ajax) {
        this.ajax = ajax;
    }

    /**
     * True if the client asks the user to confirm before the command is sent.
     */
    public Boolean getConfirmOnFrontend() {
        return confirmOnFrontend;
    }

    public void setConfirmOnFrontend(boolean confirmOnFrontend) {
        this.confirmOnFrontend = confirmOnFrontend;
    }

    /**
     * A toolbar entry is a leaf.
     */
    @Override
    public Collection<Browseable> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return name;
    }
}
