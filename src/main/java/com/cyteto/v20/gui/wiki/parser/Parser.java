/*
 * Turns wiki text into a tree: the lexer splits it into elements, and createTree nests them under
 * an artificial root Tag by keeping a current node that container-open tags descend into and
 * container-close tags climb out of.
 */
package com.cyteto.v20.gui.wiki.parser;

import com.cyteto.v20.gui.wiki.lexer.Comment;
import com.cyteto.v20.gui.wiki.lexer.Element;
import com.cyteto.v20.gui.wiki.lexer.Lexer;
import com.cyteto.v20.gui.wiki.lexer.NewLine;
import com.cyteto.v20.gui.wiki.lexer.Tag;
import com.cyteto.v20.gui.wiki.lexer.Text;

import java.util.List;

public class Parser
{
  public static Node createTree (String text)
  {
    return createTree (Lexer.createElements (text));
  }
  
  public static Node createTree (List<Element> elements)
  {
    Tag root = new Tag (); // artificial root
    Node node = root;
    
    for (int i=0; i<elements.size (); i++)
    {
      Element el = elements.get (i);
      
      if (el instanceof Text)
      {
        node.addChild ((Text) el);
      }
      else if (el instanceof NewLine)
      {
        node.addChild ((NewLine) el);
      }
      else if (el instanceof Comment)
      {
        node.addChild ((Comment) el);
      }
      else
      {
        Tag tag = (Tag) el;
        if (tag.isContainerOpen)
        {
          node.addChild (tag);
          // Following elements attach inside this tag until a close tag moves the current node
          // back up.
          node = tag;
        }
        else if (tag.isContainerClose && (node.parent != null ))
        {
          // Close tags are not added to the tree; a close met at the root, whose parent is null,
          // falls to the last branch and is kept as an ordinary child.
          node = node.parent;
        }
        else
        {
          node.addChild (tag);
        }
      }
    }
    
    // Containers left open need no fix-up: the root is returned wherever the current node ended.
    return root;
  }
}
