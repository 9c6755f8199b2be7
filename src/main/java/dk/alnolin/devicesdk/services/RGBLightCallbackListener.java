package dk.alnolin.devicesdk.services;

/**
 * Callback listener for events related to the RGB light
 */

public interface RGBLightCallbackListener extends ServiceCallbackListener {

    /**
     * Called when the color of the RGB light has been updated.<p>
     *
     * @param mRGBLight the RGB light service
     * @param oldData old data
     * @param newData new data
     */
    void didUpdateColorFrom(RGBLight mRGBLight, Value oldData, Value newData);

    /**
     * Called when the color index of the RGB light has been updated.<p>
     *
     * @param mRGBLight the RGB light service
     * @param oldData old data
     * @param newData new data
     */
    void didUpdateColorIndexFrom(RGBLight mRGBLight, Value oldData, Value newData);
}
