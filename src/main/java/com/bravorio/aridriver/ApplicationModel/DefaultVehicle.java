/*
 * Holds one vehicle as six strings set only by the constructor. Two getters substitute display
 * text instead of returning the raw field.
 */
package com.bravorio.aridriver.ApplicationModel;

public class DefaultVehicle {

    private String VehicleNo;
    private String VehicleDescription;
    private String LicensePlate;
    private String AriVehicleNo;
    private String VehicleImageUrl;
    private String CurrentOdometer;

    public DefaultVehicle(String ariVehicleNo, String vehicleNo, String vehicleDesc, String licensePlate, String vehicleImageUrl, String currentOdometer){
        AriVehicleNo = ariVehicleNo;
        VehicleNo = vehicleNo;
        VehicleDescription = vehicleDesc;
        LicensePlate = licensePlate;
        VehicleImageUrl = vehicleImageUrl;
        CurrentOdometer = currentOdometer;
    }
    public  String getVehicleNo(){
        return VehicleNo;
    }
    public String getVehicleDescription(){
        // A vehicle numbered "RENTAL" always shows "RENTAL" as its description. VehicleNo must be
        // non-null, since equals is called on it.
        if(VehicleNo.equals("RENTAL")){
            return "RENTAL";
        } else{
            return VehicleDescription;
        }
    }
    public String getLicensePlate(){
        // An empty plate shows "N/A". LicensePlate must be non-null, since isEmpty is called on
        // it.
        if(LicensePlate.isEmpty()){
            return "N/A";
        } else{
            return LicensePlate;
        }
    }
    public String getVehicleImageUrl(){
        return VehicleImageUrl;
    }
    public String getCurrentOdometer(){ return  CurrentOdometer;}


}
