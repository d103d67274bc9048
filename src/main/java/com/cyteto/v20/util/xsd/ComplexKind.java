package com.cyteto.v20.util.xsd;

/**
 * Content model of a complex type.
 */
public enum ComplexKind {


	/** Child elements in the given order (xsd:sequence). */
	SEQUENCE,


	/** Child elements in any order, each at most once (xsd:all). */
	ALL,


	/** Text content with attributes (xsd:simpleContent). */
	SIMPLE


}
