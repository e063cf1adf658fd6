package com.galnevel.PathAwayPro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galnevel.PathAwayFree";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pathawayPlaytrialTrial";
  public static final int VERSION_CODE = 7190700;
  public static final String VERSION_NAME = "7.19.07";
  // Field from default config.
  public static final String gBuildDimension = "pathaway";
  public static final String fileProvidorAuthority = "com.galnevel.PathAwayFree.provider";
  public static final String gBuildEdition = "free";
  public static final int gRegKeyRequired = 1;
  public static final String gBuildMarket = "play";
  public static final String gBuildAppType = "pathaway";
  // Field from build type: release
  public static final boolean FEATURE_WEATHER = true;
  // Field from product flavor: pathaway
  public static final String FLAVOR_pw = "pathaway";
  // Field from product flavor: playtrial
  public static final String FLAVOR_store = "playtrial";
  // Field from product flavor: trial
  public static final String FLAVOR_mtech = "trial";
}
