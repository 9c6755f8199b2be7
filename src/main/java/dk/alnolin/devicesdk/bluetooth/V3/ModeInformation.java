/*
 * Collects one mode's description (name, number, raw/percent/SI ranges, symbol, input/output
 * mapping and value format) either at once through the full constructor or piecemeal through
 * setters on an empty instance. Each setter records that its part has arrived and calls
 * wrapUpIfComplete. Once isComplete reports every required part present, that method derives the
 * size of one data set and the total value length from the value format. dataSetSize and
 * dataSetLength serve those derived numbers and return 0 until completion. equals and hashCode
 * cover the described fields but not the input/output flags or the derived sizes.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.bluetooth.V3.messages.ModeInformationValueFormatType;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

public class ModeInformation {
    /**
     * Null until setName runs, since setName stores an empty string rather than null. The field is
     * public, so direct assignment bypasses the trimming.
     */
    @Nullable
    public String name = null; // Trimmed string.

    /**
     * setNumber stores a boxed Integer here. isComplete does not require this field, but it logs
     * an error when the field is still null.
     */
    public Number number; // mode number

    public float minRaw; // Minimum for raw unit
    public float maxRaw; // Maximum for raw unit
    public float minPct; // Minimum for percent unit
    public float maxPct; // Maximum for percent unit
    public float minSI; // Minimum for SI unit and same as defined by symbol
    public float maxSI; // Maximum for SI unit, same as defined by symbol

    @Nullable
    public String symbol = null; // Trimmed string.

    int mappingInput; // input mapping
    int mappingOutput; // output mapping

    public int valueFormatDataSetCount; // Number of data sets
    public ModeInformationValueFormatType valueFormatDataSetType; // Data set type
    public int valueFormatFigures; // Total number of data digits
    public int valueFormatDecimals; // Number of decimals

    /**
     * Set only through setInput and setOutput. These flags are not part of completion, equals or
     * hashCode, but toString shows them.
     */
    private boolean isInput; // is the mode an input mode
    private boolean isOutput; // is the mode an output mode

    /**
     * Mark which grouped setters have run; isComplete needs all five, plus a non-null name and
     * symbol.
     */
    private boolean completedRaw = false;
    private boolean completedPct = false;
    private boolean completedSI = false;
    private boolean completedMapping = false;
    private boolean completedValueFormat = false;

    /**
     * Derived by wrapUpIfComplete; both stay 0 until the instance is complete.
     */
    private int valueDataLength = 0;
    private int valueDataSetSize = 0;

    /**
     * Total bytes for all data sets of this mode, equal to dataSetSize times
     * valueFormatDataSetCount, or 0 before completion.
     */
    public int dataSetLength() {
        return valueDataLength;
    }

    /**
     * Bytes per data set: 1, 2 or 4 depending on the value format type, or 0 before completion.
     */
    public int dataSetSize() {
        return valueDataSetSize;
    }

    /**
     * Starts incomplete, so every required setter must run before dataSetSize and dataSetLength
     * become non-zero.
     */
    public ModeInformation() {
    }

    @NonNull
    public static ModeInformation createModeInformation(@NonNull String name, int number, float minRaw, float maxRaw, float minPct, float maxPct, float minSI, float maxSI, @NonNull String symbol, int mappingInput, int mappingOutput, int valueFormatDataSetCount, ModeInformationValueFormatType valueFormatDataSetType, int valueFormatFigures, int valueFormatDecimals) {
        return new ModeInformation(name, number, minRaw, maxRaw, minPct, maxPct, minSI, maxSI, symbol, mappingInput, mappingOutput, valueFormatDataSetCount, valueFormatDataSetType, valueFormatFigures, valueFormatDecimals);
    }

    /**
     * The setters run in this order, and completion first holds at setValueFormat, the last one,
     * so the sizes are derived once here. Because setNumber runs earlier, the missing-number error
     * is not logged.
     */
    public ModeInformation(@NonNull String name, int number, float minRaw, float maxRaw, float minPct, float maxPct, float minSI, float maxSI, @NonNull String symbol, int mappingInput, int mappingOutput, int valueFormatDataSetCount, ModeInformationValueFormatType valueFormatDataSetType, int valueFormatFigures, int valueFormatDecimals) {
        this.setName(name);
        this.setNumber(number);
        this.setRaw(minRaw, maxRaw);
        this.setPct(minPct, maxPct);
        this.setSI(minSI, maxSI);
        this.setSymbol(symbol);
        this.setMapping(mappingInput, mappingOutput);
        this.setValueFormat(valueFormatDataSetCount, valueFormatDataSetType, valueFormatFigures, valueFormatDecimals);
    }

    public void setName(@Nullable String name) {
        // Null becomes an empty string, so the name check in isComplete is met even for a null
        // argument.
        this.name = name != null ? name.trim() : "";
        this.wrapUpIfComplete();
    }

    public void setNumber(int number) {
        this.number = number;
        this.wrapUpIfComplete();
    }

    public void setRaw(float min, float max) {
        this.minRaw = min;
        this.maxRaw = max;
        this.completedRaw = true;
        this.wrapUpIfComplete();
    }

    public void setPct(float min, float max) {
        this.minPct = min;
        this.maxPct = max;
        this.completedPct = true;
        this.wrapUpIfComplete();
    }

    public void setSI(float min, float max) {
        this.minSI = min;
        this.maxSI = max;
        this.completedSI = true;
        this.wrapUpIfComplete();
    }

    public void setSymbol(@Nullable String symbol) {
        // Null becomes an empty string, which satisfies the symbol check in isComplete.
        this.symbol = symbol != null ? symbol.trim() : "";
        this.wrapUpIfComplete();
    }

    public void setMapping(int mappingInput, int mappingOutput) {
        this.mappingInput = mappingInput;
        this.mappingOutput = mappingOutput;
        this.completedMapping = true;
        this.wrapUpIfComplete();
    }

    public void setValueFormat(int valueFormatDataSetCount, ModeInformationValueFormatType valueFormatDataSetType, int valueFormatFigures, int valueFormatDecimals) {
        this.valueFormatDataSetCount = valueFormatDataSetCount;
        this.valueFormatDataSetType = valueFormatDataSetType;
        this.valueFormatFigures = valueFormatFigures;
        this.valueFormatDecimals = valueFormatDecimals;
        this.completedValueFormat = true;
        this.wrapUpIfComplete();
    }

    public void setInput(boolean input) {
        this.isInput = input;
    }

    public void setOutput(boolean output) {
        this.isOutput = output;
    }

    /**
     * Runs after every setter, so changing any part of a complete instance recalculates the sizes.
     * For example, TYPE_16BIT with count 3 gives a size of 2 and a length of 2 * 3 = 6, and
     * TYPE_FLOAT with count 1 gives 4 and 4.
     */
    private void wrapUpIfComplete() {
        if (isComplete()) {
            switch (valueFormatDataSetType) {
                case TYPE_8BIT:
                    valueDataSetSize = 1;
                    break;
                case TYPE_16BIT:
                    valueDataSetSize = 2;
                    break;
                case TYPE_32BIT:
                case TYPE_FLOAT:
                    valueDataSetSize = 4;
                    break;
                // Any other type leaves valueDataSetSize as it was, which is 0 if it was never
                // set, so the length also comes out 0.
                default:
                    break;
            }
            valueDataLength = valueDataSetSize * valueFormatDataSetCount;
        }
    }

    public boolean isComplete() {
        // setNumber, setInput and setOutput are not required for completion.
        boolean requiredFieldsSet = name != null
                && completedRaw
                && completedPct
                && completedSI
                && symbol != null
                && completedMapping
                && completedValueFormat;
        // Only logs, so a missing number still counts as complete. The log runs on every call
        // while complete, including each call from wrapUpIfComplete.
        if (requiredFieldsSet && (number == null)) {
            LDSDKLogger.e("Seems that SDK no longer sets the associated Mode Number when collecting Mode Information!");
        }
        return requiredFieldsSet;
    }

    @NonNull
    @Override
    public String toString() {
        return "ModeInformation{" +
                "valueFormatDecimals=" + valueFormatDecimals +
                ", name='" + name + '\'' +
                ", number=" + number +
                ", minRaw=" + minRaw +
                ", maxRaw=" + maxRaw +
                ", minPct=" + minPct +
                ", maxPct=" + maxPct +
                ", minSI=" + minSI +
                ", maxSI=" + maxSI +
                ", symbol='" + symbol + '\'' +
                ", mappingInput=" + mappingInput +
                ", mappingOutput=" + mappingOutput +
                ", valueFormatDataSetCount=" + valueFormatDataSetCount +
                ", valueFormatDataSetType=" + valueFormatDataSetType +
                ", valueFormatFigures=" + valueFormatFigures +
                ", isInput=" + isInput +
                ", isOutput=" + isOutput +
                '}';
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ModeInformation that = (ModeInformation) o;

        // Floats go through Float.compare, so NaN equals NaN and 0.0 differs from -0.0. Derived
        // sizes, completion flags and isInput/isOutput are not compared.
        return (Float.compare(that.minRaw, minRaw) == 0
                && Float.compare(that.maxRaw, maxRaw) == 0
                && Float.compare(that.minPct, minPct) == 0
                && Float.compare(that.maxPct, maxPct) == 0
                && Float.compare(that.minSI, minSI) == 0
                && Float.compare(that.maxSI, maxSI) == 0
                && mappingInput == that.mappingInput
                && mappingOutput == that.mappingOutput
                && valueFormatDataSetCount == that.valueFormatDataSetCount
                && valueFormatFigures == that.valueFormatFigures
                && valueFormatDecimals == that.valueFormatDecimals
                && (name != null ? name.equals(that.name) : that.name == null)
                && (number != null ? number.equals(that.number) : that.number == null)
                && (symbol != null ? symbol.equals(that.symbol) : that.symbol == null)
                && valueFormatDataSetType == that.valueFormatDataSetType);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (number != null ? number.hashCode() : 0);
        // Zero contributes 0, and -0.0 also tests equal to 0 here and hashes like 0.0. That is
        // allowed because objects equals calls equal still share a hash.
        result = 31 * result + (minRaw != 0 ? Float.floatToIntBits(minRaw) : 0);
        result = 31 * result + (maxRaw != 0 ? Float.floatToIntBits(maxRaw) : 0);
        result = 31 * result + (minPct != 0 ? Float.floatToIntBits(minPct) : 0);
        result = 31 * result + (maxPct != 0 ? Float.floatToIntBits(maxPct) : 0);
        result = 31 * result + (minSI != 0 ? Float.floatToIntBits(minSI) : 0);
        result = 31 * result + (maxSI != 0 ? Float.floatToIntBits(maxSI) : 0);
        result = 31 * result + (symbol != null ? symbol.hashCode() : 0);
        result = 31 * result + mappingInput;
        result = 31 * result + mappingOutput;
        result = 31 * result + valueFormatDataSetCount;
        result = 31 * result + (valueFormatDataSetType != null ? valueFormatDataSetType.hashCode() : 0);
        result = 31 * result + valueFormatFigures;
        result = 31 * result + valueFormatDecimals;
        return result;
    }
}
