/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyteto.bsmapi;

public class BsmSession {

}
