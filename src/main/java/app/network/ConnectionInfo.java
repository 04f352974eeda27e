/*
 * Holds an immutable snapshot of one network connection (its type, state and speed), keyed by an
 * opaque id. Identity rests on the id alone: equals compares ids by reference and hashCode follows
 * the id. Type, state and speed therefore never affect equality, and two instances with null ids
 * are equal.
 */
package app.network;

public class ConnectionInfo {
    private final Object connectionId;
    private final ConnectionSpeed speed;
    private final ConnectionState state;
    private final ConnectionType type;

    /**
     * ConnectivityMonitorImpl maps Android's DetailedState onto these values.
     */
    public enum ConnectionState {
        UNKNOWN,
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        IDLE
    }

    /**
     * Every instance that ConnectivityMonitorImpl creates uses UNKNOWN.
     */
    public enum ConnectionSpeed {
        UNKNOWN,
        FAST,
        SLOW
    }

    /**
     * ConnectivityMonitorImpl produces only MOBILE, WIRELESS and UNKNOWN; it never sets WIRED.
     */
    public enum ConnectionType {
        UNKNOWN,
        WIRED,
        WIRELESS,
        MOBILE
    }

    public ConnectionInfo(Object id, ConnectionType type, ConnectionState state, ConnectionSpeed speed) {
        this.connectionId = id;
        this.type = type;
        this.state = state;
        this.speed = speed;
    }

    public ConnectionState getState() {
        return this.state;
    }

    public ConnectionType getType() {
        return this.type;
    }

    @Override // java.lang.Object
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConnectionInfo)) {
            return false;
        }
        return this.connectionId == ((ConnectionInfo)o).connectionId;    // referente de objeto: a instancia tem que ser a mesma (não apenas o estado igual)
    }

     @Override // java.lang.Object
    public int hashCode() {
        return this.connectionId == null ? 0 : this.connectionId.hashCode();    // o codigo corresponde ao codigo do referente de objeto
    }

    @Override // java.lang.Object
    public String toString() {
        return "[ConnectionInfo: id=" + this.connectionId + ", type=" + this.type + ", state=" + this.state + ", speed=" + this.speed + "]";
    }
}
