/*
 * Manages one connected BLE lighting device together with a cloud studio client. It fetches
 * animation projects from the cloud or from local preferences, decides whether the device's stored
 * animations are out of date, builds a JSON animation structure, obtains a binary file for it and
 * hands that file to a LightingUpload. State shared across calls lives in the current device's two
 * maps (animations uploaded and animations to upload), the uploadToDevice flag and the private
 * SharedPreferences, which keep the uploaded project list, the hex binary file and its CRC32. The
 * usual order is getAllAnimations, which sets uploadToDevice when cloud and local differ, then
 * updateAnimations, which uploads and, on success, saves everything and clears the flag. Device
 * commands are sent as acknowledged features, and only when getCallStatus returns INITIATED.
 */
package com.telberia.device.devicemanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.telberia.cloud.CreatorProject;
import com.telberia.cloud.CreatorProjectUtil;
import com.telberia.cloud.helper.CloudError;
import com.telberia.cloud.helper.CloudRequestListener;
import com.telberia.cloud.model.License;
import com.telberia.cloud.webAPIWrapper.StudioClient;
import com.telberia.device.ble.permissions.PermissionsManager;
import com.telberia.device.ble.scanner.listeners.AnimationsDownloadListener;
import com.telberia.device.ble.scanner.listeners.DataUploadListener;
import com.telberia.device.ble.scanner.listeners.OpenDeviceListener;
import com.telberia.device.enums.CallStatus;
import com.telberia.device.enums.DataUploadError;
import com.telberia.device.enums.DeviceMode;
import com.telberia.device.enums.DeviceState;
import com.telberia.device.enums.DeviceStatus;
import com.telberia.device.features.process.LightingUpload;
import com.telberia.device.features.process.ackable.AckableFeature;
import com.telberia.device.features.process.errors.DeviceError;
import com.telberia.device.features.process.listener.ActionListener;
import com.telberia.device.features.process.listener.PingDeviceListener;
import com.telberia.device.features.process.monitoring.SingleLightingDeviceMonitoring;
import com.telberia.device.features.process.monitoring.SingleLightingMonitoringListener;
import com.telberia.device.messages.MessageBuilder;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.listeners.DeviceConnectionProcessListener;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.ByteUtils;
import com.telberia.device.utils.firmware.FirmwareManager;
import com.telberia.device.utils.networktime.InternetTimeReader;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When Lighting Devices need support from StudioClient for cloud communication
 * and file instructions
 */
public abstract class BLESingleLightingManager<D extends BLESingleLightingDevice, S extends StudioClient> extends BLESingleDeviceManager<D, SingleLightingMonitoringListener> implements SingleLightningDeviceHandler {

    private static final String TAG = "BLESingleLightingManager";
    /**
     * 131072 is 128 * 1024. handleFileUploadResponse compares with >=, so a file of exactly 131072
     * bytes is rejected with OverMemory and one of 131071 bytes is accepted.
     */
    private static int maxUploadSize = 131072; //128kb maximum upload size
    // SHA-256 of the admin mode password: the app keeps the digest, not the password.
    private static final byte[] ADMIN_PASSWORD_SHA256 = ByteUtils.hexStringToByteArray("9d3a0ef8506895eec70e9e2df55233e95d29fa03ec123f1ededec66283f37afa");
    /**
     * Not assigned in this class. Every cloud path here dereferences it: sign-in check, file
     * generation and logout.
     */
    protected S studioClient;
    /**
     * Created and started in onConnected, only for a fresh connection that is neither a
     * reconnection nor a ping.
     */
    SingleLightingDeviceMonitoring monitoring;
    /**
     * When true, onConnected skips restoring saved animations and starting monitoring.
     * disconnectKeepAll resets it to false.
     */
    boolean isModePing = false;
    /**
     * Last binary prepared by handleFileUploadResponse. saveAllLocalData reads it after a
     * successful upload to persist its hex form and CRC32.
     */
    private byte[] file;
    /**
     * Set by updateLocalAnimations, by the production-file fallback in getAllAnimations and by
     * setUpdateRequired. Cleared after a successful upload and after a failed cloud upload.
     * checkForCloudUpdates and updateAnimations decide on it.
     */
    private boolean uploadToDevice = false;
    /**
     * Written by setUpdateRequired and cleared after successful uploads. Nothing in this class
     * reads it.
     */
    private boolean updateRequired = false;
    private SharedPreferences prefs;

