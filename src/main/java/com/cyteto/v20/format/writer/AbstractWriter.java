package com.cyteto.v20.format.writer;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.NestedToken;
import com.cyteto.v20.format.SimpleToken;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Document;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.LineBreak;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.Page;
import com.cyteto.v20.format.token.Paragraph;
import com.cyteto.v20.format.token.Section;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.locale.encoding.EncodingManager;

import java.awt.Color;
import java.util.Stack;

/**
 * Provides default formatting and nesting functions that are useful
 * for subclasses.
 *
 */
public abstract class AbstractWriter implements Writer {

	/**
	 * This is a stack that keeps track of all
	 * opened tokens that are not yet closed.
	 */
	private Stack<Token> nestedTokenStack = new Stack<Token>();

	/**
	 * Default is true. When set to false,
	 * a nested token like a Section is treated as finished tag when and only
	 * when the nested token was closed with close(NestedToken)
	 */
	private boolean autoClose = true;

	/**
	 * If there is a page header then this will be a token stream, else null
	 */
	protected TokenStream header, footer;

	/**
	 * Default font. Will be used if there is no specific font (neither token nor default)
	 * set for a font.
	 */
	private byte defaultFont = 1;

	/**
	 * Default font size. Will be used if there is no specific (token nor default) set for
	 * a font.
	 */
	private float defaultFontSize = 10;

	/**
	 * The default foreground color. Default is black. Will be used if there is no specific (token nor default)
	 * set for a font.
	 */
	private Color defaultForegroundColor = Color.black;

	/**
	 * The default background color. Default is white. Will be used if there is no specific (token nor default)
	 * set for a font.
	 */
	private Color defaultBackgroundColor = Color.white;

	/**
	 * Manages the encoding for this specific writer
	 */
	protected EncodingManager encodingManager;



	/**
	 * Write a token.
	 *
	 * Calls the corresponding write<TokenClass> method.
	 */
	public void write(Token t) throws FormatterException {
		// Create a virtual Document if the first token is not a Document
		if(getDocument()==null) {
			// If the first token is not a Document, a Document is written first. That call cannot
			// recurse, because it is itself a Document. It ends up at the bottom of the stack,
			// ahead of t.
			if(!(t instanceof Document)) {
				write(new Document());
			}
		} else if (t instanceof Document) {
			// Only one Document per writer. While any token is open, the bottom of the stack is
			// the Document.
			throw new RuntimeException("Token of type 'Document' cannot be processed now. Document was already created");
		}

		// Close previous Section of the same or a deeper level
		if(t instanceof Section && autoClose) {
			// With autoClose, a new Section closes the outermost open Section of the same or a
			// deeper level, and everything opened inside it. Example: open Sections of levels 1, 2
			// and 3, new level 2: levels 3 and 2 are closed, level 1 stays as parent.
			Section s = (Section)t;
			// Find a Section with the same or a deeper level
			for(int i=0; i<nestedTokenStack.size(); i++) {
				NestedToken token = (NestedToken)nestedTokenStack.get(i);
				if(token instanceof Section && ((Section)token).getLevel()>=s.getLevel() && token!=s) {
					// close pending tokens of lower level
					for(int ii=nestedTokenStack.size()-1; ii>=i; ii--) {
						close((NestedToken)nestedTokenStack.get(ii));
					}
					break;
				}
			}
		}

		// Is it a nested token?
		if(t instanceof NestedToken && !(t instanceof SimpleToken)) {
			// Tokens that are also SimpleToken are written but never pushed, so they need no
			// close(...).
			nestedTokenStack.push(t);
		}

		// Write the token, make it call the corresponding method
		if(t instanceof Cell) {
			writeCell((Cell)t);
		} else if(t instanceof Image) {
			writeImage((Image)t);
		} else if(t instanceof LineBreak) {
			writeLineBreak((LineBreak)t);
		} else if(t instanceof Document) {
			writeDocument((Document)t);
		} else if(t instanceof Section) {
			writeSection((Section)t);
		} else if(t instanceof Page) {
			writePage((Page)t);
		} else if(t instanceof Table) {
			writeTable((Table)t);
		} else if(t instanceof Link) {
			writeLink((Link)t);
		} else if(t instanceof Text) {
			writeText((Text)t);
		} else if(t instanceof Paragraph) {
			writeParagraph((Paragraph)t);
		} else if(t instanceof TokenStream) {
			TokenStream s = (TokenStream)t;
			// The stream sends its tokens back through this writer, so each one passes through
			// write(...) again.
			s.flush(this);
		}
	}


