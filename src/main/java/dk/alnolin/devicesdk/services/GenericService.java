/*
 * Fallback service for an IO that has no specialised handling. It adds only a fixed name and no
 * default input format to the base LegoService.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;

public class GenericService extends LegoService {

    private static final String SERVICE_GENERIC_NAME = "Generic IO";

    private GenericService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        super(connectInfo, io);
    }

    @NonNull
    @Override
    public String getServiceName() {
        return GenericService.SERVICE_GENERIC_NAME;
    }

    @Nullable
    @Override
    public InputFormat getDefaultInputFormat() {
        // Null means there is no default input format, as the @Nullable annotation signals, so
        // callers must handle it.
        return null;
    }

    @NonNull
    public static GenericService createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new GenericService(connectInfo, io);
    }
}
