package de.sytatro.kommuneapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "de.sytatro.kommuneapp.schleiden";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "schleiden";
  public final static int VERSION_CODE = 1132;
  public final static String VERSION_NAME = "1.1.32";
}
