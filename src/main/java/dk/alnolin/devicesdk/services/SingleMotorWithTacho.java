/*
 * Motor-with-tacho service that adds nothing but its own service name; instances come only from
 * createService because the constructor is private, and all motor behaviour is inherited from
 * MotorWithTacho.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;

/**
 * The Single Motor with Tacho describes any motor that is equipped with a Tacho Sensor.
 */

public class SingleMotorWithTacho extends MotorWithTacho {

    private static final String SERVICE_SINGLE_MOTOR_WITH_TACHO_NAME = "Single Motor With Tacho";

    private SingleMotorWithTacho(@NonNull ConnectInfo connectInfo, @NonNull IO io) { super(connectInfo, io); }

    @NonNull
    public static SingleMotorWithTacho createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new SingleMotorWithTacho(connectInfo,io);
    }

    /**
     * Fixed name reported for this service type, the only member this class overrides.
     */
    @NonNull
    @Override
    public String getServiceName() { return SERVICE_SINGLE_MOTOR_WITH_TACHO_NAME; }
}
