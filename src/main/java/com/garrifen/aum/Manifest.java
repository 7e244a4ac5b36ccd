/*
 * Holds the app's cloud messaging permission name as a constant.
 */
package com.garrifen.aum;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.garrifen.aum.permission.C2D_MESSAGE";
  }
}
