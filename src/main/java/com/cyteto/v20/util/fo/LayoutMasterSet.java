/*
 * Holds the page masters of an fo:layout-master-set. The list is implicit, so each element is
 * written directly inside it with no wrapper element.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "fo:layout-master-set" )
public class LayoutMasterSet {

    @XStreamImplicit
    List<LayoutMasterSetElement> elements = new ArrayList<>();

}
