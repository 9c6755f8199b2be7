/*
 * Keeps the mode information collected from a hub for each attached device identity, and serves
 * fixed built-in records for legacy connections. A single lazily created instance holds an
 * in-memory map keyed by type plus firmware and hardware revision. The expected order is
 * prepareModeInformationForConnectInfo first, which loads a matching entry from the on-disk cache
 * or inserts an empty one. The update methods then fill that entry and mark the cache dirty. When
 * an update makes an entry complete, registered listeners are told through the callback helper,
 * and saveCacheToDisk later writes each entry as a two-element JSON array in its own file.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import dk.alnolin.devicesdk.bluetooth.V3.messages.ModeInformationValueFormatType;
import dk.alnolin.devicesdk.bluetooth.V3.messages.PortModeInformationType;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.MotionSensor;
import dk.alnolin.devicesdk.services.RGBLight;
import dk.alnolin.devicesdk.services.TiltSensor;
import dk.alnolin.devicesdk.utils.FileManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class for holding up necessary Mode Information on the various attached I/O on the LEGO Wireless Protocol 3.0 hubs.
 */

public class AttachedIOManager {
    // region Inner classes
    private static class Holder {
        /**
         * Initialization-on-demand holder: the JVM creates the instance, and with it the legacy
         * records, on the first getInstance call, and class initialization guarantees this happens
         * once even under concurrent first calls.
         */
        static final AttachedIOManager INSTANCE = new AttachedIOManager();
    }
    // endregion


    // region Constants
    private static final String CACHED_MODE_INFO_SUB_DIR = "ModeInfo";
    // endregion


    // region Private Members
    @NonNull private final Map<AttachedIOIdentificationKey, AttachedIOModeInformation> attachedIOModeInformationMap;
    /**
     * Legacy records live outside the map, are filled once by initializeLegacyModeInformation and
     * are never persisted; there is one per legacy device kind, and motor and DT motor share the
     * motor record.
     */
    private final AttachedIOModeInformation legacyMotorAttachedIOModeInformation = new AttachedIOModeInformation();
    private final AttachedIOModeInformation legacyTiltSensorAttachedIOModeInformation = new AttachedIOModeInformation();
    private final AttachedIOModeInformation legacyMotionSensorAttachedIOModeInformation = new AttachedIOModeInformation();
    private final AttachedIOModeInformation legacyRGBLightAttachedIOModeInformation = new AttachedIOModeInformation();
    private final AttachedIOModeInformation legacyPiezoAttachedIOModeInformation = new AttachedIOModeInformation();
    private final AttachedIOModeInformation legacyCurrentAttachedIOModeInformation = new AttachedIOModeInformation();
    private final AttachedIOModeInformation legacyVoltageAttachedIOModeInformation = new AttachedIOModeInformation();

    /**
     * Set by every update method and by clearCache when the memory map is kept; saveCacheToDisk
     * does nothing while it is false and resets it after a pass.
     */
    private boolean cacheIsDirty;
    private final AttachedIOManagerCallbackHelper callbackHelper = new AttachedIOManagerCallbackHelper();
    // endregion


    // region Constructors
    private AttachedIOManager() {
        attachedIOModeInformationMap = new HashMap<>();
        // The fixed legacy records are filled during construction, so they are ready before any
        // caller can obtain the instance.
        initializeLegacyModeInformation();
    }
    // endregion


    // region Singleton
    @NonNull
    public static AttachedIOManager getInstance() {
        return Holder.INSTANCE;
    }
    // endregion


    // region Internal mode information collection
    boolean modeInformationKnownForConnectInfo(@NonNull ConnectInfo connectInfo) {
        AttachedIOIdentificationKey key = getKeyFromConnectInfo(connectInfo);
        // Looks only at the memory map, unlike prepareModeInformationForConnectInfo, so an entry
        // saved on disk but not yet loaded reports false.
        return attachedIOModeInformationMap.get(key) != null;
    }

