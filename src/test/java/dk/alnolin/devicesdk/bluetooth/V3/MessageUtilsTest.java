/*
 * Round-trips and decodes V3 hub messages. A port output command is serialized with unparse and
 * read back with LegoMessage.parse. Fixed hex frames are then parsed into attached-IO, single
 * value, combined value and command feedback messages whose fields MessageUtils interprets. Each
 * parse result is cast to the expected class, so a frame of the wrong type fails with
 * ClassCastException.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import dk.alnolin.devicesdk.bluetooth.V3.MessageUtils.PortOutputCommandFeedbackTypeBitFlagEnum;
import dk.alnolin.devicesdk.bluetooth.V3.MessageUtils.PortOutputCommandSubCommandCompletionActionTypeEnum;
import dk.alnolin.devicesdk.bluetooth.V3.MessageUtils.PortOutputCommandSubCommandStartupActionTypeEnum;
import dk.alnolin.devicesdk.bluetooth.V3.messages.LegoMessage;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageHubAttachedIOAttached;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortOutputCommand;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortOutputCommandFeedback;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortValueCombined;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortValueSingle;
import dk.alnolin.devicesdk.bluetooth.V3.messages.PortOutputCommandSubCommandTypeEnum;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

/**
 * Packing of port output commands and parsing of the messages a V3 hub sends.
 */
public class MessageUtilsTest {

    private static MessagePortOutputCommand sentAndParsed(boolean executeImmediately) {
        // A START_SPEED command with payload 50, 100, 0 goes through unparse and parse, so only
        // what the wire format keeps reaches the asserts.
        MessagePortOutputCommand sent = new MessagePortOutputCommand(0, 1, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.START_SPEED, new byte[]{50, 100, 0});
        return (MessagePortOutputCommand) LegoMessage.parse(sent.unparse());
    }

    @Test
    public void startupAndCompletionSurviveTheWire() {
        MessagePortOutputCommand buffered = sentAndParsed(false);
        MessagePortOutputCommand immediate = sentAndParsed(true);

        // Per these asserts, 0x01 means buffer if necessary with feedback and 0x11 means execute
        // immediately with feedback; the flag for immediate execution lives in the upper nibble.
        assertEquals(0x01, buffered.startupAndCompletion);
        assertEquals(PortOutputCommandSubCommandStartupActionTypeEnum.BUFFER_IF_NECESSARY, MessageUtils.startupAction(buffered));
        assertEquals(PortOutputCommandSubCommandCompletionActionTypeEnum.FEEDBACK, MessageUtils.completionAction(buffered));
        assertEquals(0x11, immediate.startupAndCompletion);
        assertEquals(PortOutputCommandSubCommandStartupActionTypeEnum.EXECUTE_IMMEDIATELY, MessageUtils.startupAction(immediate));
        assertEquals(PortOutputCommandSubCommandCompletionActionTypeEnum.FEEDBACK, MessageUtils.completionAction(immediate));
    }

    @Test
    public void attachedIOGivesPortTypeAndBcdRevisions() {
        // The leading 0F is the frame length of 15 bytes, and 02 is the port. The revision bytes
        // 34 12 05 21 read little-endian as 0x21051234, which prints digit by digit as
        // 2.1.05.1234. The next four bytes likewise give 1.0.00.0000.
        MessageHubAttachedIOAttached msg = (MessageHubAttachedIOAttached) LegoMessage.parse(ByteUtils.fromHexString("0F0004020126003412052100000010"));

        assertEquals(2, msg.portID);
        assertEquals(ConnectInfo.IOType.IO_TYPE_MOTOR_WITH_TACHO, msg.ioType);
        assertEquals("2.1.05.1234", msg.hardwareRevision.toString());
        assertEquals("1.0.00.0000", msg.firmwareRevision.toString());
    }

    @Test
    public void portValueKeepsTheRawBytesOfItsPort() {
        // In this six-byte frame, the bytes 2C 01 after port 01 are kept as they are, not
        // converted to a number.
        MessagePortValueSingle msg = (MessagePortValueSingle) LegoMessage.parse(ByteUtils.fromHexString("060045012C01"));

        assertEquals(1, msg.portID);
        assertArrayEquals(new byte[]{0x2C, 0x01}, msg.rawInputValue);
    }

    @Test
    public void combinedValueTellsItsDataSetsLittleEndian() {
        // The bytes 03 00 form the little-endian mask 0x0003, and its set bits 0 and 1 give the
        // data-set list.
        MessagePortValueCombined msg = (MessagePortValueCombined) LegoMessage.parse(ByteUtils.fromHexString("0800460103002C01"));

        assertEquals(List.of(0, 1), MessageUtils.combinedValueModeDataSetConfiguration(msg));
    }

    @Test
    public void commandFeedbackGivesPortAndFlags() {
        // Feedback byte 0A has bits 1 and 3 set, which decode as completed and idle. Nothing
        // follows it, so the optional feedback is empty.
        MessagePortOutputCommandFeedback msg = (MessagePortOutputCommandFeedback) LegoMessage.parse(ByteUtils.fromHexString("050082010A"));

        assertEquals(1, msg.portID);
        assertEquals(0, msg.optionalFeedback.length);
        assertEquals(EnumSet.of(PortOutputCommandFeedbackTypeBitFlagEnum.BIT_COMPLETED, PortOutputCommandFeedbackTypeBitFlagEnum.BIT_IDLE), MessageUtils.getPortOutputFeedbackFlags(msg.feedback));
    }
}
