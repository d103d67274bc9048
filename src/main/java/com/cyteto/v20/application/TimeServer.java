/*
 * Declares a deprecated interface that has no members.
 */
package com.cyteto.v20.application;

@Deprecated
public interface TimeServer {

	
	
}
