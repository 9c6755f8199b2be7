package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.V3.AttachedIOManager;
import dk.alnolin.devicesdk.bluetooth.V3.AttachedIOModeInformation;
import dk.alnolin.devicesdk.bluetooth.V3.ModeInformation;
import dk.alnolin.devicesdk.bluetooth.V3.messages.ModeInformationValueFormatType;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.IOCallbackListener;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.input_output.V3.InputFormatCombined;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Represents a service on a PoweredUp device.
 * Specific services extend this class.
 */
@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public class LegoService implements IOCallbackListener {

    final LegoServiceCallbackHelper callbackHelper = new LegoServiceCallbackHelper();

    IO io;
    ConnectInfo connectInfo;
    private LegoDevice device;
    private InputFormat inputFormat;
    private InputFormatCombined inputFormatCombined;
    private byte[] valueData;
    private SparseArray<Value> values;
    private List<CombinedModeConfiguration> combinedModeConfigurations;
    private boolean enableCombinedModeMultiUpdate;

    @Nullable
    private final AttachedIOModeInformation modeInformation;

    /**
     * Constructor is protected allowing this class to be extended by specific sub-services
     * @param connectInfo the connectInfo object
     * @param io a reference to the IO object allowing this service to write to the relevant service on the PoweredUp device
     */
    protected LegoService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        this.io = io;
        // The listener is registered before the remaining fields are set, so a callback dispatched
        // during construction would see them unset.
        this.io.registerCallbackListener(this);
        this.connectInfo = connectInfo;
        this.values = new SparseArray<>();
        this.combinedModeConfigurations = new ArrayList<>();
        this.enableCombinedModeMultiUpdate = false;
        // This is looked up once. The modeInformationFor* methods use this result, while
        // getNumbersFromValueDataSet and valueObjectFromRawValueList query the manager again on
        // each call.
        this.modeInformation = AttachedIOManager.getInstance().modeInformationForConnectInfo(connectInfo);
        if (this.modeInformation == null) {
            LDSDKLogger.e(String.format(Locale.getDefault(),"Initialized service with no associated mode information! ConnectInfo: %s", connectInfo.toString()));
        }
    }

    /**
     * Creates a default service for the provided connectInfo and io
     * @param connectInfo the connectInfo on which to create the service
     * @param io the io object allowing the service to interact with the serial device
     * @return a newly created LegoService object
     */
    public @NonNull static LegoService createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new LegoService(connectInfo, io);
    }

    /**
     * Resets the callback helper of this service.
     */
    public void reset() {
        callbackHelper.reset();
    }

    /**
     * @param device the associated device
     */
    public void setDevice(LegoDevice device) {
        this.device = device;
    }

    /**
     * @return the associated device (Hub or Remote)
     */
    public LegoDevice getDevice() {
        return device;
    }

    /**
     * @return the associated IO object
     */
    public IO getIo() {
        return this.io;
    }

    /**
     * @return true if this a service based on an internal Id (50 or above)
     */
    public boolean isInternalService() {
        // Port IDs of 50 and above count as internal.
        return this.connectInfo.getPortID() >= FIRST_INTERNAL_PORT_ID;
    }

    /**
     * @return the connectInfo for this service
     */
    public ConnectInfo getConnectInfo() {
        return connectInfo;
    }

    /**
     * @return the name of this service. Overridden by specific service implementations
     */
    public String getServiceName() {
        return "Undefined";
    }

    /**
     * Default implementation is to return null. Specific service implementations may override this method.
     * @return the default ModeDataSetFormat for the specific service
     */
    public @Nullable InputFormat getDefaultInputFormat() {
        return null;
    }

    /**
     * @return the current input format for the service
     */
    public InputFormat getInputFormat() {
        return inputFormat;
    }

    /**
     * @return the current input format for a combined mode format
     */
    public InputFormatCombined getCombinedInputFormat() {
        return inputFormatCombined;
    }

    /**
     * @return the current combined mode configurations
     */
    List<CombinedModeConfiguration> getCombineModeConfigurations() {
        return combinedModeConfigurations;
    }

    /**
     * @return the Mode Information associated with this service, or null if none was found
     */
    public @Nullable AttachedIOModeInformation getModeInformation() {
        return modeInformation;
    }

    /**
     * Updates the inputFormat on this service
     * @param newFormat the new mode data set format
     */
    public void updateInputFormat(InputFormat newFormat) {
        // This only sends the request. The inputFormat field changes when the hub answers through
        // didReceiveInputFormat.
        io.writeInputFormat(newFormat, connectInfo.getPortID());
    }

    /**
     * If inputFormat is set, that mode is returned. If not,
     * the defaultInputFormat is returned mode. If none of those are set,
     * 0 is returned.
     * @return the mode of the current or default ModeDataSetFormat
     */
    public int getInputFormatMode() {
        int mode;
        // The current format takes priority over the default. Mode 0 is used when neither is set,
        // and the same fallback applies to updateCurrentInputFormatWithNewMode.
        if (getInputFormat() != null) {
            mode = getInputFormat().getMode();
        } else if (getDefaultInputFormat() != null) {
            mode = getDefaultInputFormat().getMode();
        } else {
            LDSDKLogger.d("No input format set, returning mode 0");
            mode = 0;
        }
        return mode;
    }

    /**
     * Updates the current or default InputFormat with the
     * provided mode.
     */
    public void updateCurrentInputFormatWithNewMode(int newMode) {
        if (getInputFormat() != null) {
            updateInputFormat(getInputFormat().inputFormatBySettingMode(newMode));
        } else if (getDefaultInputFormat() != null){
            updateInputFormat(getDefaultInputFormat().inputFormatBySettingMode(newMode));
        } else {
            LDSDKLogger.e("Tried to update input format with new mode, but no current inputFormat or defaultInputFormat is set");
        }
    }

    /**
     * Handles the response for a new input format being set
     * @param inputFormat the new input format set
     */
    public void handleUpdatedInputFormat(InputFormat inputFormat) {
        InputFormat oldFormat = this.inputFormat;
        this.inputFormat = inputFormat;
        callbackHelper.performDidUpdateInputFormatCallback(this, oldFormat, this.inputFormat);
    }

    /**
     * Handles the response for a new input format being set
     * @param inputFormatCombined the new input format set
     */
    private void handleUpdatedInputFormatCombined(InputFormatCombined inputFormatCombined) {
        InputFormatCombined oldFormat = this.inputFormatCombined;
        this.inputFormatCombined = inputFormatCombined;
        callbackHelper.performDidUpdateInputFormatCombinedCallback(this, oldFormat, this.inputFormatCombined);
    }

    /**
     * Sends a read request to the connected service.
     */
    public void sendReadValueRequest() {
        io.readValueForPortID(connectInfo.getPortID());
    }

    /**
     * Sends a reset request to the connected service.
     */
    public void sendResetStateRequest() {
       io.resetStateForPortID(connectInfo.getPortID());
    }

    /**
     * @return a copy of the value data for service
     */
    public @Nullable byte[] getValueData() {
        // The clone keeps callers from changing the stored buffer that didReceiveValueData
        // compares against.
        return valueData == null ? null : valueData.clone();
    }

    /**
     * Converts the data set for the current mode
     * into an array of found numbers.
     * @param dataSet the data set to parse
     * @return an array of the found numbers
     */
    public @NonNull List<Number> getNumbersFromValueDataSet(@Nullable byte[] dataSet) {
        List<Number> results;
        ModeInformation modeInformation = AttachedIOManager.getInstance().modeInformationForConnectInfo(connectInfo, getInputFormatMode());
        if (modeInformation != null && dataSet != null) {
            if (!verifyData(dataSet, modeInformation)) {
                results = Collections.emptyList();
            } else {
                results = new ArrayList<>(modeInformation.valueFormatDataSetCount);
                for (int i = 0; i < modeInformation.valueFormatDataSetCount; i++) {
                    // Slice i covers bytes [size*i, size*(i+1)). For example, with a size of 2 and
                    // a count of 3, the slices are 0-2, 2-4 and 4-6.
                    byte[] dataSetBytes = Arrays.copyOfRange(dataSet, modeInformation.dataSetSize() * i, modeInformation.dataSetSize() + modeInformation.dataSetSize() * i);

                    if (modeInformation.valueFormatDataSetType == ModeInformationValueFormatType.TYPE_FLOAT) {
                        results.add(getFloatFromData(dataSetBytes));
                    } else {
                        results.add(getIntegerFromData(dataSetBytes));
                    }
                }
            }
        } else {
            results = Collections.emptyList();
        }
        return results;
    }

    public Value valueForMode(int mode) {
        return values.get(mode);
    }

    private @NonNull List<Number> numbersFromValueDataSet(@Nullable byte[] valueData) {
        List<Number> results;
        if (valueData == null || valueData.length == 0) {
            results = Collections.emptyList();
        } else {
            ModeInformation modeInformation = AttachedIOManager.getInstance().modeInformationForConnectInfo(connectInfo, getInputFormatMode());
            if (modeInformation == null || !verifyData(valueData, modeInformation)) {
                results = Collections.emptyList();
            } else {
                results = new ArrayList<>(modeInformation.valueFormatDataSetCount);
                for (int i = 0; i < modeInformation.valueFormatDataSetCount; i++) {
                    byte[] dataSetBytes = Arrays.copyOfRange(valueData, modeInformation.dataSetSize() * i, modeInformation.dataSetSize() + modeInformation.dataSetSize() * i);
                    if (modeInformation.valueFormatDataSetType == ModeInformationValueFormatType.TYPE_FLOAT) {
                        results.add(getFloatFromData(dataSetBytes));
                    } else {
                        results.add(getIntegerFromData(dataSetBytes));
                    }
                }
            }
        }
        return results;
    }

    // Widths of 1, 2 and 4 bytes are read as signed little-endian values, so a single byte 0xFF
    // gives -1. Null, empty or any other width gives 0.
    private Integer getIntegerFromData(@Nullable byte[] data) {
        Integer result = 0;
        if(data != null && data.length != 0) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            if(data.length == 1) {
                result = (int)byteBuffer.get();
            } else if (data.length == 2) {
                result = (int)byteBuffer.getShort();
            } else if (data.length == 4) {
                result = byteBuffer.getInt();
            } else {
                LDSDKLogger.w(String.format(Locale.getDefault(),"Cannot parse service value as signed int, data with size %d too big", data.length));
            }
        }
        return result;
    }

    // Four little-endian bytes are read as an IEEE 754 float. Null data, or data longer than four
    // bytes, gives 0.
    private Float getFloatFromData(@Nullable byte[] data) {
        Float result = 0F;
        if (data != null && data.length <= 4) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            result = byteBuffer.getFloat();
        }
        return result;
    }

    // verifyData throws LDSDKError on a length mismatch. If data is non-empty but no mode
    // information exists, it returns false and nothing is stored or reported.
    public void handleUpdatedValueData(byte[] valueData) throws LDSDKError {
        ModeInformation modeInformation = modeInformationForCurrentMode();
        boolean dataDidVerify = verifyData(valueData, modeInformation);
        if (dataDidVerify) {
            // The old value is read before the put, so observers receive both values.
            Value oldValue = values.get(getInputFormatMode());
            // numbersFromValueDataSet looks up mode information for the current mode again, so the
            // Value is null when the manager has none.
            Value newValue = valueObjectFromRawValueList(numbersFromValueDataSet(valueData));
            this.valueData = valueData;
            values.put(getInputFormatMode(),newValue);
            notifyValueObservers(oldValue, newValue);
        }
    }

    private Value valueObjectFromRawValueList(List<Number> values) {
        Value value = null;

        ModeInformation modeInformation = AttachedIOManager.getInstance().modeInformationForConnectInfo(connectInfo, getInputFormatMode());

        if (modeInformation != null) {
            value = Value.valueFrom(values, modeInformation);
        } else {
            LDSDKLogger.e(String.format(Locale.getDefault(),"Could not find mode information for service: %s mode: %d",getServiceName(),getInputFormatMode()));
        }

        return value;
    }

    void notifyValueObservers(Value oldValue, Value newValue) {
        callbackHelper.performDidUpdateValueDataCallback(this, oldValue, newValue);
    }

    public void writeData(byte [] data) {
        io.writeData(data, connectInfo.getPortID());
    }

    public void writeDirectForMode(int mode, byte[] data, boolean requestFeedback, int commandId) {
        io.writeDirectForMode(mode, data, connectInfo.getPortID(), true, requestFeedback, commandId);
    }

    /**
     * @return The current data set Formats's ModeInformation, or null if the current data set Format or ModeInformation is not set
     */
    private @Nullable ModeInformation modeInformationForCurrentMode() {
        return modeInformation != null ? modeInformation.getModeInformation(getInputFormatMode()) : null;
    }

    /**
     * @param modeNum the mode number
     * @return The associated Mode Information, or null if the a Mode Information is not found
     */
    public @Nullable ModeInformation modeInformationForModeNo(int modeNum) {
        return modeInformation != null ? modeInformation.getModeInformation(modeNum) : null;
    }

    /**
     * @param name the name of the Mode to find information for
     * @return The associated Mode Information, or null if the a Mode Information is not found
     */
    public @Nullable ModeInformation modeInformationForModeName(String name) {
        return modeInformation != null ? modeInformation.getModeInformation(name) : null;
    }

    public void addCombinedModeNo(int modeNo, int delta, boolean includeInMultiUpdate) {
        if (combinedModeConfigurations.size() < MAXIMUM_MODE_DATA_SET_CONFIGURATIONS) {
            // Once any call requests multi update, the flag stays set until activateCombinedModes
            // runs.
            enableCombinedModeMultiUpdate |= includeInMultiUpdate;
            ModeInformation modeInfo = modeInformationForModeNo(modeNo);

            if (modeInfo != null) {
                for (int datasetIndex = 0; datasetIndex < modeInfo.valueFormatDataSetCount; datasetIndex++) {
                    CombinedModeConfiguration config = CombinedModeConfiguration.createConfiguration(modeNo, delta, datasetIndex);

                    if (!combinedModeConfigurations.contains(config)) {
                        if (includeInMultiUpdate) {
                            // The first data set of a mode that triggers the multi update is placed first in the list
                            combinedModeConfigurations.add(0, config);
                            // Only the first data set of this mode is moved to the front; its
                            // remaining data sets are appended. If several calls request multi
                            // update, the last one's first data set ends up at index 0.
                            includeInMultiUpdate = false;
                        } else {
                            combinedModeConfigurations.add(config);
                        }
                    } else {
                        LDSDKLogger.w("Mode/DataSet configuration already present. Overwritten. Consider performing reset if new setup should be initiated.");
                        // An equal entry is replaced at its existing index, so its place in the
                        // list is kept.
                        int replaceIndex = combinedModeConfigurations.indexOf(config);
                        combinedModeConfigurations.set(replaceIndex, config);
                    }
                }
            } else {
                LDSDKLogger.e(String.format(Locale.getDefault(), "No Mode Information found for service %s mode number %d", getServiceName(), modeNo));
            }
        } else {
            LDSDKLogger.e(String.format(Locale.getDefault(), "Maximum of %d Mode/DataSet combinations reached! No more configurations allowed. Perform reset to initiate new setup.", MAXIMUM_MODE_DATA_SET_CONFIGURATIONS));
        }
    }

    public void resetCombinedModeConfiguration() {
        // The local list is cleared together with the hub's setup. enableCombinedModeMultiUpdate
        // is left as it is.
        combinedModeConfigurations.clear();
        io.writeResetCombinedInputFormatSetup(connectInfo.getPortID());
    }

    /**
     * Activates the behavior with the defined behavior number
     * @param behaviorNumber the number of the behavior to invoke
     */
    public void activateBehavior(int behaviorNumber) {
        io.writeActivateBehaviorNo(verifyBehavior(behaviorNumber),connectInfo.getPortID(), true,false, 0);
    }

    /**
     * Deactivates the active behavior
     */
    public void deactivateActiveBehavior() {
        io.writeDeactivateActiveBehavior(connectInfo.getPortID(),true,false,0);
    }

    /**
     * Sequentially activates the previously configured combined modes. 
     */
    public void activateCombinedModes() {
        AttachedIOModeInformation attachedIOModeInformation = AttachedIOManager.getInstance().modeInformationForConnectInfo(connectInfo);

        if (attachedIOModeInformation != null) {
            List<List<Integer>> allowedCombinations = attachedIOModeInformation.getAllowedModeCombinations();

            // With no allowed combinations, nothing is written to the hub.
            if (allowedCombinations.size() > 0) {
                Set<Integer> modesInUse = new HashSet<>(combinedModeConfigurations.size());

                for (CombinedModeConfiguration config : combinedModeConfigurations) {
                    modesInUse.add(config.modeNo());
                }

                int serviceCombinationIndex = -1;
                int index = 0;
                // The first allowed combination that contains every configured mode wins. The
                // index also counts empty entries, so it stays the position in the hub's list.
                for (List<Integer> allowedModeMap : allowedCombinations) {
                    if (allowedModeMap.size() > 0) {
                        boolean validCombination = true;
                        for (Integer configuredModeNo : modesInUse) {
                            if (!allowedModeMap.contains(configuredModeNo)) {
                                validCombination = false;
                            }
                        }
                        if (validCombination) {
                            serviceCombinationIndex = index;
                            break;
                        }
                    }
                    index++;
                }

                if (serviceCombinationIndex != -1) {
                    ArrayList<Integer> modeDataSetCombinations = new ArrayList<>(combinedModeConfigurations.size());
                    SparseArray<CombinedModeConfiguration> modeConfigurations = new SparseArray<>();
                    boolean setupInitiated = false;
                    for (CombinedModeConfiguration config : combinedModeConfigurations) {
                        modeConfigurations.put(config.modeNo(),config);
                        // The mode number goes in the upper bits and the data set index in the low
                        // four bits. For example, mode 2 with data set 1 gives 0x21 = 33. This
                        // only works while dataSetIndex is below 16.
                        int modeAndDataSet = config.modeNo() << 4;
                        modeAndDataSet += config.dataSetIndex();

                        // The initiate command is written once, before any other setup command,
                        // and only if there is at least one configuration.
                        if (!setupInitiated) {
                            setupInitiated = true;
                            io.writeInitiateCombinedInputFormatSetup(connectInfo.getPortID());
                        }
                        modeDataSetCombinations.add(modeAndDataSet);
                    }
                    // For all modes in combination, set input format according to mode, delta and multi update
                    for (int i = 0; i < modeConfigurations.size(); i++) {
                        int modeNo = modeConfigurations.keyAt(i);
                        CombinedModeConfiguration config = modeConfigurations.valueAt(i);
                        InputFormat inputFormat = InputFormat.inputFormat(connectInfo.getPortID(),connectInfo.getType(), modeNo, config.deltaInterval(),true);
                        updateInputFormat(inputFormat);
                    }

                    if (modeDataSetCombinations.size() > 0) {
                        // Active combinations are the positions 0..n-1 in modeDataSetCombinations,
                        // so list order decides which data set sits at index 0.
                        List<Integer> activeCombinations = new ArrayList<>(modeDataSetCombinations.size());
                        for (int i=0;i<modeDataSetCombinations.size(); i++) {
                            activeCombinations.add(i);
                        }
                        // This is stored before the hub answers. An identical format echoed back
                        // by didReceiveInputFormatCombined therefore triggers no callback.
                        inputFormatCombined = InputFormatCombined.combinedInputFormat(connectInfo.getPortID(), serviceCombinationIndex, enableCombinedModeMultiUpdate, activeCombinations);
                        io.writeCombinedInputFormatSetupForCombinationIndex(serviceCombinationIndex, modeDataSetCombinations, connectInfo.getPortID());
                        io.writeFinalizeCombinedInputFormatSetupWithMultiUpdateEnabled(enableCombinedModeMultiUpdate,connectInfo.getPortID());
                        // The flag is reset so the next setup has multi update disabled unless
                        // addCombinedModeNo requests it again.
                        enableCombinedModeMultiUpdate = false; //Reset flag
                    } else {
                        LDSDKLogger.e(String.format(Locale.getDefault(), "No valid Mode/Dataset configurations for modes %s found for service %s", modesInUse, getServiceName()));
                    }
                } else {
                    LDSDKLogger.e(String.format(Locale.getDefault(), "No valid allowed combination of modes matches the configured one %s for the service %s. Allowed combinations are: %s", modesInUse, getServiceName(), allowedCombinations));
                }
            } else {
                LDSDKLogger.e(String.format(Locale.getDefault(), "Could not combine modes for service %s since no combinations could be found!", getServiceName()));
            }
        } else {
            LDSDKLogger.e(String.format(Locale.getDefault(), "Could not activate combined modes since attachedIOModeInformation was null for connectInfo: %s",connectInfo.toString()));
        }
    }

    // region IOCallbackListener interface

    @Override
    public void didReceiveInputFormat(IO ioObject, InputFormat inputFormat) {
        // The callback fires only when the received format differs from the stored one.
        if (this.inputFormat == null || !this.inputFormat.equals(inputFormat)) {
            handleUpdatedInputFormat(inputFormat);
        }
    }

    @Override
    public void didReceiveInputFormatCombined(IO ioObject, InputFormatCombined inputFormatCombined) {
        if (this.inputFormatCombined == null || !this.inputFormatCombined.equals(inputFormatCombined)) {
            handleUpdatedInputFormatCombined(inputFormatCombined);
        }
    }

    @Override
    public void didReceiveValueData(IO ioObject, byte[] valueData) {
        // Repeated identical packets are ignored. A first packet always differs from the initial
        // null, unless it is null itself.
        if (!Arrays.equals(this.valueData, valueData)) {
            handleUpdatedValueData(valueData);
        }
    }

    @Override
    public void didReceiveValueData(IO ioObject, @NonNull byte[] valueData, @NonNull List<Integer> modeConfigurationIndices) {
        // Combined data is dropped when nothing has been configured, since indices could not be
        // mapped.
        if (combinedModeConfigurations.size() == 0) {
            LDSDKLogger.w("Received Combined Mode related value data with no Combined Mode Configurations available!");
        } else {
            int dataIndex = 0;
            SparseArray<Value> oldValues = new SparseArray<>();
            int modesNeedingReallocation = 0;
            for (int modeConfigIndex : modeConfigurationIndices) {
                // Indices beyond the configured list are logged and skipped.
                if (modeConfigIndex >= combinedModeConfigurations.size()) {
                    LDSDKLogger.e(String.format(Locale.getDefault(),"Hub returned combined value with incompatible mode/dataset configuration. Trying to index %d from %d configured mode/datasets", modeConfigIndex, combinedModeConfigurations.size()));
                } else {
                    CombinedModeConfiguration modeConfig = combinedModeConfigurations.get(modeConfigIndex);
                    int modeNo = modeConfig.modeNo();
                    ModeInformation modeInfo = modeInformationForModeNo(modeNo);
                    if (modeInfo != null) {
                        // Data sets are packed back to back in the order of
                        // modeConfigurationIndices, so dataIndex advances by each mode's data set
                        // size. Arrays.copyOfRange pads with zero bytes if the packet is shorter
                        // than expected.
                        byte[] dataSet = Arrays.copyOfRange(valueData, dataIndex, dataIndex + modeInfo.dataSetSize());
                        dataIndex += modeInfo.dataSetSize();
                        Value value = values.get(modeNo);
                        // A mode's Value is copied only the first time that mode appears in this
                        // packet, which the bit for the mode number in modesNeedingReallocation
                        // records. Later data sets of the same mode in the same packet write into
                        // that copy, and the untouched original is kept in oldValues so observers
                        // get both the previous and the new state.
                        if (value == null || ((1<<modeNo) & modesNeedingReallocation) == 0) {
                            modesNeedingReallocation |= 1<<modeNo;
                            if (value != null) {
                                oldValues.put(modeNo,value);
                                value = new Value(value);
                            } else {
                                value = new Value(null, modeInfo);
                            }
                            values.put(modeNo,value);
                        }
                        Number number;
                        if (modeInfo.valueFormatDataSetType == ModeInformationValueFormatType.TYPE_FLOAT) {
                            number = getFloatFromData(dataSet);
                        } else {
                            number = getIntegerFromData(dataSet);
                        }
                        value.SetSingleRawValue(modeConfig.dataSetIndex(), number);
                    } else {
                        LDSDKLogger.e(String.format(Locale.getDefault(),"Could not find Mode Information for received combined value associated with Mode: %d for PortID: %d", modeNo, connectInfo.getPortID()));
                    }
                }
            }
            // Every mode held in values is reported, not only those present in this packet. Modes
            // not touched here, and modes seen for the first time, get a null old value.
            for (int i=0;i<values.size(); i++) {
                int mode = values.keyAt(i);
                notifyValueObservers(oldValues.get(mode),values.get(mode));
            }
        }
    }

    @Override
    public ConnectInfo didRequestConnectInfo(IO ioObject) {
        return connectInfo;
    }

    @Override
    public void didReachBufferFullAndDiscardedCommand(IO ioObject, int commandId, int portId) {
        // The IO object reports events for all ports, so only events for this service's port are
        // forwarded.
        if (connectInfo.getPortID() == portId) {
            callbackHelper.performDidReachBufferFullAndDiscardedCommand(this, commandId);
        }
    }

    @Override
    public void didBecomeReadyForNewCommand(IO ioObject, int portId) {
        if (connectInfo.getPortID() == portId) {
            callbackHelper.performDidBecomeReadyForNewCommand(this);
        }
    }

    @Override
    public void didCompleteCommand(IO ioObject, int commandId, int portId, boolean completed) {
        if (connectInfo.getPortID() == portId) {
            callbackHelper.performDidCompleteCommand(this, commandId, completed);
        }
    }

    //endregion

    /**
     * Internal method used to verify the value data for the current mode format set for this service.
     * @param data the data received in the service update
     * @param modeInformation the associated ModeInformation objects of the currently set ModeDataSetFormat
     * @return true if the data is empty or verifies, false if no ModeInformation is available
     * @throws LDSDKError if the data length does not match the expected length
     */
    private boolean verifyData(@Nullable byte [] data, @Nullable ModeInformation modeInformation) throws LDSDKError{
        // Null or empty data counts as verified. Non-empty data without mode information returns
        // false. Otherwise the length must equal dataSetLength, or an error is thrown.
        boolean result = false;
        if (data == null || data.length == 0) {
            result = true;
        } else if (modeInformation != null) {
            boolean didVerify = data.length == modeInformation.dataSetLength();
            if (!didVerify) {
                String msg = String.format(Locale.getDefault(),"Value for service %s in mode %s is expected to have %d data sets each with size %d bytes totalling a length of %d, but did receive package with length %d", getServiceName(), modeInformation.name, modeInformation.valueFormatDataSetCount, modeInformation.dataSetSize(), modeInformation.dataSetLength(), data.length);
                throw LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, msg);
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Class internal method allowing for verification of commandIDs.
     * @param commandId the command id to verify
     * @return the commandId if the value is less than 128. If larger, 127 is returned.
     */
    @SuppressWarnings("ConstantConditions")
    int verifyCommandID(int commandId) {
        // Values above 127 are capped at 127. Smaller values, including negatives, are returned
        // unchanged.
        if (commandId > MAX_COMMAND_ID) {
            LDSDKLogger.w(String.format(Locale.getDefault(), "Specified CommandID too large. Maximum allowed value is %d. This value is used instead", MAX_COMMAND_ID));
            commandId = MAX_COMMAND_ID; //127
        }
        return commandId;
    }

    /**
     * Class internal method allowing for verification of a specified behavior. Restricts the valid range
     * of a behavior set to 9.
     * @param behavior the specified behavior to verify
     * @return the behavior if equals to or less than 9, else 9 is returned.
     */
    @SuppressWarnings("ConstantConditions")
    int verifyBehavior(int behavior) {
        // Values above 9 are capped at 9. Smaller values, including negatives, are returned
        // unchanged.
        if (behavior > MAX_BEHAVIOR_NUMBER) {
            LDSDKLogger.w(String.format(Locale.getDefault(),"Specified behaviorNumber too large. Maximum allowed value is %d. This value is used instead",MAX_BEHAVIOR_NUMBER));
            behavior = MAX_BEHAVIOR_NUMBER;
        }
        return behavior;
    }

    /**
     * Class internal method clamping a value to min..max; a value outside is replaced by the
     * nearest limit, with a warning.
     */
    int verifyRange(String name, int value, int min, int max) {
        if (value < min || value > max) {
            int limit = value < min ? min : max;
            LDSDKLogger.w(String.format(Locale.getDefault(), "Specified %s %d out of range %d to %d. %d is used instead", name, value, min, max, limit));
            value = limit;
        }
        return value;
    }

    //region subscriber methods
    
    /**
     * Adds a callback listener to the provided class
     * @param listener the listener object
     */
    public void registerCallbackListener(ServiceCallbackListener listener) {
        callbackHelper.registerCallbackListener(listener);
    }

    /**
     * Removes a callback listener from the provided class
     * @param listener the listener object
     */
    public void unregisterCallbackListener(ServiceCallbackListener listener) {
        callbackHelper.unregisterCallbackListener(listener);
    }
    //endregion

    //region equals and hashcode

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LegoService that = (LegoService) o;

        // Services are equal when their connectInfo is equal, regardless of device or state.
        // hashCode follows the same rule.
        return connectInfo != null ? connectInfo.equals(that.connectInfo) : that.connectInfo == null;

    }

    @Override
    public int hashCode() {
        return connectInfo != null ? connectInfo.hashCode() : 0;
    }

    //endregion

    private static final int MAX_COMMAND_ID = 0x7f;
    private static final int MAX_BEHAVIOR_NUMBER = 9;
    private static final int FIRST_INTERNAL_PORT_ID = 50;
    private static final int MAXIMUM_MODE_DATA_SET_CONFIGURATIONS = 16;
    static final int INT8_MAX = Byte.MAX_VALUE;
    static final int INT16_MAX = Short.MAX_VALUE;
}
