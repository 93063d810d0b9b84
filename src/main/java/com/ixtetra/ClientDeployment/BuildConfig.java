package com.ixtetra.ClientDeployment;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixtetra.ClientDeployment.autoniveau1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "autoniveau1";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "1.4.0";
  public static final String MY_URL = "app/autoniveau1/";
}
