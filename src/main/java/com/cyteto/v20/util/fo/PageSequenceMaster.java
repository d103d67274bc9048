/*
 * A page sequence master written as fo:page-sequence-master with a single page master reference
 * and optional repeatable alternatives. It implements LayoutMasterSetElement so it can go into a
 * LayoutMasterSet.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "fo:page-sequence-master" )
public class PageSequenceMaster implements LayoutMasterSetElement {


    @XStreamAsAttribute
    @XStreamAlias( "master-name" )
    String masterName = "master-sequence";


    @XStreamAlias( "fo:single-page-master-reference" )
    SinglePageMasterReference singlePageMasterReference = new SinglePageMasterReference();


    @XStreamAlias( "fo:repeatable-page-master-alternatives" )
    RepeatablePageMasterAlternatives repeatablePageMasterAlternatives;

}
