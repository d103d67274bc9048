package com.cyteto.v20.build.impl;

import com.cyteto.v20.build.BuildKey;

import java.util.Objects;

/**
 * A key made of the key of the parent node and the name of the node below it. Two keys are equal
 * when their names and their parents' keys are equal.
 */
public class SimpleBuildKey implements BuildKey {

	private final BuildKey parent;

	private final String name;


	/**
	 * @param parent null for the key of a root node
	 */
	public SimpleBuildKey( BuildKey parent, String name ) {
		this.parent = parent;
		this.name = name;
	}


	@Override
	public boolean equals( Object o ) {
		if ( !( o instanceof SimpleBuildKey ) ) {
			return false;
		}
		SimpleBuildKey other = (SimpleBuildKey) o;
		return Objects.equals( name, other.name ) && Objects.equals( parent, other.parent );
	}


	@Override
	public int hashCode() {
		return Objects.hash( parent, name );
	}

}
