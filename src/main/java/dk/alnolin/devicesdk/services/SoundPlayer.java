/*
 * Drives the hub's sound player in one of two modes, tones or sounds. Callers pick a mode with
 * setMode, and playTone and playSound each check the current input format mode before writing,
 * only logging a warning when it does not match. Both route through writeValue, which packs the
 * enum's number into one byte and sends it as a direct write for that mode on this service's port.
 * Instances come only from createService, and the default input format starts in TONE mode.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.nio.ByteBuffer;
import java.util.Locale;

public class SoundPlayer extends LegoService {

    private static final String SERVICE_SOUNDPLAYER_NAME = "SoundPlayer";

    private SoundPlayer(@NonNull ConnectInfo connectInfo, @NonNull IO io) { super(connectInfo, io); }

    @NonNull
    public static SoundPlayer createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new SoundPlayer(connectInfo,io);
    }

    @NonNull
    @Override
    public String getServiceName() {
        return SERVICE_SOUNDPLAYER_NAME;
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        // Starts the service in TONE mode (0), so playTone works right after discovery, while
        // playSound needs a prior setMode(SOUND).
        return InputFormat.inputFormat(getConnectInfo().getPortID(),getConnectInfo().getType(),SoundPlayerMode.TONE.getValue(),1L,true);
    }

    public void playTone(SoundPlayerTone soundPlayerTone, boolean executeImmediately, boolean requestFeedBack, int commandID) {
        // The mode is read from the current input format on each call; in any other mode,
        // including UNKNOWN, the call only logs and writes nothing.
        if (getInputFormatMode() != SoundPlayerMode.TONE.getValue()) {
            LDSDKLogger.w("Cannot play Tones when in SOUND mode");
        } else {
            if (soundPlayerTone.getValue() > SoundPlayerTone.HIGH.getValue()) {
                LDSDKLogger.w(String.format(Locale.getDefault(),"Illegal value to playTone %s, using %s instead",soundPlayerTone, SoundPlayerTone.HIGH.name()));
            }
            // Sends the tone's protocol number tagged with TONE mode, e.g. MEDIUM writes the byte
            // 9.
            writeValue(soundPlayerTone.getValue(), SoundPlayerMode.TONE, executeImmediately, requestFeedBack, commandID);
        }
    }

    public void playSound(SoundPlayerSound soundPlayerSound, boolean executeImmediately, boolean requestFeedBack, int commandID) {
        // Same gate as playTone but for SOUND (1); e.g. after setMode(TONE) a playSound call is
        // dropped with a warning.
        if (getInputFormatMode() != SoundPlayerMode.SOUND.getValue()) {
            LDSDKLogger.w("Cannot play Sound when in TONE mode");
        } else {
            if (soundPlayerSound.getValue() > SoundPlayerSound.SOUND5.getValue()) {
                LDSDKLogger.w(String.format(Locale.getDefault(),"Illegal value to playSound %s, using %s instead",soundPlayerSound, SoundPlayerSound.SOUND5.name()));
            }
            writeValue(soundPlayerSound.getValue(),SoundPlayerMode.SOUND, executeImmediately, requestFeedBack, commandID);
        }
    }

    /**
     * Maps the input format's mode number to a mode; any number besides 0 and 1, e.g. 2, yields
     * UNKNOWN, whose value -1 has no case of its own in fromInteger.
     */
    public enum SoundPlayerMode {
        UNKNOWN (-1),
        TONE (0),
        SOUND (1);

        private final int value;

        SoundPlayerMode(int value) {
            this.value = value;
        }
        public int getValue() { return value; }

        @NonNull
        public static SoundPlayerMode fromInteger(int x) {
            switch (x) {
                case 0:
                    return TONE;

                case 1:
                    return SOUND;
            }
            return UNKNOWN;
        }
    }

    /**
     * Tone numbers sent to the device are not contiguous: 0, 3, 9 and 10.
     */
    public enum SoundPlayerTone {
        STOP (0),
        LOW (3),
        MEDIUM (9),
        HIGH (10);

        private final int value;

        SoundPlayerTone(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        /**
         * Only the four listed numbers map back; anything else, e.g. 5, logs a warning and becomes
         * STOP.
         */
        @NonNull
        public static SoundPlayerTone fromInteger(int x) {
            SoundPlayerTone returnValue;
            switch(x){
                case 0: returnValue = STOP; break;
                case 3: returnValue = LOW; break;
                case 9: returnValue = MEDIUM; break;
                case 10: returnValue = HIGH; break;
                default:
                    LDSDKLogger.w(String.format(Locale.getDefault(),
                            "Reached default case when trying to determine SoundPlayerTone for value: %s index set to %s",
                            x,STOP.name()));
                    returnValue = STOP;
            }
            return returnValue;
        }
    }

    public enum SoundPlayerSound {
        STOP (0),
        SOUND1 (3),
        SOUND2 (5),
        SOUND3 (7),
        SOUND4 (9),
        SOUND5 (10);

        private final int value;

        SoundPlayerSound(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        /**
         * Likewise for sounds: unlisted numbers such as 4 log a warning and fall back to STOP.
         */
        @NonNull
        public static SoundPlayerSound fromInteger(int x) {
            SoundPlayerSound returnValue;
            switch(x){
                case 0: returnValue = STOP; break;
                case 3: returnValue = SOUND1; break;
                case 5: returnValue = SOUND2; break;
                case 7: returnValue = SOUND3; break;
                case 9: returnValue = SOUND4; break;
                case 10: returnValue = SOUND5; break;
                default:
                    LDSDKLogger.w(String.format(Locale.getDefault(),
                            "Reached default case when trying to determine SoundPlayerSound for value: %s index set to %s",
                            x,STOP.name()));
                    returnValue = STOP;
            }
            return returnValue;
        }
    }


    @NonNull
    public SoundPlayerMode getMode() { return SoundPlayerMode.fromInteger(getInputFormatMode()); }

    /**
     * Sets the mode for the SoundPlayer.
     * @param soundPlayerMode the new mode
     */
    public void setMode(@NonNull SoundPlayerMode soundPlayerMode) {
        // Hands the mode number to updateCurrentInputFormatWithNewMode; the play methods gate on
        // getInputFormatMode.
        updateCurrentInputFormatWithNewMode(soundPlayerMode.getValue());
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    private void writeValue(int value, SoundPlayerMode soundPlayerMode, boolean executeImmediately, boolean requestFeedBack, int commandID) {
        // A single byte holds the value; the cast keeps the low 8 bits, which covers every enum
        // number here (0 to 10).
        ByteBuffer data = ByteBuffer.allocate(1);
        data.put((byte) value);

        // The ID goes through verifyCommandID before use, and the mode value tells the direct
        // write which mode the byte belongs to.
        commandID = verifyCommandID(commandID);
        io.writeDirectForMode(soundPlayerMode.getValue(), data.array(), connectInfo.getPortID(), executeImmediately, requestFeedBack, commandID);
    }
}
