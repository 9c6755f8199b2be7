/*
 * Callback from SendThrottler whenever a send attempt finds its queue empty.
 */
package dk.alnolin.cubb.bluetooth;

public interface SendThrottlerListener
{
	void onThrottlerQueueEmpty();
}
