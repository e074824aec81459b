// Stand-in for the Facebook SDK's com.facebook.GraphResponse: only carries the error of a failed stand-in Graph read.
package com.facebook;

public class GraphResponse {

    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    /** Null on success. */
    public FacebookException getError() {
        return error;
    }
}
