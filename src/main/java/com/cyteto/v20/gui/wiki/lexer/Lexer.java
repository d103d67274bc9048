/*
 * Converts wiki markup into a flat list of elements in two passes. createTokens splits the text
 * into Text, Open, Close and Return tokens and applies backslash escapes. createElements then
 * folds those tokens into Text, NewLine, Comment and Tag elements. Containers use doubled
 * brackets, so "<<code>" opens and "<code>>" closes, and code blocks are copied verbatim between
 * them. createTokensOld and createElementsOld follow the same plan but also tokenize '/' and mark
 * containers with "</name>" closes.
 */
package com.cyteto.v20.gui.wiki.lexer;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Lexer {

  public static List<Element> createElements( String text ) {
    return createElements( createTokens( text ) );
  }

  public static List<Token> createTokens( String text ) {
    List<Token> tokens = new ArrayList<>();
    // Delimiters come back as their own one-character tokens, so "<<" yields two Open tokens; the
    // container detection below relies on this.
    StringTokenizer st = new StringTokenizer( text, "\\<>\n", true );
    Token last = null;
    while( st.hasMoreTokens() ) {
      String t = st.nextToken();
      if( t.equals( "\n" ) ) {
        tokens.add( new Token( Type.Return, t ) );
        continue;
      }
      // A backslash makes the whole next token literal Text and is itself dropped: "\<" gives Text
      // "<" and "\ab" gives Text "ab". A trailing backslash with nothing after it falls through
      // and stays as Text.
      if( t.equals( "\\" ) && st.hasMoreTokens() ) {
        t = st.nextToken();
        last = new Token( Type.Text, t );
        tokens.add( last );
        continue;
      }
      if( t.equals( "<" ) ) {
        last = new Token( Type.Open, t );
        tokens.add( last );
        continue;
      }
      if( t.equals( ">" ) ) {
        last = new Token( Type.Close, t );
        tokens.add( last );
        continue;
      }

      last = new Token( Type.Text, t );
      tokens.add( last );
    }
    return tokens;
  }

  public static List<Element> createElements( List<Token> tokens ) {
    List<Element> elements = new ArrayList<>();
    for( int i = 0 ; i<tokens.size() ; i++ ) {
      Token t = tokens.get( i );
      if( t.type == Type.Text ) {
        final String text = t.text;
        StringBuilder sb = new StringBuilder( text );
        // Merges a run of adjacent Text tokens, such as those split apart by escapes, into one
        // Text element and advances i past them.
        for( int j = i + 1 ; j<tokens.size() ; j++ ) {
          Token next = tokens.get( j );
          if( next.type != Type.Text ) {
            break;
          }
          sb.append( next.text );
          i = i + 1;
        }
        elements.add( new Text( sb.toString() ) );
      } else if( t.type == Type.Return ) {
        elements.add( new NewLine() );

        // Check for separator
        if( i + 2<tokens.size() ) {
          // A line holding only three or more dashes between two Returns becomes a separator Tag.
          // i skips just the dash text, so the following Return still yields its own NewLine on
          // the next pass.
          Token next = tokens.get( i + 2 );
          if( next.type == Type.Return ) {
            next = tokens.get( i + 1 );
            if( next.type == Type.Text ) {
              if( next.text.matches( "^-{3,}$" ) ) {
                Tag tag = new Tag();
                tag.set( "separator" );
                elements.add( tag );
                i = i + 1;
                continue;
              }
            }
          }
        }

        // Check for comment
        if( i + 1<tokens.size() ) {
          Token next = tokens.get( i + 1 );
          // A line following a Return whose first token starts with '#' becomes a Comment of every
          // token up to, but not including, the next Return, so "#a<b>" stays one comment with its
          // brackets.
          if( next.text.indexOf( '#' )==0 ) {
            StringBuilder sb = new StringBuilder();
            next = null;
            for( int j = i + 1 ; j<tokens.size() ; j++ ) {
              next = tokens.get( j );
              if( next.type == Type.Return ) {
                break;
              }
              sb.append( next.text );
              i = i + 1;
            }
            elements.add( new Comment( sb.toString() ) );
          }
        }

      } else if( t.type == Type.Open ) {
        Tag tag = new Tag();
        if( i + 1<tokens.size() ) { // Check for container open
          // Two consecutive Open tokens mark a container open; i moves past the second '<' so the
          // scan below starts at the tag content.
          Token next = tokens.get( i + 1 );
          if( next.type == Type.Open ) {
            tag.setContainerOpen( true );
            i = i + 1;
          }
        }
        StringBuilder sb = new StringBuilder();
        // Collects token texts up to the first Close. A second Close right after it marks a
        // container close, and i ends on the last Close consumed. If no Close follows, the rest of
        // the input is taken as tag content.
        for( int j = i + 1 ; j<tokens.size() ; j++ ) {
          Token inner = tokens.get( j );
          if( inner.type == Type.Close ) {
            if( j + 1<tokens.size() ) {
              Token next = tokens.get( j + 1 );
              if( next.type == Type.Close ) { // Check for container close
                tag.setContainerClose( true );
                i = i + 1;
              }
            }
            i = i + 1;
            break;
          } else {
            sb.append( inner.text );
            i = i + 1;
          }
        }

        // Each ';' part is either key=value, split at the first '=' so values may contain '=', or
        // a bare name stored via set, where a later bare name overwrites an earlier one.
        // "fieldset;title=A=B" gives attribute fieldset and title A=B.
        String[] attrs = sb.toString().split( ";" );
        for( String attr : attrs ) {
          String[] parts = attr.split( "=", 2 );
          if( parts.length==2 ) {
            tag.put( parts[0].trim(), parts[1].trim() );
          } else if( parts.length==1 ) {
            tag.set( parts[0].trim() );
          }
        }

        // Content yielding no attribute at all is re-emitted as text in its tag form: "<;>" splits
        // into no parts and becomes Text "<;>".
        if( tag.isValid() ) {
          elements.add( tag );
        } else {
          tag.set( sb.toString() );
          elements.add( new Text( tag.format() ) );
        }

        // Inside "<<code>", tokens are copied verbatim until the exact sequence '<', 'code' (any
        // case), '>', '>'. The collected text and a closing code Tag are then emitted, and i jumps
        // to the final '>'.
        if( tag.isCode()  &&  tag.isContainerOpen ) {
          StringBuilder sb2 = new StringBuilder();
          for( int j = i + 1 ; j<tokens.size() ; j++ ) {
            Token next = tokens.get( j );
            if( next.type == Type.Open  &&  next.text.equals( "<" ) ) {
              if( j + 3<tokens.size() ) {
                String content = tokens.get( j + 1 ).text;
                if( content.equalsIgnoreCase( "code" ) ) {
                  if( tokens.get( j + 2 ).type == Type.Close ) {
                    if( tokens.get( j + 3 ).type == Type.Close ) {
                      elements.add( new Text( sb2.toString() ) );
                      tag = new Tag();
                      tag.set( "code" );
                      tag.setContainerClose( true );
                      elements.add( tag );
                      i = i + 4;
                      break;
                    }
                  }
                }
              }
            }
            sb2.append( next.text );
            i = i + 1;
          }
        }
      }
    }
    return elements;
  }



  /**
   * Alternative tokenizer that also splits on '/'. Inside a tag, a '/' right after '<' joins it
   * into an Open "</". A '/' after text waits as a Slash: it becomes Close "/>" if '>' follows,
   * otherwise it is emitted as Text. Outside tags, '/' is plain Text.
   */
  public static List<Token> createTokensOld( String text ) {
    List<Token> tokens = new ArrayList<>();
    StringTokenizer st = new StringTokenizer( text, "\\/<>\n", true );
    Token last = null;
    boolean tag = false;
    while( st.hasMoreTokens() ) {
      String t = st.nextToken();
      if( t.equals( "\n" ) ) {
        tokens.add( new Token( Type.Return, t ) );
        continue;
      }
      if( last!=null  &&  last.type == Type.Slash ) {
        if( tag  &&  t.equals( ">" ) ) {
          t = last.text + t;
          last = new Token( Type.Close, t );
          tokens.add( last );
          tag = false;
          continue;
        } else {
          tokens.add( new Token( Type.Text, last.text ) );
        }
      }
      if( t.equals( "\\" ) && st.hasMoreTokens() ) {
        t = st.nextToken();
        last = new Token( Type.Text, t );
        tokens.add( last );
        continue;
      }
      if( tag  &&  t.equals( "/" ) ) {
        if( last.type == Type.Open ) {
          last.text = last.text + t;
          continue;
        } else if( last.type == Type.Text ) {
          last = new Token( Type.Slash, t );
        }
        continue;
      }
      if( t.equals( "<" ) ) {
        last = new Token( Type.Open, t );
        tokens.add( last );
        tag = true;
        continue;
      }
      if( t.equals( ">" ) ) {
        last = new Token( Type.Close, t );
        tokens.add( last );
        tag = false;
        continue;
      }

      last = new Token( Type.Text, t );
      tokens.add( last );
    }
    return tokens;
  }

  /**
   * Element builder for createTokensOld output. An Open "</" starts a closing tag, and a Close of
   * plain '>' on any other tag marks it as container open. So "<code>" opens, "</code>" closes and
   * "<br/>" stays a single tag.
   */
  public static List<Element> createElementsOld( List<Token> tokens ) {
    List<Element> elements = new ArrayList<>();
    for( int i = 0 ; i<tokens.size() ; i++ ) {
      Token t = tokens.get( i );
      if( t.type == Type.Text ) {
        final String text = t.text;
        StringBuilder sb = new StringBuilder( text );
        for( int j = i + 1 ; j<tokens.size() ; j++ ) {
          Token next = tokens.get( j );
          if( next.type != Type.Text ) {
            break;
          }
          sb.append( next.text );
          i = i + 1;
        }
        elements.add( new Text( sb.toString() ) );
      } else if( t.type == Type.Return ) {
        elements.add( new NewLine() );

        // Check for separator
        if( i + 2<tokens.size() ) {
          Token next = tokens.get( i + 2 );
          if( next.type == Type.Return ) {
            next = tokens.get( i + 1 );
            if( next.type == Type.Text ) {
              if( next.text.matches( "^-{3,}$" ) ) {
                Tag tag = new Tag();
                tag.set( "separator" );
                elements.add( tag );
                i = i + 1;
                continue;
              }
            }
          }
        }

        // Check for comment
        if( i + 1<tokens.size() ) {
          Token next = tokens.get( i + 1 );
          if( next.text.indexOf( '#' )==0 ) {
            StringBuilder sb = new StringBuilder();
            next = null;
            for( int j = i + 1 ; j<tokens.size() ; j++ ) {
              next = tokens.get( j );
              if( next.type == Type.Return ) {
                break;
              }
              sb.append( next.text );
              i = i + 1;
            }
            elements.add( new Comment( sb.toString() ) );
          }
        }

      } else if( t.type == Type.Open ) {
        Tag tag = new Tag();
        if( t.text.equals( "</" ) ) {
          tag.setContainerClose( true );
        }
        StringBuilder sb = new StringBuilder();
        for( int j = i + 1 ; j<tokens.size() ; j++ ) {
          Token inner = tokens.get( j );
          if( inner.type == Type.Close ) {
            if( inner.text.equals( ">" ) ) {
              if( !tag.isContainerClose ) {
                tag.setContainerOpen( true );
              }
            }
            i = i + 1;
            break;
          } else {
            sb.append( inner.text );
            i = i + 1;
          }
        }

        String[] attrs = sb.toString().split( ";" );
        for( String attr : attrs ) {
          // Unlike createElements, this splits on every '=', so a value containing '=' gives more
          // than two parts and the pair is dropped.
          String[] parts = attr.split( "=" );
          if( parts.length==2 ) {
            tag.put( parts[0].trim(), parts[1].trim() );
          } else if( parts.length==1 ) {
            tag.set( parts[0].trim() );
          }
        }

        if( tag.isValid() ) {
          elements.add( tag );
        } else {
          tag.set( sb.toString() );
          elements.add( new Text( tag.format() ) );
        }

        if( tag.isCode()  &&  tag.isContainerOpen ) {
          StringBuilder sb2 = new StringBuilder();
          for( int j = i + 1 ; j<tokens.size() ; j++ ) {
            Token next = tokens.get( j );
            // The code block here ends at the tokens "</", 'code', '>', so i advances by three
            // instead of four.
            if( next.type == Type.Open  &&  next.text.equals( "</" ) ) {
              if( j + 2<tokens.size() ) {
                String content = tokens.get( j + 1 ).text;
                if( content.equalsIgnoreCase( "code" ) ) {
                  if( tokens.get( j + 2 ).type == Type.Close ) {
                    elements.add( new Text( sb2.toString() ) );
                    tag = new Tag();
                    tag.set( "code" );
                    tag.setContainerClose( true );
                    elements.add( tag );
                    i = i + 3;
                    break;
                  }
                }
              }
            }
            sb2.append( next.text );
            i = i + 1;
          }
        }
      }
    }
    return elements;
  }


}
