/*
 * Declares a class whose only constructor is private, so no other class can create an instance.
 */
package com.cyteto.v20.fulltext.lucene;

public class FileDocument {
  private FileDocument() {}
}
