package com.sky.and.mania.app053;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
