/*
 * Empty public class in the datamagick package, with no fields, constructors or methods.
 */
package com.cyteto.v20.datamagick;

public class DataMagick {

}
