/*
 * Builds one outgoing message as a single line of text: the message type, then each field prefixed
 * by '|'. Byte arrays and free text are Base64-encoded without line breaks, and a null byte array
 * or string is written as "%".
 */
package dk.alnolin.cubb.unity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.nio.charset.Charset;

class MessageToUnity {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    
    private final StringBuilder buf;
    
    public MessageToUnity(String messageType) {
        buf = new StringBuilder(messageType);
    }
    
    public @NonNull MessageToUnity addEnum(@NonNull Enum e) {
        buf.append('|').append(e.name());
        return this;
    }
    
    public @NonNull MessageToUnity addInt(int val) {
        buf.append('|').append(Integer.toString(val));
        return this;
    }
    
    /**
     * Appended as-is, so the value must not contain '|'; free text should use addString instead.
     */
    public @NonNull MessageToUnity addID(@NonNull String val) {
        buf.append('|').append(val);
        return this;
    }

    public @NonNull MessageToUnity addBytes(@Nullable byte[] data) {
        // The standard Base64 alphabet has neither '|' nor '%', so "%" cannot be mistaken for
        // encoded data and never splits a field.
        buf.append('|').append((data == null) ? "%" : Base64.encodeToString(data, Base64.NO_WRAP));
        return this;
    }

    public @NonNull MessageToUnity addString(@Nullable String str) {
        return addBytes((str == null) ? null : str.getBytes(UTF8));
    }
    
    public String serialize() {
        return buf.toString();
    }
}
