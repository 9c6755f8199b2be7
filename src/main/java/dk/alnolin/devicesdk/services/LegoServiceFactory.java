/*
 * Picks and builds the concrete LegoService for a connected IO. It switches on the type reported
 * by ConnectInfo and then attaches the owning device. Unlisted types fall back to GenericService.
 * Tacho motors choose a virtual or single implementation based on the connection. When either
 * input is null, it logs an error and returns null instead of a service.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

/**
 * A factory that creates the concrete LegoService matching the type in a ConnectInfo
 * and attaches it to the given device.
 */
public class LegoServiceFactory {

    /**
     * Returns null when io or connectInfo is null. Otherwise it returns whatever the chosen
     * createService produced, with device set on it.
     */
    public static LegoService create(@Nullable ConnectInfo connectInfo,
                                     @Nullable IO io,
                                     LegoDevice device) {
        LegoService result;
        // Both null checks come before the switch, because reading connectInfo.getType() on a null
        // ConnectInfo would throw.
        if (io != null && connectInfo != null) {
            switch (connectInfo.getType()) {
                case IO_TYPE_GENERIC:
                    result = GenericService.createService(connectInfo, io);
                    break;
                case IO_TYPE_PIEZO_TONE_PLAYER:
                    result = PiezoTonePlayer.createService(connectInfo, io);
                    break;
                // Plain and DT motors share the same Motor service.
                case IO_TYPE_MOTOR:
                case IO_TYPE_DT_MOTOR:
                    result = Motor.createService(connectInfo, io);
                    break;
                case IO_TYPE_MOTION_SENSOR:
                    result = MotionSensor.createService(connectInfo, io);
                    break;
                case IO_TYPE_RGB_LIGHT:
                    result = RGBLight.createService(connectInfo, io);
                    break;
                case IO_TYPE_TILT_SENSOR:
                    result = TiltSensor.createService(connectInfo, io);
                    break;
                case IO_TYPE_VOLTAGE:
                    result = VoltageSensor.createService(connectInfo, io);
                    break;
                case IO_TYPE_CURRENT:
                    result = CurrentSensor.createService(connectInfo, io);
                    break;
                case IO_TYPE_VISION_SENSOR:
                    result = VisionSensor.createService(connectInfo, io);
                    break;
                case IO_TYPE_INTERNAL_TILT_SENSOR_THREE_AXIS:
                    result = TiltSensorThreeAxis.createService(connectInfo, io);
                    break;
                case IO_TYPE_MOTOR_WITH_TACHO:
                case IO_TYPE_INTERNAL_MOTOR_WITH_TACHO:
                    // Both tacho types branch here. A virtual connection gets
                    // VirtualMotorWithTacho, and any other connection gets SingleMotorWithTacho.
                    if (connectInfo.isVirtualConnection()) {
                        result = VirtualMotorWithTacho.createService(connectInfo, io);
                    } else {
                        result = SingleMotorWithTacho.createService(connectInfo, io);
                    }
                    break;
                case IO_TYPE_SOUND_PLAYER:
                    result = SoundPlayer.createService(connectInfo, io);
                    break;
                case IO_TYPE_COLOR_SENSOR:
                    result = ColorSensor.createService(connectInfo, io);
                    break;
                case IO_TYPE_MOVE_SENSOR:
                    result = MoveSensor.createService(connectInfo, io);
                    break;
                // Types not listed above are handled the same way as IO_TYPE_GENERIC.
                default:
                    result = GenericService.createService(connectInfo, io);
                    break;
            }
            // The device is attached only on this path. The null-return branch never touches
            // device.
            result.setDevice(device);
        } else {
            // Callers must check for a null result, since this branch only logs and does not
            // throw.
            LDSDKLogger.e("Cannot instantiate service with null IO object or ConnectInfo");
            result = null;
        }
        return result;
    }
}
