/*
 * Downloads one firmware image through the API client and moves it into a firmware folder under
 * the app's files directory, named by type and version. onResume shows progress and calls
 * requestFile, which sends the firmware id, type and auth token. The client answers through
 * OnABAPIClientResponse with the downloaded file's location and an info map. An error response, a
 * missing or empty file, a missing info map or a failed move ends in OnUpdateUnavailable.
 * Otherwise the host receives OnFirmwareFileDownloaded with the file and its type.
 */
package com.renmetix.xforce.RalsaFen.Firmware.Fragments;

import android.view.View;

import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.RalsaFen.ABUserSettings;
import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareUpdateActivity;
import com.renmetix.xforce.RalsaFen.Firmware.ABGenericFirmware;
import com.renmetix.xforce.D;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * ABDownloadFragment is used to download the firmware supplied into the app's files directory.
 */
public class ABDownloadFragment extends ABFirmwareFragment implements  ABAPIClient.ResponseHandler {
    /**
     * Any positive value shows "Part N of 2" on resume; zero leaves the parts label untouched.
     */
    private int multiplePartIndex = 0;
    private ABGenericFirmware genericFirmware; //the one to download

    public ABDownloadFragment(ABGenericFirmware genericFirmware, int multiplePartIndex) {
        super();
        this.genericFirmware = genericFirmware;
        this.multiplePartIndex = multiplePartIndex;
    }

    @Override
    public void onResume() {
        super.onResume();
        setStatusMessage("Downloading update...");

        if(this.multiplePartIndex > 0) {
            partsMessage.setVisibility(View.VISIBLE);
            partsMessage.setText("Part " + this.multiplePartIndex + " of 2");
        }

        requestFile(this.genericFirmware);
    }


    protected void requestFile(ABGenericFirmware generic)  {
        String jwt = ABUserSettings.getSettings().getJWT();
        // A missing JWT is sent as an empty string instead of null.
        if(jwt == null) {
            jwt = "";
        }
        ABFirmwareUpdateActivity.log("dling " + generic.getType() + ": " + generic.version);
        HashMap auth = D.hashWithKV("firmware_id", generic.id, "firmware_type", generic.getType(), "auth", jwt);
        HashMap options = D.hashWithKV("req", auth);

        HashMap headers = D.hashWithKV("type", generic.getType(), "version", generic.version);

        ABAPIClient.getClient().conditionalDownloadRequest(this.firmwareManager.getFirmwareDownloadURL(), options, headers, this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void OnABAPIClientResponse(HashMap response, boolean isError) {
        ABFirmwareUpdateActivity.log("response: " + response + " isError: " + (isError ? "true" : "false"));
        if(isError == false && validateFileResponse(response)) {
            HashMap<String, Object> infoMap = (HashMap<String, Object>) response.get("ab_info_map");

            if (infoMap == null) { //shouldn't happen, fail cleanly
                firmwareStateListener.OnUpdateUnavailable();
                return;
            }

            String type = (String) infoMap.get("type");
            String version = (String) infoMap.get("version");

            File dledFile;
            File newFile;

            String suffix;
            // Only type "stm32" gets .bin; any other type gets .zip.
            if (type.equals("stm32")) {
                suffix = ".bin";
            } else {
                suffix = ".zip";
            }

            try {
                newFile = null;
                File dir = this.firmwareManager.getAppContext().getFilesDir();
                // move the downloaded file into the firmware directory, named by type and version
                String fPath = null;
                if (dir != null) {
                    java.io.File newDir = new File(dir.toString() + File.separator + "firmware");
                    // Example: type "stm32" and version "1.2" give <files>/firmware/stm32_1.2.bin
                    // once the suffix is added.
                    fPath = newDir.toString() + File.separator + type + "_" + version;
                    // Type and version come from the server response, so a value such as "../x"
                    // that would place the file outside the firmware folder is rejected; the
                    // IOException lands in the catch below.
                    if (!isInsideDirectory(newDir, new File(fPath + suffix))) {
                        throw new IOException("firmware file path is outside the firmware directory: " + fPath + suffix);
                    }
                }

                String fLoc = (String) response.get("ab_file_loc");

                dledFile = new File(fLoc);
                ABFirmwareUpdateActivity.log("dled file: " + dledFile);
                if (dledFile.exists()) {
                    File renamedFile = new File(fPath + suffix);
                    boolean didMove = dledFile.renameTo(renamedFile);
                    ABFirmwareUpdateActivity.log("dled file new name: " + renamedFile + " renamed: " + didMove);
                    if(didMove) {
                        newFile = renamedFile;
                    }
                } else {
                    // Reached only if the file vanished after validation, since
                    // validateFileResponse already required it to exist; its original path is
                    // passed on.
                    newFile = dledFile;
                }
            } catch(Exception e) {
                ABFirmwareUpdateActivity.log("issue renaming file downloaded file: " + e);
                firmwareStateListener.OnUpdateUnavailable();
                return;
            }

            firmwareStateListener.OnFirmwareFileDownloaded(newFile, type);
        } else {
            firmwareStateListener.OnUpdateUnavailable();
        }
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so <files>/firmware/../x.bin becomes
        // <files>/x.bin and fails the check. The appended separator keeps a sibling such as
        // firmware2 from matching the firmware prefix.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private boolean validateFileResponse(HashMap response) {
        if (response != null) {
            // A null response, a missing location, a missing file or a zero-length file all return
            // false; a ClassCastException from a non-string location is caught and also gives
            // false.
            try {
                String fLoc = (String) response.get("ab_file_loc");
                if(fLoc != null) {
                    File downloadedFile = new File(fLoc);
                    if (downloadedFile.exists() && downloadedFile.length() > 0) {
                        return true;
                    }
                }
            } catch(Exception e) {
                //handled below
            }
        }

        return false;
    }
}
