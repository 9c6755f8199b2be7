/*
 * Immutable value holder for the three parts of a SystemType: the raw system type value, its
 * DeviceSystemType, and the device number. The constructor rejects a null systemType, so the later
 * equals and hashCode can call methods on it without a null check. Equality compares field by
 * field against any SystemType through its accessors, and the hash mixes the same three fields in
 * a fixed order.
 */
package dk.alnolin.devicesdk.device;

final class AutoValue_SystemType extends SystemType {

  private final int systemTypeValue;
  private final SystemType.DeviceSystemType systemType;
  private final int deviceNumber;

  AutoValue_SystemType(
      int systemTypeValue,
      SystemType.DeviceSystemType systemType,
      int deviceNumber) {
    this.systemTypeValue = systemTypeValue;
    if (systemType == null) {
      throw new NullPointerException("Null systemType");
    }
    this.systemType = systemType;
    this.deviceNumber = deviceNumber;
  }

  @Override
  public int systemTypeValue() {
    return systemTypeValue;
  }

  @Override
  public SystemType.DeviceSystemType systemType() {
    return systemType;
  }

  @Override
  public int deviceNumber() {
    return deviceNumber;
  }

  @Override
  public String toString() {
    return "SystemType{"
        + "systemTypeValue=" + systemTypeValue + ", "
        + "systemType=" + systemType + ", "
        + "deviceNumber=" + deviceNumber
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any SystemType, not only this class, can be equal here, because the other side is read
    // through its accessor methods and not through its fields.
    if (o instanceof SystemType) {
      SystemType that = (SystemType) o;
      return (this.systemTypeValue == that.systemTypeValue())
           && (this.systemType.equals(that.systemType()))
           && (this.deviceNumber == that.deviceNumber());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash starts at 1, then for each field in declaration order multiplies by 1000003 and
    // XORs the field in. Swapping the order of the steps changes every hash value.
    int h = 1;
    h *= 1000003;
    h ^= this.systemTypeValue;
    h *= 1000003;
    h ^= this.systemType.hashCode();
    h *= 1000003;
    h ^= this.deviceNumber;
    return h;
  }

}
