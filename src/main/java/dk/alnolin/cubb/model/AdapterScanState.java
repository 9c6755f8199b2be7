package dk.alnolin.cubb.model;

/**
 * Reported upward by Model; repeated identical states are not republished.
 */
public enum AdapterScanState {
  NotScanning,          // no scanning happening atm
  TurningOnScanning,    // we're about to start scanning, but we haven't gotten this confirmed (yet)
  Scanning,      	      // scanning happening
  BluetoothDisabled,    // bluetooth disabled
  BluetoothUnavailable  // no bluetooth adapter available
}
