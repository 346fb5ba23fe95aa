/*
 * Holds one shared, mutable static flag; MainActivity resets it to false whenever it is created.
 */
package com.eltatro.charizma;

public class Constants {
    public static Boolean _IS_CHECKOUT = false;
}
