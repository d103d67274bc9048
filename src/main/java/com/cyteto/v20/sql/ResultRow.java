package com.cyteto.v20.sql;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A ResultRow describes a row in the result table of an SQL select statement. It consists of a
 * primary key and any number of field name/value pairs.
 *
 */
public class ResultRow {

    private Long primaryKey;
    /**
     * Created on the first set call. getNames and getValue throw until at least one value has been
     * set.
     */
    private Map<String, Value> values;
    private String clientId;
    private String accessRights;
    private DocumentLink oldLink;

    public ResultRow(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * Returns the primary key of the row.
     *
     * @return the primary key of the row.
     */
    public Long getPrimaryKey() {
        return primaryKey;
    }

    /**
     * Sets a field/value pair.
     *
     * @param field the field to be set
     * @param value the value of the field
     */
    public void set(String field, Value value) {
        if (values == null) {
            values = new HashMap();
        }
        // A later set with the same field replaces the earlier value.
        values.put(field, value);
    }

    /**
     * Returns all names in the result. The returned collection is backed by the row, removing
     * a name also removes its value.
     *
     * @return a collection of obects of type String, the names.
     */
    public Collection<String> getNames() {
        return values.keySet();
    }

    /**
     * Gets the value of the field.
     *
     * @param name the field
     * @return the value of the field in the row.
     */
    public Value getValue(String name) {
        return values.get(name);
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setAccessRights(String accessRights) {
        this.accessRights = accessRights;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAccessRights() {
        return accessRights;
    }

    public DocumentLink getOldLink() {
        return oldLink;
    }

    public void setOldLink(DocumentLink oldLink) {
        this.oldLink = oldLink;
    }

    public Value getValue(String fieldName, byte datatype) {

        return null;
    }

}
