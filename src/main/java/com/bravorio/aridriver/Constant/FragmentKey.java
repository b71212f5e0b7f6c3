/*
 * Holds two tag strings, named for the mileage and verify-code fragments.
 */
package com.bravorio.aridriver.Constant;

public class FragmentKey {
    public final static String mileage_fragment_key = "MILEAGE_FRAGMENT";
    public final static String verify_code_fragment_key = "VERIFY_CODE_FRAGMENT";
}
