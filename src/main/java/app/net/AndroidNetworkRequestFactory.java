/*
 * Opens a URL connection through a specific Android Network, so the request is bound to that
 * network rather than the default one; the network arrives untyped and is checked first.
 */
package app.net;

import android.net.Network;

import app.diagnostics.Logger2;

import java.io.IOException;
import java.net.URL;

class AndroidNetworkRequestFactory implements RestClient.RequestFactory {

    private final Logger2 LOG = Logger2.create("WPS.SPI.AndroidNetworkRequestFactory");

    @Override
    public Object openConnection(Object network, URL url) throws IOException {

        // Anything other than an android.net.Network, null included, is rejected with
        // IllegalArgumentException.
        if (!(network instanceof Network)) {
            throw new IllegalArgumentException("unrecognized network object: " + network);
        }

        Network customNetwork = (Network) network;

        if (LOG.isDebugEnabled()) {
            LOG.debug("opening request using custom network: " + customNetwork);
        }

        return customNetwork.openConnection(url);
    }

}