    /**
     * Prepares a suited storage location for Attached I/O Mode and Port information.
     *
     * @param connectInfo {@link ConnectInfo} holding up necessary information about the attached I/O.
     */
    public void prepareModeInformationForConnectInfo(@NonNull ConnectInfo connectInfo) {
        AttachedIOIdentificationKey key = getKeyFromConnectInfo(connectInfo);

        // A disk hit loads the entry into the map as a side effect of this check, so an empty
        // record is inserted only when both memory and disk miss.
        if (!checkForKnownModeInformation(key)) {
            // We haven't seen this key before, so insert one in the local cache.
            attachedIOModeInformationMap.put(key, new AttachedIOModeInformation());
        }
    }

    /**
     * Updates the {@link AttachedIOModeInformation} data matching the given connectInfo argument.
     *
     * @param connectInfo    {@link ConnectInfo} instance holding up connection related information
     *                       about the attached I/O in question.
     * @param mode           The mode delivery target argument.
     * @param modeInformation The data that will get delevered to the {@link AttachedIOModeInformation}
     *                       instance for sorting out to the correct {@link ModeInformation} data object.
     * @param updateType     The modeInformationType that needs to be updated with the given modeInformation.
     */
    public void updateModeInformationForConnectInfo(@NonNull final ConnectInfo connectInfo, int mode,
                                                    @NonNull final ModeInformation modeInformation,
                                                    @NonNull final PortModeInformationType updateType) {
        // The flag is raised before the lookup, even when the entry is already complete and
        // nothing changes.
        cacheIsDirty = true;
        AttachedIOIdentificationKey key = getKeyFromConnectInfo(connectInfo);
        // The entry must already exist, which prepareModeInformationForConnectInfo ensures for the
        // same ConnectInfo; for an unprepared key, get returns null and the next line throws a
        // NullPointerException.
        AttachedIOModeInformation attachedIOModeInformation = attachedIOModeInformationMap.get(key);
        // Once an entry is complete, further updates are ignored, so late or repeated replies do
        // not alter a finished record.
        if (!attachedIOModeInformation.modeInformationCompleted()) {
            // The Mode Information in question is not complete.
            attachedIOModeInformation.updateModeInformation(mode, modeInformation, updateType);

            // Checked again after the update so that listeners hear about the entry only on the
            // call that moves it from incomplete to complete.
            if (attachedIOModeInformation.modeInformationCompleted()) {
                callbackHelper.performDidFindModeInformation(key);
            }
        }
    }

    /*package*/ void updateModeInformationForConnectInfo(@NonNull ConnectInfo connectInfo,
                                                         int modeCount,
                                                         List<Integer> inputModes,
                                                         List<Integer> outputModes) {
        // This overload records the mode count and the input and output mode lists; like the other
        // overload it needs a prepared entry, but it has no completion guard and sends no
        // callback.
        cacheIsDirty = true;
        AttachedIOIdentificationKey key = getKeyFromConnectInfo(connectInfo);
        AttachedIOModeInformation attachedIOModeInformation = attachedIOModeInformationMap.get(key);

        attachedIOModeInformation.updateModeInformationWithModeCount(modeCount);
        attachedIOModeInformation.updateModeInformationInputOutputModes(inputModes, outputModes);
    }

    /**
     * Replaces the allowed mode combinations of a prepared entry; it ignores whether the entry is
     * complete and triggers no callback.
     */
    public void updateAllowedCombination(List<List<Integer>> allowedModeCombinations, @NonNull ConnectInfo connectInfo) {
        cacheIsDirty = true;
        AttachedIOIdentificationKey key = getKeyFromConnectInfo(connectInfo);
        AttachedIOModeInformation attachedIOModeInformation = attachedIOModeInformationMap.get(key);
        attachedIOModeInformation.setAllowedModeCombinations(allowedModeCombinations);
    }
    // endregion


