/*
 * Tests the VK calls the game makes through SocialManager's static vkUnity methods, from
 * Initialise and login to posting, avatar download and friends. Each call's answer is read back as
 * the Unity message it produces. Every test builds ExampleGameActivity through Robolectric, which
 * sets SocialManager up with the host activity. The vk.api.url property sends every VK request to
 * a local TestSupport.Server, whose canned replies are set per method path before each call. A
 * login is finished by handing a fake authorization result to the activity that started the VK
 * request.
 */
package com.torromex.unity.socialcore.VK;

import android.app.Activity;
import android.content.Intent;

import com.torromex.TestSupport;
import com.torromex.example.ExampleGameActivity;
import com.torromex.unity.socialcore.SocialManager;
import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKSdk;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static com.torromex.TestSupport.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VK through SocialManager as the game calls it (jobs 1 to 7), the host activity forwarding its
 * lifecycle and the VK stand-in pointed at a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityVKConnectorTest {
    /**
     * Path of the VK users.get method. It is both the key for the server's canned replies and the
     * filter for requestsTo.
     */
    private static final String USERS_GET = "/method/users.get";
    /**
     * Deliberately left unclosed, so callers can append more fields and the closing brace, for
     * example ",\"id\":42}" in the users.get replies.
     */
    private static final String IVAN = "{\"first_name\":\"Ivan\",\"last_name\":\"Petrov\",\"photo_100\":\"http://img/42.jpg\"";
    /**
     * Expected Unity answer for the logged-in user: the fields of IVAN plus id 42, wrapped under
     * "user", i.e. {"user":{...,"id":42}}.
     */
    private static final String IVAN_USER = "{\"user\":" + IVAN + ",\"id\":42}}";

    /**
     * Gives the avatar tests writable file paths that JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        // Forgets the singletons left by the previous test. This keeps "before Initialise" and
        // "first instance kept" meaningful.
        TestSupport.resetAll();
        server = new TestSupport.Server();
        // All VK requests go to this server for the whole test. tearDown must clear the property
        // before the server stops.
        System.setProperty("vk.api.url", server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("vk.api.url");
        server.stop();
    }

    @Test
    public void callsBeforeInitialiseOnlyWarnAndSetUpKeepsTheFirst() throws Exception {
        // None of these five calls is preceded by Initialise. Each one must only log a warning
        // under the SocialManager tag: no HTTP request and no Unity message.
        SocialManager.vkUnityInit("Game");
        SocialManager.vkUnityLogin();
        SocialManager.vkUnityPostImage("p1", "Hi", "photo42_1");
        SocialManager.vkUnityDownloadUserAvatar("42", folder.newFile().getPath());
        SocialManager.vkUnityGetFriends();
        assertEquals(5, ShadowLog.getLogsForTag("SocialManager").size());
        assertTrue(server.requests.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());

        // Building the game activity runs Initialise, so SocialManager.getInstance() has an
        // instance from here on.
        game();
        SocialManager first = SocialManager.getInstance();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // A second Initialise with another activity and player must leave the first instance in
        // place, as assertSame checks.
        SocialManager.Initialise(other, new UnityPlayer(other), "1");
        assertSame(first, SocialManager.getInstance());
        SocialManager.vkUnityInit("Game");
        // Runs initVK again on the kept instance. The post that follows must still reach
        // Game.OnPostImage.
        SocialManager.getInstance().initVK();
        server.reply("/method/wall.post", "{\"response\":{\"post_id\":7}}");
        SocialManager.vkUnityPostImage("p1", "Hi", "photo42_1");
        // Exactly one answer: the post made before Initialise was dropped, not queued and
        // replayed.
        assertEquals(1, unityMessages("Game.OnPostImage").size());
    }

    @Test
    public void loginFinishesThroughTheResumedActivityAfterAnEarlierOneIsDestroyed() throws Exception {
        // The older activity is created first, then a newer one, then the older one is destroyed.
        // The login must still finish through the newer activity that is resumed.
        ActivityController<ExampleGameActivity> old = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        ExampleGameActivity game = game();
        old.pause().stop().destroy();
        SocialManager.vkUnityInit("Game");
        server.reply(USERS_GET, "{\"response\":[" + IVAN + ",\"id\":42}]}");
        SocialManager.vkUnityLogin();
        // The authorization was started from the surviving activity, so its result is handed
        // there. The users.get reply then becomes the OnLogin answer.
        answerLogin(game, Activity.RESULT_OK);
        assertJson(IVAN_USER, unityMessages("Game.OnLogin").get(0));
    }

    @Test
    public void initAnswersNotLoggedInThenFreshUserThenCachedCopy() throws Exception {
        ExampleGameActivity game = game();
        SocialManager.vkUnityInit("Game");
        // This reply is used by the users.get made during login. The answers checked below come
        // only from the two later inits.
        server.reply(USERS_GET, "{\"response\":[{\"id\":7,\"first_name\":\"Old\"}]}");
        SocialManager.vkUnityLogin();
        answerLogin(game, Activity.RESULT_OK);
        // After login, an init fetches the user afresh with the stored token.
        // requestsTo(USERS_GET).get(1) is that second users.get, and it must carry
        // access_token=tok42.
        server.reply(USERS_GET, "{\"response\":[" + IVAN + ",\"id\":42}]}");
        SocialManager.vkUnityInit("Game");
        // VK error 6 on the third init must not reach the game. The answer is the user cached from
        // the previous init, so answers 1 and 2 are equal.
        server.reply(USERS_GET, "{\"error\":{\"error_code\":6,\"error_msg\":\"Too many requests\"}}");
        SocialManager.vkUnityInit("Game");

        List<String> answers = unityMessages("Game.OnInitialised");
        // First init, before any login: compared as exact text, not as JSON.
        assertEquals("{\"error\":\"user not logged in\"}", answers.get(0));
        assertJson(IVAN_USER, answers.get(1));
        assertJson(IVAN_USER, answers.get(2));
        assertTrue(server.requestsTo(USERS_GET).get(1).contains("access_token=tok42"));
    }

    @Test
    public void loginAnswersEveryWaitingCallAndKeepsTheTokenAcrossARestart() throws Exception {
        ExampleGameActivity game = game();
        SocialManager.vkUnityInit("Game");
        server.reply(USERS_GET, "{\"response\":[" + IVAN + ",\"id\":42}]}");
        SocialManager.vkUnityLogin();
        // A second login while the first authorization is still open. It must wait for that result
        // rather than start another authorization, which the assertNull below checks.
        SocialManager.vkUnityLogin();
        answerLogin(game, Activity.RESULT_OK);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        List<String> logins = unityMessages("Game.OnLogin");
        // One authorization answers both waiting calls, so OnLogin gets two equal messages.
        assertEquals(2, logins.size());
        assertJson(IVAN_USER, logins.get(0));
        assertJson(IVAN_USER, logins.get(1));
        // Once the waiting calls have been answered, a new login starts the VK authorization
        // again.
        SocialManager.vkUnityLogin();
        assertEquals(VKSdk.VK_SDK_REQUEST_CODE, shadowOf(game).getNextStartedActivityForResult().requestCode);

        // Simulates a process restart: singletons are forgotten, preferences are kept. VKSdk is
        // not logged in until the game activity starts again and init restores the saved token.
        TestSupport.resetAll();
        assertFalse(VKSdk.isLoggedIn());
        game();
        SocialManager.vkUnityInit("Game");
        assertJson(IVAN_USER, unityMessages("Game.OnInitialised").get(1));
    }

    @Test
    public void refusedLoginAnswersAnErrorAndLetsANewLoginStart() throws Exception {
        ExampleGameActivity game = game();
        SocialManager.vkUnityInit("Game");
        SocialManager.vkUnityLogin();
        // RESULT_CANCELED turns into the "Access denied" error. The pending login must be cleared,
        // or the next call would wait instead of starting authorization.
        answerLogin(game, Activity.RESULT_CANCELED);
        assertEquals("{\"error\":\"Access denied\"}", unityMessages("Game.OnLogin").get(0));
        SocialManager.vkUnityLogin();
        assertEquals(VKSdk.VK_SDK_REQUEST_CODE, shadowOf(game).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void postImageSendsMessageAndAttachmentAndAnswersPostIdOrError() throws Exception {
        game();
        SocialManager.vkUnityInit("Game");
        server.reply("/method/wall.post", "{\"response\":{\"post_id\":7}}");
        // The success answer carries only the caller's post id. The VK post_id (7) is not
        // forwarded.
        SocialManager.vkUnityPostImage("p1", "My score: 100", "photo42_1001");
        server.reply("/method/wall.post", "{\"error\":{\"error_code\":214,\"error_msg\":\"Access to adding post denied\"}}");
        SocialManager.vkUnityPostImage("p2", "Again", "photo42_1002");

        String request = server.requestsTo("/method/wall.post").get(0);
        // The request body must carry both the message and the attachment given by the game.
        assertTrue(request, request.contains("message=My score: 100") && request.contains("attachments=photo42_1001"));
        List<String> answers = unityMessages("Game.OnPostImage");
        assertEquals("{\"postId\":\"p1\"}", answers.get(0));
        // On a VK error the answer keeps the caller's id and adds VK's error_msg.
        assertJson("{\"postId\":\"p2\",\"error\":\"Access to adding post denied\"}", answers.get(1));
    }

    @Test
    public void avatarIsDownloadedFromTheUsersPhotoAddressOrAnError() throws Exception {
        game();
        SocialManager.vkUnityInit("Game");
        // The exact bytes the server serves; the saved file must match them byte for byte.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        server.reply("/img/42.jpg", 200, image);
        // The avatar address is the user's photo_100 field, pointing back at this server. So the
        // download is a second request, made after users.get.
        server.reply(USERS_GET, "{\"response\":[{\"id\":42,\"photo_100\":\"" + server.url() + "/img/42.jpg\"}]}");
        File saved = new File(folder.getRoot(), "42.jpg");
        SocialManager.vkUnityDownloadUserAvatar("42", saved.getPath());

        // The download finishes away from the test thread, so the answer is awaited rather than
        // read straight away.
        assertEquals("{\"userId\":\"42\"}", TestSupport.awaitUnityMessage("Game.OnDownloadUserAvatar", 1));
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
        String request = server.requestsTo(USERS_GET).get(0);
        assertTrue(request, request.contains("user_id=42") && request.contains("fields=photo_100"));

        server.reply(USERS_GET, "{\"response\":[{\"id\":43,\"photo_100\":\"" + server.url() + "/img/43.jpg\"}]}");
        // No reply is registered for /img/43.jpg, so the download fails. The second answer must
        // contain an error field.
        SocialManager.vkUnityDownloadUserAvatar("43", new File(folder.getRoot(), "43.jpg").getPath());
        assertTrue(new JSONObject(TestSupport.awaitUnityMessage("Game.OnDownloadUserAvatar", 2)).has("error"));
    }

    @Test
    public void friendsComeFromExecuteOrAnUnexpectedError() throws Exception {
        game();
        SocialManager.vkUnityInit("Game");
        String friends = "[{\"id\":1,\"first_name\":\"Anna\"},{\"id\":2,\"first_name\":\"Oleg\"}]";
        server.reply("/method/execute", "{\"response\":" + friends + "}");
        SocialManager.vkUnityGetFriends();
        // Status 500 with an empty body must give the fixed "Unexpected" error.
        server.reply("/method/execute", 500, new byte[0]);
        SocialManager.vkUnityGetFriends();

        // Friends are fetched in one execute call that passes friends.getAppUsers into users.get.
        assertTrue(server.requestsTo("/method/execute").get(0).contains("code=return API.users.get({user_ids: API.friends.getAppUsers()"));
        List<String> answers = unityMessages("Game.OnGetFriends");
        assertJson("{\"friends\":" + friends + "}", answers.get(0));
        // Compared as exact text, including the space after the colon, not as JSON.
        assertEquals("{\"error\": \"Unexpected\"}", answers.get(1));
    }

    /**
     * setup() runs create, start and resume. Creating ExampleGameActivity is what calls
     * SocialManager.Initialise.
     */
    private static ExampleGameActivity game() {
        return Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
    }

    /**
     * Takes the next activity the game started for a result and checks that it is the VK
     * authorization. It then returns a result carrying token tok42 for user 42 with expires_in 0.
     */
    private static void answerLogin(Activity game, int resultCode) {
        ShadowActivity.IntentForResult auth = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(VKSdk.VK_SDK_REQUEST_CODE, auth.requestCode);
        Intent data = new Intent().putExtra("access_token", "tok42").putExtra("user_id", "42").putExtra("expires_in", "0");
        shadowOf(game).receiveResult(auth.intent, resultCode, data);
        // Runs the main-looper work the result posted, such as the users.get request and the Unity
        // answer, before the test asserts.
        TestSupport.idleMain();
    }

    /**
     * Parses both sides and compares their re-serialised text, so spacing in the expected literal
     * does not matter.
     */
    private static void assertJson(String expected, String actual) throws Exception {
        assertEquals(new JSONObject(expected).toString(), new JSONObject(actual).toString());
    }
}
