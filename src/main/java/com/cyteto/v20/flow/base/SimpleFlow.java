/*
 * Flow subclass that only forwards its name and entry trigger to Flow's constructor.
 */
package com.cyteto.v20.flow.base;

import com.cyteto.v20.flow.Flow;
import com.cyteto.v20.flow.Trigger;

@Deprecated
public class SimpleFlow extends Flow {

    public SimpleFlow( String name, Trigger entryTrigger ) {
        super( name, entryTrigger );
    }

}
