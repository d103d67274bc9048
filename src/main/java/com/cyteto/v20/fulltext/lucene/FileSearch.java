/*
 * Declares the FileSearch class, which has no fields or methods of its own.
 */
package com.cyteto.v20.fulltext.lucene;

public class FileSearch {
}
