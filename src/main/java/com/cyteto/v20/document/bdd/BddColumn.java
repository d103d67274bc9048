package com.cyteto.v20.document.bdd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * One column of the head row: the field name with its type and, for collections, the entry
 * type. These aliases are the element names in BDD files.
 */
@XStreamAlias("C")
public class BddColumn {

	@XStreamAlias("N")
	@XStreamAsAttribute
	private String name;

	@XStreamAlias("T")
	@XStreamAsAttribute
	private byte type;

	@XStreamAlias("D")
	@XStreamAsAttribute
	private byte defaultType;


	public BddColumn( String name, byte type, byte defaultType ) {
		this.name = name;
		this.type = type;
		this.defaultType = defaultType;
	}


	public String getName() {
		return name;
	}

	public byte getType() {
		return type;
	}

	public byte getDefaultType() {
		return defaultType;
	}

}