	public void close(NestedToken post) throws FormatterException {
		// Tokens opened after post are closed first, innermost first. If post is not open, nothing
		// is closed and the check below throws.
		if(autoClose) {
			// Close pending tokens
			autoClose(post);
		}
		// Stack.peek() throws EmptyStackException when nothing is open.
		if(nestedTokenStack.peek()!=post) {
			throw new FormatterException("Token nesting error. Open token is: '" + nestedTokenStack.peek() + "' when trying to close token: '" + post + "'");
		}
		if(post instanceof Cell) {
			closeCell((Cell)post);
		} else if(post instanceof com.cyteto.v20.format.token.Document) {
			closeDocument();
		} else if(post instanceof Section) {
			closeSection((Section)post);
		} else if(post instanceof com.cyteto.v20.format.token.Page) {
			closePage();
		} else if(post instanceof com.cyteto.v20.format.token.Table) {
			closeTable();
		} else if(post instanceof Cell) {
			closeCell((Cell)post);
		} else if(post instanceof Paragraph) {
			closeParagraph();
		}
		// Popped only after the close hook runs, so the hook still sees post as the current nested
		// token.
		nestedTokenStack.pop();
	}


	/**
	 * If autoClose is set to true, this method is called before
	 * an open token is closed.
	 *
	 * <code>
	 * autoClose(null); // closes ALL open tokens
	 * close(pendingNestedToken); // works only if pendingNestedToken is still open
	 * </code>
	 *
	 * @param pending The nested token which should be closed next. This method will not close this token
	 */
	public void autoClose(NestedToken pending) throws FormatterException {
		// A token that is not open is ignored; nothing gets closed.
		if(pending!=null && !nestedTokenStack.contains(pending)) {
			return;
		}
		// null never matches a stack entry, so autoClose(null) empties the stack.
		while(nestedTokenStack.size()>0 && nestedTokenStack.peek()!=pending) {
			close((NestedToken)nestedTokenStack.peek());
		}
	}


	public void writeCell(Cell cell) throws FormatterException {
	}


	public void writeImage(Image p) throws FormatterException {
	}


	public void writePage(com.cyteto.v20.format.token.Page page) throws FormatterException {
		// A Page only replaces header and footer when it has one; otherwise the previous values
		// stay.
		if(page.getHeader()!=null) {
			header = page.getHeader();
		}
		if(page.getFooter()!=null) {
			footer = page.getFooter();
		}
	}


	public void writeDocument(com.cyteto.v20.format.token.Document document) throws FormatterException {
		// Page Header?
		header = document.getHeader();
		footer = document.getFooter();
	}


	public void writeSection(Section section) throws FormatterException {
	}


	public void writeLineBreak(LineBreak p) throws FormatterException {
	}


	public void writeTable(com.cyteto.v20.format.token.Table table) throws FormatterException {
	}


	public void writeText(Text text) throws FormatterException {
	}


	public void writeLink(Link link) throws FormatterException {
	}


	public void writeParagraph(com.cyteto.v20.format.token.Paragraph paragraph) throws FormatterException {
	}


	public void closeCell(Cell post2) throws FormatterException {
	}


	public void closePage() throws FormatterException {
	}


	public void closeDocument() throws FormatterException {
	}


	public void closeSection(Section section2) throws FormatterException {
	}


	public void closeTable() throws FormatterException {
	}


	public void closeParagraph() throws FormatterException {
	}


