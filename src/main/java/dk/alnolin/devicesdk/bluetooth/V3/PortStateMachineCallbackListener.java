/*
 * Receives each command result from PortStateMachine, true when completed and false when
 * discarded.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

interface PortStateMachineCallbackListener {
    void onCommandDone(boolean completed);
}
