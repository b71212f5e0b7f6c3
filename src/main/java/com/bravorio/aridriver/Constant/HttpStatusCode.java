/*
 * Names HTTP codes 404 and 500 as static ints that are not final.
 */
package com.bravorio.aridriver.Constant;

public class HttpStatusCode {

    public static int NOT_FOUND = 404;
    public static int INTERNAL_SERVER_ERROR = 500;
}
