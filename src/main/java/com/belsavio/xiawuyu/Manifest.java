package com.belsavio.xiawuyu;

/** Automatically generated file. Do not modify! */
public final class Manifest {
  public static final class permission {
    /**
     * Prefix matches APPLICATION_ID, not this class's Java package.
     */
    public static final String C2D_MESSAGE = "com.rensara.xiawuyu.permission.C2D_MESSAGE";
  }
}
