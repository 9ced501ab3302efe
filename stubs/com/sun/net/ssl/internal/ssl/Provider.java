// Stand-in for the JDK-internal class com.sun.net.ssl.internal.ssl.Provider, which was removed from
// the JDKs after 8. It only carries the name of the JDK's own TLS provider, so Security.addProvider
// leaves the installed SunJSSE in place, and that provider does the TLS.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    public Provider() {
        // This stub registers no algorithms, unlike the JDK 8 class, which carried all SunJSSE
        // services.
        super("SunJSSE", "1.0", "Stand-in for the removed JDK class; the installed SunJSSE does the TLS");
    }
}
