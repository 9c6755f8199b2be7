package dk.alnolin.devicesdk.input_output.V3;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Model for the InputFormatCombined kind of feedback that is received when creating an IO of
 * kind combined.
 */
public abstract class InputFormatCombined {
    /**
     * This is the factory for instances. A null modeDataSetCombinations throws
     * NullPointerException, while the int and boolean fields are taken unchecked.
     */
    @NonNull
    public static InputFormatCombined combinedInputFormat(int portID, int combinationIndex,
            boolean multiUpdateEnabled, List<Integer> modeDataSetCombinations) {
        return new AutoValue_InputFormatCombined(portID,
                combinationIndex, multiUpdateEnabled, modeDataSetCombinations);
    }

    /**
     * Port id
     *
     * @return int
     */
    public abstract int portID();

    /**
     * The combination index used by the following commands refering to this combined IO instance.
     *
     * @return int
     */
    public abstract int combinationIndex();

    /**
     * States whether multiple updates are enabled
     *
     * @return boolean
     */
    public abstract boolean multiUpdateEnabled();

    /**
     * The modes and dataset combinations.
     *
     * @return List<Integer>
     */
    public abstract List<Integer> modeDataSetCombinations();
}
