/*
 * Wraps an opaque Color whose hue, saturation and brightness are recomputed from its RGB on every
 * read. The add and set-HSB methods clamp each component to 0..1 and return a new HSBColor,
 * leaving this one unchanged, so adjustments can be chained.
 */
package com.cyteto.v20.util;

import java.awt.Color;

/**
 * Extension of the java.awt.Color class with HSB color model support.
 * The manipulation methods always return HSBColor, so you can run a sequence
 * of calls without converting it.
 */

public class HSBColor extends Color {

  private static final long serialVersionUID = -2787341159455353311L;

  /**
   * Only red, green and blue are copied, so any alpha in c is dropped and the result is opaque.
   */
  public HSBColor( Color c ) {
    super( c.getRed(), c.getGreen(), c.getBlue() );
  }

  public HSBColor( float hue, float saturation, float brightness ) {
    super( Color.HSBtoRGB( hue, saturation, brightness ) );
  }

  public HSBColor addBrightness( float brightness ) {
    return addHSB( 0, 0, brightness );
  }

  public HSBColor addSaturation( float saturation ) {
    return addHSB( 0, saturation, 0 );
  }

  public HSBColor addHue( float hue ) {
    return addHSB( hue, 0, 0 );
  }

  public HSBColor addHSB( float hue, float sat, float bright ) {
    // Sums are clamped by setHSB, not wrapped: hue 0.9 plus 0.3 becomes 1.0, not 0.2.
    return setHSB( getHue() + hue, getSaturation() + sat,
        getBrightness() + bright );
  }

  public HSBColor setHSB( float hue, float sat, float bright ) {
    return new HSBColor( Color.getHSBColor( range01( hue ), range01( sat ),
        range01( bright ) ) );
  }

  /**
   * Make sure, a value is between 0.0f and 1.0f
   * 
   * @param f
   *          the input value
   * @return [0..1]
   */
  private static float range01( float f ) {
    // Example: -0.2 gives 0, 1.4 gives 1, and 0.5 stays 0.5.
    return Math.min( Math.max( 0, f ), 1 );
  }

  public float getHue() {
    return getHSB()[0];
  }

  public float getSaturation() {
    return getHSB()[1];
  }

  public float getBrightness() {
    return getHSB()[2];
  }

  public void setHue( float hue ) {
    float[] hsb = getHSB();
    setHSB( hue, hsb[1], hsb[2] );
  }

  public void setSaturation( float saturation ) {
    float[] hsb = getHSB();
    setHSB( hsb[0], saturation, hsb[2] );
  }

  public void setBrightness( float brightness ) {
    float[] hsb = getHSB();
    setHSB( hsb[0], hsb[1], hsb[2] );
  }

  public float[] getHSB() {
    // Passing null makes RGBtoHSB allocate a fresh array on each call, so callers may keep or
    // change the result.
    return RGBtoHSB( getRed(), getGreen(), getBlue(), null );
  }

  @Override
  public String toString() {
    return "hsb[" + digits( getHue() ) + "," + digits( getSaturation() ) + ","
        + digits( getBrightness() ) + "]=rgb[" + getRed() + "," + getGreen() + ","
        + getBlue() + "]";
  }

  private String digits( float f ) {
    // Truncates rather than rounds: 0.6666667 becomes "0.666".
    String s = "" + f;
    if ( s.length() > 5 ) {
      s = s.substring( 0, 5 );
    }
    return s;
  }

  public HSBColor getCloserTo( Color target, float amount ) {
    HSBColor targetHSB = new HSBColor( target );

    // Each component moves linearly: brightness 0.2 toward 0.8 with amount 0.5 gives 0.5. Amount 0
    // keeps this color's HSB and 1 takes the target's. Hue is interpolated as a plain number, so
    // 0.9 toward 0.1 at 0.5 lands on 0.5 rather than crossing 0.
    float h = getCloser( getHue(), targetHSB.getHue(), amount );
    float s = getCloser( getSaturation(), targetHSB.getSaturation(), amount );
    float b = getCloser( getBrightness(), targetHSB.getBrightness(), amount );

    return new HSBColor( h, s, b );
  }

  private float getCloser( float source, float target, float amount ) {
    float diff = target - source;
    return source + diff * amount;
  }
}
