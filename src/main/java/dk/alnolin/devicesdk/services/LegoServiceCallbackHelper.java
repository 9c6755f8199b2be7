/*
 * Delivers service events to registered listeners. Each perform method captures its arguments in a
 * Runnable and hands it to HandlerHelper's post, so the thread and timing of delivery are decided
 * there, not by the caller. Every Runnable reads the shared, thread-safe listener set when it
 * runs. The first six perform methods notify every listener through the base
 * ServiceCallbackListener methods. The rest notify only listeners that also implement the matching
 * sensor- or motor-specific listener interface. Listeners can be registered, unregistered or
 * cleared at any time, even while a posted Runnable is looping over the set.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.input_output.V3.InputFormatCombined;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A helper class that dispatches ServiceCallbackListener callbacks by posting them
 * through the HandlerHelper.
 */
class LegoServiceCallbackHelper {
    /**
     * The set is backed by a ConcurrentHashMap, so iteration inside a posted Runnable is weakly
     * consistent and never throws ConcurrentModificationException. A listener added or removed
     * during a loop may or may not be seen by that pass. Registering the same listener twice (by
     * equals) stores it once, so it gets each event once, and a null listener throws
     * NullPointerException.
     */
    private final Set<ServiceCallbackListener> callbackListeners = Collections
            .newSetFromMap(new ConcurrentHashMap<ServiceCallbackListener, Boolean>());

    void registerCallbackListener(ServiceCallbackListener callback) {
        // A duplicate add is ignored because the backing map keys on the listener. A null argument
        // throws NullPointerException from ConcurrentHashMap.
        callbackListeners.add(callback);
    }

    void unregisterCallbackListener(ServiceCallbackListener callback) {
        // Removing a listener that was never registered does nothing. Runnables already posted
        // skip the listener if their loop has not yet reached it when this runs. A null argument
        // throws NullPointerException, because the backing map rejects null keys.
        callbackListeners.remove(callback);
    }

    void reset() {
        // Events already posted but not yet run will find an empty set after this and reach no
        // one, so clearing also drops queued notifications.
        callbackListeners.clear();
    }

