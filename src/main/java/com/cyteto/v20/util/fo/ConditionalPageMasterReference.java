/*
 * Holds the master-reference and page-position attributes of one conditional page master
 * reference; the master reference defaults to "master".
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "fo:conditional-page-master-reference" )
public class ConditionalPageMasterReference {

    @XStreamAsAttribute
    @XStreamAlias( "master-reference" )
    String masterReference = "master";

    @XStreamAsAttribute
    @XStreamAlias( "page-position" )
    PagePosition pagePosition;

}
