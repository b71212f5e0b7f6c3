/*
 * Holds one int, a JWT time leeway of 300 seconds, or five minutes.
 */
package com.bravorio.aridriver.Constant;

public class ArgValue {

  public static final int JWT_LEEWAY_SECONDS = 300;
}
