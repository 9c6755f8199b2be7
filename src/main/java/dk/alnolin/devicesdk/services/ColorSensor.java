/*
 * Color sensor service built on LegoService. Readings come from the base class's value for the
 * current input format mode and are decoded into ColorSensorReading constants or a plain integer.
 * Mode changes go through updateCurrentInputFormatWithNewMode. Each value update first notifies
 * the base observers, then fires a callback chosen by the current mode.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;

public class ColorSensor extends LegoService {

    private static final String SERVICE_COLORSENSOR_NAME = "ColorSensor";

    /**
     * Private, so instances come only from createService.
     */
    private ColorSensor(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        super(connectInfo, io);
    }

    @NonNull
    public static ColorSensor createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new ColorSensor(connectInfo, io);
    }

    @NonNull
    @Override
    public String getServiceName() {
        return ColorSensor.SERVICE_COLORSENSOR_NAME;
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        // The default input format selects COLOR mode (value 0) on this sensor's port and type,
        // with the further arguments 1 and true.
        return InputFormat.inputFormat(getConnectInfo().getPortID(), getConnectInfo().getType(),
                ColorSensor.ColorSensorMode.COLOR.getValue(), 1, true);
    }

    @NonNull
    public ColorSensor.ColorSensorMode getMode() {
        // Decodes the mode number stored in the current input format. Any number other than 0, 1
        // or 2 gives UNKNOWN.
        return ColorSensor.ColorSensorMode.fromInteger(this.getInputFormatMode());
    }

    public void setMode(@NonNull ColorSensor.ColorSensorMode mode) {
        this.updateCurrentInputFormatWithNewMode(mode.getValue());
    }

    /**
     * Starts from NOVALUE and keeps it when no value exists for the current mode. Otherwise the
     * raw number is truncated to int and decoded; for example, raw 5 gives GREEN and raw 4 gives
     * NOVALUE. The value read belongs to whatever mode is set at the time.
     */
    public ColorSensor.ColorSensorReading getMeasuredColor() {
        ColorSensor.ColorSensorReading reading = ColorSensor.ColorSensorReading.NOVALUE;

        Value currentValue = super.valueForMode(this.getInputFormatMode());

        if (currentValue != null) {
            int number = currentValue.raw.intValue();
            reading = ColorSensor.ColorSensorReading.fromInteger(number);
        }

        return reading;
    }

    /**
     * Uses the same decoding as getMeasuredColor, so a tag reading is expressed with the same
     * color constants.
     */
    public ColorSensor.ColorSensorReading getTag() {
        ColorSensor.ColorSensorReading reading = ColorSensor.ColorSensorReading.NOVALUE;

        Value currentValue = super.valueForMode(this.getInputFormatMode());

        if (currentValue != null) {
            int number = currentValue.raw.intValue();
            reading = ColorSensor.ColorSensorReading.fromInteger(number);
        }

        return reading;
    }

    /**
     * Returns 0 when no value exists for the current mode. Otherwise it returns the raw number
     * truncated to int, with no enum mapping.
     */
    public int getReflection() {

        int reading = 0;

        Value currentValue = super.valueForMode(this.getInputFormatMode());

        if (currentValue != null) {
            reading = currentValue.raw.intValue();
        }

        return reading;
    }

    // region Comparison

    @Override
    public boolean equals(Object object) {
        // ColorSensor adds no state of its own, so identity is left entirely to LegoService.
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    // endregion

    @Override
    void notifyValueObservers(Value oldValue, Value newValue) {
        // Base observers run before the mode-specific callback. The mode is read at notification
        // time, and UNKNOWN gets no extra callback.
        super.notifyValueObservers(oldValue, newValue);

        ColorSensor.ColorSensorMode currentMode = this.getMode();

        switch (currentMode) {
            case COLOR:
                this.callbackHelper.performDidUpdateMeasuredColorCallback(this, oldValue, newValue);
                break;
            case TAG:
                this.callbackHelper.performDidUpdateTagCallback(this, oldValue, newValue);
                break;
            case REFLECTION:
                this.callbackHelper.performDidUpdateReflectionCallback(this, oldValue, newValue);
                break;
            default:
                break;
        }
    }

    //region enums

    /**
     * RGB sensor modes.
     */
    public enum ColorSensorMode {

        /**
         * RGB sensor mode specifies undefined.
         */
        UNKNOWN(-1),
        /**
         * RGB sensor mode specifies color. Will return one of the possible color readings.
         */
        COLOR(0),
        /**
         * RGB sensor mode specifies tag. Will return one of the possible tag readings.
         */
        TAG(1),
        /**
         * RGB sensor mode specifies reflection. Will return a relative reflection reading.
         */
        REFLECTION(2);

        /**
         * Mode number as used in the input format; UNKNOWN uses -1.
         */
        private final int value;

        ColorSensorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        @NonNull
        public static ColorSensor.ColorSensorMode fromInteger(int number) {
            ColorSensor.ColorSensorMode mode;
            // UNKNOWN's own value, -1, has no case and reaches the default, which also yields
            // UNKNOWN.
            switch (number) {
                case 0:
                    mode = COLOR;
                    break;
                case 1:
                    mode = TAG;
                    break;
                case 2:
                    mode = REFLECTION;
                    break;
                default:
                    mode = UNKNOWN;
                    break;
            }
            return mode;
        }
    }

    /**
     * Possible color, tag and no color readings.
     */
    public enum ColorSensorReading {

        /**
         * Used when no valid reading is available.
         */
        NOVALUE(-2),
        /**
         * When no color was recognised.
         */
        NOCOLOR(-1),

        // Color mode values

        /**
         * When the color blue is recognised.
         */
        BLUE(3),
        /**
         * When the color green is recognised.
         */
        GREEN(5),
        /**
         * When the color yellow is recognised.
         */
        YELLOW(7),
        /**
         * When the color red is recognised.
         */
        RED(9),
        /**
         * When the color white is recognised.
         */
        WHITE(10);

        private final int value;

        ColorSensorReading(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        @NonNull
        public static ColorSensor.ColorSensorReading fromInteger(int number) {
            ColorSensor.ColorSensorReading color;
            // Only -1 and the five color values are mapped. Every other number, including
            // NOVALUE's own -2 and gaps such as 4, 6 and 8, falls to NOVALUE.
            switch (number) {
                case -1:
                    color = NOCOLOR;
                    break;
                case 3:
                    color = BLUE;
                    break;
                case 5:
                    color = GREEN;
                    break;
                case 7:
                    color = YELLOW;
                    break;
                case 9:
                    color = RED;
                    break;
                case 10:
                    color = WHITE;
                    break;
                default:
                    color = NOVALUE;
                    break;
            }
            return color;
        }
    }

    //endregion
}
