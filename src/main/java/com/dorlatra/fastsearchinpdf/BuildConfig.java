package com.dorlatra.fastsearchinpdf;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
}
