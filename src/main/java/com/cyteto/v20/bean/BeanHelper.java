/*
 * Wraps a bean-utilities copier together with a field renamer, a retyper and a cache of dynamic
 * classes built from document templates. Converter registration, null-copy settings and property
 * copies are passed straight to the copier. createBean turns a document into a dynamic bean and
 * reuses one dynamic class per document type.
 */
package com.cyteto.v20.bean;

import com.cyteto.v20.bean.util.Renamer;
import com.cyteto.v20.bean.util.Retyper;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.DynaBean;

public class BeanHelper {
    
    protected NullAwareBeanUtilsBean utils = new NullAwareBeanUtilsBean();
    
    protected Renamer renamer = new Renamer();
    
    protected Retyper retyper = new Retyper();
    
    /**
     * Keyed only by document type name, so all documents of one type share the class built from
     * whichever template was seen first on a miss.
     */
    private MemorySensitiveCache<String,DocumentTemplateDynaClass> dynaClassCache = new MemorySensitiveCache<String,DocumentTemplateDynaClass>();
    
    /**
     * Registers with the copier's own converter registry, so the converter affects copyProperties
     * and anything done through getBeanUtils.
     */
    public void registerConverstion( Converter converter, Class<?> targetType ) {
        utils.getConvertUtils().register( converter, targetType );
    }

    public void rename( String internalFieldName, String  externalFieldName ) {
        renamer.rename( internalFieldName, externalFieldName );
    }
    
    public void retype( String externalFieldName, 
            TwoWayConverter converter ) {
        retyper.retype( externalFieldName, converter );
    }
    
    public BeanUtilsBean getBeanUtils() {
        return utils;
    }
    
    public void copyProperties( Object dest, Object orig ) throws IllegalAccessException, InvocationTargetException {
        utils.copyProperties( dest, orig );
    }
    
    public DynaBean createBean( Document document, BeanAccessControl accessControl ) {                
        String documentType = document.getType();
        if( documentType == null ) {
            throw new RuntimeException( "Document has no type" );
        }

        // On a hit the document's own template is never consulted, so a changed template is not
        // picked up while the entry stays cached.
        DocumentTemplateDynaClass dynaClass = dynaClassCache.get( documentType );
        if( dynaClass == null ) {
            DocumentTemplate template = document.getTemplate();
            if( template != null ) {
                dynaClass = new DocumentTemplateDynaClass( template );
                dynaClassCache.put( documentType, dynaClass );
            } else {
                // Reached only on a cache miss; a typed document without a template still succeeds
                // if its type is already cached.
                throw new RuntimeException( "Document has no template" );
            }
        }
        
        // The DocumentBean constructor rejects a class whose type differs from the document's,
        // which cannot happen here because the lookup key is the document's type.
        return new DocumentBean( document, dynaClass, accessControl );
    }
    
    public boolean getCopyNullValues() {
        return utils.getCopyNullValues();
    }
    
    public void setCopyNullValues( boolean copyNullValues ) {
        utils.setCopyNullValues( copyNullValues );
    }
    
}