    // region Public interface
    @Nullable
    public AttachedIOModeInformation modeInformationForConnectInfo(@NonNull ConnectInfo connectInfo) {
        // Legacy connections never touch the map or the key; every legacy device of a given type
        // gets the same shared record, and types without a legacy record get null.
        return connectInfo.isLegacyConnection() ?
                legacyModeInformationFromIOType(connectInfo.getType()) :
                attachedIOModeInformationMap.get(getKeyFromConnectInfo(connectInfo));
    }

    @Nullable
    public ModeInformation modeInformationForConnectInfo(@NonNull ConnectInfo connectInfo, int mode) {
        AttachedIOModeInformation attachedIOModeInformation = modeInformationForConnectInfo(connectInfo);
        // Null when there is no record for the device, for example an unprepared key or a legacy
        // type outside the switch below.
        return attachedIOModeInformation != null ? attachedIOModeInformation.getModeInformation(mode) : null;
    }

    @Nullable
    private AttachedIOModeInformation legacyModeInformationFromIOType(@NonNull ConnectInfo.IOType type) {
        AttachedIOModeInformation modeInformation;
        // IO_TYPE_MOTOR and IO_TYPE_DT_MOTOR fall through to the same motor record; any type not
        // listed yields null.
        switch (type) {
            case IO_TYPE_VOLTAGE:
                modeInformation = legacyVoltageAttachedIOModeInformation;
                break;
            case IO_TYPE_CURRENT:
                modeInformation = legacyCurrentAttachedIOModeInformation;
                break;
            case IO_TYPE_RGB_LIGHT:
                modeInformation = legacyRGBLightAttachedIOModeInformation;
                break;
            case IO_TYPE_TILT_SENSOR:
                modeInformation = legacyTiltSensorAttachedIOModeInformation;
                break;
            case IO_TYPE_MOTION_SENSOR:
                modeInformation = legacyMotionSensorAttachedIOModeInformation;
                break;
            case IO_TYPE_MOTOR:
            case IO_TYPE_DT_MOTOR:
                modeInformation = legacyMotorAttachedIOModeInformation;
                break;
            case IO_TYPE_PIEZO_TONE_PLAYER:
                modeInformation = legacyPiezoAttachedIOModeInformation;
                break;
            default:
                modeInformation = null;
                break;
        }
        return modeInformation;
    }
    // endregion


    // region Persistence
    /**
     * Clears the cached stored Mode Information on the hard drive.
     *
     * @param clearMemoryCache Should that memo cache also be cleaned out?
     */
    public void clearCache(boolean clearMemoryCache) {
        // A failed delete is only logged; the memory handling below still runs.
        if (!FileManager.getInstance().delete(CACHED_MODE_INFO_SUB_DIR)) {
            LDSDKLogger.e("Failed deleting folder" + CACHED_MODE_INFO_SUB_DIR);
        }

        // When memory is cleared, the map is emptied and nothing remains to write; otherwise the
        // entries stay while their files are gone, so the cache is marked dirty and the next
        // saveCacheToDisk rewrites every entry.
        if (clearMemoryCache) {
            attachedIOModeInformationMap.clear();
        }
        else {
            cacheIsDirty = true;
        }
    }

