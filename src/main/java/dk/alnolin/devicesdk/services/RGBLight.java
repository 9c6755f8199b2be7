package dk.alnolin.devicesdk.services;

import android.graphics.Color;
import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.Locale;

/**
 * The RGB Light of the hub.<br>
 * The light is run either in RGB (absolute) or color indexed (discrete) mode.<p>
 * <p>
 * In absolute mode, give {@link #setColor(int, boolean, boolean, int)} an Int containing the RGB values,
 * e.g. Color.argb(255, 50, 50, 70) to set a blueish tone.
 * In discrete mode, use {@link #setColorIndex(int, boolean, boolean, int)} with a color index.</p>
 */

public class RGBLight extends LegoService {

    public static final String SERVICE_RGB_LIGHT_NAME = "RGB Light";

    /**
     * The LED Light RGB Modes supported in the service.
     * Either discrete mode (color index) or absolute mode (full RGB range).
     */
    public enum RGBLightMode {
        /**
         * These values are the input format mode numbers. UNKNOWN is only produced by fromInteger,
         * for any mode other than 0 or 1.
         */
        RGB_LIGHT_MODE_DISCRETE(0),
        RGB_LIGHT_MODE_ABSOLUTE(1),
        RGB_LIGHT_MODE_UNKNOWN(2);

        private final int value;

        RGBLightMode(int value) { this.value = value; }
        public int getValue() { return value; }

        @NonNull
        public static RGBLightMode fromInteger(int x) {
            // Any mode other than 0 or 1 maps to UNKNOWN, so callers always get a non-null value
            // to switch on.
            switch (x) {
                case 0:
                    return RGB_LIGHT_MODE_DISCRETE;

                case 1:
                    return RGB_LIGHT_MODE_ABSOLUTE;
            }
            return RGB_LIGHT_MODE_UNKNOWN;
        }
    }

    private RGBLight(@NonNull ConnectInfo connectInfo, @NonNull IO io) { super(connectInfo, io); }

