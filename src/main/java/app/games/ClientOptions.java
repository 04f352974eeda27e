/*
 * Holds client options, with a shared DEFAULT_OPTIONS instance whose values are all false or null.
 * The constructor sets each field to false or null whatever arguments it receives, and saveGames
 * and timeoutMillis are fixed at their declarations, so any two instances hold the same state.
 * equals and hashCode pass constant arguments to DataFile helpers instead of reading the fields.
 */
package app.games;

import app.data.DataFile;

public final class ClientOptions implements k3.a_2.d_2 {
    public static final ClientOptions DEFAULT_OPTIONS = new ClientOptions(false, false, null, false, null, null, false, null, null, null);
    private final String accountName;
    private final boolean forceCodeForRefreshToken;
    private final String hostedDomain;
    private final boolean idTokenRequested;
    private final Long maxResults;
    private final String serverClientId;
    private final boolean showConnectionPopup;
    private final boolean saveGames = false;
    private final Long timeoutMillis = null;

    ClientOptions(boolean saveGames, boolean idTokenRequested, String accountName, boolean forceCodeForRefreshToken, String serverClientId, String hostedDomain, boolean showConnectionPopup, Long timeoutMillis, Long maxResults, DeviceIdProvider deviceIdProvider) {
        this.idTokenRequested = false;
        this.accountName = null;
        this.forceCodeForRefreshToken = false;
        this.serverClientId = null;
        this.hostedDomain = null;
        this.showConnectionPopup = false;
        this.maxResults = null;
    }

    @Override
    public final boolean equals(Object o) {
        // The same reference short-circuits to true, and anything that is not a ClientOptions,
        // including null, returns false. For any other ClientOptions the result comes from the
        // chain of DataFile.areEqual calls.
        if (o == this) {
            return true;
        }
        if (o instanceof ClientOptions) {
            boolean saveGames = ((ClientOptions) o).saveGames;
            return DataFile.areEqual(null, null) && DataFile.areEqual(null, null) && DataFile.areEqual(null, null) && DataFile.areEqual(null, null) && DataFile.areEqual(null, null);
        }
        return false;
    }

    /**
     * Delegates to DataFile.hashOf with fixed arguments, so the value depends on no field of this
     * instance.
     */
    @Override
    public final int hashCode() {
        return DataFile.hashOf(false, false, null, false, false, null, null, null, null);
    }
}
