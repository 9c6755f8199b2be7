/*
 * Whether a device advertised recently; a database tick turns Visible into Invisible after one
 * second.
 */
package dk.alnolin.cubb.model;

public enum DeviceVisibilityState {
  Invisible,
  Visible
}
