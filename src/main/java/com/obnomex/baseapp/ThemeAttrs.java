/*
 * Fixed array of theme attribute resource ids for lookups.
 */
package com.obnomex.baseapp;

public final class ThemeAttrs
{
    // theme attribute resource ids
    public static final int[] attrs = new int[] { 
            2130968783 ,
            2130968832 ,
            2130969041 ,
            2130969042 };

}
