/*
 * An empty deprecated class with no fields or methods.
 */
package com.cyteto.v20.application;

@Deprecated
public class BasicTimeServer {
}
