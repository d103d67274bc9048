package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;

/**
 * Per-field part of an evaluation. The access, relation and credentials results start as empty
 * AccessResult objects, so their getters work before any setter is called. Passing null to a
 * setter makes those getters throw.
 */
public class EvaluationFieldResult {

    private String field;
    private AccessResult access = new AccessResult();
    private AccessResult relation = new AccessResult();
    private AccessResult credentials = new AccessResult();

    private String visible, visibleCondition, enabled, enabledCondition;


    public void setField( String field ) {
        this.field = field;
    }

    public String getField() {
        return field;
    }


    // ======( Access )=================================================================================================

    public void setAccess( AccessResult access ) {
        this.access = access;
    }

    public byte getAccess() {
        return access.getAccess();
    }

    public String getAccessName( Application application ) {
        return access.toString( application );
    }



    // ======( Relation )===============================================================================================

    public void setRelation( AccessResult relation ) {
        this.relation = relation;
    }

    public byte getRelation() {
        return relation.getAccess();
    }

    public String getRelationName( Application application ) {
        return relation.toString( application );
    }



    public void setCredentials( AccessResult credentials ) {
        this.credentials = credentials;
    }

    public byte getCredentials() {
        return credentials.getAccess();
    }

    public String getCredentialsName( Application application ) {
        return credentials.toString( application );
    }



    // ======( Visible, Enabled )=======================================================================================

    public void setVisible( final String visible ) {
        this.visible = visible;
    }

    public String getVisible()
    {
        // Null is returned as "", so this getter cannot tell "not set" from "set to empty". The
        // isRelevant methods test the raw field for that.
        return (visible != null) ? visible : "";
    }



    public void setVisibleCondition( final String visibleCondition ) {
        this.visibleCondition = visibleCondition;
    }

    public String getVisibleCondition()
    {
        return (visibleCondition != null) ? visibleCondition : "";
    }



    public void setEnabled( final String enabled ) {
        this.enabled = enabled;
    }

    public String getEnabled()
    {
        return (enabled != null) ? enabled : "";
    }



    public void setEnabledCondition( final String enabledCondition ) {
        this.enabledCondition = enabledCondition;
    }

    public String getEnabledCondition()
    {
        return (enabledCondition != null) ? enabledCondition : "";
    }



    // ======( Relevant )===============================================================================================


    /**
     * Check if credentials access must be inspected to judge access to this
     * field. This is the case if traits or roles existed for this field. If
     * none exist, the template does not grant access to this field in any
     * case, regardless of roles or traits.
     */
    public boolean isRelevantCredentials() {
        // The field starts non-null, so this is false only after setCredentials( null ).
        return credentials != null;
    }


    /**
     * With this method the template can grant, prohibit or withhold access
     * to this field. It does this by switching the visibility of the field.
     *
     * If it is explicitly set, then this value should be used.
     */
    public boolean isRelevantVisible() {
        return visible != null; // setVisible( null ) possible ...

    }


    /**
     * The four template settings form a precedence chain: visible, visibleCondition, enabled,
     * enabledCondition. At most one of them is relevant: the first non-null one in that order. A
     * visible of "" is non-null and still overrides everything after it.
     */
    public boolean isRelevantVisibleCondition() {
        // Check Condition only if Visible not set explicitly.
        return visibleCondition != null && visible == null;
    }


    /**
     * With this method the template can grant, prohibit or withhold access
     * to this field. It does this by changing the written attribute of the
     * field (disabled="true"). The visibility is not influenced by this.
     *
     * If it is set explicitly, then this value should be used.
     */
    public boolean isRelevantEnabled() {

        // Check only if Enabled not set explicitly and Visible not set ... should then be set to visible=""

        return enabled != null && visible == null && visibleCondition == null; // setEnabled( null ) possible ...

    }


    /**
     * Example: enabledCondition and visibleCondition both set gives false here and true in
     * isRelevantVisibleCondition.
     */
    public boolean isRelevantEnabledCondition() {
        // Check Condition only if Enabled not set explicitly and Visible not set ... should then be set to visible=""

        return enabledCondition != null && enabled == null && visible == null && visibleCondition == null;

    }

}
