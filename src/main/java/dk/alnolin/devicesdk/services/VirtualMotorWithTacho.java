/*
 * Sends motor commands to this service's single port, each carrying separate values for two
 * motors. Every method first replaces its arguments with what the verify helpers inherited from
 * MotorWithTacho return. It then issues a single IO write for the port ID, passing the profile and
 * end-state enums as their integer values. Instances come only from createService, because the
 * constructor is private.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;

public class VirtualMotorWithTacho extends MotorWithTacho {

    private static final String SERVICE_VIRTUAL_MOTOR_WITH_TACHO_NAME = "Virtual Motor With Tacho";

    private VirtualMotorWithTacho(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        super(connectInfo, io);
    }

    /**
     * The only way to obtain an instance; it does nothing beyond calling the private constructor.
     */
    @NonNull
    public static VirtualMotorWithTacho createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new VirtualMotorWithTacho(connectInfo, io);
    }

    @NonNull
    @Override
    public String getServiceName() {
        return SERVICE_VIRTUAL_MOTOR_WITH_TACHO_NAME;
    }

    /**
     * Only the command ID is checked; both encoder positions are sent as given.
     */
    public void presetEncoder(int motorOnePosition, int motorTwoPosition, boolean enableDownloadedProgramLoops, boolean requestFeedback, int commandID) {
        commandID = verifyCommandID(commandID);
        io.writeMotorEncoderPreset(motorOnePosition, motorTwoPosition, connectInfo.getPortID(), enableDownloadedProgramLoops, requestFeedback, commandID);
    }

    public void runWithPower(int motorOnePower, int motorTwoPower, boolean enableDownloadedProgramLoops, boolean requestFeedback, int commandID) {
        // Both powers, and then the command ID, are overwritten with the helpers' results, so the
        // write sends those results rather than the caller's arguments.
        motorOnePower = verifyPower(motorOnePower);
        motorTwoPower = verifyPower(motorTwoPower);
        commandID = verifyCommandID(commandID);
        io.writeMotorPower(motorOnePower, motorTwoPower, connectInfo.getPortID(), enableDownloadedProgramLoops, requestFeedback, commandID);
    }

    public void runWithSpeed(int motorOneSpeed, int motorTwoSpeed, int maxPower, @NonNull MotorWithTachoAccDecProfileConfiguration profileConfiguration, boolean enableDownloadedProgramLoops, boolean requestFeedback, int commandID) {
        motorOneSpeed = verifySpeed(motorOneSpeed);
        motorTwoSpeed = verifySpeed(motorTwoSpeed);
        // Speeds, max power and command ID each pass through their own helper, and the
        // acceleration profile is sent as its integer value.
        maxPower = verifyMaxPower(maxPower);
        commandID = verifyCommandID(commandID);
        io.writeMotorSpeed(motorOneSpeed, motorTwoSpeed, maxPower, profileConfiguration.getValue(), connectInfo.getPortID(), enableDownloadedProgramLoops, requestFeedback, commandID);
    }

    public void runWithSpeedForDegress(int speedMotorOne, int speedMotorTwo, int numberOfDegrees, int maxPower, @NonNull MotorWithTachoAccDecProfileConfiguration profileConfiguration, @NonNull MotorWithTachoEndState endState, boolean enableDownloadedProgramLoops, boolean requestFeedback, int commandID) {
        speedMotorOne = verifySpeed(speedMotorOne);
        speedMotorTwo = verifySpeed(speedMotorTwo);
        // The degree count is checked with verifyDegrees, in addition to the speed and power
        // checks shared with runWithSpeed.
        numberOfDegrees = verifyDegrees(numberOfDegrees);
        maxPower = verifyMaxPower(maxPower);
        commandID = verifyCommandID(commandID);
        io.writeMotorSpeedForDegrees(speedMotorOne, speedMotorTwo, numberOfDegrees, maxPower, profileConfiguration.getValue(), endState.getValue(), connectInfo.getPortID(), enableDownloadedProgramLoops, requestFeedback, commandID);
    }

    public void runWithSpeedForTime(int speedMotorOne, int speedMotorTwo, int milliseconds, int maxPower, @NonNull MotorWithTachoAccDecProfileConfiguration profileConfiguration, @NonNull MotorWithTachoEndState endState, boolean enableDownloadedProgramLoops, boolean requestFeedback, int commandID) {
        speedMotorOne = verifySpeed(speedMotorOne);
        speedMotorTwo = verifySpeed(speedMotorTwo);
        // Same flow as the degrees variant, except that the run is bounded by milliseconds passed
        // through verifyTime.
        milliseconds = verifyTime(milliseconds);
        maxPower = verifyMaxPower(maxPower);
        commandID = verifyCommandID(commandID);
        io.writeMotorSpeedForTime(speedMotorOne, speedMotorTwo, milliseconds, maxPower, profileConfiguration.getValue(), endState.getValue(), connectInfo.getPortID(), enableDownloadedProgramLoops, requestFeedback, commandID);
    }

    public void runWithSpeedToPos(int positionSpeed, int positionMotorOne, int positionMotorTwo, int maxPower, @NonNull MotorWithTachoAccDecProfileConfiguration profileConfiguration, @NonNull MotorWithTachoEndState endState, boolean enableDownloadedProgramLoops, boolean requestFeedback, int commandID) {
        // A single speed serves both motors and is checked with verifyAbsoluteSpeed instead of
        // verifySpeed; the two target positions are sent unchecked.
        positionSpeed = verifyAbsoluteSpeed(positionSpeed);
        maxPower = verifyMaxPower(maxPower);
        commandID = verifyCommandID(commandID);
        io.writeMotorSpeedToPos(positionSpeed, positionMotorOne, positionMotorTwo, maxPower, profileConfiguration.getValue(), endState.getValue(), connectInfo.getPortID(), enableDownloadedProgramLoops, requestFeedback, commandID);
    }
}
