/*
 * Relays scan callbacks onto the given Handler, so the wrapped ScanCallback runs on the handler's
 * thread in posting order; results and the list are passed on as received.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import java.util.List;

public class SerializingScanCallback extends ScanCallback
{
	private final Handler handler;
	private final ScanCallback wrapped;

	public SerializingScanCallback(Handler handler, ScanCallback wrapped)
	{
		this.handler = handler;
		this.wrapped = wrapped;
	}

	@Override
	public void onScanResult(final int callbackType, final ScanResult result)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				wrapped.onScanResult(callbackType, result);
			}
		});
	}

	@Override
	public void onBatchScanResults(final List<ScanResult> results)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				wrapped.onBatchScanResults(results);
			}
		});
	}

	@Override
	public void onScanFailed(final int errorCode)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				wrapped.onScanFailed(errorCode);
			}
		});
	}
}
