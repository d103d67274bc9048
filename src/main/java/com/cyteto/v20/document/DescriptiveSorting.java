/*
 * Sorting set up by calling the Sorting constructor with false and true; both constructors end in
 * that call.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

public class DescriptiveSorting extends Sorting {

   private static final long serialVersionUID = 1L;
   
   @Deprecated
   public DescriptiveSorting(Application app) {
      super(false,true);
   }
   
   public DescriptiveSorting() {
      this(null);
   }

}
