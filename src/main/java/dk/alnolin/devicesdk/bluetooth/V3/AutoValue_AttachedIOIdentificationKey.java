/*
 * Immutable key made of the IO type and the firmware and hardware revisions that together identify
 * an attached IO. Equality and hashing are based on these values, so the key works in hash maps.
 * The constructor throws NullPointerException, naming the field, if any part is null.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.Revision;

final class AutoValue_AttachedIOIdentificationKey extends AttachedIOIdentificationKey {

  private final ConnectInfo.IOType typeID;
  private final Revision firmwareRevision;
  private final Revision hardwareRevision;

  AutoValue_AttachedIOIdentificationKey(
      ConnectInfo.IOType typeID,
      Revision firmwareRevision,
      Revision hardwareRevision) {
    if (typeID == null) {
      throw new NullPointerException("Null typeID");
    }
    this.typeID = typeID;
    if (firmwareRevision == null) {
      throw new NullPointerException("Null firmwareRevision");
    }
    this.firmwareRevision = firmwareRevision;
    if (hardwareRevision == null) {
      throw new NullPointerException("Null hardwareRevision");
    }
    this.hardwareRevision = hardwareRevision;
  }

  @Override
  ConnectInfo.IOType typeID() {
    return typeID;
  }

  @Override
  Revision firmwareRevision() {
    return firmwareRevision;
  }

  @Override
  Revision hardwareRevision() {
    return hardwareRevision;
  }

  @Override
  public String toString() {
    return "AttachedIOIdentificationKey{"
        + "typeID=" + typeID + ", "
        + "firmwareRevision=" + firmwareRevision + ", "
        + "hardwareRevision=" + hardwareRevision
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AttachedIOIdentificationKey and reads its parts through the accessors, so a key
    // of another subclass is equal when all three parts match.
    if (o instanceof AttachedIOIdentificationKey) {
      AttachedIOIdentificationKey that = (AttachedIOIdentificationKey) o;
      return (this.typeID.equals(that.typeID()))
           && (this.firmwareRevision.equals(that.firmwareRevision()))
           && (this.hardwareRevision.equals(that.hardwareRevision()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the three field hashes in a fixed order, multiplying by 1000003 before XOR-ing in each
    // one, so keys that are equal always hash alike.
    int h = 1;
    h *= 1000003;
    h ^= this.typeID.hashCode();
    h *= 1000003;
    h ^= this.firmwareRevision.hashCode();
    h *= 1000003;
    h ^= this.hardwareRevision.hashCode();
    return h;
  }

}
