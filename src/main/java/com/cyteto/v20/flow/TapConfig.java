package com.cyteto.v20.flow;

/**
 * The configuration a {@link com.cyteto.v20.flow.tap.TapFactory} creates a tap from.
 */
public class TapConfig {

}
