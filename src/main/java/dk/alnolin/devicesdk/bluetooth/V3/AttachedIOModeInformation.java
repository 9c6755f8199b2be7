/*
 * Collects the description of an attached IO piece by piece, keyed by mode number, along with the
 * declared mode count, the input and output mode lists and the allowed mode combinations. Callers
 * set the mode count and the input/output lists, then pass partial ModeInformation values to
 * updateModeInformation, which merges them into one stored object per mode.
 * modeInformationCompleted reports when every expected mode is present and complete. The whole
 * state turns into a JSONObject through Moshi and the adapter classes, and the adapter's fromJson
 * rebuilds an instance from that form.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import dk.alnolin.devicesdk.bluetooth.V3.messages.PortModeInformationType;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachedIOModeInformation {

    /**
     * Mode numbers reported as inputs. updateModeInformation reads this list to flag a mode as
     * input once the mode is complete.
     */
    private List<Integer> inputModes;
    private List<Integer> outputModes;

    @SuppressLint("UseSparseArrays")
    private final Map<Integer, ModeInformation> attachedIOModeInformation;
    /**
     * Stays zero until updateModeInformationWithModeCount is called, and while it is zero
     * modeInformationCompleted returns false.
     */
    private int modeCount;
    private List<List<Integer>> allowedModeCombinations;

    public AttachedIOModeInformation() {
        inputModes = new ArrayList<>();
        outputModes = new ArrayList<>();
        attachedIOModeInformation = new TreeMap<>();
        modeCount = 0;
        allowedModeCombinations = new ArrayList<>();
    }

    public void setAllowedModeCombinations(List<List<Integer>> allowedModeCombinations) {
        this.allowedModeCombinations = allowedModeCombinations;
    }

    public List<List<Integer>> getAllowedModeCombinations() {
        return allowedModeCombinations;
    }

    public int getModeCount() {
        return modeCount;
    }

    @Nullable
    public ModeInformation getModeInformation(int mode) {
        // Returns null when no update for that mode has been received.
        return attachedIOModeInformation.get(mode) != null ? attachedIOModeInformation.get(mode) : null;
    }

    /**
     * Scans in ascending mode order and returns the first entry whose name equals modeName.
     * Entries without a name are skipped, and null is returned when nothing matches.
     */
    @Nullable
    public ModeInformation getModeInformation(String modeName) {
        ModeInformation modeInformation = null;
        for (Map.Entry<Integer, ModeInformation> pair : attachedIOModeInformation.entrySet()) {
            String name = pair.getValue().name;
            if (name != null && name.equals(modeName)) {
                modeInformation = pair.getValue();
                break;
            }
        }
        return modeInformation;
    }


    /**
     * True only when the mode count is positive, exactly that many modes are stored and each of
     * them isComplete. With modeCount 3 and only modes 0 and 1 stored, the result is false
     * whatever their state.
     */
    public boolean modeInformationCompleted() {
        boolean returnValue = false;
        if (modeCount > 0 && attachedIOModeInformation.size() == modeCount) {
            // Check if all information is complete
            for (Iterator<Map.Entry<Integer, ModeInformation>> it = attachedIOModeInformation.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Integer, ModeInformation> pair = it.next();

                // The loop stops at the first incomplete entry, so the result stays false.
                returnValue = pair.getValue().isComplete();
                if (!returnValue) {
                    break;
                }
            }
        }
        return returnValue;
    }

    @NonNull
    public List<ModeInformation> allModeInformation() {
        // A new list, so changing it does not touch the map; its elements are the stored objects
        // themselves.
        return new ArrayList<>(attachedIOModeInformation.values());
    }

    void updateModeInformationInputOutputModes(List<Integer> inputModes, List<Integer> outputModes) {
        this.inputModes = inputModes;
        this.outputModes = outputModes;
    }

    public void updateModeInformationWithModeCount(int modeCount) {
        this.modeCount = modeCount;
    }

    /**
     * The first update for a mode stores newModeInformation itself, and the switch then copies its
     * values back onto it. Later updates copy only the group named by updateType and keep the
     * entry's other fields. For example, a NAME update followed by a RAW update for mode 1 gives
     * one entry that holds both.
     */
    public void updateModeInformation(int mode, @NonNull ModeInformation newModeInformation, @NonNull PortModeInformationType updateType) {
        if (attachedIOModeInformation.get(mode) == null) {
            attachedIOModeInformation.put(mode, newModeInformation);
        }
        ModeInformation existingModeInformation = attachedIOModeInformation.get(mode);

        switch (updateType) {
            case NAME:
                existingModeInformation.setName(newModeInformation.name);
                // The mode number is set only here, on a NAME update, and the adapter's fromJson
                // rebuilds the map key from it.
                existingModeInformation.setNumber(mode);
                break;
            case RAW:
                existingModeInformation.setRaw(newModeInformation.minRaw, newModeInformation.maxRaw);
                break;
            case PCT:
                existingModeInformation.setPct(newModeInformation.minPct, newModeInformation.maxPct);
                break;
            case SI:
                existingModeInformation.setSI(newModeInformation.minSI, newModeInformation.maxSI);
                break;
            case SYMBOL:
                existingModeInformation.setSymbol(newModeInformation.symbol);
                break;
            case MAPPING:
                existingModeInformation.setMapping(newModeInformation.mappingInput, newModeInformation.mappingOutput);
                break;
            case VALUE_FORMAT:
                existingModeInformation.setValueFormat(newModeInformation.valueFormatDataSetCount,
                                                       newModeInformation.valueFormatDataSetType,
                                                       newModeInformation.valueFormatFigures,
                                                       newModeInformation.valueFormatDecimals);
                break;
        }
        // Input and output flags come from the lists as they are at this moment, so those lists
        // need to be set before the update that completes the entry.
        if (existingModeInformation.isComplete()) {
            boolean isInput = inputModes.contains(mode);
            boolean isOutput = outputModes.contains(mode);
            existingModeInformation.setInput(isInput);
            existingModeInformation.setOutput(isOutput);

            LDSDKLogger.d(String.format(Locale.getDefault(), "Completed for Mode %d with information: %s", mode, existingModeInformation));
        }
    }

    /**
     * Replaces the entry outright, with no merging and no input/output flagging; the adapter uses
     * this when rebuilding from JSON.
     */
    public void updateModeInformation(int mode, ModeInformation newModeInformation) {
        attachedIOModeInformation.put(mode, newModeInformation);
    }

    public void updateAllowedCombinations(List<List<Integer>> allowedModeCombinations) {
        this.allowedModeCombinations = allowedModeCombinations;
    }

    public List<Integer> getOutputModes() {
        return outputModes;
    }

    public List<Integer> getInputModes() {
        return inputModes;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AttachedIOModeInformation that = (AttachedIOModeInformation) o;

        return !(modeCount != that.modeCount ||
                 !Objects.equals(inputModes, that.inputModes) ||
                 !Objects.equals(outputModes, that.outputModes) ||
                 !attachedIOModeInformation.equals(that.attachedIOModeInformation)) &&
               Objects.equals(allowedModeCombinations, that.allowedModeCombinations);

    }

    @Override
    public int hashCode() {
        int result = inputModes.hashCode();
        result = 31 * result + outputModes.hashCode();
        result = 31 * result + attachedIOModeInformation.hashCode();
        result = 31 * result + modeCount;
        result = 31 * result + allowedModeCombinations.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AttachedIOModeInformation{" +
                "inputModes=" + inputModes +
                ", outputModes=" + outputModes +
                ", attachedIOModeInformation=" + attachedIOModeInformation +
                ", modeCount=" + modeCount +
                ", allowedModeCombinations=" + allowedModeCombinations +
                '}';
    }

    /**
     * With both adapters registered, Moshi writes this object in the adapter's JSON shape and its
     * ModeInformation values through ModeInformationAdapter. The JSON text is then parsed into a
     * JSONObject, and null is returned, after logging, if that parse throws.
     */
    public JSONObject serializeToJSON() {
        // Build Moshi and AttachedIOModeInformationAdapter
        Moshi moshiAttachedIOModeInformation = new Moshi.Builder().add(new AttachedIOModeInformationAdapter()).
                add(new ModeInformationAdapter()).build();
        JsonAdapter<AttachedIOModeInformation> jsonAttachedIOModeInformationAdapter = moshiAttachedIOModeInformation.adapter(
                AttachedIOModeInformation.class);
        String jsonString = jsonAttachedIOModeInformationAdapter.toJson(this);

        JSONObject object;
        try {
            object = new JSONObject(jsonString);
        } catch (JSONException e) {
            LDSDKLogger.e("Error occurred when trying to serialize AttachedIOModeInformation!");
            object = null;
        }

        return object;
    }

}
