package com.bravorio.aridriver.Constant;

/**
 * BCP 47 language tags; these fields are not final either.
 */
public class Languages {

    // USA English
    public static String EN_US = "en-US";
    // Spanish (US variant)
    public static String ES_US = "es-US";
}
