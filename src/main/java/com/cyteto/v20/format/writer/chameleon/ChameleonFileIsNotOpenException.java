/*
 * Checked exception thrown by ChameleonFile operations that need the archive open when it is
 * closed.
 */
package com.cyteto.v20.format.writer.chameleon;

public class ChameleonFileIsNotOpenException extends Exception {

}
