/*
 * Rate limiter that allows packetCount sends per sliding window, using a ring of the last
 * packetCount send times. Unfilled slots hold 0, so the first packetCount sends are never delayed.
 */
package dk.alnolin.cubb.bluetooth;

import dk.alnolin.cubb.logging.LDSDKLogger;

class TimerThrottler {

    private int packetCount;
    private int windowLengthMillis;
    private final long[] sendTimes;
    private int sendTimeIndex = 0;

    public TimerThrottler(int packetCount, int windowLengthMillis) {
        LDSDKLogger.i("DEBUG TimerThrottler ctor: timerThrottler=" + packetCount + " per " + windowLengthMillis);
        this.packetCount = packetCount;
        this.windowLengthMillis = windowLengthMillis;
        sendTimes = new long[packetCount];
    }

    public void registerSendTime(long now) {
        LDSDKLogger.d("Registering send time: " + now + "ms");
        sendTimes[sendTimeIndex] = now;
        ++sendTimeIndex;

        if(sendTimeIndex >= sendTimes.length) {
            sendTimeIndex = 0;
        }
    }

    public long calculateDelayAmount(long now) {
        // The slot at sendTimeIndex holds the oldest recorded send. With 4 per 80 ms and sends at
        // 0, 10, 20 and 30 ms, a call at 50 ms returns 0 + 80 - 50 = 30 ms to wait.
        final long firstPossibleSendTime = sendTimes[sendTimeIndex] + windowLengthMillis;
        return firstPossibleSendTime - now;
    }
}
