// Stand-in for opening a connection on one network: under Robolectric, android.net.Network looks
// its host up through a libcore call the JVM lacks, so this shadow opens the connection through
// the host's network, the phone's only one.
package com.sylenor.stubs;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkConnection extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        // This stub ignores which Network it is, unlike Android, which binds the connection to it.
        return url.openConnection();
    }
}
