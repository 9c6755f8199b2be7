package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.Locale;

/**
 * The Piezo Tone Player.<p>
 * <p>
 * The Piezo Tone Player allows you to play a frequency or a note/octave pair on the piezo tone player
 * of the hub, and to stop the tone currently playing.</p>
 */

public class PiezoTonePlayer extends LegoService {

    private static final String SERVICE_PIEZO_TONE_PLAYER_NAME = "Piezo";
    /**
     * Upper bound in Hz that playFrequency clamps to. playNote results above it are clamped as
     * well, for example G6 (about 1568 Hz) plays at 1500.
     */
    public static final int PIEZO_TONE_MAX_FREQUENCY = 1500;
    /**
     * Upper bound in ms that playFrequency clamps durationMS to.
     */
    public static final int PIEZO_TONE_MAX_DURATION = 65535;

    /**
     * The Piezo Tone Player enum that represents the various notes that supported in the service.
     * It maps to the note (alphabet things)
     */
    public enum PiezoTonePlayerNote {
        /**
         * Values run 1 to 12 in semitone order, so a note's distance in half steps from A is its
         * value minus 10.
         */
        PIEZO_NOTE_C(1),
        PIEZO_NOTE_CIS(2),
        PIEZO_NOTE_D(3),
        PIEZO_NOTE_DIS(4),
        PIEZO_NOTE_E(5),
        PIEZO_NOTE_F(6),
        PIEZO_NOTE_FIS(7), // Max note supported in the 6th octave
        PIEZO_NOTE_G(8),
        PIEZO_NOTE_GIS(9),
        PIEZO_NOTE_A(10),
        PIEZO_NOTE_AIS(11),
        PIEZO_NOTE_B(12);

        private final int value;

        PiezoTonePlayerNote(int value) { this.value = value; }
        public int getValue() { return value; }

        @NonNull
        public static PiezoTonePlayerNote fromInteger(int x) {
            PiezoTonePlayerNote returnValue;
            switch(x){
                case 0: returnValue = PIEZO_NOTE_C; break;
                case 1: returnValue = PIEZO_NOTE_C; break;
                case 2: returnValue = PIEZO_NOTE_CIS; break;
                case 3: returnValue = PIEZO_NOTE_D; break;
                case 4: returnValue = PIEZO_NOTE_DIS; break;
                case 5: returnValue = PIEZO_NOTE_E; break;
                case 6: returnValue = PIEZO_NOTE_F; break;
                case 7: returnValue = PIEZO_NOTE_FIS; break;
                case 8: returnValue = PIEZO_NOTE_G; break;
                case 9: returnValue = PIEZO_NOTE_GIS; break;
                case 10: returnValue = PIEZO_NOTE_A; break;
                case 11: returnValue = PIEZO_NOTE_AIS; break;
                case 12: returnValue = PIEZO_NOTE_B; break;
                default:
                    // Any value not listed falls back to C with a warning instead of throwing, so
                    // the result is never null.
                    LDSDKLogger.w(String.format(Locale.getDefault(),
                            "Reached default case when trying to determine Piezo Node for value: %s note was set to %s",
                            x,PIEZO_NOTE_C.name()));
                    returnValue = PIEZO_NOTE_C;
            }
            return returnValue;
        }
    }

    private PiezoTonePlayer(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        super(connectInfo, io); }

    /**
     * Factory constructor. Called when discovered service
     * @param connectInfo info on what port this service is on.
     * @param io object needed for writing
     * @return the new service
     */
    @NonNull
    public static PiezoTonePlayer createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new PiezoTonePlayer(connectInfo,io);
    }

    /**
     * Return the Service Name as a string
     * @return the service name
     */
    @Override
    @NonNull
    public String getServiceName() {
        return SERVICE_PIEZO_TONE_PLAYER_NAME;
    }

    /**
     * Play a specific frequency
     * @param frequency the frequency to play; if argument is larger than maximum allowed Frequency, the max will be set
     * @param durationMS - duration in ms; if larger than the maximum allowed duration, the max will be set
     */
    public void playFrequency(int frequency, int durationMS) {
        // Values above the maximum are clamped with a warning, not rejected. Values at or below it
        // are sent unchanged.
        if (frequency > PIEZO_TONE_MAX_FREQUENCY) {
            LDSDKLogger.w(String.format(Locale.getDefault(),"Cannot play frequenzy %d, max supported frequency is %d",frequency, PIEZO_TONE_MAX_FREQUENCY));
            frequency = PIEZO_TONE_MAX_FREQUENCY;
        }
        if (durationMS > PIEZO_TONE_MAX_DURATION) {
            LDSDKLogger.w(String.format(Locale.getDefault(),"Cannot play piezo tone with duration %d ms, max supported frequency is %d ms",durationMS, PIEZO_TONE_MAX_DURATION));
            durationMS = PIEZO_TONE_MAX_DURATION;
        }
        // The tone is written to the port this service was discovered on.
        getIo().writePiezoToneFrequency(frequency, durationMS, getConnectInfo().getPortID());
    }

    /**
     * As an alternative to playFrequency(), you have the option to provide a note/octave pair.
     * The note is mapped to its equal-tempered frequency relative to A4 = 440 Hz.
     * The max note supported is F# from the 6th octave
     *
     *
     * @param piezoToneNote the Piezo Tone Player notes from the listed enum.
     * @param octave - the octave to be selected
     * @param durationMS - duration in ms
     */
    public void playNote(@NonNull PiezoTonePlayerNote piezoToneNote, int octave, int durationMS) {

        if (octave > 6)
            LDSDKLogger.w(String.format(Locale.getDefault(),"Highest supported note is F# in 6th octave - invalid octave: %d",octave));

        if (octave == 6 && (piezoToneNote.getValue() > PiezoTonePlayerNote.PIEZO_NOTE_FIS.getValue()))
            LDSDKLogger.w("Cannot play note. Highest supported note is F# in 6th octave");

        // Play the computed frequency on the piezo
        double base_frequency = 440.0;

        // Half steps away from A in the 4th octave
        double noteFrequency = base_frequency * Math.pow(Math.pow(2.0,1 / 12.0), piezoToneNote.getValue() - PiezoTonePlayerNote.PIEZO_NOTE_A.getValue() + ((octave - 4) * 12));
        // Exponent = (value - 10) + (octave - 4) * 12. A4 gives 0, so 440 Hz. C5 gives 1 - 10 + 12
        // = 3, so 440 * 2^(3/12) = 523.25, rounded to 523. F#6 gives 7 - 10 + 24 = 21, so about
        // 1479.98, rounded to 1480, which is under the 1500 cap.
        playFrequency((int)Math.round(noteFrequency), durationMS);
    }

    /**
     * Stop frequency currently playing
     */
    public void stopPlaying() {
        // Stops whatever tone is playing on this service's port.
        getIo().writePiezoToneStop(getConnectInfo().getPortID());
    }
}
