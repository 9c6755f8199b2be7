/*
 * Immutable value implementation of CombinedModeConfiguration holding a mode number, a delta
 * interval and a dataset index. Instances compare equal, and hash alike, exactly when all three
 * integers match.
 */
package dk.alnolin.devicesdk.services;

final class AutoValue_CombinedModeConfiguration extends CombinedModeConfiguration {

  private final int modeNo;

  private final int deltaInterval;

  private final int dataSetIndex;

  AutoValue_CombinedModeConfiguration(
      int modeNo,
      int deltaInterval,
      int dataSetIndex) {
    this.modeNo = modeNo;
    this.deltaInterval = deltaInterval;
    this.dataSetIndex = dataSetIndex;
  }

  @Override
  int modeNo() {
    return modeNo;
  }

  @Override
  int deltaInterval() {
    return deltaInterval;
  }

  @Override
  int dataSetIndex() {
    return dataSetIndex;
  }

  @Override
  public String toString() {
    return "CombinedModeConfiguration{"
        + "modeNo=" + modeNo + ", "
        + "deltaInterval=" + deltaInterval + ", "
        + "dataSetIndex=" + dataSetIndex
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the accessors, so it matches any CombinedModeConfiguration with the same
    // three values.
    if (o instanceof CombinedModeConfiguration) {
      CombinedModeConfiguration that = (CombinedModeConfiguration) o;
      return (this.modeNo == that.modeNo())
           && (this.deltaInterval == that.deltaInterval())
           && (this.dataSetIndex == that.dataSetIndex());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by 1000003 and then XOR-ing. This keeps the field
    // order significant, so swapping two values normally changes the hash.
    int h = 1;
    h *= 1000003;
    h ^= modeNo;
    h *= 1000003;
    h ^= deltaInterval;
    h *= 1000003;
    h ^= dataSetIndex;
    return h;
  }

}
