package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Overall result of an access evaluation, together with the part each source contributed. The
 * AccessResult fields start non-null, so the getters work before any setter is called.
 */
public class EvaluationResult {

    private AccessResult access = new AccessResult();

    private AccessResult relation = new AccessResult();

    private AccessResult credentials = new AccessResult();

    private AccessResult accessRule = new AccessResult();

    private AccessResult restriction = new AccessResult();

    private Map<String, EvaluationFieldResult> fields = new HashMap<>();


    public void setAccess( AccessResult access ) {
        this.access = access;
    }

    public byte getAccess() {
        return access.getAccess();
    }

    public String getAccessName( Application application ) {
        return access.toString( application );
    }


    public void setRelation( AccessResult relation ) {
        this.relation = relation;
    }

    public byte getRelation() {
        return relation.getAccess();
    }

    public String getRelationName( Application application ) {
        return relation.toString( application );
    }


    public void setAccessRule( AccessResult accessRule ) {
        this.accessRule = accessRule;
    }

    public byte getAccessRule() {
        return accessRule.getAccess();
    }

    public String getAccessRuleName( Application application ) {
        return accessRule.toString( application );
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


    public void setRestriction( AccessResult restriction ) {
        this.restriction = restriction;
    }

    public byte getRestriction() {
        return restriction.getAccess();
    }

    public String getRestrictionName( Application application ) {
        return restriction.toString( application );
    }


    // ======( Relevant )===============================================================================================

    /**
     * The relation is relevant if its access level equals the resulting
     * access level.
     *
     * @return whether relation is relevant
     */
    public boolean isRelevantRelation() {

        // This is plain equality with no -1 check, unlike the checks below.
        return relation.getAccess() == access.getAccess();
    }


    /**
     * It is relevant to know if the access rule determined this access level.
     *
     * @return whether the access rule is relevant in determining the access level
     */
    public boolean isRelevantAccessRule() {

        // The rule counts only if it produced the final level and raised it above the relation.
        // Example: relation 2, rule 3, access 3 gives true; a rule of 2 gives false, because the
        // relation already explains the level.
        return accessRule.getAccess() != -1 &&
                accessRule.getAccess() == access.getAccess() &&
                accessRule.getAccess() > relation.getAccess();
    }


    /**
     * It is relevant to know if a role determined this access level.
     *
     * @return whether role is relevant in determining the access level
     */
    public boolean isRelevantCredentials() {

        // Same test as for access rules: it must match the result and be above the relation.
        return credentials.getAccess() != -1 &&
                credentials.getAccess() == access.getAccess() &&
                credentials.getAccess() > relation.getAccess();
    }


    /**
     * It is relevant to know if a restriction determined this access level.
     *
     * @return whether a restriction is relevant in determining the access level
     */
    public boolean isRelevantRestriction() {

        // Restrictions lower access, so this tests for below the relation, not above. Example:
        // relation 3, restriction 1, access 1 gives true.
        return restriction.getAccess() != -1 &&
                restriction.getAccess() == access.getAccess() &&
                restriction.getAccess() < relation.getAccess();
    }

    // ======( Fields )=================================================================================================

    public void setField( String field, EvaluationFieldResult fieldResult ) {
        // Keyed by field name, so a second result for the same name replaces the first.
        fields.put( field, fieldResult );
    }


    public Collection<EvaluationFieldResult> getFields() {
        // This is a live view of the map values, in HashMap order rather than insertion order.
        return fields.values();
    }
}