    /**
     * Persists the collected {@link #attachedIOModeInformationMap} data to the file cache.
     */
    public void saveCacheToDisk() {
        if (cacheIsDirty) {
            for (Map.Entry<AttachedIOIdentificationKey, AttachedIOModeInformation> pair : attachedIOModeInformationMap.entrySet()) {
                // File names come from getIdentifier, the type value, firmware revision and
                // hardware revision joined by hyphens (a type value of 34 gives a name starting
                // "34-"); an entry whose file already exists is skipped.
                if (!FileManager.getInstance().fileExists(CACHED_MODE_INFO_SUB_DIR, pair.getKey().getIdentifier())) {
                    // Keys need only the key adapter, which maps them to three strings, while mode
                    // information needs its own two adapters; both Moshi instances are rebuilt for
                    // every entry that gets written.
                    Moshi moshiKey = new Moshi.Builder()
                                             .add(new AttachedIOIdentificationKeyAdapter())
                                             .build();
                    JsonAdapter<AttachedIOIdentificationKey> jsonKeyAdapter = moshiKey.adapter(AttachedIOIdentificationKey.class);

                    Moshi moshiAttachedIOMOdeInformation = new Moshi.Builder()
                                                                   .add(new AttachedIOModeInformationAdapter())
                                                                   .add(new ModeInformationAdapter())
                                                                   .build();
                    JsonAdapter<AttachedIOModeInformation> jsonAttachedIOModeInformationAdapter = moshiAttachedIOMOdeInformation.adapter(AttachedIOModeInformation.class);

                    try {
                        // Each adapter's JSON text is parsed into a JSONObject so both can sit in
                        // one JSONArray, giving a file of the form [key, mode information];
                        // checkForKnownModeInformation reads the two back at indices 0 and 1.
                        JSONObject jsonKey = new JSONObject(jsonKeyAdapter.toJson(pair.getKey()));
                        JSONObject jsonValue = new JSONObject(jsonAttachedIOModeInformationAdapter.toJson(pair.getValue()));

                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(jsonKey);
                        jsonArray.put(jsonValue);

                        FileManager.getInstance().writeFile(CACHED_MODE_INFO_SUB_DIR, pair.getKey().getIdentifier(),
                                                            jsonArray.toString());
                    }
                    catch (JSONException | IOException e) {
                        // A failure affects only this entry; the loop goes on with the rest.
                        LDSDKLogger.e("Failed to save collected mode information to cache!", e);
                    }
                }
            }

            // Reset after a full pass, so a second call with no new updates in between writes
            // nothing.
            cacheIsDirty = false;
        }
    }

    /**
     * Checks the local cache and the persisted cache for Mode Information data belonging to the
     * provided {@link AttachedIOIdentificationKey} instance.
     *
     * @param key The {@link AttachedIOIdentificationKey} instance to find known mode information for.
     * @return True if mode information exist in the {@link #attachedIOModeInformationMap} instance.
     */
    private boolean checkForKnownModeInformation(@NonNull AttachedIOIdentificationKey key) {
        boolean success = false;

        // Check in the locally cached hash map.
        if (attachedIOModeInformationMap.containsKey(key)) {
            success = true;
        }
        else {
            // None known in local cache, so search in persisted cache.
            try {
                // Uses the same identifier that saveCacheToDisk uses as the file name, so a device
                // with the same type and revisions finds the entry written earlier.
                String json = FileManager.getInstance().readFile(CACHED_MODE_INFO_SUB_DIR, key.getIdentifier());
                // An empty read is treated as nothing persisted and leaves success false, so the
                // caller inserts a fresh record.
                if(!json.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(json);

                    // One Moshi with all three adapters decodes both elements of the stored array.
                    Moshi moshi = new Moshi.Builder()
                                          .add(new AttachedIOIdentificationKeyAdapter())
                                          .add(new AttachedIOModeInformationAdapter())
                                          .add(new ModeInformationAdapter())
                                          .build();

                    JsonAdapter<AttachedIOIdentificationKey> jsonKeyAdapter = moshi.adapter(AttachedIOIdentificationKey.class);
                    // Element 0 holds the key in the form written by
                    // AttachedIOIdentificationKeyAdapter.toJson.
                    AttachedIOIdentificationKey attachedIOIdentificationKey = jsonKeyAdapter.fromJson(jsonArray.getJSONObject(0).toString());

                    JsonAdapter<AttachedIOModeInformation> jsonAttachedIOModeInformationAdapter = moshi.adapter(AttachedIOModeInformation.class);
                    AttachedIOModeInformation attachedIOModeInformation = jsonAttachedIOModeInformationAdapter.fromJson(jsonArray.getJSONObject(1).toString());

                    // %X prints the type value in upper-case hex, so a type value of 37 logs as
                    // 0x25.
                    LDSDKLogger.i(String.format("Fetched mode information for I/O Type: 0x%X from persisted cache", key.typeID().getValue()));
                    // Stored under the key decoded from the file, not the lookup key; the two
                    // match when the file content agrees with the identifier in its name.
                    attachedIOModeInformationMap.put(attachedIOIdentificationKey, attachedIOModeInformation);
                    success = true;
                }
            }
            catch (JSONException | IOException e) {
                // A read or parse failure is logged and reported as unknown, so the caller falls
                // back to an empty record.
                LDSDKLogger.e("Failed to read mode information from cache!", e);
            }
        }

        return success;
    }
    // endregion


