package com.cyteto.v20.application.components;

/**
 * A reloadable component with a position in the reload and start order. Lower orders come first;
 * components without an order count as 0.
 */
public interface OrderedReloadable extends Reloadable {

  int getOrder();

}
