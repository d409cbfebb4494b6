// Stand-in for the Facebook SDK (not the real SDK): runs several Graph requests one after another.
package com.facebook;

public class GraphRequestBatch {

    private final GraphRequest[] mRequests;

    public GraphRequestBatch(GraphRequest... requests) {
        mRequests = requests.clone();
    }

    public void executeAndWait() {
        for (GraphRequest request : mRequests) {
            request.executeAndWait();
        }
    }
}
