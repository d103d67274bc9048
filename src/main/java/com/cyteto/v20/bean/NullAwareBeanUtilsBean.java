package com.cyteto.v20.bean;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;

/**
 * BeanUtilsBean with its own ConvertUtils that can leave null values out of a copy, so that they
 * don't overwrite the values of the target. Nulls are copied unless told otherwise.
 */
public class NullAwareBeanUtilsBean extends BeanUtilsBean {

    private boolean copyNullValues = true;

    public NullAwareBeanUtilsBean() {
        super( new ConvertUtilsBean(), new PropertyUtilsBean() );
    }

    public boolean getCopyNullValues() {
        return copyNullValues;
    }

    public void setCopyNullValues( boolean copyNullValues ) {
        this.copyNullValues = copyNullValues;
    }

    @Override
    public void copyProperty( Object bean, String name, Object value ) throws IllegalAccessException, InvocationTargetException {
        if( value == null && !copyNullValues ) {
            return;
        }
        super.copyProperty( bean, name, value );
    }

}
