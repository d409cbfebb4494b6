/*
 * Tests the Facebook calls of SocialManager against a local Server. Each setUp resets the
 * singletons, starts a new server, points the system property fb.graph.url at it, builds
 * ExampleGameActivity and initialises Facebook for the Unity object SocialNet, so one
 * OnInitialised message exists before each test starts. A login is completed by returning a result
 * to the activity the game started, which the game forwards from onActivityResult; answers are
 * read from the UnityPlayer log, waiting where they may come from another thread.
 */
package com.torromex.unity.socialcore.FB;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.Profile;
import com.torromex.TestSupport;
import com.torromex.example.ExampleGameActivity;
import com.torromex.unity.socialcore.SocialManager;
import com.torromex.vksociallibrary.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook jobs through SocialManager, with the game activity forwarding the login result and the
 * Facebook stand-in talking to a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookUnityTest {
    private static final String GO = "SocialNet";
    /**
     * Set once the URL stream handler factory is installed, because the JVM accepts that factory
     * only once and it stays for all later tests.
     */
    private static boolean sRedirected;

    private TestSupport.Server server;
    private Activity game;

    @Before
    public void setUp() throws IOException {
        TestSupport.resetAll();
        server = new TestSupport.Server();
        System.setProperty("fb.graph.url", server.url());
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        SocialManager.fbUnityInit(GO);
    }

    @After
    public void tearDown() {
        System.clearProperty("fb.graph.url");
        server.stop();
    }

    @Test
    public void initGivesNotLoggedInThenTheLoggedInUser() throws Exception {
        assertEquals("{\"error\":\"Not logged in.\"}", TestSupport.unityMessages(GO + ".OnInitialised").get(0));
        logIn();
        SocialManager.fbUnityInit(GO);
        assertEquals("{\"id\":\"42\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}",
                new JSONObject(TestSupport.unityMessages(GO + ".OnInitialised").get(1)).getJSONObject("user").toString());
        // With the current Profile cleared, the next init still reports the id but no names.
        Profile.setCurrentProfile(null);
        SocialManager.fbUnityInit(GO);
        assertEquals("{\"user\":{\"id\":\"42\"}}", TestSupport.unityMessages(GO + ".OnInitialised").get(2));
    }

    @Test
    public void loginAnswersEveryWaitingCallWithTokenIdAndNamesFromMe() throws Exception {
        server.reply("/me", "{\"id\":\"9\",\"first_name\":\"Bob\",\"last_name\":\"Ray\"}");
        SocialManager.fbUnityLogin();
        // Second login while the first waits; the assertNull below shows only one login activity
        // was started, yet both calls get an answer.
        SocialManager.fbUnityLogin();
        answerLogin(Activity.RESULT_OK, loginData());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        TestSupport.awaitUnityMessage(GO + ".OnLogin", 2);
        for (String message : TestSupport.unityMessages(GO + ".OnLogin"))
            assertEquals("{\"user\":{\"id\":\"42\",\"first_name\":\"Bob\",\"last_name\":\"Ray\"}}", message);
        assertTrue(server.requestsTo("/me").get(0).contains("access_token=tok42"));
    }

    @Test
    public void failedLoginsAnswerErrorsAndLetTheNextLoginStart() {
        SocialManager.fbUnityLogin();
        answerLogin(Activity.RESULT_CANCELED, null);
        assertEquals("{\"error\": \"Canceled\"}", TestSupport.awaitUnityMessage(GO + ".OnLogin", 1));
        // A 500 from /me turns the login into a general error even though the login intent itself
        // was fine.
        server.reply("/me", 500, "{\"error\":{\"message\":\"Down\"}}".getBytes(StandardCharsets.UTF_8));
        // After the cancel a new login must start, or answerLogin would find no started activity.
        SocialManager.fbUnityLogin();
        answerLogin(Activity.RESULT_OK, loginData());
        assertEquals("{\"error\": \"Unexpected error\"}", TestSupport.awaitUnityMessage(GO + ".OnLogin", 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postImageSendsTextAndDrawableToMePhotos() throws Exception {
        logIn();
        server.reply("/me/photos", "{\"id\":\"7_8\"}");
        SocialManager.fbUnityPostImage("p1", "Play with me", "share");
        assertEquals("{\"postId\":\"p1\"}", TestSupport.awaitUnityMessage(GO + ".OnPostImage", 1));
        String body = server.requestsTo("/me/photos").get(0);
        assertTrue(body.contains("name=\"message\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nPlay with me\r\n"));
        // Start of the picture bytes: the first blank line after the part's filename header, plus
        // its four characters.
        int start = body.indexOf("\r\n\r\n", body.indexOf("filename=\"picture.png\"")) + 4;
        // The bytes run until the next boundary line; ISO-8859-1 undoes the server's
        // one-char-per-byte decoding.
        byte[] png = body.substring(start, body.indexOf("\r\n--", start)).getBytes(StandardCharsets.ISO_8859_1);
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(BitmapFactory.decodeResource(game.getResources(), R.drawable.share).sameAs(sent));
    }

    @Test
    public void downloadAvatarWritesThePictureUrlContentToThePath() throws Exception {
        // Needed here because the avatar's picture request does not go through fb.graph.url.
        redirectGraphHost();
        File file = File.createTempFile("avatar", ".png");
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        // The picture call answers with JSON whose data.url points at a second path on the same
        // server, which serves the bytes.
        server.reply("/777/picture", "{\"data\":{\"url\":\"" + server.url() + "/img/777.png\"}}");
        server.reply("/img/777.png", 200, image);
        SocialManager.fbUnityDownloadUserAvatar("777", file.getPath());
        assertEquals("{\"userId\":\"777\"}", TestSupport.awaitUnityMessage(GO + ".OnDownloadUserAvatar", 1));
        // The request asks for width and height 100 with redirect=false.
        assertTrue(server.requestsTo("/777/picture").get(0).startsWith("/777/picture?width=100&height=100&redirect=false"));
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void getFriendsSendsFieldsAndLimitAndListsThem() throws Exception {
        logIn();
        server.reply("/me/friends", "{\"data\":[{\"id\":\"1\",\"name\":\"Al\",\"installed\":true},{\"id\":\"2\",\"name\":\"Bo\"}]}");
        SocialManager.fbUnityGetFriends();
        // Read without waiting, so the friends answer must be sent before fbUnityGetFriends
        // returns.
        JSONArray friends = new JSONObject(TestSupport.unityMessages(GO + ".OnGetFriends").get(0)).getJSONArray("friends");
        assertEquals(2, friends.length());
        assertEquals("Bo", friends.getJSONObject(1).getString("name"));
        String query = server.requestsTo("/me/friends").get(0);
        assertTrue(query.contains("fields=installed,name") && query.contains("limit=5000"));
    }

    @Test
    public void graphErrorsReachUnity() throws Exception {
        redirectGraphHost();
        byte[] error = "{\"error\":{\"message\":\"Session expired\"}}".getBytes(StandardCharsets.UTF_8);
        server.reply("/me/photos", 400, error);
        server.reply("/me/friends", 400, error);
        server.reply("/5/picture", "{\"url\":\"nowhere\"}");
        SocialManager.fbUnityPostImage("p2", "text", "share");
        SocialManager.fbUnityGetFriends();
        SocialManager.fbUnityDownloadUserAvatar("5", new File(game.getCacheDir(), "5.png").getPath());
        // The error message from the Graph reply reaches Unity, with the post id kept for the
        // image post.
        assertEquals("{\"postId\":\"p2\",\"error\":\"Session expired\"}", TestSupport.awaitUnityMessage(GO + ".OnPostImage", 1));
        assertEquals("{\"error\": \"Session expired\"}", TestSupport.unityMessages(GO + ".OnGetFriends").get(0));
        assertTrue(TestSupport.awaitUnityMessage(GO + ".OnDownloadUserAvatar", 1).startsWith("{\"error\": "));
    }

    private void logIn() {
        // No id in this reply; the id 42 in later messages comes from the login intent.
        server.reply("/me", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
        SocialManager.fbUnityLogin();
        answerLogin(Activity.RESULT_OK, loginData());
        TestSupport.awaitUnityMessage(GO + ".OnLogin", 1);
    }

    private void answerLogin(int resultCode, Intent data) {
        // The next activity the game started for a result is taken as the login screen.
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(login.intent, resultCode, data);
    }

    private static Intent loginData() {
        return new Intent().putExtra("access_token", "tok42").putExtra("user_id", "42")
                .putExtra("first_name", "Ann").putExtra("last_name", "Lee");
    }

    /**
     * Sends the avatar's fixed https://graph.facebook.com address to the current local server;
     * other https addresses keep the JDK handler (inherited from a URL made before the factory).
     */
    private static synchronized void redirectGraphHost() throws IOException {
        if (sRedirected)
            return;
        sRedirected = true;
        final URL https = new URL("https://graph.facebook.com/");
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                // Null for other protocols leaves them to the default handlers.
                return !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        // Each connection reads the property anew, so the factory installed in one
                        // test reaches the server of whichever test is running.
                        if ("graph.facebook.com".equals(u.getHost()))
                            return new URL(System.getProperty("fb.graph.url") + u.getFile()).openConnection();
                        // Without the saved URL as context the new URL would get its handler from
                        // this same factory and open through it again.
                        return new URL(https, u.toString()).openConnection();
                    }
                };
            }
        });
    }
}
