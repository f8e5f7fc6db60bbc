package com.garridex.synchroflow.synchromq.jmx;

/**
 * Holds six named int constants with the values 1 through 6, and no state or behavior.
 */
public class MBeanKindEnum
{
  public static final int KIND_1 = 1;
  public static final int KIND_2 = 2;
  public static final int KIND_3 = 3;
  public static final int KIND_4 = 4;
  public static final int KIND_5 = 5;
  public static final int KIND_6 = 6;
}