    /**
     * The previous and new formats are captured as final values at call time. Listeners receive
     * that pair even if the service's format changes again before the posted Runnable runs.
     */
    void performDidUpdateInputFormatCallback(final LegoService service, final InputFormat oldFormat,
                                             final InputFormat inputFormat) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The set is read when run() executes, not when the event was posted. A listener
                // registered between post and run therefore still receives the event.
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    // An exception thrown by one listener propagates out of run() and skips the
                    // listeners after it in this pass.
                    callbackListener.didUpdateInputFormat(service, oldFormat, inputFormat);
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Same deferred fan-out as the single-format variant, but with combined input formats. It
     * calls the separate didUpdateInputFormatCombined method, so listeners see it as a distinct
     * event.
     */
    void performDidUpdateInputFormatCombinedCallback(final LegoService service,
                                                     final InputFormatCombined oldFormat,
                                                     final InputFormatCombined inputFormat) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didUpdateInputFormatCombined(service, oldFormat, inputFormat);
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Passes both the old and new Value so that listeners can compare them. Nothing here checks
     * whether the two differ, so an update is delivered even if it is identical.
     */
    void performDidUpdateValueDataCallback(final LegoService service, final Value oldData,
                                           final Value valueData) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didUpdateValueData(service, oldData, valueData);
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Passes the discarded command's ID through unchanged. The dispatch reaches every registered
     * listener, not only the one that issued the command.
     */
    public void performDidReachBufferFullAndDiscardedCommand(final LegoService service,
                                                             final int commandID) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didReachBufferFullAndDiscardedCommand(service, commandID);
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Carries only the service, so listeners must query the service itself for any further state
     * when the callback arrives.
     */
    public void performDidBecomeReadyForNewCommand(final LegoService service) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didBecomeReadyForNewCommand(service);
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * The completed flag is forwarded as given. This method does not decide between success and
     * failure; the caller does.
     */
    public void performDidCompleteCommand(final LegoService service, final int commandID,
                                          final boolean completed) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didCompleteCommand(service, commandID, completed);
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * From here on, dispatch is filtered. Only listeners that implement the specific sub-interface
     * are called. A plain ServiceCallbackListener in the set is silently skipped for these events.
     */
    public void performDidUpdateMotionSensorDistanceCallback(final MotionSensor motionSensor,
                                                             final Value oldDistance,
                                                             final Value newDistance) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    // A listener implementing several sub-interfaces receives every matching event
                    // type. The instanceof test is repeated on each run, so the filter applies to
                    // whatever is in the set at that moment.
                    if (callbackListener instanceof MotionSensorCallbackListener) {
                        ((MotionSensorCallbackListener) callbackListener)
                                .didUpdateDistance(motionSensor, oldDistance, newDistance);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Unlike most sensor callbacks, only the current count is delivered, with no previous value.
     */
    public void performDidUpdateMotionSensorCountCallback(final MotionSensor motionSensor,
                                                          final Value count) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof MotionSensorCallbackListener) {
                        ((MotionSensorCallbackListener) callbackListener)
                                .didUpdateCount(motionSensor, count);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Forwards old and new color Values to RGBLightCallbackListener.didUpdateColorFrom. Listeners
     * of other types ignore it.
     */
    public void performRGBLightDidUpdateValueCallback(final RGBLight rgbLight,
                                                      final Value oldColor,
                                                      final Value color) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof RGBLightCallbackListener) {
                        ((RGBLightCallbackListener) callbackListener)
                                .didUpdateColorFrom(rgbLight, oldColor, color);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Color-index changes go to the separate didUpdateColorIndexFrom method, so a listener can
     * react to index and raw color updates independently.
     */
    public void performRGBLightDidUpdateColorIndexCallback(final RGBLight rgbLight,
                                                           final Value oldColorIndex,
                                                           final Value newColorIndex) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof RGBLightCallbackListener) {
                        ((RGBLightCallbackListener) callbackListener)
                                .didUpdateColorIndexFrom(
                                        rgbLight, oldColorIndex, newColorIndex);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Applies to the single-axis TiltSensor and its TiltSensorCallbackListener. Three-axis sensors
     * use performDidUpdateDirectionCallback with a different listener interface.
     */
    public void performDidUpdateTiltDirection(final TiltSensor tiltSensor,
                                              final Value oldDirection,
                                              final Value direction) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof TiltSensorCallbackListener) {
                        ((TiltSensorCallbackListener) callbackListener)
                                .didUpdateDirection(tiltSensor, oldDirection, direction);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Old and new angle Values reach TiltSensorCallbackListener.didUpdateAngle for the single-axis
     * sensor.
     */
    public void performDidUpdateTiltAngle(final TiltSensor tiltSensor,
                                          final Value oldAngle,
                                          final Value angle) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof TiltSensorCallbackListener) {
                        ((TiltSensorCallbackListener) callbackListener)
                                .didUpdateAngle(tiltSensor, oldAngle, angle);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Crash updates for the single-axis tilt sensor carry both previous and current Values.
     */
    public void performDidUpdateTiltCrash(final TiltSensor tiltSensor,
                                          final Value oldCrash,
                                          final Value crash) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof TiltSensorCallbackListener) {
                        ((TiltSensorCallbackListener) callbackListener)
                                .didUpdateCrash(tiltSensor, oldCrash, crash);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Only the current milli-volt reading is delivered, with no previous value to compare against.
     */
    public void performDidUpdateMilliVolts(final VoltageSensor voltageSensor,
                                           final Value milliVolts) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof VoltageSensorCallbackListener) {
                        ((VoltageSensorCallbackListener) callbackListener)
                                .didUpdateMilliVolts(voltageSensor, milliVolts);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Like the voltage callback, this carries only the latest reading, here in milli-amps, for
     * CurrentSensorCallbackListener implementers.
     */
    public void performDidUpdateMilliAmps(final CurrentSensor currentSensor,
                                          final Value milliAmps) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof CurrentSensorCallbackListener) {
                        ((CurrentSensorCallbackListener) callbackListener)
                                .didUpdateMilliAmps(currentSensor, milliAmps);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Speed and position for tacho motors go through separate listener methods. A
     * MotorWithTachoCallbackListener receives both, each with its own old/new pair.
     */
    public void performMotorWithTachoDidUpdateSpeedCallback(final MotorWithTacho motorWithTacho,
                                                            final Value oldValue,
                                                            final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof MotorWithTachoCallbackListener) {
                        ((MotorWithTachoCallbackListener) callbackListener)
                                .didUpdateSpeed(motorWithTacho, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Position updates for tacho motors carry old and new Values, as speed updates do.
     */
    public void performMotorWithTachoDidUpdatePositionCallback(final MotorWithTacho motorWithTacho,
                                                               final Value oldValue,
                                                               final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof MotorWithTachoCallbackListener) {
                        ((MotorWithTachoCallbackListener) callbackListener)
                                .didUpdatePosition(motorWithTacho, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * This method is overloaded with a ColorSensor version below. Java picks the overload from the
     * static type of the first argument, so a caller holding a VisionSensor reference reaches
     * VisionSensorCallbackListener.
     */
    public void performDidUpdateMeasuredColorCallback(final VisionSensor visionSensor,
                                                      final Value oldValue,
                                                      final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof VisionSensorCallbackListener) {
                        ((VisionSensorCallbackListener) callbackListener)
                                .didUpdateMeasuredColor(visionSensor, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Detect updates for the vision sensor reach only VisionSensorCallbackListener implementers.
     */
    public void performDidUpdateDetectCallback(final VisionSensor visionSensor,
                                               final Value oldValue,
                                               final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof VisionSensorCallbackListener) {
                        ((VisionSensorCallbackListener) callbackListener)
                                .didUpdateDetect(visionSensor, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * This vision-sensor count passes both old and new Values, unlike the motion-sensor count,
     * which passes only the new one.
     */
    public void performDidUpdateCountCallback(final VisionSensor visionSensor,
                                              final Value oldValue,
                                              final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof VisionSensorCallbackListener) {
                        ((VisionSensorCallbackListener) callbackListener)
                                .didUpdateCount(visionSensor, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * This method is overloaded with a ColorSensor version. Which listener interface receives the
     * event depends on the compile-time type of the first argument.
     */
    public void performDidUpdateReflectionCallback(final VisionSensor visionSensor,
                                                   final Value oldValue,
                                                   final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof VisionSensorCallbackListener) {
                        ((VisionSensorCallbackListener) callbackListener)
                                .didUpdateReflection(visionSensor, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Ambient readings for the vision sensor, forwarded as an old/new pair.
     */
    public void performDidUpdateAmbientCallback(final VisionSensor visionSensor,
                                                final Value oldValue,
                                                final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof VisionSensorCallbackListener) {
                        ((VisionSensorCallbackListener) callbackListener)
                                .didUpdateAmbient(visionSensor, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Not to be confused with the RGB light color-index event. This one targets
     * VisionSensorCallbackListener.didUpdateColorIndex.
     */
    public void performDidUpdateColorIndexCallback(final VisionSensor visionSensor,
                                                   final Value oldValue,
                                                   final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof VisionSensorCallbackListener) {
                        ((VisionSensorCallbackListener) callbackListener)
                                .didUpdateColorIndex(visionSensor, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * RGB readings from the vision sensor, delivered with the previous and current Values.
     */
    public void performDidUpdateRGBCallback(final VisionSensor visionSensor,
                                            final Value oldValue,
                                            final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof VisionSensorCallbackListener) {
                        ((VisionSensorCallbackListener) callbackListener)
                                .didUpdateRGB(visionSensor, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Three-axis tilt events use TiltSensorThreeAxisCallbackListener, which is checked separately
     * from TiltSensorCallbackListener. A listener needs that specific interface to receive them.
     */
    public void performDidUpdateOrientationCallback(
            final TiltSensorThreeAxis tiltSensorThreeAxis, final Value oldValue,
            final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof TiltSensorThreeAxisCallbackListener) {
                        ((TiltSensorThreeAxisCallbackListener) callbackListener)
                                .didUpdateOrientation(tiltSensorThreeAxis, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * This is the three-axis counterpart of performDidUpdateTiltDirection. Both end in a
     * didUpdateDirection method, but on different listener interfaces and with different sensor
     * types.
     */
    public void performDidUpdateDirectionCallback(
            final TiltSensorThreeAxis tiltSensorThreeAxis, final Value oldValue,
            final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof TiltSensorThreeAxisCallbackListener) {
                        ((TiltSensorThreeAxisCallbackListener) callbackListener)
                                .didUpdateDirection(tiltSensorThreeAxis, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Three-axis angle updates, separate from the single-axis performDidUpdateTiltAngle.
     */
    public void performDidUpdateAngleCallback(
            final TiltSensorThreeAxis tiltSensorThreeAxis, final Value oldValue,
            final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof TiltSensorThreeAxisCallbackListener) {
                        ((TiltSensorThreeAxisCallbackListener) callbackListener)
                                .didUpdateAngle(tiltSensorThreeAxis, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Impact changes on the three-axis sensor, forwarded with old and new Values.
     */
    public void performDidUpdateImpactCallback(
            final TiltSensorThreeAxis tiltSensorThreeAxis, final Value oldValue,
            final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof TiltSensorThreeAxisCallbackListener) {
                        ((TiltSensorThreeAxisCallbackListener) callbackListener)
                                .didUpdateImpact(tiltSensorThreeAxis, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Acceleration updates for the three-axis sensor go to didUpdateAcceleration on the three-axis
     * listener only.
     */
    public void performDidUpdateAccelerationCallback(
            final TiltSensorThreeAxis tiltSensorThreeAxis, final Value oldValue,
            final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof TiltSensorThreeAxisCallbackListener) {
                        ((TiltSensorThreeAxisCallbackListener) callbackListener)
                                .didUpdateAcceleration(tiltSensorThreeAxis, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * ColorSensor overload of the measured-color dispatch. It targets ColorSensorCallbackListener
     * rather than the vision-sensor listener.
     */
    public void performDidUpdateMeasuredColorCallback(final ColorSensor colorSensor,
                                                      final Value oldValue,
                                                      final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof ColorSensorCallbackListener) {
                        ((ColorSensorCallbackListener) callbackListener)
                                .didUpdateMeasuredColor(colorSensor, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Tag updates exist only for ColorSensor here. They carry old and new Values.
     */
    public void performDidUpdateTagCallback(final ColorSensor colorSensor,
                                            final Value oldValue,
                                            final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof ColorSensorCallbackListener) {
                        ((ColorSensorCallbackListener) callbackListener)
                                .didUpdateTag(colorSensor, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * ColorSensor overload of the reflection dispatch, reaching
     * ColorSensorCallbackListener.didUpdateReflection.
     */
    public void performDidUpdateReflectionCallback(final ColorSensor colorSensor,
                                                   final Value oldValue,
                                                   final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof ColorSensorCallbackListener) {
                        ((ColorSensorCallbackListener) callbackListener)
                                .didUpdateReflection(colorSensor, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Move-sensor speed updates are filtered on MoveSensorCallbackListener, which is a different
     * interface from the tacho-motor listener's didUpdateSpeed.
     */
    public void performDidUpdateSpeedCallback(final MoveSensor moveSensor,
                                              final Value oldValue,
                                              final Value newValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (ServiceCallbackListener callbackListener : callbackListeners) {
                    if (callbackListener instanceof MoveSensorCallbackListener) {
                        ((MoveSensorCallbackListener) callbackListener)
                                .didUpdateSpeed(moveSensor, oldValue, newValue);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Every perform method funnels through here, so changing how callbacks are scheduled only
     * requires changing this one place.
     */
    private void postRunnableFromSuitedHandler(Runnable runnable) {
        // The HandlerHelper singleton is looked up on each post rather than cached in a field.
        HandlerHelper.getInstance().post(runnable);
    }
}
