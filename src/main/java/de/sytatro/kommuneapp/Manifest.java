/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package de.sytatro.kommuneapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="de.sytatro.kommuneapp.schleiden.permission.C2D_MESSAGE";
  }
}
