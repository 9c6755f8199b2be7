package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;

/**
 * A motor without a tacho sensor. It is run by power only: the sign gives the direction, 0 lets
 * it drift and 127 brakes it.
 */
public class Motor extends LegoService {

    private static final String SERVICE_MOTOR_NAME = "Motor";
    private static final int MOTOR_MAX_POWER = 100;
    private static final int MOTOR_POWER_BRAKE = 127;
    private static final int MOTOR_POWER_DRIFT = 0;

    private Motor(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        super(connectInfo, io);
    }

    @NonNull
    public static Motor createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new Motor(connectInfo, io);
    }

    @NonNull
    @Override
    public String getServiceName() {
        return SERVICE_MOTOR_NAME;
    }

    /**
     * Powers outside -100 to 100 are clamped with a warning, so a run never turns into a brake.
     */
    public void run(int power) {
        io.writeMotorPower(verifyRange("power", power, -MOTOR_MAX_POWER, MOTOR_MAX_POWER), connectInfo.getPortID());
    }

    public void brake() {
        io.writeMotorPower(MOTOR_POWER_BRAKE, connectInfo.getPortID());
    }

    public void drift() {
        io.writeMotorPower(MOTOR_POWER_DRIFT, connectInfo.getPortID());
    }
}
