package com.cyteto.v20.pojo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The public fields of the superclasses of a class are written to JSON too; without it only
 * their fields named by {@link FieldName} are.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface InheritFields {

}
