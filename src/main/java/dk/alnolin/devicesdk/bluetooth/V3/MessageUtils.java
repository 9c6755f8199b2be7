/*
 * Packs and unpacks the byte-level fields of hub messages: the startup/completion nibbles of a
 * port output command, feedback bit flags, optional feedback pairs, the mode mask that heads a
 * combined port value, allowed mode combinations and version payloads. The encoders and decoders
 * come in pairs. generateStartupAndCompletion builds the byte that startupAction and
 * completionAction split apart, and getPortOutputFeedbackValue folds the flags that
 * getPortOutputFeedbackFlags expands. combinedValueModeDataSetConfiguration and
 * combinedValuePayload divide the same raw array at byte 2, and both mode lists come from
 * getArrayListFromBitSet.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.bluetooth.V3.messages.HubProperty;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubPropertyOperation;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageHubProperty;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortOutputCommand;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortOutputCommandFeedback;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortValueCombined;
import dk.alnolin.devicesdk.device.Revision;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageUtils {
    /**
     * Completion goes in the low nibble and is always FEEDBACK (1), while startup goes in the high
     * nibble. So true gives 0x10 | 0x01 = 0x11 and false gives 0x00 | 0x01 = 0x01.
     */
    static int generateStartupAndCompletion(boolean executionImmediately) {
        int completion = PortOutputCommandSubCommandCompletionActionTypeEnum.FEEDBACK.getValue();
        int execution = (executionImmediately ? PortOutputCommandSubCommandStartupActionTypeEnum.EXECUTE_IMMEDIATELY : PortOutputCommandSubCommandStartupActionTypeEnum.BUFFER_IF_NECESSARY).getValue() << 4;
        return completion | execution;
    }

    @NonNull
    static PortOutputCommandSubCommandStartupActionTypeEnum startupAction(@NonNull MessagePortOutputCommand msg) {
        // Reads the high nibble back: 0x11 gives 1, EXECUTE_IMMEDIATELY, and every value from 2 to
        // 15 maps to UNKNOWN.
        return PortOutputCommandSubCommandStartupActionTypeEnum.fromInteger((msg.startupAndCompletion & 0xF0) >> 4);
    }

    @NonNull
    static PortOutputCommandSubCommandCompletionActionTypeEnum completionAction(@NonNull MessagePortOutputCommand msg) {
        // Reads the low nibble only, so 0x11 gives 1, FEEDBACK.
        return PortOutputCommandSubCommandCompletionActionTypeEnum.fromInteger(msg.startupAndCompletion & 0x0F);
    }

    /**
     * A flag is included only when all of its bits are set in feedbackValue. For example 0x0A
     * yields BIT_COMPLETED and BIT_IDLE, 0 yields an empty set, and bits above 0x1F match no flag.
     */
    static EnumSet<PortOutputCommandFeedbackTypeBitFlagEnum> getPortOutputFeedbackFlags(int feedbackValue) {
        EnumSet<PortOutputCommandFeedbackTypeBitFlagEnum> statusFlags = EnumSet.noneOf(PortOutputCommandFeedbackTypeBitFlagEnum.class);
        for (PortOutputCommandFeedbackTypeBitFlagEnum statusFlag : PortOutputCommandFeedbackTypeBitFlagEnum.values()) {
            long flagValue = statusFlag.getValue();
            if ((feedbackValue & flagValue) == flagValue) {
                statusFlags.add(statusFlag);
            }
        }
        return statusFlags;
    }

    /**
     * ORs the flag values together, so an empty set gives 0 and {BIT_DISCARDED, BIT_IDLE} gives
     * 0x04 | 0x08 = 0x0C. Because each flag is a single distinct bit, getPortOutputFeedbackFlags
     * recovers the same set.
     */
    public static int getPortOutputFeedbackValue(@NonNull Set<PortOutputCommandFeedbackTypeBitFlagEnum> flags) {
        int value = 0;
        for (PortOutputCommandFeedbackTypeBitFlagEnum statusFlag :
                flags) {
            value |= statusFlag.getValue();
        }
        return value;
    }

    @NonNull
    static Map<Integer, Integer> parseOptionalFeedback(@NonNull MessagePortOutputCommandFeedback msg) {
        // Reads at most two key/value pairs from consecutive elements. Fewer than two elements
        // give an empty map, three give one pair with the third ignored, and elements past the
        // fourth are ignored. The linked map keeps pair order, and if both keys are equal the
        // second value replaces the first.
        Map<Integer, Integer> feedbacks = new LinkedHashMap<>();
        if (msg.optionalFeedback.length >= 2)
            feedbacks.put((int) msg.optionalFeedback[0], (int) msg.optionalFeedback[1]);
        if (msg.optionalFeedback.length >= 4)
            feedbacks.put((int) msg.optionalFeedback[2], (int) msg.optionalFeedback[3]);
        return feedbacks;
    }

    @NonNull
    static List<Integer> combinedValueModeDataSetConfiguration(@NonNull MessagePortValueCombined msg) {
        // The first two bytes form a little-endian mode mask. Arrays.copyOfRange pads with zeros
        // when the array is shorter, so a short array yields fewer or no modes. Bytes 0x05, 0x00
        // give 5, which is modes [0, 2].
        ByteBuffer reader = ByteBuffer.wrap(Arrays.copyOfRange(msg.rawInputValues, 0, 2)).order(ByteOrder.LITTLE_ENDIAN);
        int unsignedShort = ByteUtils.getUnsignedShort(reader);
        return getArrayListFromBitSet(unsignedShort);
    }

    @NonNull
    public static List<Integer> getArrayListFromBitSet(int bitSet) {
        ArrayList<Integer> modesArray = new ArrayList<>();
        // Only bits 0 to 15 are scanned, so higher bits are dropped, and indices come out in
        // ascending order. 0x8001 gives [0, 15] and 0 gives an empty list.
        for (int i = 0; i <= 15; i++) {
            int bit = 1 << i;
            if ((bitSet & bit) != 0) {
                modesArray.add(i);
            }
        }
        return modesArray;
    }

    @NonNull
    public static List<List<Integer>> allowedCombinations(@NonNull byte[] data) {
        List<List<Integer>> result = new ArrayList<>();
        // Integer division drops a trailing odd byte, so it is never read.
        int combinationWordCount = data.length / 2; // Each combination block contains two bytes.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Each little-endian word becomes one list of modes, kept in order. Bytes 0x03, 0x00,
        // 0x04, 0x00 give [[0, 1], [2]].
        for (int wordIndex = 0; wordIndex < combinationWordCount; wordIndex++) {
            int combination = ByteUtils.getUnsignedShort(buffer);
            List<Integer> combinableModesForCurrentCombination = getArrayListFromBitSet(combination);
            result.add(combinableModesForCurrentCombination);
        }
        return result;
    }

    static byte[] combinedValuePayload(@NonNull MessagePortValueCombined msg) {
        // Skips the two-byte mode mask that combinedValueModeDataSetConfiguration reads. Exactly
        // two bytes give an empty result, and a shorter array makes copyOfRange throw.
        return Arrays.copyOfRange(msg.rawInputValues, 2, msg.rawInputValues.length);
    }

    @Nullable
    static Revision revision(@NonNull MessageHubProperty msg) {
        // Only a firmware or hardware version sent as an UPDATE with exactly four payload bytes is
        // decoded; every other message gives null.
        if ((msg.property == HubProperty.FIRMWARE_VERSION || msg.property == HubProperty.HARDWARE_VERSION) &&
                msg.operation == HubPropertyOperation.UPDATE &&
                msg.payload.length == 4) {
            return Revision.createFromData(msg.payload);
        }

        return null;
    }

    static byte[] generateBootModeSafetyData() {
        // Returns the UTF-8 bytes of a fixed marker string, building a new array on each call.
        return "LPF2-Boot".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Each constant is one distinct bit, which lets a set of flags fold into one int and expand
     * back without loss.
     */
    public enum PortOutputCommandFeedbackTypeBitFlagEnum {
        BIT_BUSY_EMPTY(0x01),
        BIT_COMPLETED(0x02),
        BIT_DISCARDED(0x04),
        BIT_IDLE(0x08),
        BIT_BUSY_FULL(0x10);

        private final int value;

        PortOutputCommandFeedbackTypeBitFlagEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * getValue and fromInteger agree for all three constants, and any integer fromInteger does not
     * match becomes UNKNOWN.
     */
    enum PortOutputCommandSubCommandCompletionActionTypeEnum {
        DO_NOTHING(0),
        FEEDBACK(1),
        UNKNOWN(2);

        private final int value;

        PortOutputCommandSubCommandCompletionActionTypeEnum(int value) {
            this.value = value;
        }

        @NonNull
        public static PortOutputCommandSubCommandCompletionActionTypeEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return DO_NOTHING;
                case 1:
                    return FEEDBACK;
                default:
                    return UNKNOWN;
            }
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * As with the completion enum, getValue and fromInteger agree for all three constants and
     * unmatched integers become UNKNOWN.
     */
    enum PortOutputCommandSubCommandStartupActionTypeEnum {
        BUFFER_IF_NECESSARY(0),
        EXECUTE_IMMEDIATELY(1),
        UNKNOWN(2);

        private final int value;

        PortOutputCommandSubCommandStartupActionTypeEnum(int value) {
            this.value = value;
        }

        @NonNull
        public static PortOutputCommandSubCommandStartupActionTypeEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return BUFFER_IF_NECESSARY;
                case 1:
                    return EXECUTE_IMMEDIATELY;
                default:
                    return UNKNOWN;
            }
        }

        public int getValue() {
            return value;
        }
    }
}
