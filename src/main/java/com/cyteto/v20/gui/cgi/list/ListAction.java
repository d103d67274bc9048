/*
 * Extends GridAction with three list settings, a target template, a group name and a per-list
 * enabled flag; each is stored and returned unchanged.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.locale.LocalizeableObject;

public class ListAction extends GridAction {

	private String targetTemplate;

    private String group;

	public ListAction( String name, String icon, LocalizeableObject caption, String actionCommand ) {
		super( name, icon, caption, actionCommand );
	}

	public void setTargetTemplate( String targetTemplate ) {
		this.targetTemplate = targetTemplate;
	}
	
	public String getTargetTemplate() {
		return targetTemplate;
	}

    public void setGroup( String group ) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }
    
    /**
     * False until setEnabledPerList is called.
     */
    private boolean enabledPerList;
    
    public void setEnabledPerList( boolean enabledPerList ) {
    	this.enabledPerList = enabledPerList;
    }
    
    public boolean isEnabledPerList() {
    	return enabledPerList;
    }

}
