/*
 * Reads a vision sensor through the input format inherited from LegoService, whose current mode
 * decides which reading is valid. Each getter compares that mode with the one it needs and returns
 * a fallback on a mismatch. Otherwise it reads the raw number of the Value stored for that mode.
 * Writes go the other way, sending a color index to the device together with the COLOR_INDEX_OUT
 * mode number. When a new Value arrives, generic observers are notified first and then one
 * mode-specific callback fires. The nested enums translate between mode or color numbers and named
 * constants.
 */
package dk.alnolin.devicesdk.services;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.List;
import java.util.Locale;

public class VisionSensor extends LegoService {

    private static final String SERVICE_VISION_SENSOR_NAME = "Vision Sensor";

    private VisionSensor(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        super(connectInfo, io);
    }

    @NonNull
    public static VisionSensor createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new VisionSensor(connectInfo, io);
    }

    @NonNull
    @Override
    public String getServiceName() {
        return SERVICE_VISION_SENSOR_NAME;
    }

    @NonNull
    @Override
    public InputFormat getDefaultInputFormat() {
        // Starts in COLOR mode, so getMeasuredColor works without a prior call to
        // setVisionSensorMode.
        return InputFormat.inputFormat(getConnectInfo().getPortID(), getConnectInfo().getType(), VisionSensor.VisionSensorMode.COLOR.getValue(), 1, true);
    }

    public void setVisionSensorMode(@NonNull VisionSensorMode visionSensorMode){
        // Passes the mode's number to the inherited input-format update; the getters below compare
        // against that number.
        updateCurrentInputFormatWithNewMode(visionSensorMode.getValue());
    }

    @Nullable
    private VisionSensorMode getMode() {
        // VisionSensorMode.fromInteger throws IllegalArgumentException for a number it has no mode
        // for, so an unknown mode number surfaces here as an exception rather than as null.
        return VisionSensorMode.fromInteger(getInputFormatMode());
    }

    private int defaultColorIndex(){
        // Returns 3, which switchToDefaultColor turns back into BLUE through
        // VisionSensorColorIndex.fromInteger.
        return VisionSensorColorIndex.BLUE.getValue();
    }

    @NonNull
    public VisionSensorColorReading getMeasuredColor() {
        // Outside COLOR mode this is NO_COLOR without any read; in COLOR mode, a raw number that
        // no color uses, such as 4, is logged and also gives NO_COLOR.
        return getInputFormatMode() != VisionSensorMode.COLOR.getValue() ? VisionSensorColorReading.NO_COLOR : VisionSensorColorReading.fromInteger(valueForMode(getInputFormatMode()).raw.intValue());
    }

    public int getDetect(){
        // Like getCount, getReflection and getAmbient below, this gives 0 unless the current mode
        // matches, so a result of 0 can mean either a real zero or a wrong mode.
        return getInputFormatMode() != VisionSensorMode.DETECT.getValue() ? 0 : valueForMode(getInputFormatMode()).raw.intValue();
    }


    public int getCount(){
        return getInputFormatMode() != VisionSensorMode.COUNT.getValue() ? 0 : valueForMode(getInputFormatMode()).raw.intValue();
    }

    public int getReflection(){
        return getInputFormatMode() != VisionSensorMode.REFLECTION.getValue() ? 0 : valueForMode(getInputFormatMode()).raw.intValue();
    }

    public int getAmbient(){
        return getInputFormatMode() != VisionSensorMode.AMBIENT.getValue() ? 0 : valueForMode(getInputFormatMode()).raw.intValue();
    }

    /**
     * A wrong mode is logged and returns 0, as the other getters do. In RGB mode the first three
     * raw entries are read. Color.rgb packs them with full alpha, so 255, 0, 0 gives 0xFFFF0000.
     */
    public int getRGB(){
        int returnValue = 0;
        if(getInputFormatMode() != VisionSensorMode.RGB.getValue()) {
            LDSDKLogger.w("Could not determine RGB value since mode number is " + getInputFormatMode() + " and required mode number is: " + VisionSensorMode.RGB.getValue());
            return returnValue;
        }
        List<Number> modeValues = valueForMode(getInputFormatMode()).rawValues;
        if(modeValues != null){
            // Needs at least three raw entries; with fewer, get() throws
            // IndexOutOfBoundsException.
            returnValue = Color.rgb(modeValues.get(0).intValue(), modeValues.get(1).intValue(), modeValues.get(2).intValue());
        } else{
            LDSDKLogger.w("Could not determine RGB value since value for mode is null! Returning: " + returnValue);
        }
        return returnValue;
    }

    public void setVisionSensorColorIndex(@NonNull VisionSensorColorIndex visionSensorColorIndex, boolean enableDownloadedProgramLoops, boolean requestFeedback, int commandID){
        commandID = verifyCommandID(commandID);
        // The color index and the COLOR_INDEX_OUT mode number, 5, go out in one write; this method
        // itself does not change the stored input format.
        io.writeColorIndex(visionSensorColorIndex.getValue(), VisionSensorMode.COLOR_INDEX_OUT.getValue(), connectInfo.getPortID(), enableDownloadedProgramLoops, requestFeedback, commandID);
    }

    public void switchOff(boolean enableDownloadedProgramLoops, boolean requestFeedback, int commandID){
        commandID = verifyCommandID(commandID);
        // Sends OFF, -1, through setVisionSensorColorIndex, which verifies the command ID a second
        // time.
        setVisionSensorColorIndex(VisionSensorColorIndex.OFF, enableDownloadedProgramLoops, requestFeedback, commandID);
    }

    public void switchToDefaultColor(boolean enableDownloadedProgramLoops, boolean requestFeedback, int commandID){
        commandID = verifyCommandID(commandID);
        setVisionSensorColorIndex(VisionSensorColorIndex.fromInteger(defaultColorIndex()), enableDownloadedProgramLoops, requestFeedback, commandID);
    }

    @Override
    void notifyValueObservers(Value oldValue, Value newValue) {
        // Generic observers are told first, and then at most one mode callback fires; IR_TX,
        // SPECIAL, DEBUG, CALIBRATION and UNKNOWN have no case, so they get only the generic
        // notice.
        super.notifyValueObservers(oldValue, newValue);

        VisionSensor.VisionSensorMode mode = getMode();
        if(mode != null){
            switch(mode){
                case COLOR:
                    callbackHelper.performDidUpdateMeasuredColorCallback(this, oldValue, newValue);
                    break;
                case DETECT:
                    callbackHelper.performDidUpdateDetectCallback(this, oldValue, newValue);
                    break;
                case COUNT:
                    callbackHelper.performDidUpdateCountCallback(this, oldValue, newValue);
                    break;
                case REFLECTION:
                    callbackHelper.performDidUpdateReflectionCallback(this, oldValue, newValue);
                    break;
                case AMBIENT:
                    callbackHelper.performDidUpdateAmbientCallback(this, oldValue, newValue);
                    break;
                case COLOR_INDEX_OUT:
                    callbackHelper.performDidUpdateColorIndexCallback(this, oldValue, newValue);
                    break;
                case RGB:
                    callbackHelper.performDidUpdateRGBCallback(this, oldValue, newValue);
                    break;
            }
        }
    }

    /**
     * Mode numbers as stored in the input format; COLOR, 0, is the default.
     */
    public enum VisionSensorMode {
        COLOR(0),
        DETECT(1),
        COUNT(2),
        REFLECTION(3),
        AMBIENT(4),
        COLOR_INDEX_OUT(5),
        RGB(6),
        IR_TX(7),
        SPECIAL(8),
        DEBUG(9),
        CALIBRATION(10),
        UNKNOWN(11);

        /**
         * Indexed by mode number: the static block below fills slots 0 to 11, and all other slots
         * stay null.
         */
        private static final @NonNull
        VisionSensorMode[] valueMap = new VisionSensorMode[256];
        public final int value;

        static {
            for (VisionSensorMode x : values()) {
                valueMap[x.value] = x;
            }
        }

        VisionSensorMode(int v) {
            this.value = v;
        }

        public final int getValue() {
            return this.value;
        }

        @Nullable
        public static VisionSensorMode fromInteger(int value) {
            // The range check keeps the array access in bounds; a number outside it, or one
            // landing on an unfilled slot, throws, so the result is never actually null.
            VisionSensorMode result = (value >= 0 && value < 256) ? valueMap[value] : null;
            if (result == null) {
                throw new IllegalArgumentException("Invalid VisionSensorMode value: " + value);
            }
            return result;
        }
    }

    /**
     * Colors reported in COLOR mode, keyed by raw number; NO_COLOR at -1 also serves as the
     * fallback.
     */
    public enum VisionSensorColorReading{
        NO_COLOR(-1),
        BLACK(0),
        BLUE(3),
        GREEN(5),
        YELLOW(7),
        RED(9),
        WHITE(10);

        private final int value;

        VisionSensorColorReading(int value){
            this.value= value;
        }

        public int getValue() {
            return this.value;
        }

        @NonNull
        public static VisionSensorColorReading fromInteger(int value) {
            // Unlike VisionSensorMode.fromInteger, this never throws: any unlisted number is
            // logged and becomes NO_COLOR.
            VisionSensorColorReading reading;
            switch (value){
                case 0:
                    reading = VisionSensorColorReading.BLACK;
                    break;

                case 3:
                    reading = VisionSensorColorReading.BLUE;
                    break;

                case 5:
                    reading = VisionSensorColorReading.GREEN;
                    break;

                case 7:
                    reading = VisionSensorColorReading.YELLOW;
                    break;

                case 9:
                    reading = VisionSensorColorReading.RED;
                    break;

                case 10:
                    reading = VisionSensorColorReading.WHITE;
                    break;

                case -1:
                    reading = VisionSensorColorReading.NO_COLOR;
                    break;

                default:
                    LDSDKLogger.w(String.format(Locale.getDefault(), "Reached default case when trying to determine VisionSensorColorReading for value: %s reading set to %s", value, VisionSensorColorReading.NO_COLOR.name()));
                    reading = VisionSensorColorReading.NO_COLOR;
            }
            return reading;
        }
    }

    public enum VisionSensorColorIndex{
        OFF(-1),
        BLUE(3),
        GREEN(5),
        RED(9),
        WHITE(10);

        private final int value;

        VisionSensorColorIndex(int value){
            this.value= value;
        }

        public int getValue() {
            return this.value;
        }

        @NonNull
        public static VisionSensorColorIndex fromInteger(int value) {
            VisionSensorColorIndex index;
            // Only the five listed numbers map; 0 and 7, which VisionSensorColorReading knows as
            // BLACK and YELLOW, have no index here and become OFF after a logged warning.
            switch (value){

                case 3:
                    index = VisionSensorColorIndex.BLUE;
                    break;

                case 5:
                    index = VisionSensorColorIndex.GREEN;
                    break;

                case 9:
                    index = VisionSensorColorIndex.RED;
                    break;

                case 10:
                    index = VisionSensorColorIndex.WHITE;
                    break;

                case -1:
                    index = VisionSensorColorIndex.OFF;
                    break;

                default:
                    LDSDKLogger.w(String.format(Locale.getDefault(), "Reached default case when trying to determine VisionSensorColorIndex for value: %s index set to %s", value, VisionSensorColorIndex.OFF.name()));
                    index = VisionSensorColorIndex.OFF;
            }
            return index;
        }
    }

}