    // region Callback Registration
    public void registerCallbackListener(AttachedIOManagerCallbackListener listener) {
        // Registration goes to the helper; a listener is told about each newly completed entry
        // until it is unregistered.
        callbackHelper.registerCallbackListener(listener);
    }

    public void unregisterCallbackListener(AttachedIOManagerCallbackListener listener) {
        callbackHelper.unregisterCallbackListener(listener);
    }
    // endregion


    // region Private utility methods
    private AttachedIOIdentificationKey getKeyFromConnectInfo(@NonNull ConnectInfo connectInfo) {
        // A new key object is built on every call; map lookups still work because AutoValue keys
        // compare by type and both revisions, not by identity.
        return AttachedIOIdentificationKey.createKey(connectInfo);
    }

    /**
     * Each legacy record first gets its mode count, then one ModeInformation per mode, stored
     * under a mode number that equals the record's second constructor argument.
     */
    private void initializeLegacyModeInformation() {
        legacyMotorAttachedIOModeInformation.updateModeInformationWithModeCount(1);
        ModeInformation legacyMotorModeValue = new ModeInformation("MOTOR-PWR", 0, -100f, 100f, -100f, 100f, -100f, 100f,
                "", 0, 0, 1,
                ModeInformationValueFormatType.TYPE_8BIT, 3, 0);
        // Motor and piezo records each hold a single mode 0.
        legacyMotorAttachedIOModeInformation.updateModeInformation(0, legacyMotorModeValue);

        legacyPiezoAttachedIOModeInformation.updateModeInformationWithModeCount(1);
        ModeInformation legacyPiezoModeValue = new ModeInformation("SOUND OUTPUT", 0, 10f, 15000f, 0f, 100f, 10f, 15000f,
                "", 0, 0, 1,
                ModeInformationValueFormatType.TYPE_16BIT, 5, 0);
        legacyPiezoAttachedIOModeInformation.updateModeInformation(0, legacyPiezoModeValue);

        legacyTiltSensorAttachedIOModeInformation.updateModeInformationWithModeCount(3);
        // Tilt modes are stored under the TiltSensorMode values, so lookups for a legacy tilt
        // sensor must use those same values as mode numbers.
        ModeInformation legacyTiltSensorModeInformationModeAngle = new ModeInformation("LPF2-ANGLE", TiltSensor.TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue(),
                -90f, 90f, -100f, 100f, -90f, 90f,
                "DEG", 16, 0, 2,
                ModeInformationValueFormatType.TYPE_8BIT, 3, 0);
        ModeInformation legacyTiltSensorModeInformationModeTilt = new ModeInformation("LPF2-TILT", TiltSensor.TiltSensorMode.TILT_SENSOR_MODE_TILT.getValue(),
                0f, 10f, 0f, 100f, 0f, 10f,
                "DIR", 4, 0, 1,
                ModeInformationValueFormatType.TYPE_8BIT, 2, 0);
        ModeInformation legacyTiltSensorModeInformationModeCrash = new ModeInformation("LPF2-CRASH", TiltSensor.TiltSensorMode.TILT_SENSOR_MODE_CRASH.getValue(),
                0f, 100f, 0f, 100f, 0f, 100f,
                "CNT", 16, 0, 3,
                ModeInformationValueFormatType.TYPE_8BIT, 3, 0);
        legacyTiltSensorAttachedIOModeInformation.updateModeInformation(TiltSensor.TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue(), legacyTiltSensorModeInformationModeAngle);
        legacyTiltSensorAttachedIOModeInformation.updateModeInformation(TiltSensor.TiltSensorMode.TILT_SENSOR_MODE_TILT.getValue(), legacyTiltSensorModeInformationModeTilt);
        legacyTiltSensorAttachedIOModeInformation.updateModeInformation(TiltSensor.TiltSensorMode.TILT_SENSOR_MODE_CRASH.getValue(), legacyTiltSensorModeInformationModeCrash);

        legacyMotionSensorAttachedIOModeInformation.updateModeInformationWithModeCount(2);
        // The motion sensor modes are likewise keyed by MotionSensorMode values.
        ModeInformation legacyMotionSensorAttachedIOModeInformationModeDetect = new ModeInformation("LPF2-DETECT", MotionSensor.MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(),
                0f, 10f, 0f, 100f, 0f, 10f,
                "", 16, 0, 1,
                ModeInformationValueFormatType.TYPE_8BIT, 3, 0);
        ModeInformation legacyMotionSensorAttachedIOModeInformationModeCount = new ModeInformation("LPF2-COUNT", MotionSensor.MotionSensorMode.MOTION_SENSOR_MODE_COUNT.getValue(),
                0f, 100f, 0f, 100f, 0f, 10f,
                "CNT", 16, 0, 1,
                ModeInformationValueFormatType.TYPE_32BIT, 4, 0);
        legacyMotionSensorAttachedIOModeInformation.updateModeInformation(MotionSensor.MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), legacyMotionSensorAttachedIOModeInformationModeDetect);
        legacyMotionSensorAttachedIOModeInformation.updateModeInformation(MotionSensor.MotionSensorMode.MOTION_SENSOR_MODE_COUNT.getValue(), legacyMotionSensorAttachedIOModeInformationModeCount);

