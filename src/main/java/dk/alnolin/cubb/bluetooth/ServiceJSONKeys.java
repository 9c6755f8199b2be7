package dk.alnolin.cubb.bluetooth;

/**
 * Key strings that name the fields of a JSON description of GATT services, their characteristics
 * and their notify flags.
 */
public final class ServiceJSONKeys
{
	public static final String UUID = "Uuid";
	public static final String GATT_SERVICES = "GattServices";
	public static final String CHARACTERISTICS = "Characteristics";
	public static final String NOTIFY = "NotifyValue";
}
