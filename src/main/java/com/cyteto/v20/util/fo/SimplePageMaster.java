/*
 * Maps fo:simple-page-master through XStream annotations, with each field written as an attribute
 * or a region child element. The defaults give a 210mm by 297mm page with 1cm margins and all five
 * regions. The default master name matches the default in SinglePageMasterReference, so the two
 * pair up without any setup.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "fo:simple-page-master" )
public class SimplePageMaster implements LayoutMasterSetElement {
	
	public SimplePageMaster() {
		
	}
	
	/**
	 * Must equal the master-reference of whatever refers to this page master.
	 */
	@XStreamAsAttribute
	@XStreamAlias("master-name")
	String masterName = "master";
	
	@XStreamAsAttribute
	@XStreamAlias("page-width")
	String pageWidth = "210mm";
	
	@XStreamAsAttribute
	@XStreamAlias("page-height")
	String pageHeight = "297mm";

	@XStreamAsAttribute
	@XStreamAlias("margin-top")
	String marginTop = "1cm";

	@XStreamAsAttribute
	@XStreamAlias("margin-bottom")
	String marginBottom = "1cm";

	@XStreamAsAttribute
	@XStreamAlias("margin-left")
	String marginLeft = "1cm";

	@XStreamAsAttribute
	@XStreamAlias("margin-right")
	String marginRight = "1cm";

	@XStreamAlias("fo:region-body")
	Region regionBody = new Region( "1cm", null );

	@XStreamAlias("fo:region-before")
	Region regionBefore = new Region( null, "1cm" );
	
	@XStreamAlias("fo:region-after")
	Region regionAfter = new Region( null, "1cm" );

	@XStreamAlias("fo:region-start")
	Region regionStart = new Region( null, "1cm" );
	
	@XStreamAlias("fo:region-end")
	Region regionEnd = new Region( null, "1cm" );

}
