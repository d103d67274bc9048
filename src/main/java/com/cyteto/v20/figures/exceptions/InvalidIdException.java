/*
 * Declares an exception type derived from BsmException; each of its four constructors forwards
 * nothing, a localizable message, a root cause, or both, unchanged to the matching superclass
 * constructor.
 */
package com.cyteto.v20.figures.exceptions;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizeableObject;

public class InvalidIdException extends BsmException {

  private static final long serialVersionUID=1L;

  public InvalidIdException () {
    super ();
  }

  public InvalidIdException ( LocalizeableObject localizedMessage ) {
    super ( localizedMessage );
  }

  public InvalidIdException ( Throwable rootCause ) {
    super ( rootCause );
  }

  public InvalidIdException ( Throwable rootCause , LocalizeableObject localizedMessage ) {
    super ( rootCause , localizedMessage );
  }

}
