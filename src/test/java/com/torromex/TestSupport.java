/*
 * Shared helpers for the Robolectric tests. resetAll clears by reflection the static instance
 * fields of the social singletons so each test builds them anew; unityMessages and
 * awaitUnityMessage read what the plug-in sent to Unity from the log tag UnityPlayer; Server is a
 * loopback HTTP server whose replies each test sets by path and whose recorded requests the test
 * checks afterwards. awaitUnityMessage idles the main looper while polling, so callbacks posted
 * there run before each check.
 */
package com.torromex;

import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torromex.unity.socialcore.SocialManager;
import com.torromex.vkSocialPlatform.VkSocialUnityConnector;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: a local HTTP server fed with each case's replies, the Unity messages read from
 * the log, and the reset of the singletons that outlive a Robolectric test.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Forgets the singletons of the plug-in and of the stand-ins, which outlive a Robolectric test.
     */
    public static void resetAll() {
        // Each name must match a declared static field exactly; a missing one fails the test with
        // an AssertionError from resetStatics.
        resetStatics(SocialManager.class, "_instance");
        resetStatics(VkSocialUnityConnector.class, "m_Instance");
        resetStatics(VkSocialManager.class, "instance");
        resetStatics(VkRequestHelper.class, "instance");
        resetStatics(VKSdk.class, "sListener", "sToken", "sContext");
        resetStatics(VKUIHelper.class, "sActivity");
        resetStatics(AccessToken.class, "sCurrent");
        resetStatics(Profile.class, "sCurrent");
    }

    /**
     * Sets the given static fields back to null, so each test starts like a new process.
     */
    public static void resetStatics(Class<?> type, String... fields) {
        try {
            for (String name : fields) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // A null target is how reflection sets a static field; the value null only fits
                // reference-typed fields.
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Bodies of the Unity messages sent so far to "object.method".
     */
    public static List<String> unityMessages(String objectAndMethod) {
        List<String> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // The prefix includes the trailing space, so SocialNet.OnLogin does not also match a
            // method whose name merely starts with OnLogin; the substring drops it, so a log line
            // SocialNet.OnLogin {"a":1} yields {"a":1}.
            if (item.msg.startsWith(objectAndMethod + " "))
                result.add(item.msg.substring(objectAndMethod.length() + 1));
        }
        return result;
    }

    /**
     * Idles the main looper until "object.method" has had count messages (answers may come from
     * other threads), then returns the last one.
     */
    public static String awaitUnityMessage(String objectAndMethod, int count) {
        // Ten-second deadline, polled every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> messages = unityMessages(objectAndMethod);
            if (messages.size() >= count)
                return messages.get(count - 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no message " + count + " to " + objectAndMethod + ", got " + unityMessages(objectAndMethod));
        // fail always throws, so this return never runs.
        return null;
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * HTTP server on 127.0.0.1 that answers each path with the reply the test set for it (404
     * otherwise) and keeps every request as "path?query body".
     */
    public static class Server implements HttpHandler {
        private final HttpServer server;
        /**
         * Path to a two-element array of HTTP status and body bytes; concurrent because the server
         * thread reads it while the test thread writes.
         */
        private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
        /**
         * Appended on the server's thread and read by the test, so a copy-on-write list lets the
         * test iterate without locking.
         */
        public final List<String> requests = new CopyOnWriteArrayList<>();

        public Server() throws IOException {
            // Port 0 lets the system pick a free port; url reads back the one it chose.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this);
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        public void reply(String path, String json) {
            reply(path, 200, json.getBytes(StandardCharsets.UTF_8));
        }

        public void reply(String path, int status, byte[] body) {
            replies.put(path, new Object[]{status, body});
        }

        /**
         * Requests made to a path, in order.
         */
        public List<String> requestsTo(String path) {
            List<String> result = new ArrayList<>();
            for (String request : requests) {
                // Requiring ? or a space right after the path keeps /me from also matching
                // /me/photos or /me/friends.
                if (request.startsWith(path + "?") || request.startsWith(path + " "))
                    result.add(request);
            }
            return result;
        }

        public void stop() {
            server.stop(0);
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            // ISO-8859-1 maps each byte to one char, so binary parts such as an uploaded PNG can
            // be turned back into the exact bytes.
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                body = URLDecoder.decode(body, "UTF-8");
            requests.add(path + (query == null ? "" : "?" + query) + " " + body);
            Object[] reply = replies.get(path);
            byte[] answer = reply == null ? new byte[0] : (byte[]) reply[1];
            // An unknown path gets 404 with no body; a length of -1 tells HttpServer that no body
            // follows, while 0 would mean chunked.
            exchange.sendResponseHeaders(reply == null ? 404 : (Integer) reply[0], answer.length == 0 ? -1 : answer.length);
            OutputStream os = exchange.getResponseBody();
            os.write(answer);
            os.close();
        }

        private static byte[] readAll(InputStream is) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) != -1)
                out.write(buffer, 0, length);
            return out.toByteArray();
        }
    }
}
