/*
 * Splits one packed integer into a system category and a device number. The bits above the low
 * five are shifted down and looked up in DeviceSystemType, and the low five bits become the device
 * number. AutoValue supplies the immutable value class that holds the raw input and both parts.
 */
package dk.alnolin.devicesdk.device;

import android.support.annotation.NonNull;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class SystemType {
    @NonNull
    public static SystemType create(int systemTypeValue) {
        // Shifting right by 5 drops the device-number bits, so 0x42 (66) gives 66 >> 5 = 2, which
        // is DEVICE_SYSTEM_TYPE_SYSTEM_1.
        DeviceSystemType systemType = DeviceSystemType.fromInteger(systemTypeValue >> 5);
        // The mask keeps bits 0 to 4, a range of 0 to 31, so 66 & 0x1F gives 2.
        int deviceNumber = (systemTypeValue & 0x1F);
        return new AutoValue_SystemType(systemTypeValue, systemType, deviceNumber);
    }

    public abstract int systemTypeValue();

    public abstract DeviceSystemType systemType();

    public abstract int deviceNumber();

    public enum DeviceSystemType {
        DEVICE_SYSTEM_TYPE_MISC(0),
        DEVICE_SYSTEM_TYPE_DUPLO(1),
        DEVICE_SYSTEM_TYPE_SYSTEM_1(2),
        DEVICE_SYSTEM_TYPE_SYSTEM_2(3),
        DEVICE_SYSTEM_TYPE_TECHNIC_1(4),
        DEVICE_SYSTEM_TYPE_TECHNIC_2(5),
        DEVICE_SYSTEM_TYPE_THIRD_PARTY_1(6),
        DEVICE_SYSTEM_TYPE_THIRD_PARTY_2(7),
        DEVICE_CATEGORY_UNKNOWN(8);

        private final int value;

        DeviceSystemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @NonNull
        public static DeviceSystemType fromInteger(int value) {
            DeviceSystemType type;
            switch (value) {
                case 0:
                    type = DEVICE_SYSTEM_TYPE_MISC;
                    break;
                case 1:
                    type = DEVICE_SYSTEM_TYPE_DUPLO;
                    break;
                case 2:
                    type = DEVICE_SYSTEM_TYPE_SYSTEM_1;
                    break;
                case 3:
                    type = DEVICE_SYSTEM_TYPE_SYSTEM_2;
                    break;
                case 4:
                    type = DEVICE_SYSTEM_TYPE_TECHNIC_1;
                    break;
                case 5:
                    type = DEVICE_SYSTEM_TYPE_TECHNIC_2;
                    break;
                case 6:
                    type = DEVICE_SYSTEM_TYPE_THIRD_PARTY_1;
                    break;
                case 7:
                    type = DEVICE_SYSTEM_TYPE_THIRD_PARTY_2;
                    break;
                // Any shifted value outside 0 to 7 lands here, including inputs of 256 or more and
                // negative inputs, which stay negative after the arithmetic shift.
                default:
                    type = DEVICE_CATEGORY_UNKNOWN;
                    break;
            }
            return type;
        }
    }
}
