/*
 * Lets Moshi write and read ModeInformation through a flat holder type with one final field per
 * described value. toJson copies the fifteen described fields out. fromJson passes them back
 * through ModeInformation.createModeInformation, so the setters run again: names and symbols are
 * trimmed, completion flags are set, and data set sizes are recomputed rather than stored. The
 * input/output flags are not carried, so a read-back instance has both false.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import android.support.annotation.NonNull;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import dk.alnolin.devicesdk.bluetooth.V3.messages.ModeInformationValueFormatType;

/**
 * Moshi adapter to ModeInformation class.
 */
public class ModeInformationAdapter {
    /**
     * Mirrors the field names of ModeInformation, and these field names serve as the JSON keys.
     * Completion flags and derived sizes have no field here.
     */
    private static class ModeInformationJson {
        private ModeInformationJson(
            String name,
            int number,
            float minRaw,
            float maxRaw,
            float minPct,
            float maxPct,
            float minSI,
            float maxSI,
            String symbol,
            int mappingInput,
            int mappingOutput,
            int valueFormatDataSetCount,
            ModeInformationValueFormatType valueFormatDataSetType,
            int valueFormatFigures,
            int valueFormatDecimals) {
            this.name = name;
            this.number = number;
            this.minRaw = minRaw;
            this.maxRaw = maxRaw;
            this.minPct = minPct;
            this.maxPct = maxPct;
            this.minSI = minSI;
            this.maxSI = maxSI;
            this.symbol = symbol;
            this.mappingInput = mappingInput;
            this.mappingOutput = mappingOutput;
            this.valueFormatDataSetCount = valueFormatDataSetCount;
            this.valueFormatDataSetType = valueFormatDataSetType;
            this.valueFormatFigures = valueFormatFigures;
            this.valueFormatDecimals = valueFormatDecimals;
        }

        final String name;
        final int number;
        final float minRaw;
        final float maxRaw;
        final float minPct;
        final float maxPct;
        final float minSI;
        final float maxSI;
        final String symbol;
        final int mappingInput;
        final int mappingOutput;
        final int valueFormatDataSetCount;
        final ModeInformationValueFormatType valueFormatDataSetType;
        final int valueFormatFigures;
        final int valueFormatDecimals;
    }

    @ToJson
    @NonNull
    ModeInformationJson toJson(@NonNull ModeInformation modeInformation) {
        return new ModeInformationJson(
            modeInformation.name,
            modeInformation.number.intValue(),
            modeInformation.minRaw,
            modeInformation.maxRaw,
            modeInformation.minPct,
            modeInformation.maxPct,
            modeInformation.minSI,
            modeInformation.maxSI,
            modeInformation.symbol,
            modeInformation.mappingInput,
            modeInformation.mappingOutput,
            modeInformation.valueFormatDataSetCount,
            modeInformation.valueFormatDataSetType,
            modeInformation.valueFormatFigures,
            modeInformation.valueFormatDecimals);
    }

    @FromJson
    @NonNull
    ModeInformation fromJson(@NonNull ModeInformationJson json) {
        return ModeInformation.createModeInformation(
            json.name,
            json.number,
            json.minRaw,
            json.maxRaw,
            json.minPct,
            json.maxPct,
            json.minSI,
            json.maxSI,
            json.symbol,
            json.mappingInput,
            json.mappingOutput,
            json.valueFormatDataSetCount,
            json.valueFormatDataSetType,
            json.valueFormatFigures, json.valueFormatDecimals);
    }
}
