/*
 * Serializes outgoing GATT writes: characteristic and descriptor writes are queued in FIFO order
 * and issued one at a time. A new write goes out only while connected, after onGattActionPerformed
 * has cleared the previous write, and, when a TimerThrottler is set, once its rate window allows.
 * Each characteristic write picks with or without response from its element type and the SendState
 * counter. Sequence-numbered writes that the stack accepted are collected in SendState and
 * reported upward as transmitted once a completion closes an acknowledgement round. Every public
 * method except Connected and setNoAckParameters asserts serial access.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.model.IModel;
import dk.alnolin.cubb.unity.CUBBNative;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SendThrottler
{
	/**
	 * With DEFAULT_WINDOW_SIZE_IN_MILLIS, this allows at most 4 sends in any sliding 80 ms window
	 * under the NoAck strategy.
	 */
	private static final int DEFAULT_PACKETS_PER_WINDOW = 4;
	private static final int DEFAULT_WINDOW_SIZE_IN_MILLIS = 80;

	/**
	 * An element is removed before it executes, so it leaves the queue whatever the write result
	 * is.
	 */
	private final Queue<QueueElement> queue = new LinkedList< >();

	private final BluetoothGatt bluetoothGatt;
	private final IModel.IModelUpwardMessageSender upwardMessageSender;
	private final SendStrategy sendStrategy;

	/**
	 * Set from the result of execute and cleared only by onGattActionPerformed; while it is true,
	 * nothing else is sent.
	 */
	private boolean gattWriteIsPending = false;
	/**
	 * When this is false, queued elements stay queued, and setting it back to true does not by
	 * itself start a send.
	 */
	private boolean connected = true;
	private SendThrottlerListener listener;
	/**
	 * Keeps a second delayedSendTask from being posted while one is already waiting.
	 */
	private boolean timerIsRunning = false;

	/**
	 * Replaced as a whole by setNoAckParameters.
	 */
	private SendState sendState;

	/**
	 * Only the NoAck strategy gets a TimerThrottler here; with any other strategy the throttler is
	 * null and sends are never delayed by time.
	 */
	public SendThrottler(final BluetoothGatt bluetoothGatt, final ConnectionOptions connectionOptions, final IModel.IModelUpwardMessageSender upwardMessageSender)
	{
		LDSDKLogger.d("SendThrottler ctor");
		CUBBNative.assertSerialAccess();
		this.bluetoothGatt = bluetoothGatt;
		this.upwardMessageSender = upwardMessageSender;
		sendStrategy = connectionOptions.sendStrategy;

		TimerThrottler throttler = null;
		if (this.sendStrategy == SendStrategy.NoAck)
		{
			throttler = new TimerThrottler(DEFAULT_PACKETS_PER_WINDOW, DEFAULT_WINDOW_SIZE_IN_MILLIS);
		}
		LDSDKLogger.i("DEBUG SendThrottler ctor: timerThrottler=" + throttler);

		sendState = new SendState(sendStrategy, throttler);
	}

	public void Connected(boolean connected)
	{
		LDSDKLogger.d("Connected : " + connected);
		this.connected = connected;
	}

	/**
	 * The element never forces write-with-response, but it can still go out with response when
	 * SendState.isTimeForAck says so; it carries no sequence number, so it is never reported as
	 * transmitted.
	 */
	public void sendUnacked(@NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] data)
	{
		CUBBNative.assertSerialAccess();

		if(data == null)
		{
			throw new NullPointerException("data");
		}

		CharacteristicQueueElement queueElement = new UnackedCharacteristicQueueElement(characteristic, data);
		enqueue(queueElement);
	}

	/**
	 * A negative seqNr means the write is never reported as transmitted. With useSoftAck the
	 * element takes the counter-driven write type instead of always writing with response.
	 */
	public void sendAcked(@NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] data, int seqNr, boolean useSoftAck)
	{
		CUBBNative.assertSerialAccess();

		if(data == null)
		{
			throw new NullPointerException("data");
		}

		enqueue(useSoftAck ?
					new SoftAckedCharacteristicQueueElement(characteristic, data, seqNr) :
					new AckedCharacteristicQueueElement(characteristic, data, seqNr));
	}

	public void send(@NonNull BluetoothGattDescriptor descriptor, @NonNull byte[] data)
	{
		CUBBNative.assertSerialAccess();

		if(data == null)
		{
			throw new NullPointerException("data");
		}

		enqueue(new DescriptorQueueElement(descriptor, data));
	}

	/**
	 * Sending is attempted immediately, so the write may be issued synchronously inside the
	 * caller's sendXxx call.
	 */
	private void enqueue(@NonNull QueueElement queueElement)
	{
		if(queueElement == null)
		{
			throw new NullPointerException("queueElement");
		}

		queue.add(queueElement);
		sendSomethingIfPossible();
	}

	public void onContentAvailable()
	{
		CUBBNative.assertSerialAccess();
		LDSDKLogger.d("onContentAvailable");
		sendSomethingIfPossible();
	}

	/**
	 * Completion hook for the in-flight write; it frees the pipeline before any report or send.
	 */
	public void onGattActionPerformed()
	{
		CUBBNative.assertSerialAccess();
		LDSDKLogger.d("onGattActionPerformed");
		gattWriteIsPending = false;

		if(!connected)
		{
			LDSDKLogger.d("onGattActionPerformed - short circuited - not connected");
			return;
		}

		// Under any strategy other than NoAck, sequence numbers written without response
		// accumulate until a round that included a write-with-response completes. For example,
		// with the counter strategy, seq 1–3 go out without response and stay pending; seq 4 goes
		// with response, and its completion reports all four.
		if(sendState.lastSendWasWithResponse || sendStrategy == SendStrategy.NoAck)
		{
			LDSDKLogger.d("onGattActionPerformed: sending PacketTransmitted acks for " + sendState.pendingSequenceNumbers.size() + " packets");
			for(SequenceNumberedCharacteristicQueueElement queueElement : sendState.pendingSequenceNumbers)
			{
				upwardMessageSender.sendPacketTransmitted(bluetoothGatt.getDevice().getAddress(),
					queueElement.characteristic.getService().getUuid(),
					queueElement.characteristic.getUuid(),
					queueElement.seqNr);
			}
			sendState.pendingSequenceNumbers.clear();
			sendState.lastSendWasWithResponse = false;
		}
		sendSomethingIfPossible();
	}

	/**
	 * Each gate (connected, timer, pending write, empty queue) returns without side effects,
	 * except that an empty queue notifies the listener every time it is found.
	 */
	private void sendSomethingIfPossible()
	{
		if(!connected)
		{
			LDSDKLogger.d("sendSomethingIfPossible - short circuited - not connected");
			return;
		}

		CUBBNative.assertSerialAccess();

		LDSDKLogger.d("sendSomethingIfPossible |q|=" + queue.size());

		if(timerIsRunning)
		{
			LDSDKLogger.d("Send action blocked by throttle (timer is active)");
			return;
		}

		if(gattWriteIsPending)
		{
			LDSDKLogger.d("Send action blocked by write being in progress)");
			return;
		}

		if(queue.isEmpty())
		{
			LDSDKLogger.d("SSIP: queue is empty");
			if(listener != null)
			{
				listener.onThrottlerQueueEmpty();
			}
			LDSDKLogger.d("SSIP: after notifying");
			return;
		}

		long now = System.currentTimeMillis();
		final TimerThrottler timerThrottler = sendState.timerThrottler;

		// Without a throttler, -1 lets the send through at once.
		long delayAmount = -1;
		if(timerThrottler != null)
		{
			delayAmount = timerThrottler.calculateDelayAmount(now);
		}

		LDSDKLogger.i("DEBUG SendThrottler: delayAmount=" + delayAmount);
		if(delayAmount <= 0)
		{
			LDSDKLogger.d("Performing a send action");
			QueueElement element = queue.remove();

			if(timerThrottler != null)
			{
				// The time is registered before execute, so a refused write still uses up a slot
				// in the rate window.
				timerThrottler.registerSendTime(now);
			}

			// A write the stack refused gets no completion callback, so it leaves nothing pending;
			// the next enqueue or onContentAvailable sends again.
			gattWriteIsPending = element.execute(bluetoothGatt, sendState);
		}
		else
		{
			LDSDKLogger.i("DEBUG SendThrottler: Send action blocked by throttle");
			LDSDKLogger.d("Send action blocked by throttle");
			// The flag is set before posting so that calls arriving before the timer fires return
			// early; the task clears it and retries.
			timerIsRunning = true;
			HandlerHelper.postDelayed(delayedSendTask, delayAmount);
		}
	}

	private final Runnable delayedSendTask = new Runnable()
	{
		@Override
		public void run()
		{
			LDSDKLogger.d("Send throttler timer triggered");
			CUBBNative.assertSerialAccess();
			timerIsRunning = false;
			sendSomethingIfPossible();

		}
	};

	public void setListener(SendThrottlerListener listener)
	{
		CUBBNative.assertSerialAccess();
		this.listener = listener;
	}

	/**
	 * Applies the throttler whatever the strategy. The fresh SendState starts with a zero counter,
	 * cleared flags and an empty pending list.
	 */
	public void setNoAckParameters(int packetCount, int windowLengthMs)
	{
		final TimerThrottler timerThrottler = new TimerThrottler(packetCount, windowLengthMs);
		sendState = new SendState(sendStrategy, timerThrottler);
	}

	/**
	 * execute returns whether the stack accepted the write; that value becomes gattWriteIsPending.
	 */
	static abstract class QueueElement
	{
		public abstract boolean execute(BluetoothGatt bluetoothGatt, SendState sendState);
	}

	private static class DescriptorQueueElement extends QueueElement
	{
		public final BluetoothGattDescriptor descriptor;
		protected final byte[] data;


		private DescriptorQueueElement(BluetoothGattDescriptor descriptor, byte[] data)
		{
			this.descriptor = descriptor;
			this.data = data;
		}

		@Override
		public boolean execute(BluetoothGatt bluetoothGatt, SendState sendState)
		{
			CUBBNative.assertSerialAccess();
			descriptor.setValue(data);
			final boolean res = bluetoothGatt.writeDescriptor(descriptor);
			// Descriptor writes also advance the counter toward the next write-with-response.
			sendState.bumpNonAckSendCounter();
			return res;
		}
	}

	private static abstract class CharacteristicQueueElement extends QueueElement
	{
		public final BluetoothGattCharacteristic characteristic;
		protected final byte [] data;

		public CharacteristicQueueElement(BluetoothGattCharacteristic characteristic, byte[] data)
		{
			this.characteristic = characteristic;
			this.data = data;
		}

		protected abstract boolean alwaysUseWriteWithResponse();
		protected abstract boolean isSoftAck();

		protected SequenceNumberedCharacteristicQueueElement sequenceNumberInfo()
		{
			return null;
		}

		@Override
		public final boolean execute(BluetoothGatt bluetoothGatt, SendState sendState)
		{
			CUBBNative.assertSerialAccess();
			boolean useWWR = alwaysUseWriteWithResponse();
			if(!useWWR)
			{
				sendState.bumpNonAckSendCounter();
				useWWR = sendState.isTimeForAck();
			}

			final int writeType = useWWR ?
			                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
			                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;

			this.characteristic.setValue(data);

			characteristic.setWriteType(writeType);
			final boolean res = bluetoothGatt.writeCharacteristic(characteristic);
			LDSDKLogger.d("CUBB-ST: Written to characteristic: " + Arrays.toString(data) + " - result: " + res);

			// OR-ing keeps the flag true across writes until onGattActionPerformed closes the
			// round.
			sendState.lastSendWasWithResponse |= useWWR;
			if(useWWR)
			{
				// Restarts the count so the next three non-forced writes go without response.
				sendState.resetNonAckSendCounter();
			}

			// The element is recorded after the write is issued, so it is reported when that
			// write's completion arrives; a refused write is never reported.
			SequenceNumberedCharacteristicQueueElement seqNrInfo = sequenceNumberInfo();
			if(seqNrInfo != null && res)
			{
				sendState.pendingSequenceNumbers.add(seqNrInfo);
			}
			return res;
		}
	}

	private static class UnackedCharacteristicQueueElement extends CharacteristicQueueElement
	{
		private UnackedCharacteristicQueueElement(BluetoothGattCharacteristic characteristic, byte[] data)
		{
			super(characteristic, data);
		}

		@Override
		protected boolean alwaysUseWriteWithResponse()
		{
			return false;
		}

		@Override
		protected boolean isSoftAck()
		{
			return false;
		}
	}

	private static abstract class SequenceNumberedCharacteristicQueueElement extends CharacteristicQueueElement
	{
		public final int seqNr;

		public SequenceNumberedCharacteristicQueueElement(BluetoothGattCharacteristic characteristic, byte[] data, int seqNr)
		{
			super(characteristic, data);
			this.seqNr = seqNr;
		}

		@Override
		protected SequenceNumberedCharacteristicQueueElement sequenceNumberInfo()
		{
			// A negative seqNr opts the element out of transmitted reports.
			return (seqNr < 0) ? null : this;
		}
	}

	private static class AckedCharacteristicQueueElement extends SequenceNumberedCharacteristicQueueElement
	{
		private AckedCharacteristicQueueElement(BluetoothGattCharacteristic characteristic, byte[] data, int seqNr)
		{
			super(characteristic, data, seqNr);
		}

		@Override
		protected boolean alwaysUseWriteWithResponse()
		{
			return true;
		}

		@Override
		protected boolean isSoftAck()
		{
			return false;
		}
	}

	private static class SoftAckedCharacteristicQueueElement extends SequenceNumberedCharacteristicQueueElement
	{
		private SoftAckedCharacteristicQueueElement(BluetoothGattCharacteristic characteristic, byte[] data, int seqNr)
		{
			super(characteristic, data, seqNr);
		}

		@Override
		protected boolean alwaysUseWriteWithResponse()
		{
			return false;
		}

		@Override
		protected boolean isSoftAck()
		{
			return true;
		}
	}

	/**
	 * Mutable send state shared by every element executed under one SendState instance.
	 */
	static class SendState
	{
		List<SequenceNumberedCharacteristicQueueElement> pendingSequenceNumbers = new ArrayList<>();
		int nonAckSendCounter = 0; // Number of consecutive non-acked write operations
		boolean lastSendWasWithResponse = false; // whether a packet was sent as a write with response since the last acknowledgement round
		boolean softAckSendIsPending = false;
		private final SendStrategy sendStrategy;

		@Nullable
		private final TimerThrottler timerThrottler;

		SendState(SendStrategy sendStrategy, TimerThrottler timerThrottler)
		{
			this.sendStrategy = sendStrategy;
			this.timerThrottler = timerThrottler;
		}

		public void bumpNonAckSendCounter()
		{
			CUBBNative.assertSerialAccess();
			//Cap the counter to prevent wrap-around.
			if(nonAckSendCounter < Integer.MAX_VALUE)
			{
				nonAckSendCounter++;
			}
		}

		public void resetNonAckSendCounter()
		{
			CUBBNative.assertSerialAccess();
			nonAckSendCounter = 0;
			softAckSendIsPending = false;
		}

		/**
		 * NoAck never asks for a response and HardAck always does; any other strategy asks once at
		 * least 4 writes have been counted since the last reset.
		 */
		public boolean isTimeForAck()
		{
			CUBBNative.assertSerialAccess();
			switch(sendStrategy)
			{
				case NoAck:
				{
					return false;
				}
				case HardAck:
				{
					return true;
				}
				default:
				{
					return nonAckSendCounter >= 4;
				}
			}
		}
	}
}
