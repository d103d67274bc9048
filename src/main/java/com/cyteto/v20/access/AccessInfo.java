package com.cyteto.v20.access;

import com.cyteto.v20.J;
import com.cyteto.v20.access.model.AccessMode;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.NullTranslator;
import com.cyteto.v20.locale.SimpleLocalizeableChain;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.Constants;

import java.io.Serializable;

/**
 * 
 * How access is given.
 * <p>
 * There are some more specific flags as
 * <code>OWNER</code>, <code>RELATIVE</code> or
 * <code>FRIEND</code> and some more general
 * flags as <code>GENERAL_RELATIVE</code> and
 * <code>GENERAL_FRIEND</code>.
 * <p>
 * <code>GENERAL_RELATIVE</code> and
 * <code>GENERAL_FRIEND</code> are given when no
 * more specific definition for a user exists.
 *
 */
public class AccessInfo implements Access, Serializable {

  /**
   * Bump this if the serialized fields change in an incompatible way.
   */
  private static final long
          serialVersionUID = 1L;

  private boolean
          attic;

  private byte
          relation;

  /**
   * 
   * Constants for different reasons to allow the
   * application, what user has access.
   * 
   */
  private static Constants
          constants;

  private byte
          generalRelation;

  private String
          details;

  /**
   * On request for access to this document, the
   * details of how is this document is accessible by this user are given here
   * 
   * <p>
   * This chain consists of <code>PureStrings</code>
   * with very short explanation for the user about why he is allowed to view this document
   * <p>
   * Example: <em>you are the owner</em>, <em>you are writer of a message to this user</em>,
   * <em>you are in the same user group as the owner of this document</em> 
   * 
   */
  private LocalizeableChain
          relationInfo;


  public AccessInfo() {

    // The shared constants table is filled when the first instance is built, and reasonName
    // depends on that.
    if ( constants == null ) {
      constants = new Constants();

      synchronized ( constants ) {
        // -1 marks an unevaluated relation and matches the value that clear() sets.
        constants.add( (byte) -1, "UNEVALUATED" );
        constants.add( (byte) 1, "STATIC_ACCESS_RIGHTS" );
        constants.add( (byte) 2, "NO_ACCESS_RIGHTS" );
        constants.add( (byte) 3, "OWNER" );
        constants.add( (byte) 4, "RELATIVE" );
        constants.add( (byte) 5, "FRIEND" );
        constants.add( (byte) 6, "GENERAL_RELATIVE" );
        constants.add( (byte) 7, "GENERAL_FRIEND" );
        constants.add( (byte) 8, "SERVER_DYNAMIC" );
        constants.add( (byte) 9, "APPLICATION_DYNAMIC" );
        constants.add( (byte) 11, "OTHER" );
      }

    }

    clear();
  }



  /**
   * 
   * True if current access on document is by
   * bsm only, e.g. to restore crashed document.
   * 
   */
  public boolean getAttic() {

    return attic;
  }



  /**
   * 
   * Get user relation to document
   * 
   * @see Access
   *
   */
  public byte getRelation() {

    return relation;
  }
  
  
  
  @Override
  public String toString() {
    
    // With a NullTranslator, relation info comes out untranslated.
    return toString( new NullTranslator() );
  }
  


  /**
   * 
   * Return debuginfo about this
   * 
   */
  public String toString( Translator translator ) {

    // Output order is access mode, then attic, details and relation info, each optional part in
    // parentheses.
    StringBuffer
            stringbuffer = new StringBuffer( accessMode.toString() );

    if ( attic ) {
      stringbuffer.append( " (ATTIC)" );
    }

    if ( J.notNull( details ) ) {
      stringbuffer.append( " (" ).append( details ).append( ")" );
    }

    if ( relationInfo != null ) {
      stringbuffer.append( " (" ).append( relationInfo.toString( translator ) ).append( ")" );
    }

    return stringbuffer.toString();
  }



  /**
   * 
   * Clear all information
   * 
   */
  public void clear() {

    // Resets mode, relation, attic and details. generalRelation and relationInfo keep their
    // values.
    accessMode = AccessMode.UNEVALUATED;
    relation = -1;
    attic = false;
    details = null;
  }



  /**
   * 
   * Indicate that only CSM can access the document
   * 
   * @param attic
   * 
   */
  protected void setAttic( boolean attic ) {

    this.attic = attic;
  }



  /**
   * 
   * Set user relation
   * @see Access
   * @param relation
   * 
   */
  protected void setRelation( byte relation ) {

    this.relation = relation;
  }



  /**
   * Requires an AccessInfo to have been constructed, because the constants table is filled in the
   * constructor.
   */
  public static String reasonName( byte reason ) {

    return (String)constants.map( reason );
  }



  public byte getGeneralRelation() {

    return generalRelation;
  }



  public void setGeneralRelation( byte generalRelation ) {

    this.generalRelation = generalRelation;

  }



  private AccessMode
          accessMode = AccessMode.UNEVALUATED;



  public AccessMode getAccessMode() {

    return accessMode;
  }



  public void setAccessMode( AccessMode accessMode ) {

    this.accessMode = accessMode;
  }



  @Deprecated
  public void setAccessRestriction( AccessRestriction accessRestriction ) {
  }



  /**
   * 
   * @param details                 Additional details about why this information has thes rights<br/>
   *                                May be <code>null</code>
   * 
   */
  public void setDetails( String details ) {

    this.details = details;

  }



  public String getDetails() {

    return this.details;
  }



  /**
   * The first call creates the chain. Later calls append, so explanations keep the order they were
   * added in.
   */
  public void addRelationInfo( LocalizeableObject relationInfo ) {

    if ( this.relationInfo == null ) {
      this.relationInfo = new SimpleLocalizeableChain( relationInfo );
    } else {
      this.relationInfo.append( relationInfo );
    }

  }



  public LocalizeableObject getRelationInfo() {

    return relationInfo;
  }

}
