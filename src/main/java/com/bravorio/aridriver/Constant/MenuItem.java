/*
 * Maps each named menu entry to a short code string. All thirteen fields are static but not final,
 * and no two share a code.
 */
package com.bravorio.aridriver.Constant;

public class MenuItem {

    public static String QUICK_VEHICLE_SEARCH = "QGV";
    public static String ORDER_STATUS = "OS";
    public static String ECOUPON = "EC";
    public static String FRINGE_BENEFITS = "FB";
    public static String COMMUTER = "CRM";
    public static String VENDOR_LOCATOR = "VENLOCFM";
    public static String TRIP_LOG = "TL";
    public static String VEHICLE_TRANSFER = "VT";
    public static String LIBERTY_MUTUAL_SUPERVISOR = "LMS";
    public static String LIBERTY_MUTUAL_MANAGER = "LMM";
    public static String VEHICLE_INSPECTION = "VEHINSPECT";
    /**
     * For LIVECHAT and SWITCH the code is the constant name itself. The rest are abbreviations
     * such as VENLOCFM, so a code cannot be derived from its name.
     */
    public static String LIVECHAT = "LIVECHAT";
    public static String SWITCH = "SWITCH";
}