	public boolean getAutoClose() {
		return autoClose;
	}


	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}


	public void close() throws FormatterException {
		// Without autoClose, any token still open at the end is an error.
		if(autoClose) {
			autoClose(null);
		} else if (nestedTokenStack.size()>0) {
			throw new RuntimeException("There were open nested tokens");
		}
	}


	public Document getDocument() {
		// The Document is always at index 0, because write(...) puts it there before anything
		// else.
		if(nestedTokenStack.size()==0) return null;
		return (Document)nestedTokenStack.get(0);
	}


	/**
	 * Returns the NestedToken that is currently open as
	 * parent.
	 * @return The parent NestedToken or null if the parent is root
	 */
	public NestedToken getCurrentNestedToken() {
		return getCurrentNestedToken(0);
	}


	/**
	 * Returns the NestedToken that is currently open as
	 * parent.
	 * @return The parent NestedToken or null if the parent is root
	 */
	public NestedToken getCurrentNestedToken(int parent) {
		// parent counts down from the top of the stack. Example: size 3, parent 0 gives index 2,
		// parent 1 gives index 1, parent 3 gives null.
		int i=nestedTokenStack.size()-1-parent;
		if(i<0) return null;
		return (NestedToken)nestedTokenStack.get(i);
	}


	public byte getDefaultFont() {
		return defaultFont;
	}


	public void setDefaultFont(byte defaultFont) {
		this.defaultFont = defaultFont;
	}


	public float getDefaultFontSize() {
		return defaultFontSize;
	}


	public void setDefaultFontSize(float defaultFontSize) {
		this.defaultFontSize = defaultFontSize;
	}


	public Color getDefaultForegroundColor() {
		return defaultForegroundColor;
	}


	public void setDefaultForegroundColor(Color defaultForegroundColor) {
		this.defaultForegroundColor = defaultForegroundColor;
	}


	public Color getDefaultBackgroundColor() {
		return defaultBackgroundColor;
	}


	public void setDefaultBackgroundColor(Color defaultBackgroundColor) {
		this.defaultBackgroundColor = defaultBackgroundColor;
	}


	/**
	 * Returns the font of the given token.
	 *
	 * If the font of the given token is 0, a lookup for a parent
	 * NestedToken is performed and the first non-zero font is used.
	 *
	 * If no font is found, 0 is returned (not defined).
	 *
	 * @param token The token which requires a font. Can be null
	 * @return The font or 0
	 */
	public byte getFont(Token token) {

		// 0 means unset. The lookup goes from the innermost open token outward, and the default
		// font is not applied here.
		byte font = token==null ? 0 : token.getFont();

		for(int i=nestedTokenStack.size()-1; font==0 && i>=0; i--) {
			token=nestedTokenStack.get(i);
			font=token.getFont();
		}

		return font;
	}


	/**
	 * Returns the font size of the given token.
	 *
	 * If the font size of the given token is 0, a lookup for a parent
	 * NestedToken is performed and the first non-zero font size is used.
	 *
	 * If no font size is found, 0 is returned.
	 *
	 * @param token The token which requires a font size. Can be null
	 * @return The font size or 0
	 */
	public float getFontSize(Token token) {

		// 0 means unset. Example: the token has 0, the Section has 12, the Document has 10: result
		// 12.
		float size = token==null ? 0 : token.getFontSize();

		for(int i=nestedTokenStack.size()-1; size==0 && i>=0; i--) {
			token=nestedTokenStack.get(i);
			size=token.getFontSize();
		}

		return size;
	}


	/**
	 * Returns the bold attribute for the given token.
	 *
	 * If the token's bold attribute is false, a lookup for a parent
	 * NestedToken is performed and the first true bold attribute is used.
	 *
	 * If all bold attribute are false, false is returned.
	 *
	 * @param token The token which might have a bold attribute
	 * @return The bold flag
	 */
	public boolean getBold(Token token) {

		// token must not be null here. A true anywhere in the chain wins, so a child cannot turn
		// off a parent's bold. The same rule holds for italic and underline below.
		boolean bold = token.getBold();

		for(int i=nestedTokenStack.size()-1; !bold && i>=0; i--) {
			token=nestedTokenStack.get(i);
			bold=token.getBold();
		}

		return bold;
	}


	/**
	 * Returns the italic attribute for the given token.
	 *
	 * If the token's italic attribute is false, a lookup for a parent
	 * NestedToken is performed and the first true italic attribute is used.
	 *
	 * If all italic attribute are false, false is returned.
	 *
	 * @param token The token which might have a italic attribute
	 * @return The italic flag
	 */
	public boolean getItalic(Token token) {

		boolean italic = token.getItalic();

		for(int i=nestedTokenStack.size()-1; !italic && i>=0; i--) {
			token=nestedTokenStack.get(i);
			italic=token.getItalic();
		}

		return italic;
	}


	/**
	 * Checks if the underline attribute should be applied to the given token
	 * or if any parent token requires the underline attribute.
	 *
	 * @param token The token which might have a underline attribute
	 * @return The flag
	 */
	public boolean getUnderline(Token token) {

		boolean underline = token.getUnderline();

		for(int i=nestedTokenStack.size()-1; !underline && i>=0; i--) {
			token=nestedTokenStack.get(i);
			underline=token.getUnderline();
		}

		return underline;
	}


	/**
	 * Returns the text foreground color for the given token.
	 *
	 * If the token's color attribute is empty, a lookup for a parent
	 * NestedToken is performed and the first non-null attribute is used.
	 *
	 * If both the token and all nested tokens return null, null is returned.
	 *
	 * @param token The token which might have a color attribute
	 * @return The color or null
	 */
	public Color getForegroundColor(Token token) {

		// token must not be null. null means unset; the first non-null color from the token
		// outward is used.
		Color color = token.getForegroundColor();

		for(int i=nestedTokenStack.size()-1; color==null && i>=0; i--) {
			token=nestedTokenStack.get(i);
			color=token.getForegroundColor();
		}

		// Assignment to the defaultColor done in sub-classes
		return color;
	}


	/**
	 * Returns the text background color for the given token.
	 *
	 * If the token's background attribute is empty, a lookup for a parent
	 * NestedToken is performed and the first non-null attribute is used.
	 *
	 * If both the token and all nested tokens return null, null is returned.
	 *
	 * @param token The token which might have a background attribute
	 * @return The background or null
	 */
	public Color getBackgroundColor(Token token) {

		Color color = token.getBackgroundColor();

		for(int i=nestedTokenStack.size()-1; color==null && i>=0; i--) {
			token=nestedTokenStack.get(i);
			color=token.getBackgroundColor();
		}

		// Assignment to the defaultBackgroundColor done in sub-classes
		return color;
	}


	public EncodingManager getEncodingManager() {
		// Falls back to the shared instance on first use. A value set later replaces it.
		if(encodingManager==null) {
			encodingManager=EncodingManager.getInstance();
		}
		return encodingManager;
	}


	public void setEncodingManager(EncodingManager encodingManager) {
		this.encodingManager = encodingManager;
	}

}
