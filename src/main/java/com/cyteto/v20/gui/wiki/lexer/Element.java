/*
 * Memberless marker that lets the lexer return texts, tags, newlines and comments in one list.
 */
package com.cyteto.v20.gui.wiki.lexer;

public interface Element {
}
