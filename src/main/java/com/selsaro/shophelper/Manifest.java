/*
 * Exposes one custom permission name as a string constant for code use.
 */
package com.selsaro.shophelper;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.selsaro.shophelper.permission.JPUSH_MESSAGE";
  }
}
