/*
 * Holds the strings for the hidden category under the labels scheme: its scheme, label and term,
 * each in a nested class. The private constructor blocks instances, so only the constants are
 * usable.
 */
package com.google.gdata.data.gtt;

public class HiddenCategory {

  private HiddenCategory() {}

  /**
   * Defines the categories scheme.
   */
  public static final class Scheme {
    /** The scheme label identifier.*/

    public static final String LABELS = "http://schemas.google.com/g/2005#labels";
  }

  /**
   * Defines the categories scheme's label.
   */
  public static final class Label {

    public static final String HIDDEN = "hidden";

  }

  /**
   * Defines the categories scheme's term.
   */
  public static final class Term {

    public static final String HIDDEN = "http://schemas.google.com/g/2005#hidden";

  }

}
