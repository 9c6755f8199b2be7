/*
 * Abstract value type for one mode, delta interval and dataset index, built through
 * createConfiguration, which returns the generated implementation.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;

abstract class CombinedModeConfiguration {
    @NonNull
    static CombinedModeConfiguration createConfiguration(int modeNo, int deltaInterval,
            int dataSetIndex) {
        return new AutoValue_CombinedModeConfiguration(modeNo, deltaInterval, dataSetIndex);
    }

    abstract int modeNo();

    abstract int deltaInterval();

    abstract int dataSetIndex();
}
