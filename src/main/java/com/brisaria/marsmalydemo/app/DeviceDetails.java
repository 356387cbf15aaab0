/*
 * Gathers device facts for a Cordova plugin and returns them as JSON strings. buildDeviceInfo,
 * reached through getDeviceInfo, reads build fields, the IMEI from getDeviceImei, total RAM from
 * getRamMemory, a UUID, GPS provider presence and storage sizes, and turns byte counts into text
 * with formatSize. Every value starts as "NA" and the JSON is built in a finally block, so a
 * failure part way through still yields a full object with the unfilled keys left as "NA".
 * describePermissions maps permission names to Granted or Denied entries on its own. Two helpers
 * open the system date settings screen and read the automatic-time setting.
 */
package com.brisaria.marsmalydemo.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.device.Device;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so each call works only from its arguments and the platform state it reads at
 * that moment.
 */
public class DeviceDetails extends CordovaPlugin {

    /**
     * Uses the slot-0 IMEI on API 26 and up and the older device id call below that. If the
     * permission check throws SecurityException, the static Device.uuid from the Cordova device
     * plugin is returned instead. The telephony calls can also hand back null, which
     * buildDeviceInfo turns into "NA".
     */
    public static String getDeviceImei(TelephonyManager telephonyManager) {
        String imei;
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei(0);
            } else {
                imei = telephonyManager.getDeviceId();
            }
        }catch(SecurityException e){
            e.printStackTrace();
            imei = Device.uuid;
        }


        return imei;
    }

    /**
     * Checks each permission and writes one key per recognised name, chosen by the first substring
     * that matches in the fixed order below. A name matching none of them adds nothing, and no
     * arguments give "{}". Example: a granted "android.permission.CAMERA" gives
     * {"Camera":"Granted"}.
     */
    public static String describePermissions(Context context,String... permissions){
        JSONObject permissionObj=new JSONObject();
        for(String permission : permissions ){
            // checkCallingOrSelfPermission passes if either the calling process or this app holds
            // the permission.
            if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                try{
                    if(permission.contains("ACCESS_WIFI_STATE")){permissionObj.put("WiFi","Granted");}
                    else if(permission.contains("INTERNET")){permissionObj.put("Internet","Granted");}
                    else if(permission.contains("ACCESS_COARSE_LOCATION")){permissionObj.put("coarseLocation","Granted");}
                    else if(permission.contains("ACCESS_FINE_LOCATION")){permissionObj.put("fineLocation","Granted");}
                    else if(permission.contains("CAMERA")){permissionObj.put("Camera","Granted");}
                    else if(permission.contains("WRITE_EXTERNAL_STORAGE")){permissionObj.put("writeSD","Granted");}
                    else if(permission.contains("READ_EXTERNAL_STORAGE")){permissionObj.put("readSD","Granted");}
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }else{
                try{
                             // Mirrors the granted branch key for key. When a permission is passed
                             // twice, the later result overwrites the same key.
                             if(permission.contains("ACCESS_WIFI_STATE")){permissionObj.put("WiFi","Denied");}
                    else if(permission.contains("INTERNET")){permissionObj.put("Internet","Denied");}
                    else if(permission.contains("ACCESS_COARSE_LOCATION")){permissionObj.put("coarseLocation","Denied");}
                    else if(permission.contains("ACCESS_FINE_LOCATION")){permissionObj.put("fineLocation","Denied");}
                    else if(permission.contains("CAMERA")){permissionObj.put("Camera","Denied");}
                    else if(permission.contains("WRITE_EXTERNAL_STORAGE")){permissionObj.put("writeSD","Denied");}
                    else if(permission.contains("READ_EXTERNAL_STORAGE")){permissionObj.put("readSD","Denied");}
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }

        return permissionObj.toString();
    }

    /**
     * Chooses the largest binary unit whose value is strictly above 1, so a value of exactly one
     * unit drops to the next smaller unit. Examples: 1536 gives kb=1.5, so "1.5 KB"; 1024 gives
     * kb=1, which is not >1, so "1024 Bytes"; 1073741824 gives "1024 MB"; 0 gives "0 Bytes".
     */
    public String formatSize(long size) {
        // "#.##" keeps at most two decimals and drops trailing zeros. The separator follows the
        // default locale, so some devices print "1,5" instead of "1.5".
        DecimalFormat dec = new DecimalFormat("#.##");

        double kb = size / 1024d;
        double mb = size / 1048576d;
        double gb = size / 1073741824d;
        String returnValue="";

        if (gb>1) {
            returnValue = dec.format(gb).concat(" GB");
        }else if (mb>1) {
            returnValue = dec.format(mb).concat(" MB");
        }else if (kb>1) {
            returnValue = dec.format(kb).concat(" KB");
        }else {
            returnValue = dec.format(size).concat(" Bytes");
        }

        return returnValue;
    }

    /**
     * Fills the locals step by step inside one try and writes them all to JSON in the finally
     * block. An exception after any step therefore keeps the values already set and leaves the
     * rest at their "NA" defaults. cordova must supply an activity for the UUID and GPS steps to
     * give real values.
     */
    public String buildDeviceInfo(TelephonyManager telephonyManager,CordovaInterface cordova){
        // "NA" is the default for every text field, so any field skipped by an early exception or
        // a missing directory still shows up in the output.
        String deviceMan="NA",model="NA",myVersion="NA",IMEI="NA",ramMemory="NA",gbTotal="NA",gbAvailable="NA",gbTotalExt="NA",gbAvailableExt="NA",appVersion="NA",gpsStatus="NA";
        int sdkVersion=0;
        String UUID="NA";
        JSONObject jsonObj= new JSONObject();
        try{
            model = android.os.Build.MODEL;
            deviceMan = android.os.Build.MANUFACTURER;
            myVersion = Build.VERSION.RELEASE;
            sdkVersion = Build.VERSION.SDK_INT;
            // A fixed string that does not depend on the installed package.
            appVersion = "11.1";
            IMEI = getDeviceImei(telephonyManager);
            // getRamMemory returns an empty string on an IOException, so this field can end up ""
            // rather than "NA".
            ramMemory = getRamMemory();
            // This has its own try so that a missing activity or a UuidProvider failure only
            // resets UUID to "NA", and the GPS and storage steps still run.
            try{
                Context context = cordova.getActivity().getApplicationContext();
                UUID = new UuidProvider(context).getDeviceUuid().toString();
                // An empty UUID string is reported as "NA", the same as a failure.
                if (UUID.equalsIgnoreCase("")) {
                    UUID = "NA";
                }
            }catch(Exception e){
                UUID = "NA";
                e.printStackTrace();
            }
            // gpsStatus stays "NA" when AppConfig.gpsCheckDisabled is set or cordova is null.
            if (!AppConfig.gpsCheckDisabled && cordova != null){
                LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
                List<String> list = locationManager.getAllProviders();
                // getAllProviders lists providers whether or not they are enabled. "Yes" therefore
                // means the device has a GPS provider, not that location is switched on.
                if(list.contains(LocationManager.GPS_PROVIDER)){
                    gpsStatus = "Yes";
                }else{
                    gpsStatus = "No";
                }
            }

            // Storage mount points differ per manufacturer
            File rootPath = Environment.getExternalStorageDirectory().getParentFile();
            // Reused for both the internal and the external path in each branch below. A null
            // value marks a directory that was not found.
            String internalSD = "";

            // Manufacturer names are compared without regard to case. In this branch, internal
            // storage comes from sdcard0 or, failing that, sdcard. The second path is taken
            // without checking that it exists, so internalSD is never null here. If the path is
            // invalid, StatFs throws, and the outer catch leaves all four storage fields as "NA".
            if("samsung".equalsIgnoreCase(deviceMan)){
                File extSdCardDirectory = new File(rootPath +"/sdcard0");
                if(extSdCardDirectory.exists() && extSdCardDirectory.isDirectory()){
                    internalSD = extSdCardDirectory.getPath();
                }else{
                    extSdCardDirectory = new File(rootPath+"/sdcard");
                    internalSD = extSdCardDirectory.getPath();
                }
                if (internalSD==null) {
                    gbTotal = gbAvailable = "NA";
                }else{
                    // Block counts and block size are kept in long variables before multiplying,
                    // so the products cannot overflow int. Example: 2621440 blocks of 4096 bytes
                    // is 10737418240 bytes, which formatSize turns into "10 GB".
                    StatFs statFs = new StatFs(internalSD);
                    long blockSize = statFs.getBlockSize();
                    long totalBlocks = statFs.getBlockCount();
                    long availableBlocks = statFs.getAvailableBlocks();
                    long gbTotal_val = totalBlocks * blockSize;
                    long gbAvaliable_val = availableBlocks * statFs.getBlockSize();
                    gbTotal = formatSize(gbTotal_val);
                    gbAvailable = formatSize(gbAvaliable_val);
                }
                // The external card is measured from extSdCard only when that directory exists;
                // otherwise both external fields are "NA".
                extSdCardDirectory = new File(rootPath+"/extSdCard");
                if(extSdCardDirectory.exists() && extSdCardDirectory.isDirectory()){
                    internalSD = extSdCardDirectory.getPath();
                }else{
                    internalSD = null;
                }
                if (internalSD==null) {
                    gbTotalExt = gbAvailableExt = "NA";
                }else{
                    StatFs statFs = new StatFs(internalSD);
                    long blockSize = statFs.getBlockSize();
                    long totalBlocks = statFs.getBlockCount();
                    long availableBlocks = statFs.getAvailableBlocks();
                    long gbTotal_val = totalBlocks * blockSize;
                    long gbAvaliable_val = availableBlocks * statFs.getBlockSize();
                    gbTotalExt = formatSize(gbTotal_val);
                    gbAvailableExt = formatSize(gbAvaliable_val);
                }
            }
            else if("lava".equalsIgnoreCase(deviceMan) || "carbon".equalsIgnoreCase(deviceMan) ||  "xolo".equalsIgnoreCase(deviceMan) || "iball".equalsIgnoreCase(deviceMan)){
                File extSdCardDirectory = new File(rootPath +"/sdcard0");
                if(extSdCardDirectory.exists() && extSdCardDirectory.isDirectory()){
                    internalSD = extSdCardDirectory.getPath();
                }else{
                    internalSD = null;
                }
                if (internalSD==null) {
                    gbTotal = gbAvailable = "NA";
                }else{
                    StatFs statFs = new StatFs(internalSD);
                    long blockSize = statFs.getBlockSize();
                    long totalBlocks = statFs.getBlockCount();
                    long availableBlocks = statFs.getAvailableBlocks();
                    long gbTotal_val = totalBlocks * blockSize;
                    long gbAvaliable_val = availableBlocks * statFs.getBlockSize();
                    gbTotal = formatSize(gbTotal_val);
                    gbAvailable = formatSize(gbAvaliable_val);
                }
                extSdCardDirectory = new File(rootPath+"/sdcard1");
                if(extSdCardDirectory.exists() && extSdCardDirectory.isDirectory()){
                    internalSD = extSdCardDirectory.getPath();
                }else{
                    internalSD = null;
                }
                if (internalSD==null) {
                    gbTotalExt = gbAvailableExt = "NA";
                }else{
                    StatFs statFs = new StatFs(internalSD);
                    long blockSize = statFs.getBlockSize();
                    long totalBlocks = statFs.getBlockCount();
                    long availableBlocks = statFs.getAvailableBlocks();
                    long gbTotal_val = totalBlocks * blockSize;
                    long gbAvaliable_val = availableBlocks * statFs.getBlockSize();
                    gbTotalExt = formatSize(gbTotal_val);
                    gbAvailableExt = formatSize(gbAvaliable_val);
                }
            }else if("micromax".equalsIgnoreCase(deviceMan)){
                File extSdCardDirectory = new File(rootPath+"/sdcard1");
                if(extSdCardDirectory.exists() && extSdCardDirectory.isDirectory()){
                    internalSD = extSdCardDirectory.getPath();
                }else{
                    internalSD = null;
                }
                if (internalSD==null) {
                    gbTotal = gbAvailable = "NA";
                }else{
                    StatFs statFs = new StatFs(internalSD);
                    long blockSize = statFs.getBlockSize();
                    long totalBlocks = statFs.getBlockCount();
                    long availableBlocks = statFs.getAvailableBlocks();
                    long gbTotal_val = totalBlocks * blockSize;
                    long gbAvaliable_val = availableBlocks * statFs.getBlockSize();
                    gbTotal = formatSize(gbTotal_val);
                    gbAvailable = formatSize(gbAvaliable_val);
                }

                extSdCardDirectory = new File(rootPath+"/sdcard0");
                if(extSdCardDirectory.exists() && extSdCardDirectory.isDirectory()){
                    internalSD = extSdCardDirectory.getPath();
                }else{
                    internalSD = null;
                }
                if (internalSD==null) {
                    gbTotalExt = gbAvailableExt = "NA";
                }else{
                    StatFs statFs = new StatFs(internalSD);
                    long blockSize = statFs.getBlockSize();
                    long totalBlocks = statFs.getBlockCount();
                    long availableBlocks = statFs.getAvailableBlocks();
                    long gbTotal_val = totalBlocks * blockSize;
                    long gbAvaliable_val = availableBlocks * statFs.getBlockSize();
                    gbTotalExt = formatSize(gbTotal_val);
                    gbAvailableExt = formatSize(gbAvaliable_val);
                }
            }else if("htc".equalsIgnoreCase(deviceMan)){
                // Internal storage is read from emmc here, and the external card from sdcard0.
                File externalStorage = new File(rootPath +"/emmc");
                if(externalStorage.exists() && externalStorage.isDirectory()){
                    internalSD = externalStorage.getPath();
                }else{
                    internalSD = null;
                }
                if (internalSD==null) {
                    gbAvailable = gbTotal = "NA";
                }else{
                    StatFs statFs2 = new StatFs(internalSD);
                    long blockSize2 = statFs2.getBlockSize();
                    long totalBlocks2 = statFs2.getBlockCount();
                    long availableBlocks2 = statFs2.getAvailableBlocks();
                    long gbTotal_val2 = totalBlocks2 * blockSize2;
                    long gbAvaliable_val2 = availableBlocks2 * statFs2.getBlockSize();
                    gbTotal = formatSize(gbTotal_val2);
                    gbAvailable = formatSize(gbAvaliable_val2);
                }

                File extSdCardDirectory = new File(rootPath +"/sdcard0");
                if(extSdCardDirectory.exists() && extSdCardDirectory.isDirectory()){
                    internalSD = extSdCardDirectory.getPath();
                }else{
                    internalSD = null;
                }
                if (internalSD==null) {
                    gbTotalExt = gbAvailableExt = "NA";
                }else{
                    StatFs statFs = new StatFs(internalSD);
                    long blockSize = statFs.getBlockSize();
                    long totalBlocks = statFs.getBlockCount();
                    long availableBlocks = statFs.getAvailableBlocks();
                    long gbTotal_val = totalBlocks * blockSize;
                    long gbAvaliable_val = availableBlocks * statFs.getBlockSize();
                    gbTotalExt = formatSize(gbTotal_val);
                    gbAvailableExt = formatSize(gbAvaliable_val);
                }
            }else if("motorolla".equalsIgnoreCase(deviceMan) || "redmi".equalsIgnoreCase(deviceMan)){
                // Internal storage is read from the directory named "0" under the parent of the
                // external storage root, and the external card from sdcard1.
                File extSdCardDirectory = new File(rootPath +"/0");
                if(extSdCardDirectory.exists() && extSdCardDirectory.isDirectory()){
                    internalSD = extSdCardDirectory.getPath();
                }else{
                    internalSD = null;
                }
                if (internalSD != null) {
                    StatFs statFs = new StatFs(internalSD);
                    long blockSize = statFs.getBlockSize();
                    long totalBlocks = statFs.getBlockCount();
                    long availableBlocks = statFs.getAvailableBlocks();
                    long gbTotal_val = totalBlocks * blockSize;
                    long gbAvaliable_val = availableBlocks * statFs.getBlockSize();
                    gbTotal = formatSize(gbTotal_val);
                    gbAvailable = formatSize(gbAvaliable_val);
                }else{
                    gbTotal = gbAvailable = "NA";
                }

                extSdCardDirectory = new File(rootPath+"/sdcard1");
                if(extSdCardDirectory.exists() && extSdCardDirectory.isDirectory()){
                    internalSD = extSdCardDirectory.getPath();
                }else{
                    internalSD = null;
                }
                if (internalSD==null) {
                    gbTotalExt = gbAvailableExt = "NA";
                }else{
                    StatFs statFs1 = new StatFs(internalSD);
                    long blockSize1 = statFs1.getBlockSize();
                    long totalBlocks1 = statFs1.getBlockCount();
                    long availableBlocks1 = statFs1.getAvailableBlocks();
                    long gbTotal_val1 = totalBlocks1 * blockSize1;
                    long gbAvaliable_val1 = availableBlocks1 * statFs1.getBlockSize();
                    gbTotalExt = formatSize(gbTotal_val1);
                    gbAvailableExt = formatSize(gbAvaliable_val1);
                }
            }else{
                // For any other manufacturer, the total comes from the external storage directory
                // while the free space comes from the data directory, so the two values can
                // describe different volumes.
                try{
                    long totalSpace = Environment.getExternalStorageDirectory().getTotalSpace();
                    long availableSpace2 = Environment.getDataDirectory().getFreeSpace();
                    gbTotal = formatSize(totalSpace);
                    gbAvailable = formatSize(availableSpace2);

                    // for external memory
                    String state = System.getenv("SECONDARY_STORAGE");
                    // When SECONDARY_STORAGE is not set in the process environment, no external
                    // card is reported.
                    if (state==null) {
                        gbTotalExt = gbAvailableExt = "NA";
                    }else{
                        // The variable holds a colon-separated list, and only the first entry is
                        // used. Example: "/storage/sdcard1:/storage/usbotg" gives
                        // "/storage/sdcard1".
                        String[] name = state.split(":");
                        String internalSD_new = name[0];
                        File extSdCardDirectoryNew = new File(internalSD_new);
                        if(extSdCardDirectoryNew.exists() && extSdCardDirectoryNew.isDirectory()){
                            internalSD = extSdCardDirectoryNew.getPath();
                            StatFs statFs2 = new StatFs(internalSD);
                            long blockSize2 = statFs2.getBlockSize();
                            long totalBlocks2 = statFs2.getBlockCount();
                            long availableBlocks2 = statFs2.getAvailableBlocks();
                            long gbTotal_val2 = totalBlocks2 * blockSize2;
                            long gbAvaliable_val2 = availableBlocks2 * statFs2.getBlockSize();
                            gbTotalExt = formatSize(gbTotal_val2);
                            gbAvailableExt = formatSize(gbAvaliable_val2);
                        }else{
                            gbTotalExt = gbAvailableExt = "NA";
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    // Only the external-available field is reset here. Fields set before the
                    // failure keep their values, and the others keep "NA".
                    gbAvailableExt = "NA";
                }
            }

        }catch(Exception e){
            // The exception is only logged. Control then passes to the finally block with whatever
            // values were reached.
            e.printStackTrace();
        }finally{
            // This runs on both the normal and the failure path, so the method always returns a
            // JSON object string.
            try {
                jsonObj.put("model", model);
                jsonObj.put("deviceMan", deviceMan);
                jsonObj.put("myVersion", myVersion);
                jsonObj.put("sdkVersion", sdkVersion);
                jsonObj.put("appVersion", appVersion);
                jsonObj.put("gpsStatus", gpsStatus);
                jsonObj.put("ramMemory", ramMemory);
                jsonObj.put("gbTotal", gbTotal);
                jsonObj.put("gbAvailable", gbAvailable);
                jsonObj.put("gbTotalExt", gbTotalExt);
                jsonObj.put("gbAvailableExt", gbAvailableExt);
                // Both getDeviceImei branches can give null, so null is replaced with "NA" here.
                jsonObj.put("IMEI", IMEI == null ? "NA" : IMEI);
                jsonObj.put("UUID", UUID);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObj.toString();
    }

    /**
     * Reads only the first line of /proc/meminfo, the MemTotal line in kB, and keeps the last run
     * of digits on it. Because the input is in kB, dividing by 1024 gives MB, and so on. Example:
     * "MemTotal: 3915124 kB" gives 3915124/1048576 ≈ 3.7338, so "3.73 GB".
     */
    public String getRamMemory(){
        String ramMemory = "";
        RandomAccessFile reader = null;
        String load = null;
        double totMem = 0.0;
        DecimalFormat df2 = new DecimalFormat("#.##");
        try{
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            // The loop overwrites value on each match, so the last number on the line wins.
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            // If the line has no digits, value stays empty and parseDouble throws
            // NumberFormatException. This method does not catch it, so it reaches
            // buildDeviceInfo's outer catch.
            totMem = Double.parseDouble(value);
            double mb = totMem / 1024.0;

            double gb = totMem / 1048576.0;
            double tb = totMem / 1073741824.0;

            // Thresholds are strict, as in formatSize. Memory of exactly 1 GB (1048576 kB) is
            // shown as "1024 MB".
            if (tb > 1) {
                ramMemory = df2.format(tb).concat(" TB");
            } else if (gb > 1) {
                ramMemory = df2.format(gb).concat(" GB");
            } else if (mb > 1) {
                ramMemory = df2.format(mb).concat(" MB");
            } else {
                // Below 1 MB, the raw kB figure is shown unchanged.
                ramMemory = df2.format(totMem).concat(" KB");
            }
        }catch (IOException ex) {
            ex.printStackTrace();
        }
        // Returns an empty string, not "NA", when reading the file fails with IOException.
        return ramMemory;
    }

    /**
     * Public entry point that delegates unchanged to buildDeviceInfo.
     */
    public String getDeviceInfo(TelephonyManager telephonyManager, CordovaInterface cordova){
        return buildDeviceInfo(telephonyManager,cordova);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application context, start
     * the screen. FLAG_ACTIVITY_CLEAR_TASK needs that flag and clears any existing task the
     * settings activity would join, so the settings screen opens fresh.
     */
    public void openDateSettings(Context mContext) {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Reads the setting from Settings.Global on API 17 and up, and from Settings.System below
     * that, using the same key constant. The default of 0 means a missing setting is reported as
     * false.
     */
    public boolean isAutoTimeEnabled(Context mContext) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        } else {
            return Settings.System.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        }
    }

}
