/*
 * Holds the application's C2D messaging permission name as a constant.
 */
package com.zennora.ezplug;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.zennora.ezplug.permission.C2D_MESSAGE";
  }
}
