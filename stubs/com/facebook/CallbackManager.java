// Stand-in for the Facebook SDK (not the real SDK): routes activity results to handlers by request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    interface Handler {
        boolean onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    final class Impl implements CallbackManager {
        private final Map<Integer, Handler> mHandlers = new HashMap<Integer, Handler>();

        public void register(int requestCode, Handler handler) {
            mHandlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only handlers registered on this instance are consulted; the SDK's implementation
            // also falls back to its static callbacks.
            Handler handler = mHandlers.get(requestCode);
            return handler != null && handler.onActivityResult(resultCode, data);
        }
    }
}
