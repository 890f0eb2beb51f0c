// Stand-in for Google Play services' base library (play-services-base): the real library needs the Play services app, absent here.
package com.google.android.gms.common.api;

/** Names one Play services API that a GoogleApiClient is built with. */
public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        final class NoOptions implements ApiOptions {
            private NoOptions() {
            }
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
