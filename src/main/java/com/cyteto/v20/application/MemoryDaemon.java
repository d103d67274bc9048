/*
 * Deprecated class with no fields or methods beyond the default constructor.
 */
package com.cyteto.v20.application;

@Deprecated
public class MemoryDaemon {

}
