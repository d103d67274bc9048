/*
 * Per-field read and write checks, plus whether a refusal should throw.
 */
package com.cyteto.v20.bean;

public interface BeanAccessControl {
    
    public boolean isReadable( String field );
    
    
    public boolean isWriteable( String field );
    
    
    public boolean raiseProblems();
}
