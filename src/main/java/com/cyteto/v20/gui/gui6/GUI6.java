/*
 * Declares GUI6 as a public class with no fields or methods.
 */
package com.cyteto.v20.gui.gui6;

public class GUI6 {


}
