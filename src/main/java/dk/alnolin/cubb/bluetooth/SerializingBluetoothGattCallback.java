/*
 * Relays each GATT callback from the Bluetooth stack's thread onto the given Handler by posting a
 * Runnable that calls the matching method on the wrapped callback. The wrapped code therefore runs
 * on the handler's thread, with callbacks in the order they were posted, and can keep its state
 * without locking. The overrides are final, so a subclass cannot bypass the relay.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import dk.alnolin.cubb.logging.LDSDKLogger;

public class SerializingBluetoothGattCallback extends BluetoothGattCallback
{
	private final Handler handler;
	private final BluetoothGattCallbackWithData wrapped;

	public SerializingBluetoothGattCallback(Handler handler, BluetoothGattCallbackWithData wrapped)
	{
		this.handler = handler;
		this.wrapped = wrapped;
	}

	@Override
	public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				wrapped.onConnectionStateChange(gatt, status, newState);
			}
		});
	}

	@Override
	public final void onServicesDiscovered(final BluetoothGatt gatt, final int status)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				wrapped.onServicesDiscovered(gatt, status);
			}
		});
	}

	@Override
	public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				wrapped.onCharacteristicWrite(gatt, characteristic, status);
			}
		});
	}

	@Override
	public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
	{
		// The value is read on arrival so that the posted task delivers this notification's bytes,
		// not whatever the shared characteristic object holds when the task runs.
		final byte[] data = characteristic.getValue();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				wrapped.onCharacteristicChanged(gatt, characteristic, data);
			}
		});
	}

	@Override
	public final void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status)
	{
		// Logged on the arriving thread, before the hop to the handler.
		LDSDKLogger.i("onMtuChanged: "+gatt.toString() + " mtu: " + mtu + " status: " + status);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				wrapped.onMtuChanged(gatt, mtu, status);
			}
		});
	}

	@Override
	public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				wrapped.onDescriptorWrite(gatt, descriptor, status);
			}
		});
	}
}
