package com.cyteto.v20.bean;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;

/**
 * Copies the data of a request (an {@link XmlBean}) onto a bean of the server: external names
 * are renamed, retyped values converted, texts converted to the
 * property types, null values are left out.
 */
public class FromXmlBeanHelper extends BeanHelper {

    public FromXmlBeanHelper() {
        setCopyNullValues( false );
    }

    @Override
    public void copyProperties( Object dest, Object orig ) throws IllegalAccessException, InvocationTargetException {
        if( !( orig instanceof DynaBean ) ) {
            super.copyProperties( dest, orig );
            return;
        }
        DynaBean data = (DynaBean) orig;
        for( DynaProperty property : data.getDynaClass().getDynaProperties() ) {
            String name = property.getName();
            String internalName = renamer.toInternal( name );
            if( utils.getPropertyUtils().isWriteable( dest, internalName ) ) {
                utils.copyProperty( dest, internalName, retyper.toInternal( name, data.get( name ) ) );
            }
        }
    }

}
