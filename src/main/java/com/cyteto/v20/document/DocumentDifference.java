package com.cyteto.v20.document;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields in which two documents differ, as found by Document.compare(left, right). Each field
 * has a difference code: 1 for a field only in the right document, 2 for a field only in the left
 * document, 3 for a field whose values differ.
 */
public class DocumentDifference {

    /**
     * The difference codes by field name, in the order they were found.
     */
    private Map<String, Byte> differences = new LinkedHashMap<String, Byte>();


    public void addDifference( byte difference, String field ) {
        differences.put( field, difference );
    }


    @Override
    public String toString() {
        return differences.toString();
    }

}
