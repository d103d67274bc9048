/*
 * Writes a master-reference attribute whose default, "master", matches SimplePageMaster's default
 * name.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class SinglePageMasterReference {
	
	public SinglePageMasterReference() {
		
	}
	
	@XStreamAsAttribute
	@XStreamAlias("master-reference")
	String masterReference = "master";

}
