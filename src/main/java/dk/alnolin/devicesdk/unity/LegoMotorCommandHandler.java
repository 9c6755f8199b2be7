/*
 * Routes Unity commands for the "Motor" handler to a Motor. SetPower runs the motor at the body's
 * Power value, while Brake and Drift call the matching methods. The package entry point checks the
 * handler name first, then a private overload dispatches on command name; anything unmatched is
 * logged.
 */
package dk.alnolin.devicesdk.unity;

import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.Motor;

import org.json.JSONObject;

class LegoMotorCommandHandler {
	private static String MotorCommandHandler = "Motor";
	private static String SetPowerCommandID = "SetPower";
	private static String BrakeCommandID = "Brake";
	private static String DriftCommandID = "Drift";
	private static String PowerKey = "Power";

	static boolean isCommandHandlerFor(String anotherHandler) {
		return anotherHandler.equals(MotorCommandHandler);
	}

	/**
	 * Only calls addressed to handler "Motor" reach the motor; others are logged and ignored.
	 */
	static void handleCommandName(String commandName, String commandHandler, Motor motor, JSONObject jsonDic) {
		if (isCommandHandlerFor(commandHandler)) {
			handleCommandName(commandName, motor, jsonDic);
		} else {
			LDSDKLogger.e("Cannot handle commands for handler " + commandHandler);
		}
	}

	private static void handleCommandName(String commandName, Motor motor, JSONObject jsonDic) {
		if (commandName.equals(SetPowerCommandID)) {
			Integer power = LegoCommandHelper.requiredIntegerForKey(PowerKey, jsonDic);
			// When the helper yields null, nothing is sent to the motor.
			if (power != null) {
				motor.run(power);
			}
		} else if (commandName.equals(BrakeCommandID)) {
			motor.brake();
		} else if (commandName.equals(DriftCommandID)) {
			motor.drift();
		} else {
			LDSDKLogger.e("Unknown command name: " + commandName);
		}
	}
}
