/*
 * Collects one speed-test result and a snapshot of device and mobile-network details into a record
 * whose fields Gson serializes under the names in each SerializedName annotation. Every
 * constructor calls init, which fills the operator, country and Build fields and derives the
 * country and network codes. Only the fullest constructor also fills ping, speeds, server, VPN
 * flag and CDN location. The nested User, PingResult and Speed types carry the sub-objects that
 * become nested JSON objects.
 */
package com.bradania.android.sdk.Public.Model;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestResult;

import permission.PermissionChecker;

import com.google.gson.annotations.SerializedName;

import app.module.TelephonyProvider;

public class mobileTakenTest {
    @SerializedName("Ping")
    public PingResult Ping;
    @SerializedName("Download")
    public Speed Download;
    @SerializedName("Upload")
    public Speed Upload;
    @SerializedName("User")
    public User User;
    @SerializedName("Server")
    public Server Server;
    @SerializedName("NetworkOperatorCode")
    public String NetworkOperatorCode;
    @SerializedName("NetworkOperatorName")
    public String NetworkOperatorName;
    @SerializedName("DeviceBrand")
    public String DeviceBrand;
    @SerializedName("Device")
    public String Device;
    @SerializedName("DeviceModel")
    public String DeviceModel;
    @SerializedName("Manufacturer")
    public String Manufacturer;
    @SerializedName("DeviceHardware")
    public String DeviceHardware;
    @SerializedName("BuildId")
    public String BuildId;
    @SerializedName("DeviceProduct")
    public String DeviceProduct;
    @SerializedName("DeviceCdmaCellId")
    public int DeviceCdmaCellId;
    @SerializedName("DeviceGsmCellId")
    public int DeviceGsmCellId;
    @SerializedName("CarrierName")
    public String CarrierName;
    @SerializedName("MobileCountryCode")
    public String MobileCountryCode;
    @SerializedName("MobileNetworkCode")
    public String MobileNetworkCode;
    @SerializedName("IsoCountryCode")
    public String IsoCountryCode;
    @SerializedName("VpnActive")
    public int VpnActive;
    @SerializedName("CDNPoP")
    public String CDNPoP;

    /**
     * Leaves Ping, Download, Upload, Server and CDNPoP null; init does not touch User, so the
     * order of these two lines does not matter.
     */
    public mobileTakenTest(User user, Context context) {
        init(context);
        User = user;
    }

    /**
     * The int client becomes the User's boxed Id, and the Client is built from
     * PermissionChecker.clientInfo.
     */
    public mobileTakenTest(Context context, int client, Location userlocation, Server server, SpeedTestResult result, int vpnActive) {
        Client client1 = new Client(PermissionChecker.clientInfo);
        this.User = new User(client, client1, userlocation);
        this.Server = server;
        this.Ping = new PingResult(result.getPing());
        // Multiplying by 1000 and casting to int drops any fraction, e.g. a speed of 12.3456
        // becomes 12345 in speedInKbps.
        this.Download = new Speed((int) (result.getDownloadSpeed() * 1000));
        this.Upload = new Speed((int) (result.getUploadSpeed() * 1000));
        this.VpnActive = vpnActive;
        // CDN point of presence for matching test servers
        if (server.Domain.contains("cdnnodes.example")) {
            // Left null for any other domain.
            this.CDNPoP = server.ServerLocation.City;
        }

        // init runs last but writes only telephony and Build fields, so it keeps the values set
        // above.
        init(context);
    }

    public mobileTakenTest(Context context) {
        init(context);
    }

    private void init(Context context) {
        // When no TelephonyManager is returned, the operator name, code and ISO country stay null,
        // and so do CarrierName and both codes derived below.
        final TelephonyManager telephonyManager = TelephonyProvider.getInstance().getTelephonyManager(context);
        if (telephonyManager != null) {
            this.NetworkOperatorName = telephonyManager.getNetworkOperatorName();
            this.NetworkOperatorCode = telephonyManager.getNetworkOperator();
            this.IsoCountryCode = telephonyManager.getNetworkCountryIso();
        }
        this.DeviceBrand = android.os.Build.BRAND;
        this.Device = android.os.Build.DEVICE;
        this.DeviceHardware = android.os.Build.HARDWARE;
        this.BuildId = android.os.Build.ID;
        this.Manufacturer = android.os.Build.MANUFACTURER;
        this.DeviceModel = android.os.Build.MODEL;
        this.DeviceProduct = android.os.Build.PRODUCT;
        this.DeviceCdmaCellId = new CdmaCellLocation().getBaseStationId();
        this.DeviceGsmCellId = new GsmCellLocation().getCid();
        this.CarrierName = this.NetworkOperatorName;

        // operator code is the MCC (first three digits) followed by the MNC
        if (!TextUtils.isEmpty(this.NetworkOperatorCode) && this.NetworkOperatorCode.length() >= 3) {
            // E.g. an operator code of 310260 gives country code 310 here and network code 260
            // below.
            MobileCountryCode = this.NetworkOperatorCode.substring(0, 3);

            // A code of exactly three characters leaves MobileNetworkCode null.
            if (this.NetworkOperatorCode.length() >= 4)
                MobileNetworkCode = this.NetworkOperatorCode.substring(3);
        }
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and Download, Upload and Ping print through the
        // toString methods of Speed and PingResult.
        return "downloadSpeed - "
                + Download
                + ", uploadSpeed - "
                + Upload
                + ", pingResult - "
                + Ping
                + ", user - "
                + User
                + ", server - "
                + Server
                + ", networkOperatorCode - "
                + NetworkOperatorCode
                + ", networkOperatorName - "
                + NetworkOperatorName
                + ", device - "
                + Device
                + ", deviceBrand - "
                + DeviceBrand
                + ", deviceHardware - "
                + DeviceHardware
                + ", deviceModel - "
                + DeviceModel
                + ", deviceProduct - "
                + DeviceProduct
                + ", deviceCdmaCellId - "
                + DeviceCdmaCellId
                + ", deviceGsmCellId - "
                + DeviceGsmCellId
                + ", build_id - "
                + BuildId
                + ", manufacturer - "
                + Manufacturer
                + ", carrierName - "
                + CarrierName
                + ", isoCountryCode - "
                + IsoCountryCode
                + ", mobileCountryCode - "
                + MobileCountryCode
                + ", mobileNetworkCode - "
                + MobileNetworkCode
                + ", CDNPoP - "
                + CDNPoP
                + ", vpnActive - "
                + VpnActive;
    }

    /**
     * A non-static inner class, so each User can only be created through an enclosing
     * mobileTakenTest instance; its fields carry no SerializedName, so Gson uses the Java names.
     */
    public class User {
        public Integer Id;
        public Client Client;
        public Location Location;
        public User(Integer id, Client client, Location location) {
            this.Id = id;
            this.Client = client;
            this.Location = location;
        }

    }

    public static class PingResult {
        /**
         * Boxed, so the no-argument constructor leaves it null rather than 0.
         */
        public Integer time;

        public PingResult(int pingTime) {
            time = pingTime;
        }

        public PingResult() {

        }

        @Override
        public String toString() {
            return "time - " + time;
        }
    }

    public static class Speed {
        /**
         * Holds the speed times 1000 as set by the full constructor of mobileTakenTest; null after
         * the no-argument constructor.
         */
        public Integer speedInKbps;

        public Speed(int speed) {
            speedInKbps = speed;
        }

        public Speed() {

        }

        @Override
        public String toString() {
            return "speedInKbps - " + speedInKbps;
        }
    }
}