        legacyRGBLightAttachedIOModeInformation.updateModeInformationWithModeCount(2);
        // The RGB light modes are keyed by RGBLightMode values, discrete and absolute.
        ModeInformation legacyRGBLightModeRGB = new ModeInformation("RGB-COLOR", RGBLight.RGBLightMode.RGB_LIGHT_MODE_DISCRETE.getValue(),
                0f, 10f, 0f, 100f, 0f, 10f,
                "", 16, 0, 1,
                ModeInformationValueFormatType.TYPE_8BIT, 1, 0);
        ModeInformation legacyRGBLightModeRGBValue = new ModeInformation("RGB-VALUE", RGBLight.RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE.getValue(),
                0f, 255f, 0f, 100f, 0f, 255f,
                "", 16, 0, 3,
                ModeInformationValueFormatType.TYPE_16BIT, 3, 0);
        legacyRGBLightAttachedIOModeInformation.updateModeInformation(RGBLight.RGBLightMode.RGB_LIGHT_MODE_DISCRETE.getValue(), legacyRGBLightModeRGB);
        legacyRGBLightAttachedIOModeInformation.updateModeInformation(RGBLight.RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE.getValue(), legacyRGBLightModeRGBValue);

        legacyCurrentAttachedIOModeInformation.updateModeInformationWithModeCount(1);
        // Current and voltage records each hold a single mode 0 built with the same argument
        // layout.
        ModeInformation legacyCurrentModeValue = new ModeInformation("AVERAGE", 0, 0f, 3143f, 0f, 100f, 0f, 2445f,
                "mA", 4096, 0,1,
                ModeInformationValueFormatType.TYPE_16BIT, 4, 0);
        legacyCurrentAttachedIOModeInformation.updateModeInformation(0, legacyCurrentModeValue);

        legacyVoltageAttachedIOModeInformation.updateModeInformationWithModeCount(1);
        ModeInformation legacyVoltageModeValue = new ModeInformation("AVERAGE", 0, 0f, 3008f, 0f, 100f, 0f, 4200f,
                "mV", 4096, 0,1,
                ModeInformationValueFormatType.TYPE_16BIT, 4, 0);
        legacyVoltageAttachedIOModeInformation.updateModeInformation(0, legacyVoltageModeValue);
    }
    // endregion
}
