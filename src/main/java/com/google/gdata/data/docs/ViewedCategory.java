/*
 * Holds the constant strings for the viewed category: the scheme it belongs to, its short label
 * and its full term. They are grouped in nested classes, so callers write Scheme.LABELS,
 * Label.VIEWED or Term.VIEWED.
 */
package com.google.gdata.data.docs;

public class ViewedCategory {

  private ViewedCategory() {}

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

    public static final String VIEWED = "viewed";

  }

  /**
   * Defines the categories scheme's term.
   */
  public static final class Term {

    public static final String VIEWED = "http://schemas.google.com/g/2005#viewed";

  }

}
