/*
 * Holds the single option text notab, named for hiding the tab bar.
 */
package com.bravorio.aridriver.Constant;

public class AppOptions {

  public static final String NO_TAB_BAR = "notab";
}
