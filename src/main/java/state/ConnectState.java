package state;

/**
 * State of the link to a vehicle.
 */
public enum ConnectState {
}
