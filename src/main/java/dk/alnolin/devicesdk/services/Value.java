/*
 * Holds one reading of a sensor mode as three parallel lists: the raw numbers, and the same
 * numbers mapped into the mode's percent and SI ranges taken from ModeInformation. The span of
 * each range is computed once at construction. Every conversion maps a raw number linearly into
 * the target span and clamps it there. A Value is either built whole from a raw list, or built
 * empty and then filled one data set at a time through SetSingleRawValue, which keeps the three
 * lists and the first-entry fields in step. The description methods format the lists with the
 * mode's figure and decimal settings.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.bluetooth.V3.ModeInformation;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Value {

    private static final String valueFormatDefaultDelimiter = ";";

    @NonNull
    public final ModeInformation modeInformation;

    /**
     * Max minus min for raw, percent and SI, fixed at construction; the raw span is the divisor in
     * every conversion.
     */
    private final float valueRangeMinMaxRaw;
    private final float valueRangeMinMaxPct;
    private final float valueRangeMinMaxSI;
    @Nullable
    public final List<Number> rawValues;
    @NonNull
    public final List<Number> pctValues;
    @NonNull
    public final List<Number> SIValues;

    // First entry of each list.
    public Number raw = 0;
    public Number pct = 0;
    public Number SI = 0;

    /**
     * Each list is copied into a new ArrayList, so later SetSingleRawValue calls on the copy leave
     * the source lists untouched; ModeInformation and the Number objects themselves are shared.
     */
    Value(Value value) {
        this.modeInformation = value.modeInformation;
        this.valueRangeMinMaxRaw = value.valueRangeMinMaxRaw;
        this.valueRangeMinMaxPct = value.valueRangeMinMaxPct;
        this.valueRangeMinMaxSI = value.valueRangeMinMaxSI;
        this.rawValues = value.rawValues == null ? null : new ArrayList<>(value.rawValues);
        this.pctValues = value.pctValues == null ? null : new ArrayList<>(value.pctValues);
        this.SIValues = value.SIValues == null ? null : new ArrayList<>(value.SIValues);
        this.raw = value.raw;
        this.pct = value.pct;
        this.SI = value.SI;

    }

    public Value(@Nullable List<Number> rawValues, @NonNull ModeInformation modeInformation) {
        this.modeInformation = modeInformation;
        valueRangeMinMaxRaw = modeInformation.maxRaw - modeInformation.minRaw;
        valueRangeMinMaxPct = modeInformation.maxPct - modeInformation.minPct;
        valueRangeMinMaxSI = modeInformation.maxSI - modeInformation.minSI;
        // A null or empty list leaves raw, pct and SI at 0 and gives three empty, growable lists,
        // which SetSingleRawValue fills later.
        if (rawValues != null && rawValues.size() > 0) {
            this.rawValues = rawValues;
            pctValues = convertRawToPct();
            SIValues = convertRawToSI();
            raw = this.rawValues.get(0);
            pct = pctValues.get(0);
            SI = SIValues.get(0);
        } else {
            this.rawValues = new ArrayList<>();
            pctValues = new ArrayList<>();
            SIValues = new ArrayList<>();
        }
    }

    @Nullable
    public static Value valueFrom(@Nullable List<Number> rawValues, @Nullable ModeInformation modeInformation) {
        // Unlike the constructor, a null mode or a null or empty raw list yields null instead of
        // an empty Value.
        if (modeInformation != null && rawValues != null && rawValues.size() > 0) {
            return new Value(rawValues, modeInformation);
        }
        return null;
    }

    void SetSingleRawValue(int dataSetIndex, Number input) {
        //Fill all lists with zeros when they are empty.
        if (rawValues.size() == 0) {
            int numberOfDataSets = modeInformation.valueFormatDataSetCount;
            rawValues.addAll(Collections.nCopies(numberOfDataSets, 0));
            pctValues.addAll(Collections.nCopies(numberOfDataSets, 0));
            SIValues.addAll(Collections.nCopies(numberOfDataSets, 0));
        }

        float pctValue = convertOneRawValue(valueRangeMinMaxPct, modeInformation.minPct, modeInformation.maxPct, input.floatValue());
        Number siValue = convertRawToSI(input.floatValue());
        rawValues.set(dataSetIndex, input);
        pctValues.set(dataSetIndex, pctValue);
        SIValues.set(dataSetIndex, siValue);

        // Only data set 0 feeds the raw, pct and SI shortcut fields, matching what the constructor
        // does.
        if (dataSetIndex == 0) {
            this.raw = input;
            this.pct = pctValue;
            this.SI = siValue;
        }
    }

    @NonNull
    public String rawDescription() {
        return descriptionForValues(rawValues, valueFormatDefaultDelimiter, true);
    }

    @NonNull
    public String pctDescription() {
        // The percent sign is appended even when the list is empty, so an empty Value describes
        // itself as "%".
        return descriptionForValues(pctValues, valueFormatDefaultDelimiter, false) + "%";
    }

    @NonNull
    public String SIDescription() {
        return descriptionForValues(SIValues, valueFormatDefaultDelimiter, true);
    }

    public String descriptionForValues(@Nullable List<Number> values, @Nullable String delimiter, boolean includeDescSymbol) {
        String label = "";
        if (values != null && values.size() > 0) {
            int digits = modeInformation.valueFormatDecimals;
            int figures = modeInformation.valueFormatFigures;
            // Loops over valueFormatDataSetCount rather than the list size, so the list must hold
            // at least that many entries.
            for (int i = 0; i < modeInformation.valueFormatDataSetCount; i++) {
                if (i > 0)
                    label += delimiter;
                Number value = values.get(i);

                // With 5 figures and 1 decimal this builds "%05.1f", which prints 3.14 as "003.1";
                // the default locale may use a comma as the decimal separator.
                String valueFormatString = "%0" + String.format(Locale.getDefault(), "%d.%d", figures, digits) + "f";
                label += String.format(Locale.getDefault(), valueFormatString, value.doubleValue());
            }

            if (includeDescSymbol && modeInformation.symbol != null && modeInformation.symbol.length() > 0) {
                String symbolString = String.format(Locale.getDefault(), " %s", modeInformation.symbol);
                label += symbolString;
            }
        }
        return label;
    }

    private Number convertRawToPct(float input) {
        return convertOneRawValue(valueRangeMinMaxPct, modeInformation.minPct, modeInformation.maxPct, input);
    }

    private Number convertRawToSI(float input) {
        return convertOneRawValue(valueRangeMinMaxSI, modeInformation.minSI, modeInformation.maxSI, input);
    }

    @NonNull
    private List<Number> convertRawToPct() {
        return convertRaw(valueRangeMinMaxPct, modeInformation.minPct, modeInformation.maxPct);
    }

    @NonNull
    private List<Number> convertRawToSI() {
        return convertRaw(valueRangeMinMaxSI, modeInformation.minSI, modeInformation.maxSI);
    }

    @NonNull
    private List<Number> convertRaw(float valueMinMaxRange, float convToMin, float convToMax) {
        List<Number> values;
        if (rawValues != null) {
            values = new ArrayList<>(rawValues.size());
            for (Number raw : rawValues) {
                values.add(convertOneRawValue(valueMinMaxRange, convToMin, convToMax, raw));
            }
        } else {
            // Reached only when rawValues is null; the empty list returned here cannot be
            // modified.
            LDSDKLogger.w("Could not convert raw values with since list of values is null!");
            values = Collections.emptyList();
        }
        return values;
    }

    // Maps a raw value linearly onto the target range and clamps it to that range.
    private float convertOneRawValue(float valueMinMaxRange, float convToMin, float convToMax, Number input) {
        // With minRaw 0, maxRaw 1000, minPct 0 and maxPct 100, raw 250 gives 250 * 100 / 1000 + 0
        // = 25, while raw 1200 gives 120, which is clamped to 100.
        float value = ((input.floatValue() - modeInformation.minRaw) * valueMinMaxRange / valueRangeMinMaxRaw) + convToMin;
        if (value > convToMax) {
            value = convToMax;
        } else if (value < convToMin) {
            value = convToMin;
        }
        return value;
    }

    @Override
    @NonNull
    public String toString() {
        return "Value{" +
                "modeInformation=" + modeInformation +
                ", valueRangeMinMaxRaw=" + valueRangeMinMaxRaw +
                ", valueRangeMinMaxPct=" + valueRangeMinMaxPct +
                ", valueRangeMinMaxSI=" + valueRangeMinMaxSI +
                ", rawValues=" + rawValues +
                ", pctValues=" + pctValues +
                ", SIValues=" + SIValues +
                ", raw=" + raw +
                ", pct=" + pct +
                ", SI=" + SI +
                '}';
    }
}