    BLESingleLightingManager(Context applicationContext, PermissionsManager permissionsManager, InternetTimeReader internetTimeReader) {
        super(applicationContext, permissionsManager, internetTimeReader);

        // Keys used in this file: localUploadedAnimations (set of project JSON strings),
        // binaryFile (hex text), localChecksum (signed int CRC32) and LocalAnimationsToUpload
        // (Gson JSON of the to-upload map).
        prefs = applicationContext.getSharedPreferences("LUCIE_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Make the hiding of presets projects contextual
     *
     * @param allAnimations
     */
    abstract void hidePresetProjects(List<CreatorProject> allAnimations);

    /**
     * The three preset hooks are called in order one, two, three by createAnimationFile, so preset
     * entries always precede the nested array of cloud entries in the structure.
     */
    abstract void addPresetAnimationsPriorityOne(JSONArray array);

    abstract void addPresetAnimationsPriorityTwo(JSONArray array);

    abstract void addPresetAnimationsPriorityThree(JSONArray array);

    /**
     * Called on freshly fetched cloud projects after hidePresetProjects. The trigger index it sets
     * is written into the animation file and later used by startAnimation to address the animation
     * on the device.
     */
    abstract void assignTriggerIndex(List<CreatorProject> creatorProjects);

    /**
     * Used by getFileToUpload when the studio client reports it is not signed in. Only after a
     * successful response is the file request sent.
     */
    abstract void signIn(CloudRequestListener<License> listener);

    /**
     * The response string is parsed by CreatorProjectUtil.fromJsonToArrayList in getAllAnimations.
     */
    abstract void getCreatorProjects(CloudRequestListener<String> listener);

    /**
     * Fallback project used when no uploaded list has been saved in preferences.
     */
    abstract CreatorProject initProdCreatorProject();

    /**
     * Bytes used as the last upload fallback in handleFileUploadResponse and as the input of
     * generateCheckSum.
     */
    abstract byte[] loadLocalProdFile();

    /**
     * Compares local projects list uploaded to the device with cloud projects
     * to check last modifications date
     *
     * @param cloudProjects
     */
    private void checkLastModifiedDate(List<CreatorProject> cloudProjects) {
        // Stops at the first cloud project that is missing locally or newer than its local copy,
        // and then replaces the whole to-upload set with the full cloud list. Example: local A
        // modified at 10:00, cloud A modified at 11:00 means after() is true, so
        // updateLocalAnimations runs. If no project differs, nothing changes and uploadToDevice
        // keeps its previous value.
        Log.d(TAG, "Check last modified date");

        for (CreatorProject cloudProject : cloudProjects) {
            CreatorProject localProject = currentBLEDevice.getLocalAnimationsUploaded().get(cloudProject.getId());

            Log.d(TAG, "Cloud " + cloudProject.toString());

            //break if new animation found
            if (localProject == null) {
                updateLocalAnimations(cloudProjects);
                break;
            }

            //break if cloud project has a more recent modification
            else if (cloudProject.getLastModifiedDate().after(localProject.getLastModifiedDate())) {
                Log.d(TAG, "Local " + localProject.toString());
                updateLocalAnimations(cloudProjects);
                break;
            }
        }
    }

    /**
     * Creates an animation file with cloud animations projects
     *
     * @param animations Animations Project from Lucie Cloud
     * @return animation file to be sent to Lucie Cloud
     */
    private String createAnimationFile(List<CreatorProject> animations) {
        // Builds {"structure": [preset entries..., [cloud entries]]}. All cloud entries form one
        // nested array that is the last element, each with triggerIndex, animationId and loop set
        // to true. If a JSONException occurs before the final put, it is logged and "{}" is
        // returned.
        JSONObject structure = new JSONObject();
        JSONArray structures = new JSONArray();
        try {
            //priority presets
            addPresetAnimationsPriorityOne(structures);
            addPresetAnimationsPriorityTwo(structures);
            addPresetAnimationsPriorityThree(structures);

            //sort cloud projects by unique priorities
            JSONArray cloudPrios = new JSONArray();
            // Sorts the caller's list in place using CreatorProject's natural ordering, so the
            // list later passed to listeners has this order too.
            Collections.sort(animations);
            for (CreatorProject project : animations) {
                JSONObject projectJSON = new JSONObject();
                projectJSON.put("triggerIndex", project.getTriggerIndex());
                projectJSON.put("animationId", project.getId());
                projectJSON.put("loop", true);

                cloudPrios.put(projectJSON);
            }
            structures.put(cloudPrios);

            structure.put("structure", structures);
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing json when creating animation file " + e.getMessage());
        }

        return structure.toString();
    }

    /**
     * Disconnect of keepAll frees up the connection from the connectedDevice, but
     * will keep information of device for when re-connect to it
     */
    private void disconnectKeepAll() {
        // Scan timeout and discovery are stopped before the base disconnect. Nulling
        // currentBLEDevice afterwards makes getDeviceStatus report OFF and getMode report UNKNOWN,
        // while the saved preferences stay untouched.
        Log.i(TAG, "Disconnect Keepall");
        if (currentBLEDevice == null) {
            Log.w(TAG, "stopDeviceConnectionProcess: Trying to stop device connection process even though there was " +
                    "no active connection.");
            return;
        }

        killScanTimeout();
        cancelDiscovery();

        super.disconnect();

        currentBLEDevice = null;
        isModePing = false;
    }

    private void getFileToUpload(final List<CreatorProject> animations, final CloudRequestListener<String> listener) {
        // Built before the sign-in check, so both branches send the same text to the studio
        // client.
        final String animationFile = createAnimationFile(animations);

        if (!studioClient.isSignedIn()) {
            // A sign-in error is passed straight to the caller's listener, and no file request is
            // made.
            signIn(new CloudRequestListener<License>() {
                @Override
                public void onResponse(License response) {
                    studioClient.getFileToUpload(animationFile, listener);
                }

                @Override
                public void onError(CloudError error) {
                    listener.onError(error);
                }
            });
        } else {
            studioClient.getFileToUpload(animationFile, listener);
        }
    }

    /**
     * A non-null response must be a JSON array of integers that becomes the byte file. A null
     * response selects the local fallback: the hex file saved under binaryFile, else the bundled
     * production file. Parse failures report UnexpectedError, oversized files report OverMemory,
     * and otherwise the file goes to uploadToDevice.
     */
    private void handleFileUploadResponse(String response, DataUploadListener listener) {
        //get bundled binary file
        try {
            if (response != null) {
                JSONArray jsonFile = new JSONArray(response);
                file = new byte[jsonFile.length()];
                for (int i = 0; i < jsonFile.length(); i++) {
                    // The cast keeps only the low 8 bits. For example [1, 255, 16] becomes bytes
                    // 0x01, 0xFF (-1) and 0x10, and 256 would become 0.
                    file[i] = (byte) jsonFile.getInt(i);
                }
            } else {
                Log.d(TAG, "Loading local binary file");
                String localHexFile = prefs.getString("binaryFile", null);
                if (localHexFile != null) {
                    file = ByteUtils.hexStringToByteArray(localHexFile);
                } else {
                    file = loadLocalProdFile();
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing json when extracting binary file from lucie cloud response " + e.getMessage());
            listener.onError(DataUploadError.UnexpectedError);
            return;
        }

        //only upload binary < max upload size
        if (file != null && file.length >= maxUploadSize) {
            listener.onError(DataUploadError.OverMemory);
            return;
        }

        uploadToDevice(file, listener);
    }

    /**
     * The result is not waited for: success is ignored and failure is only logged.
     * getAllAnimations calls it after each successful cloud fetch.
     */
    private void logout() {
        studioClient.logout(new CloudRequestListener<String>() {
            @Override
            public void onResponse(String response) {

            }

            @Override
            public void onError(CloudError error) {
                Log.e(TAG, "Couldn't logout from lucie cloud " + error.getMessage());
            }
        });
    }

    /**
     * Each stored string is parsed with CreatorProject.toObject and put into the uploaded map by
     * id, so a later entry with the same id replaces an earlier one. A missing key yields the
     * empty default set and nothing is restored. This lets startAnimation find projects on a fresh
     * connection.
     */
    private void restoreDeviceLocalData() {
        Log.i(TAG, "Restoring local data to current BLEDevice");
        Set<String> localAnims = prefs.getStringSet("localUploadedAnimations", new HashSet<String>());

        if (localAnims.size() > 0) {
            for (String a : localAnims) {
                CreatorProject anim = CreatorProject.toObject(a);
                currentBLEDevice.getLocalAnimationsUploaded().put(anim.getId(), anim);
                Log.d(TAG, "Restored Anim : " + anim.toString());
            }
        }
    }

    /**
     * Runs after a successful upload. It wipes the three keys, then replaces the uploaded map with
     * the to-upload map and saves it as JSON strings, then empties the to-upload map, and finally
     * stores the file's hex text and CRC32 when a file exists.
     */
    private void saveAllLocalData() {
        Log.i(TAG, "Saving binary file and crc to prefs");
        prefs.edit().remove("localUploadedAnimations").remove("binaryFile").remove("localChecksum").apply();

        Set<String> localAnims = new HashSet<>();
        // Cleared before putAll so projects left out of the new upload do not stay in the uploaded
        // map.
        currentBLEDevice.getLocalAnimationsUploaded().clear();
        for (CreatorProject project : currentBLEDevice.getLocalAnimationsToUpload().values()) {
            localAnims.add(project.toJson());
            Log.d(TAG, "Anim save prefs " + project.toString());
        }

        //save upload animations locally
        currentBLEDevice.getLocalAnimationsUploaded().putAll(currentBLEDevice.getLocalAnimationsToUpload());
        prefs.edit().putStringSet("localUploadedAnimations", localAnims)
                .apply();

        currentBLEDevice.getLocalAnimationsToUpload().clear();

        if (file != null) {
            //save binary file locally
            String hexaFile = ByteUtils.toHex(file);

            //save checksum locally
            CRC32 crc = new CRC32();
            crc.update(file, 0, file.length);
            // CRC32.getValue is an unsigned 32-bit value held in a long. The int cast keeps its
            // bits, so for example 0xFFFFFFFF is stored as -1. generateCheckSum applies the same
            // cast, so both values have the same form.
            int crc32value = (int) crc.getValue();

            // apply writes asynchronously; the in-memory preferences reflect the change at once.
            prefs.edit().putString("binaryFile", hexaFile).putInt("localChecksum", crc32value).apply();
            Log.i(TAG, "Saved binary file and crc " + crc32value + " to prefs");
        }
    }

    /**
     * Persists the pending to-upload map as Gson JSON under its own key. The old value is removed
     * first and the new one is then written.
     */
    private void saveLocalAnimationsToUpload() {
        Gson serializer = new Gson();
        String json = serializer.toJson(currentBLEDevice.getLocalAnimationsToUpload());
        prefs.edit().remove("LocalAnimationsToUpload").apply();

        prefs.edit().putString("LocalAnimationsToUpload", json).apply();
    }

    /**
     * Replaces the whole to-upload map with the cloud list keyed by project id, so duplicate ids
     * keep the last one. It then persists the map and flags that an upload is needed.
     */
    private void updateLocalAnimations(List<CreatorProject> cloudProjects) {
        currentBLEDevice.getLocalAnimationsToUpload().clear();
        for (CreatorProject cloudProject : cloudProjects) {
            currentBLEDevice.getLocalAnimationsToUpload().put(cloudProject.getId(), cloudProject);
        }

        saveLocalAnimationsToUpload();
        uploadToDevice = true;
    }

    /**
     * Uploads only while the call status is INITIATED and a file exists. The listener is handed to
     * LightingUpload, which reports progress, completion and errors; otherwise this method
     * triggers no callback.
     */
    private void uploadToDevice(byte[] file, DataUploadListener listener) {
        Log.i(TAG, "Uploading file to device");
        if (getCallStatus() == CallStatus.INITIATED && file != null) {
            new LightingUpload(currentBLEDevice, file, 256, listener).execute();
        }
    }

    /**
     * Reuses the cloud branch of getAllAnimations, whose comparison sets uploadToDevice. The
     * monitoring listener is notified whenever the flag is true afterwards, including when it was
     * already set earlier. Fetch errors are only logged, and a call status other than INITIATED
     * produces no callback at all.
     */
    public void checkForCloudUpdates(final SingleLightingMonitoringListener singleLightingMonitoringListener) {
        Bugsnag.leaveBreadcrumb(TAG + " checkForCloudUpdates");
        getAllAnimations(true, new AnimationsDownloadListener() {
            @Override
            public void onCompleted(List<CreatorProject> animations) {
                if (uploadToDevice) {
                    Log.i(TAG, "Updates available for upload");
                    singleLightingMonitoringListener.onNewAnimationsAvailable();
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "Error while checking if cloud has updates : " + errorMessage);
            }
        });
    }

    /**
     * The monitoring listener is stored before the base connect because onConnected hands it to
     * SingleLightingDeviceMonitoring and setMode's acknowledgement callback notifies it.
     */
    public synchronized CallStatus connectToDevice(D device, DeviceConnectionProcessListener<D> deviceConnectionProcessListener,
                                                   SingleLightingMonitoringListener deviceMonitoringListener) {
        Bugsnag.leaveBreadcrumb(TAG + " connectToDevice " + device.getDeviceId().toString());
        Log.d(TAG, "Connect to device " + device.getShortId());

        this.deviceMonitoringListener = deviceMonitoringListener;

        return super.connectToDevice(device, deviceConnectionProcessListener);
    }

    /**
     * Define PatternId
     */
    @Override
    public void defineScanFilterPattern() {
        setPatternId(Properties.KEEP_ALL_PATTERN_ID);
    }

    @Override
    public boolean disableAdminMode() {
        Bugsnag.leaveBreadcrumb(TAG + " disableAdminMode");
        setIsAdminMode(false);
        return true;
    }

    @Override
    public boolean enableAdminMode(String password) {
        Bugsnag.leaveBreadcrumb(TAG + " enableAdminMode");
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (MessageDigest.isEqual(digest, ADMIN_PASSWORD_SHA256)) {
            setIsAdminMode(true);
            return true;
        }
        return false;
    }

    /**
     * CRC32 of the bundled production file, cast to int the same way as the localChecksum stored
     * by saveAllLocalData.
     */
    public int generateCheckSum() {
        Log.i(TAG, "Generating local checksum from local prod file");
        byte[] prod = loadLocalProdFile();
        CRC32 crc = new CRC32();
        crc.update(prod, 0, prod.length);
        return (int) crc.getValue();
    }

    /**
     * Connects to studio & gets all animations projects for a specific device
     * Copy the local animation values
     */
    @Override
    public CallStatus getAllAnimations(final boolean fetchFromCloud, final AnimationsDownloadListener listener) {
        // Returns the call status at once; any listener callback comes only when that status is
        // INITIATED. The cloud branch parses projects, hides presets, assigns trigger indices,
        // compares them with the uploaded map, reports the list and logs out. The local branch
        // returns the saved uploaded list, or falls back to the production project and marks it
        // for upload.
        Bugsnag.leaveBreadcrumb(TAG + " getAllAnimation from cloud " + fetchFromCloud);
        CallStatus status = getCallStatus();
        if (status == CallStatus.INITIATED) {
            if (fetchFromCloud) {
                Log.i(TAG, "Getting all animations from cloud");
                getCreatorProjects(new CloudRequestListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        List<CreatorProject> projects = CreatorProjectUtil.fromJsonToArrayList(response);

                        //get presets uuid to hide them
                        hidePresetProjects(projects);

                        // Trigger indices are assigned before the comparison, so projects copied
                        // into the to-upload map already carry them.
                        assignTriggerIndex(projects);

                        if (currentBLEDevice != null) {
                            //check if local match cloud, otherwise update local to upload to device
                            if (projects.size() != currentBLEDevice.getLocalAnimationsUploaded().size()) {
                                updateLocalAnimations(projects);
                            } else {
                                //check for recent changes
                                checkLastModifiedDate(projects);
                            }
                            listener.onCompleted(projects);
                            logout();
                        } else {
                            listener.onError("Not connected to a BLESingleLightingDevice");
                        }
                    }

                    @Override
                    public void onError(CloudError error) {
                        listener.onError(error.getMessage());
                    }
                });
            } else {
                Log.i(TAG, "Get all animations locally");

                if (currentBLEDevice != null) {
                    // Both the saved key and a non-empty in-memory map are needed. A restored list
                    // is copied into the to-upload map without setting uploadToDevice, so it is
                    // not re-uploaded on its own.
                    if (prefs.contains("localUploadedAnimations") && !currentBLEDevice.getLocalAnimationsUploaded().isEmpty()) { //copy uploaded animations to the animations to upload if saved and not empty
                        if (!currentBLEDevice.getLocalAnimationsUploaded().isEmpty()) {
                            currentBLEDevice.getLocalAnimationsToUpload().putAll(currentBLEDevice.getLocalAnimationsUploaded());
                            listener.onCompleted(new ArrayList<>(currentBLEDevice.getLocalAnimationsUploaded().values()));
                        }
                    } else { //set prod project as animation to upload
                        // Reached when nothing was saved or the uploaded map is empty. The
                        // production project is queued and uploadToDevice is set, so a following
                        // updateAnimations uploads the local binary.
                        Log.i(TAG, "Get all animations from prod files");
                        CreatorProject project = initProdCreatorProject();

                        currentBLEDevice.getLocalAnimationsToUpload().put(project.getId(), project);
                        uploadToDevice = true;
                        listener.onCompleted(new ArrayList<>(currentBLEDevice.getLocalAnimationsToUpload().values()));
                    }
                } else {
                    listener.onError("Not connected to a BLESingleLightingDevice");
                }
            }
        }

        return status;
    }

    /**
     * Current animation playing on device
     *
     * @return currently playing project, or null if not connected
     */
    @Override
    public CreatorProject getCurrentlyPlayingAnimation() {
        // Returns null when not connected; otherwise whatever the device object currently holds.
        CreatorProject project = null;
        if (isConnected()) {
            Bugsnag.leaveBreadcrumb(TAG + " getCurrentlyPlayingAnimation");
            project = currentBLEDevice.getCurrentlyPlaying();
        } else {
            Bugsnag.leaveBreadcrumb(TAG + " getCurrentlyPlayingAnimation not connected");
        }

        return project;
    }

    @Override
    public DeviceId getDeviceId() {
        Bugsnag.leaveBreadcrumb(TAG + " getDeviceId");
        // Call only while a device is current: currentBLEDevice is dereferenced directly.
        return currentBLEDevice.getDeviceId();
    }

    /**
     * DeviceStatus is known after device connected
     *
     * @return DeviceStatus
     */
    @Override
    public DeviceStatus getDeviceStatus() {
        Bugsnag.leaveBreadcrumb(TAG + " getDeviceStatus");

        // Derived from the device object: no device gives OFF, a device with no currently playing
        // project gives STANDBY, and anything else gives ON.
        DeviceStatus deviceStatus = DeviceStatus.OFF;

        if (currentBLEDevice == null) {
            return deviceStatus;
        } else if (currentBLEDevice.getCurrentlyPlaying() == null) {
            deviceStatus = DeviceStatus.STANDBY;
        } else {
            deviceStatus = DeviceStatus.ON;
        }

        return deviceStatus;
    }

    /**
     * Get all Lucie animation projects locally
     */
    List<CreatorProject> getLocalAnimations() {
        // When no uploaded list was ever saved, the production project goes into the uploaded map,
        // which makes it startable by id. Returns a new list, which is empty when no device is
        // current.
        Log.i(TAG, "Get local animations");
        if (currentBLEDevice != null) {
            if (!prefs.contains("localUploadedAnimations")) {
                Log.i(TAG, "GetLocalAnimations from prod file");
                CreatorProject project = initProdCreatorProject();
                currentBLEDevice.getLocalAnimationsUploaded().put(project.getId(), project);
            }
            return new ArrayList<>(currentBLEDevice.getLocalAnimationsUploaded().values());
        }
        return new ArrayList<>();
    }

    /**
     * Get the current mode of the device
     *
     * @return Device mode
     */
    @Override
    public DeviceMode getMode() {
        Bugsnag.leaveBreadcrumb(TAG + " getMode");
        // UNKNOWN without a device. Otherwise it returns the mode cached on the device object,
        // which setMode updates only after the device acknowledges.
        DeviceMode mode = DeviceMode.UNKNOWN;
        if (currentBLEDevice != null) {
            Log.i(TAG, "Get mode " + currentBLEDevice.getMode());
            mode = currentBLEDevice.getMode();
        }
        return mode;
    }

    @Override
    public FirmwareManager getFirmwareManager(DeviceId deviceId) {
        // The deviceId argument is ignored; the one shared firmwareManager is returned.
        return firmwareManager;
    }

    @Override
    public boolean isAdminModeEnable() {
        Bugsnag.leaveBreadcrumb(TAG + " isAdminModeEnable");
        return getIsAdminMode();
    }

    @Override
    public boolean isConnected() {
        Bugsnag.leaveBreadcrumb(TAG + " isConnected");
        return super.isConnected();
    }

    @Override
    public boolean isInBootloader() {
        Bugsnag.leaveBreadcrumb(TAG + " isInBootLoader");
        // Requires a current device, because currentBLEDevice is read without a check.
        return currentBLEDevice.getBleDeviceState().bleDeviceState == DeviceState.IN_BOOTLOADER;
    }

    /**
     * Sends the open pairing message, then stops the animation and disconnects
     *
     * @param listener Informs the caller when the device was opened or on error
     * @return the call status
     */
    @Override
    public CallStatus openDevice(final OpenDeviceListener listener) {
        // Sends the open-pairing message and waits for the generic acknowledgement. After that it
        // stops the animation, disconnects and only then calls listener.onDone. Errors from either
        // step reach the listener.
        Bugsnag.leaveBreadcrumb(TAG + " openDevice");
        CallStatus status = getCallStatus();
        if (status == CallStatus.INITIATED) {
            final BLESingleLightingDevice device = currentBLEDevice;
            AckableFeature openDeviceFeature = new AckableFeature(currentBLEDevice,
                    MessageBuilder.buildLightingOpenPairing(), MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK, new ActionListener() {
                @Override
                public void onDone() {
                    stopAnimation(new ActionListener() {
                        @Override
                        public void onDone() {
                            disconnect();

                            listener.onDone();
                        }

                        @Override
                        public void onDeviceError(DeviceError error) {
                            Log.e(TAG, error.toString());
                            listener.onDeviceError(error);
                        }
                    });
                }

                @Override
                public void onDeviceError(DeviceError error) {
                    listener.onDeviceError(error);
                }
            });

            // If an equal feature is already in the device's feature store, nothing is sent and
            // the listener is not called from here.
            if (!device.getFeatureStore().containsFeature(openDeviceFeature.getUniqueId())) {
                openDeviceFeature.execute();
            } else {
                Log.i(TAG, "FeatureStore contains openDevice feature already");
            }
        }
        return status;
    }

    /**
     * Initiate a Ping of the given device
     *
     * @param device device that can be pinged
     * @return the call status
     */
    public CallStatus ping(D device, PingDeviceListener listener) {
        Bugsnag.leaveBreadcrumb(TAG + " ping");
        // Delegates to the base pingDevice with the given device rather than the current one.
        return super.pingDevice(device, listener);
    }

    public void setCurrentlyPlaying(int triggerId) {
        Bugsnag.leaveBreadcrumb(TAG + " setCurrentlyPlaying triggerId " + triggerId);
        // Requires a current device.
        currentBLEDevice.setCurrentlyPlaying(triggerId);
    }

    /**
     * Set the mode of the device
     *
     * @param mode Device mode to set
     * @return false if the Feature was not successfully initiated
     */
    @Override
    public boolean setMode(final DeviceMode mode) {
        // Returns true as soon as the feature starts, not when it is acknowledged, and false when
        // the call status is not INITIATED. The cached mode and the monitoring notification change
        // only after the acknowledgement; device errors are ignored.
        Bugsnag.leaveBreadcrumb(TAG + " setMode");
        boolean result = false;

        CallStatus status = getCallStatus();
        if (status == CallStatus.INITIATED) {
            AckableFeature ackableFeature = new AckableFeature(currentBLEDevice,
                    MessageBuilder.buildLightingSetMode(mode.getDeviceMode()), MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK, new ActionListener() {
                @Override
                public void onDone() {
                    currentBLEDevice.setMode(mode);
                    deviceMonitoringListener.onDeviceStatusChanged();
                }

                @Override
                public void onDeviceError(DeviceError error) {

                }
            });
            ackableFeature.execute();
            result = true;
        }

        return result;
    }

    @Override
    public CallStatus setPowerModeOff(final ActionListener listener) {
        // The caller's listener receives the acknowledgement result directly. Nothing is sent
        // unless the status is INITIATED.
        CallStatus status = getCallStatus();
        if (status == CallStatus.INITIATED) {
            AckableFeature powerModeAckableFeature = new AckableFeature(currentBLEDevice,
                    MessageBuilder.buildPowerOff(), MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK, listener);
            powerModeAckableFeature.execute();
        }

        return status;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * uploadToDevice is set even when the argument is false, so the next updateAnimations always
     * uploads.
     */
    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
        uploadToDevice = true;
    }

    @Override
    public CallStatus startAnimation(final String animationId, final ActionListener listener) {
        Bugsnag.leaveBreadcrumb(TAG + " startAnimation " + animationId);
        CreatorProject project = currentBLEDevice.getLocalAnimationsUploaded().get(animationId);
        CallStatus status = null;

        if (project != null) {
            int triggerId = project.getTriggerIndex();

            status = getCallStatus();
            if (status == CallStatus.INITIATED) {
                currentBLEDevice.setCurrentlyPlaying(triggerId);
                AckableFeature startAnimationFeature = new AckableFeature(currentBLEDevice,
                        MessageBuilder.buildTriggerAnimation(triggerId, true), MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK, listener);
                startAnimationFeature.execute();
            }
        } else {
            listener.onDeviceError(DeviceError.DEVICE_REQUIRES_UPDATE);
            status = CallStatus.ERROR;
        }

        return status;
    }

    /**
     * Sends a trigger index directly, without a project lookup. The acknowledgement result and
     * device errors are ignored.
     */
    public CallStatus startAnimation(int triggerId) {
        CallStatus status = getCallStatus();
        if (status == CallStatus.INITIATED) {
            currentBLEDevice.setCurrentlyPlaying(triggerId);
            AckableFeature startAnimationFeature = new AckableFeature(currentBLEDevice,
                    MessageBuilder.buildTriggerAnimation(triggerId, true), MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK, new ActionListener() {
                @Override
                public void onDone() {

                }

                @Override
                public void onDeviceError(DeviceError error) {

                }
            });
            startAnimationFeature.execute();
        }

        return status;
    }

    /**
     * Stop live animation from playing
     */
    @Override
    public CallStatus stopAnimation(final ActionListener listener) {
        // The currently playing index becomes -1 at once. The stop message is trigger 0 with the
        // flag false.
        Bugsnag.leaveBreadcrumb(TAG + " stopAnimation");

        CallStatus status = getCallStatus();
        if (status == CallStatus.INITIATED) {
            currentBLEDevice.setCurrentlyPlaying(-1);
            AckableFeature stopAnimationFeature = new AckableFeature(currentBLEDevice,
                    MessageBuilder.buildTriggerAnimation(0, false), MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK, listener);
            stopAnimationFeature.execute();
        }

        return status;
    }

    @Override
    public CallStatus updateAnimations(final boolean fetchFromCloud, final DataUploadListener listener) {
        Bugsnag.leaveBreadcrumb(TAG + " updateAnimations from cloud " + fetchFromCloud);
        stopAnimation(new ActionListener() {
            @Override
            public void onDone() {

            }

            @Override
            public void onDeviceError(DeviceError error) {

            }
        });
        return getAllAnimations(fetchFromCloud, new AnimationsDownloadListener() {
            @Override
            public void onCompleted(final List<CreatorProject> animations) {
                Log.i(TAG, "Update keepall : Get all animations complete");
                if (uploadToDevice && fetchFromCloud) {
                    Log.i(TAG, "Need to upload animations to device");
                    // The device is marked as playing nothing while its animations are replaced.
                    currentBLEDevice.setCurrentlyPlaying(-1);

                    uploadAnimations(animations, new DataUploadListener() {
                        @Override
                        public void onCompleted() {
                            Log.i(TAG, "Completed upload of cloud animations");
                            saveAllLocalData();
                            uploadToDevice = false;
                            updateRequired = false;
                            listener.onCompleted();
                        }

                        @Override
                        public void onError(DataUploadError error) {
                            Log.i(TAG, "Error while uploading cloud animations to device");
                            // A failed cloud upload clears the flag, so a later call uploads only
                            // if a new comparison sets it again.
                            uploadToDevice = false;
                            listener.onError(error);
                        }

                        @Override
                        public void onProgress(double progress) {
                            Log.i(TAG, "Upload cloud animations in progress" + progress);
                            listener.onProgress(progress);
                        }
                    });
                } else if (uploadToDevice) {
                    Log.i(TAG, "Uploading local animations");
                    if (!animations.isEmpty()) {
                        createAnimationFile(animations);
                    }

                    // A null response selects the local fallback in handleFileUploadResponse: the
                    // saved hex binary, else the production file.
                    handleFileUploadResponse(null, new DataUploadListener() {

                        @Override
                        public void onCompleted() {
                            Log.i(TAG, "Completed upload of local animations");
                            saveAllLocalData();
                            uploadToDevice = false;
                            updateRequired = false;
                            listener.onCompleted();
                        }

                        @Override
                        public void onError(DataUploadError error) {
                            // The flag stays set here, so a later updateAnimations tries the local
                            // upload again.
                            Log.i(TAG, "Error while uploading local animations to device");
                            listener.onError(error);
                        }

                        @Override
                        public void onProgress(double progress) {
                            Log.i(TAG, "Upload local animations in progress" + progress);
                            listener.onProgress(progress);
                        }
                    });
                } else {
                    listener.onCompleted();
                }
            }

            @Override
            public void onError(String errorMessage) {
                listener.onError(DataUploadError.TransferError);
            }
        });
    }

    @Override
    public CallStatus uploadAnimations(final List<CreatorProject> animationLibraries, final DataUploadListener listener) {
        Bugsnag.leaveBreadcrumb(TAG + " uploadAnimations");
        CallStatus status = getCallStatus();
        if (status == CallStatus.INITIATED) {
            getFileToUpload(animationLibraries, new CloudRequestListener<String>() {
                @Override
                public void onResponse(String response) {
                    handleFileUploadResponse(response, listener);
                }

                @Override
                public void onError(CloudError error) {
                    listener.onError(DataUploadError.UnexpectedError);
                }
            });
        }

        return status;
    }

    @Override
    void onConnected(D device, DeviceId deviceId, boolean isReconnecting) {
        Bugsnag.leaveBreadcrumb(TAG + " onConnected");
        // Saved animations are restored and monitoring starts only on a first connection.
        // Reconnections and ping connections skip both, so monitoring is not started twice.
        if (!isReconnecting && !isModePing) {
            Bugsnag.leaveBreadcrumb("isConnected not reconnecting and not ping");
            restoreDeviceLocalData();

            monitoring = new SingleLightingDeviceMonitoring(currentBLEDevice, this, deviceMonitoringListener);
            monitoring.execute();
        }
    }
}
