package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.Customizing;

/**
 * 
 * <p>
 * This is to allow custom override of the access rights.
 * <p>
 * To influence the access rights, one may define an access overwrite by setting System property
 * bsm.access.enableAccessOverwrite = true
 * and provide a CLIENT_SPECIFIC implementation of this interface.
 *
 */
public interface AccessOverwrite {

  static final String
          ENABLED_PROPERTY_NAME = "bsm.access.enableAccessOverwrite";



  public static enum FieldAccess {

    UNEVALUATED,
    ENABLED,
    DISABLED;
  }



  public static final class Custom {

    /**
     * -1 until a value is given. The constructor always sets it.
     */
    public byte
            documentAccess = -1;

    /**
     * Empty by default, so every field reads as UNEVALUATED until entries are supplied.
     */
    public FieldAccess[]
            fieldAccess = new FieldAccess[ 0 ];


    public Custom( byte documentAccess ) {
      this.documentAccess = documentAccess;
    }
  }



  public Custom calculate( Document document, byte documentAccess );



  public Custom getCustomAccessOverwrite( Document document );



  /**
   * A null custom or an index outside the array gives UNEVALUATED rather than an exception.
   */
  public static FieldAccess getFieldAccess( Custom custom, int fieldIndex ) {

    if ( custom == null ) {
      return FieldAccess.UNEVALUATED;
    }

    FieldAccess
            access = FieldAccess.UNEVALUATED;

    if ( fieldIndex >= 0 && fieldIndex < custom.fieldAccess.length ) {
      access = custom.fieldAccess[ fieldIndex ];
    }

    return access;
  }



  public static boolean isEnabled() {

    // Both settings must be true. BsmProperties defaults to on, but Customizing defaults to off,
    // so a customization has to opt in.
    boolean
            isEnabled = BsmProperties.getBoolean( ENABLED_PROPERTY_NAME, true );

    if ( isEnabled ) {
      Customizing
              customizing = Customizing.getInstance();

      isEnabled = customizing.getBoolean( ENABLED_PROPERTY_NAME, false );
    }

    return isEnabled;
  }



  public static AccessOverwrite getInstance( Application application ) {

    // Without an application there is no component to look up, so null is returned.
    if ( application == null ) {
      return null;
    }

    return application.getComponentOfType( AccessOverwrite.class );
  }
}
