/*
 * Immutable value implementation of InputFormatCombined holding a port id, a combination index, a
 * multi-update flag and a list of mode/dataset combinations. The constructor rejects a null list.
 * Equality and hashing cover all four fields, so two instances with the same values are
 * interchangeable as map keys.
 */
package dk.alnolin.devicesdk.input_output.V3;

import java.util.List;

final class AutoValue_InputFormatCombined extends InputFormatCombined {

  private final int portID;

  private final int combinationIndex;

  private final boolean multiUpdateEnabled;

  private final List<Integer> modeDataSetCombinations;

  AutoValue_InputFormatCombined(
      int portID,
      int combinationIndex,
      boolean multiUpdateEnabled,
      List<Integer> modeDataSetCombinations) {
    this.portID = portID;
    this.combinationIndex = combinationIndex;
    this.multiUpdateEnabled = multiUpdateEnabled;
    // Only the list needs a null check, since the other three fields are primitives.
    if (modeDataSetCombinations == null) {
      throw new NullPointerException("Null modeDataSetCombinations");
    }
    this.modeDataSetCombinations = modeDataSetCombinations;
  }

  @Override
  public int portID() {
    return portID;
  }

  @Override
  public int combinationIndex() {
    return combinationIndex;
  }

  @Override
  public boolean multiUpdateEnabled() {
    return multiUpdateEnabled;
  }

  @Override
  public List<Integer> modeDataSetCombinations() {
    return modeDataSetCombinations;
  }

  @Override
  public String toString() {
    return "InputFormatCombined{"
        + "portID=" + portID + ", "
        + "combinationIndex=" + combinationIndex + ", "
        + "multiUpdateEnabled=" + multiUpdateEnabled + ", "
        + "modeDataSetCombinations=" + modeDataSetCombinations
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The comparison goes through the other object's accessors, so it matches any
    // InputFormatCombined subclass with equal field values, not only this class.
    if (o instanceof InputFormatCombined) {
      InputFormatCombined that = (InputFormatCombined) o;
      return (this.portID == that.portID())
           && (this.combinationIndex == that.combinationIndex())
           && (this.multiUpdateEnabled == that.multiUpdateEnabled())
           && (this.modeDataSetCombinations.equals(that.modeDataSetCombinations()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by the odd constant 1000003 and then XOR-ing. The
    // boolean contributes 1231 or 1237, the same values Boolean.hashCode uses.
    int h = 1;
    h *= 1000003;
    h ^= portID;
    h *= 1000003;
    h ^= combinationIndex;
    h *= 1000003;
    h ^= multiUpdateEnabled ? 1231 : 1237;
    h *= 1000003;
    h ^= modeDataSetCombinations.hashCode();
    return h;
  }

}