    /**
     * Factory Constructor. Called when the service has been discovered
     * @param connectInfo info on what port this service is on
     * @param io object needed for writing
     * @return the new service
     */
    @NonNull
    public static RGBLight createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new RGBLight(connectInfo,io);
    }

    /**
     * @return - the RGB Light Mode - see {@link RGBLightMode}
     */
    @NonNull
    public RGBLightMode getRGBMode() { return RGBLightMode.fromInteger(getInputFormatMode()); }

    /**
     * Sets (or resets) the mode for the RGB Light.
     * @param rgbMode r - new set mode, must be supported
     */
    public void setRGBMode(@NonNull RGBLightMode rgbMode) { updateCurrentInputFormatWithNewMode(rgbMode.getValue()); }

    /**
     * The absolute-mode default is opaque pure blue: alpha 255, red 0, green 0, blue 255. The
     * boxed Integer is unboxed when passed to setColor.
     */
    public Integer getDefaultColor() {
        return Color.argb(255,0,0,255);
    }

    /**
     * The discrete-mode default index used by switchToDefaultColor.
     */
    public int getDefaultColorIndex() {
        return 3;
    }

    /**
     * Set the RGB color of the light. Use either this
     * or {@link #setColorIndex(int, boolean, boolean, int)} (index of one of the discrete colors).<p>
     * <p>
     * On devices older than protocol specification V3X this is only supported in absolute mode.
     *
     * @param rgbColor the color to set
     * @param executeImmediately true to mark this command for immediate execution
     * @param requestFeedback  true to ask for acknowledgement once this command executes, false to not request reply
     * @param commandID the ID of the command, used for tracking
     */
    public void setColor(int rgbColor, boolean executeImmediately, boolean requestFeedback, int commandID) {
        // Older protocol versions only support setting the color in absolute mode
        if (getDevice().getCompatibleProtocolSpecification().compareTo(LegoDevice.DeviceCompatibleProtocolSpecificationVersionType.DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V3X) < 0 &&
                    (getDevice().getCompatibleProtocolSpecification().compareTo(LegoDevice.DeviceCompatibleProtocolSpecificationVersionType.DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V3X) >= 0 ||
                            getRGBMode() != RGBLight.RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE)) {
            LDSDKLogger.w("Ignoring attempt to set RGB color. It is only supported when RGB is in mode Absolute.");
            return;
        }
        // Only the red, green and blue channels (0 to 255 each) are sent, and alpha is dropped.
        // Color.argb(255, 50, 50, 70) sends 50, 50, 70.
        int redForRGB = Color.red(rgbColor);
        int greenForRGB = Color.green(rgbColor);
        int blueForRGB = Color.blue(rgbColor);

        // Before V3X the short write is used. executeImmediately, requestFeedback and commandID
        // are ignored on this path, and the ID is not verified.
        if(getDevice().getCompatibleProtocolSpecification().compareTo(LegoDevice.DeviceCompatibleProtocolSpecificationVersionType.DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V3X) < 0) {
            getIo().writeColor(redForRGB,greenForRGB,blueForRGB,connectInfo.getPortID());
        }
        else {
            // The command ID is verified only on the V3X path, where it travels with the write.
            commandID = verifyCommandID(commandID);
            getIo().writeColor(redForRGB,greenForRGB,blueForRGB,connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
        }
    }

    /**
     * Sets a color index for the RGB light. This is for the discrete mode (0 for off).<br>
     * On legacy connections this is only supported in discrete mode.
     *
     * @param index the color index to set, 0 for turning the light off
     * @param executeImmediately true to mark this command for immediate execution
     * @param requestFeedback  true to ask for acknowledgement once this command executes, false to not request reply
     * @param commandID the ID of the command, used for tracking
     */
    public void setColorIndex(int index, boolean executeImmediately, boolean requestFeedback, int commandID) {
        // Legacy connections only support setting the color index in discrete mode
        if (connectInfo.isLegacyConnection() &&
                (!connectInfo.isLegacyConnection() || getRGBMode() != RGBLightMode.RGB_LIGHT_MODE_DISCRETE)
                ) {
            LDSDKLogger.w("Ignoring attempt to set RGB color index. It is only supported when RGB is in mode Discrete.");
        } else {
            if(getDevice().getCompatibleProtocolSpecification().compareTo(LegoDevice.DeviceCompatibleProtocolSpecificationVersionType.DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V3X) < 0) {
                getIo().writeColorIndex(index,getConnectInfo().getPortID());
            } else {
                commandID = verifyCommandID(commandID);
                // The V3X write carries the discrete mode value alongside the index.
                getIo().writeColorIndex(index, RGBLightMode.RGB_LIGHT_MODE_DISCRETE.value, connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
            }
        }
    }


    /**
     * Will set the default color (absolute mode) or default color index (discrete mode) of the light.
     *
     * @param executeImmediately true to mark this command for immediate execution
     * @param requestFeedback  true to ask for acknowledgement once this command executes, false to not request reply
     * @param commandID the ID of the command, used for tracking
     */
    public void switchToDefaultColor(boolean executeImmediately, boolean requestFeedback, int commandID) {
        // The ID is verified before dispatch. setColor and setColorIndex receive it and verify it
        // again on their V3X path.
        commandID = verifyCommandID(commandID);

        // The mode is read from the current input format. In UNKNOWN mode nothing is written and
        // only a warning is logged.
        if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE) {
            setColor(getDefaultColor(), executeImmediately, requestFeedback, commandID);
        } else if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_DISCRETE) {
            setColorIndex(getDefaultColorIndex(), executeImmediately, requestFeedback, commandID);
        } else {
            LDSDKLogger.w(String.format(Locale.getDefault(),"Cannot switch to default color - unknown mode: %d", getInputFormatMode()));
        }
    }


    /**
     * Switch off RGB. I.e. set the color output to (0, 0, 0) in absolute mode
     * and the color index 0 in discrete mode.
     *
     * @param executeImmediately true to mark this command for immediate execution
     * @param requestFeedback  true to ask for acknowledgement once this command executes, false to not request reply
     * @param commandID the ID of the command, used for tracking
     */
    public void switchOff(boolean executeImmediately, boolean requestFeedback, int commandID) {
        commandID = verifyCommandID(commandID);

        if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE) {
            // This is opaque black. Only its red, green and blue channels, all 0, reach the hub.
            int offColor = Color.rgb(0, 0, 0);
            setColor(offColor,executeImmediately,requestFeedback,commandID);
        } else if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_DISCRETE) {
            // Index 0 turns the light off in discrete mode.
            int indexWhenOff = 0;
            setColorIndex(indexWhenOff,executeImmediately,requestFeedback,commandID);
        } else {
            LDSDKLogger.w(String.format(Locale.getDefault(),"Cannot switch off RGB - unknown mode: %d", getInputFormatMode()));
        }
    }


    /**
     * Returns the name of the service
     * @return Returns the name of the service
     */
    @NonNull
    @Override
    public String getServiceName() { return SERVICE_RGB_LIGHT_NAME; }

    /**
     * Return a default inputFormat for this service
     * @return the needed default inputFormat
     */
    @Override
    public InputFormat getDefaultInputFormat() {
        // The service starts in discrete mode. Before V3X, setColor is ignored until setRGBMode
        // switches to absolute.
        return InputFormat.inputFormat(getConnectInfo().getPortID(),getConnectInfo().getType(),RGBLightMode.RGB_LIGHT_MODE_DISCRETE.getValue(),1L,true);
    }

    /**
     * Generic value observers are notified first, then the mode-specific callback. The mode is
     * read at notification time, so the current mode decides which callback fires. In UNKNOWN mode
     * only the generic observers hear of the change.
     */
    @Override
    void notifyValueObservers(Value oldValue,Value newValue) {
        super.notifyValueObservers(oldValue,newValue);

        switch(getRGBMode()){
            case RGB_LIGHT_MODE_DISCRETE:
                callbackHelper.performRGBLightDidUpdateColorIndexCallback(this, oldValue,newValue);
                break;
            case RGB_LIGHT_MODE_ABSOLUTE:
                callbackHelper.performRGBLightDidUpdateValueCallback(this, oldValue,newValue);
                break;
            case RGB_LIGHT_MODE_UNKNOWN:
                break;
        }
    }

    /**
     * Equality is delegated entirely to LegoService and kept paired with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
