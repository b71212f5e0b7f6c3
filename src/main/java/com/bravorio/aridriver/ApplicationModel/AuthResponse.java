/*
 * Holds an authentication response mapped by Gson. Every field is a String, except the menu, which
 * is a String array. Each field accepts both a PascalCase and a camelCase JSON key, so either
 * casing fills the same field. The getters return the stored values unchanged, except getMenuStr,
 * which formats the menu for display or logging.
 */
package com.bravorio.aridriver.ApplicationModel;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AuthResponse {

    /**
     * Gson writes the value name when serializing and accepts the value or the alternate when
     * parsing; if both keys appear, the one processed last wins.
     */
    @SerializedName(value="Success", alternate = "success")
    private String Success;
    @SerializedName(value="Secondary", alternate = "secondary")
    private String Secondary;
    @SerializedName(value="DefaultVehicle", alternate = "defaultVehicle")
    private String DefaultVehicle;
    @SerializedName(value="Message", alternate = "message")
    private String Message;
    @SerializedName(value="ReturnUrl", alternate = "returnUrl")
    private String ReturnUrl;
    @SerializedName(value="LesseeCode", alternate = "lesseeCode")
    private String LesseeCode;
    @SerializedName(value="SessionKey", alternate = "sessionKey")
    private String SessionKey;
    @SerializedName(value="VehicleNo", alternate = "vehicleNo")
    private String VehicleNo;
    @SerializedName(value="FringeId", alternate = "fringeId")
    private String FringeId;
    @SerializedName(value="ClientCountry", alternate = "clientCountry")
    private String ClientCountry;
    @SerializedName(value="FirstName", alternate = "firstName")
    private String FirstName;
    /**
     * Stays null when neither key is present in the JSON.
     */
    @SerializedName(value="Menu", alternate = "menu")
    private String[] Menu;
    @SerializedName(value="Token", alternate = "token")
    private String Token;
    /**
     * Kept as a raw string; no conversion to a boolean happens here.
     */
    @SerializedName(value="IsLocked", alternate = "isLocked")
    private String IsLocked;
    /**
     * Kept as a raw string; no conversion to a number happens here.
     */
    @SerializedName(value="SafetyReminderFrequency", alternate = "safetyReminderFrequency")
    private String SafetyReminderFrequency;


    /**
     * Success is a String, not a boolean, so the caller decides how to interpret it.
     */
    public String getSuccess(){return Success;}
    public String getSecondary(){return Secondary;}
    public String getDefaultVehicle(){return DefaultVehicle;}
    public String getMessage(){return Message;}
    public String getReturnUrl(){return ReturnUrl;}
    public String getLesseeCode(){return LesseeCode;}
    public String getVehicleNo(){return VehicleNo;}
    public String getSessionKey(){return SessionKey;}
    public String getFringeId(){return FringeId;}
    public String getClientCountry(){return ClientCountry;}
    public String getFirstName(){return FirstName;}
    public String[] getMenu(){return Menu;}
    /**
     * Gives a form like "[a, b]", or the text "null" when the menu array is missing.
     */
    public String getMenuStr() {return Arrays.toString(Menu);}
    public String getToken(){return Token;}
    public String getIsLocked(){return IsLocked;}
    public String getSafetyReminderFrequency(){return SafetyReminderFrequency;}
}
