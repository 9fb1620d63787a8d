/*
 * Groups the strings for the completed category: the translationState scheme, the short label and
 * the full term, each in its own nested class. The private constructor leaves callers only the
 * constants.
 */
package com.google.gdata.data.gtt;

public class CompletedCategory {

  private CompletedCategory() {}

  /**
   * Defines the categories scheme.
   */
  public static final class Scheme {
    /** The scheme label identifier.*/

    public static final String TRANSLATIONSTATE = "http://schemas.google.com/gtt/2009/11#translationState";
  }

  /**
   * Defines the categories scheme's label.
   */
  public static final class Label {

    public static final String COMPLETED = "completed";

  }

  /**
   * Defines the categories scheme's term.
   */
  public static final class Term {

    public static final String COMPLETED = "http://schemas.google.com/gtt/2009/11#completed";

  }

}
