/*
 * Item built from one LDAP directory entry: the entry name serves as both constructor arguments of
 * SimpleItem, and each attribute becomes a field named by its ID. Attributes whose type LdapUtils
 * cannot convert are logged as warnings and left out, while the loop goes on with the rest. A
 * NamingException from reading the attributes ends the constructor.
 */
package com.cyteto.v20.flow.item;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleItem;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.ldap.LdapEntry;
import com.cyteto.v20.ldap.LdapUtils;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class LdapItem extends SimpleItem {


    public LdapItem( LdapEntry entry, FlowContext context ) throws NamingException {

        super( entry.getName(), entry.getName() );

        Attributes attributes = entry.getAttributes();
        for (NamingEnumeration attributeEnum = attributes.getAll(); attributeEnum.hasMore();) {

            // The enumeration is raw, so each element is cast to Attribute.
            Attribute attribute = (Attribute)attributeEnum.next();
            try {
                Value value = LdapUtils.createValue( attribute );
                set( attribute.getID(), value );
            }
            catch ( UnsupportedValueTypeException ex ) {
                context.getLog().log(
                        new LogMessage( LogLevel.WARNING,
                                new LocalizedString( "Flow", "Type conversion error while reading ldap attribute $0 from entry $1", entry.getName() ),
                                ex
                        )
                );
            }
        }
    }
}
