/*
 * Holds the two flags that CollectionModeHelper sets on each recalculation, and prints both for
 * debug snapshots.
 */
package app.module;

public class CollectionMode {

    public boolean aggressiveLocationRequest = false;
    public boolean reachMaxCollectionTime = false;

    @Override
    public String toString() {
        return "PMMode{" +
                "isAggressiveLocationRequest=" + aggressiveLocationRequest +
                ", reachMaxCollectionTime=" + reachMaxCollectionTime +
                '}';
    }
}
