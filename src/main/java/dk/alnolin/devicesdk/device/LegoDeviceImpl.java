/*
 * Abstract base that keeps a hub's state in protected fields, which subclasses write and the
 * getters here return as stored. Services sit in one list that is split on demand into internal
 * and external views. Listener registration is passed on to a single DeviceCallbackHelper after
 * null arguments are dropped with a warning.
 */
package dk.alnolin.devicesdk.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.bluetooth.DeviceCallbackHelper;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;

import java.util.ArrayList;
import java.util.List;

public abstract  class LegoDeviceImpl implements LegoDevice {

    /**
     * Returned by getDeviceID for every device unless a subclass overrides that method.
     */
    private static final String UNDEFINED_DEVICE_ID = "Undefined";

    //******************************************************************************
    // Protected fields
    //******************************************************************************

    @NonNull
    protected DeviceState connectState = DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING;

    @Nullable
    protected String name;
    protected int networkId;
    protected boolean buttonPressed;
    /**
     * Left null until a subclass stores a reading, so getBatteryLevel returns null before then.
     */
    protected Integer batteryLevel;
    protected int hubKind;

    /**
     * Holds internal and external services together; getServices hands out this same list, so a
     * caller that changes it changes the device's own list.
     */
    protected final List<LegoService> services = new ArrayList<>();

    /**
     * One helper per device holds every registered listener; the register and unregister methods
     * below both go through it.
     */
    @NonNull
    protected final DeviceCallbackHelper callbackHelper = new DeviceCallbackHelper();

    @NonNull
    protected final DeviceInfo deviceInfo = new DeviceInfo();

    protected SystemType systemType;

    /**
     * Alert flags, all false until a subclass sets them.
     */
    protected boolean lowVoltage = false;
    protected boolean highCurrent = false;
    protected boolean lowSignalStrength = false;
    protected boolean highPowerUse = false;

    //******************************************************************************
    // Protected constructor
    //******************************************************************************

    protected LegoDeviceImpl() {
    }

    //******************************************************************************
    // Public functions
    //******************************************************************************

    @NonNull
    public List<LegoService> getServices() {
        return services;
    }

    @Override
    @NonNull
    public List<LegoService> getInternalServices() {
        return getFilteredServices(true);
    }

    @Override
    @NonNull
    public List<LegoService> getExternalServices() {
        return getFilteredServices(false);
    }

    @Override
    @NonNull
    public DeviceState getConnectState() {
        return connectState;
    }

    @Override
    public String getDeviceID() {
        // Constant placeholder, so two devices that do not override this return equal IDs.
        return UNDEFINED_DEVICE_ID;
    }

    @Override
    @Nullable
    public String getName() {
        return name;
    }

    @Override
    public boolean isButtonPressed() {
        return buttonPressed;
    }

    @Override
    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    @NonNull
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * A null listener is logged and dropped here, so it never reaches the helper.
     */
    public void registerCallbackListener(@Nullable final DeviceCallbackListener deviceCallbackListener) {
        if (deviceCallbackListener != null) {
            callbackHelper.registerCallbackListener(deviceCallbackListener);
        } else {
            LDSDKLogger.w("Ignoring attempt to add null callback listener to LegoDeviceImpl");
        }
    }

    public void unregisterCallbackListener(@Nullable final DeviceCallbackListener deviceCallbackListener) {

        if (deviceCallbackListener != null) {
            callbackHelper.unregisterCallbackListener(deviceCallbackListener);
        } else {
            LDSDKLogger.w("Ignoring attempt to remove null callback listener to LegoDeviceImpl");
        }
    }

    /**
     * Builds a new list on each call, keeping service order; with internalOnly true it keeps
     * services whose isInternalService is true, otherwise the rest, so each service lands in
     * exactly one of the two views.
     */
    @NonNull
    private List<LegoService> getFilteredServices(boolean internalOnly) {
        final List<LegoService> filteredServices = new ArrayList<>();

        for (final LegoService legoService : services) {
            if (legoService.isInternalService()) {
                if (internalOnly) {
                    filteredServices.add(legoService);
                }
            } else {
                if (!internalOnly) {
                    filteredServices.add(legoService);
                }
            }
        }
        return filteredServices;
    }
}
