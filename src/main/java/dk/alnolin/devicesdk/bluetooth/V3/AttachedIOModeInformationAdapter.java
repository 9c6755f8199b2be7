/*
 * Maps AttachedIOModeInformation to and from a flat holder that Moshi writes as JSON. toJson
 * copies the mode count and fills each list only when it is non-empty, so empty lists are left out
 * of the output rather than written as []. fromJson builds a fresh instance and replays the values
 * through its update methods.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import android.support.annotation.NonNull;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.List;

public class AttachedIOModeInformationAdapter {
    @ToJson
    @NonNull
    AttachedIOModeInformationJson toJson(@NonNull AttachedIOModeInformation attachedIOModeInformation) {
        AttachedIOModeInformationJson json = new AttachedIOModeInformationJson();
        json.modeCount = attachedIOModeInformation.getModeCount();

        // allModeInformation builds a new list on each call, in ascending mode order.
        if (attachedIOModeInformation.allModeInformation().size() > 0) {
            json.attachedIOModeInformation =  attachedIOModeInformation.allModeInformation();
        }
        if (attachedIOModeInformation.getInputModes() != null && attachedIOModeInformation.getInputModes().size() > 0) {
            json.inputModes = attachedIOModeInformation.getInputModes();
        }
        if (attachedIOModeInformation.getOutputModes() != null && attachedIOModeInformation.getOutputModes().size() > 0) {
            json.outputModes = attachedIOModeInformation.getOutputModes();
        }
        if (attachedIOModeInformation.getAllowedModeCombinations() != null &&
            attachedIOModeInformation.getAllowedModeCombinations().size() > 0) {

            json.allowedModeCombinations = attachedIOModeInformation.getAllowedModeCombinations();
        }

        return json;
    }

    @FromJson
    @NonNull
    AttachedIOModeInformation fromJson(@NonNull AttachedIOModeInformationJson json) {
        AttachedIOModeInformation attachedIOModeInformation = new AttachedIOModeInformation();
        // Absent allowed combinations keep the empty default, as for an IO that allows none.
        if (json.allowedModeCombinations != null) {
            attachedIOModeInformation.updateAllowedCombinations(json.allowedModeCombinations);
        }
        attachedIOModeInformation.updateModeInformationWithModeCount(json.modeCount);
        attachedIOModeInformation.updateModeInformationInputOutputModes(json.inputModes, json.outputModes);

        // Keys are rebuilt from each entry's mode number. For example, entries stored under modes
        // 0, 2 and 5 come back under 0, 2 and 5. A list absent from the JSON leaves no entries.
        for (int i = 0; json.attachedIOModeInformation != null && i < json.attachedIOModeInformation.size(); i++) {
            // The plain put overload stores each entry as read, with no merging or input/output
            // flagging. Each entry must carry a number, or intValue fails.
            attachedIOModeInformation.updateModeInformation(json.attachedIOModeInformation.get(i).number.intValue(), json.attachedIOModeInformation.get(i));
        }

        return attachedIOModeInformation;
    }

    /**
     * Its field names are the JSON keys, and Moshi omits list fields left null by default.
     */
    private static class AttachedIOModeInformationJson {
        List<Integer> inputModes;
        List<Integer> outputModes;
        List<ModeInformation> attachedIOModeInformation;
        int modeCount;
        List<List<Integer>> allowedModeCombinations;
    }
}
