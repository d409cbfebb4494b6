/*
 * Tests the VK rewards screen from the host's side. The game sets base parameters on
 * VkSocialUnityConnector and calls show(). The screen then logs in, lists and joins groups, and on
 * close reports the coins earned to the game. startGame simulates a fresh process by resetting the
 * singletons but keeping the SDK token preference, which decides whether show() opens the login
 * screen or the general screen. answerLogin sends the screen through pause, save, stop and restart
 * before handing it the VK authorization result. closed() finishes the activity and hands its
 * result to the game, returning the single OnVkSocialClosed message. VkServer answers
 * groups.getById and groups.join from the request body and tracks joins in members, so later lists
 * reflect earlier clicks.
 */
package com.torromex.vksociallibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.torromex.TestSupport;
import com.torromex.example.ExampleGameActivity;
import com.torromex.vkSocialPlatform.VkSocialUnityConnector;
import com.torromex.vksociallibrary.controller.activity.VkSocialActivity;
import com.torromex.vksociallibrary.view.fragment.FragmentFriends;
import com.torromex.vksociallibrary.view.fragment.FragmentGeneral;
import com.torromex.vksociallibrary.view.fragment.FragmentGroups;
import com.torromex.vksociallibrary.view.fragment.FragmentInvite;
import com.torromex.vksociallibrary.view.fragment.FragmentLogIn;
import com.torromex.vksociallibrary.view.fragment.FragmentSettings;
import com.vk.sdk.VKSdk;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static com.torromex.TestSupport.idleMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The VK rewards screen as the game drives it (jobs 13-16, 22): the host configures the connector
 * and calls show(), the screen talks to a local VK server, closing hands the result to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndGroupsScreenTest {
    private VkServer server;
    private ExampleGameActivity game;
    private ShadowActivity.IntentForResult shown;
    /**
     * Kept as a controller so tests can drive lifecycle steps such as recreate, pause and destroy.
     */
    private ActivityController<VkSocialActivity> screen;

    /**
     * groups.getById answers the group asked for ("Group N", N*10 members, none for 103);
     * groups.join without a token answers API error 15 for 102 and 5 for 103.
     */
    private static class VkServer extends TestSupport.Server {
        /**
         * Filled by successful joins and cleared by tests. It decides is_member in groups.getById,
         * and so whether a card shows "Join" or "Go to".
         */
        final Set<String> members = new HashSet<>();

        /** Photos of the groups are 20 pixels wide, the placeholder 48. */
        VkServer() throws IOException {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 20 by 20 PNG is served for groups 101 to 103. photoWidth tells a loaded photo from
            // the 48-pixel placeholder by this width.
            ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
            for (int id = 101; id <= 103; id++)
                reply("/img/" + id, 200, png.toByteArray());
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // The body is read once and put back as a fresh stream, so super.handle can still
            // record it after the replies are chosen.
            byte[] raw = exchange.getRequestBody().readAllBytes();
            exchange.setStreams(new ByteArrayInputStream(raw), null);
            String body = URLDecoder.decode(new String(raw, "UTF-8"), "UTF-8");
            String path = exchange.getRequestURI().getPath();
            // Matches both group_ids, used by groups.getById, and group_id, used by groups.join.
            // Without either, id is "" and neither group reply is built.
            Matcher m = Pattern.compile("group_ids?=(\\d+)").matcher(body);
            String id = m.find() ? m.group(1) : "";
            // For id 101: "Group 101", 1010 members, is_member from members, and all three photo
            // fields pointing at /img/101. Group 103 reports 0 members.
            if (path.endsWith("groups.getById"))
                reply(path, "{\"response\":[{\"id\":" + id + ",\"name\":\"Group " + id + "\",\"members_count\":"
                        + (id.equals("103") ? 0 : Long.parseLong(id) * 10) + ",\"is_member\":" + (members.contains(id) ? 1 : 0)
                        + ",\"photo_50\":\"P\",\"photo_100\":\"P\",\"photo_200\":\"P\"}]}".replace("P", url() + "/img/" + id));
            // A join of 102 or 103 with no access_token fails with API error 15 or 5. A join with
            // a token, or of another group, adds the id to members and succeeds.
            if (path.endsWith("groups.join") && !body.contains("access_token=") && id.matches("10[23]"))
                reply(path, "{\"error\":{\"error_code\":" + (id.equals("102") ? 15 : 5) + ",\"error_msg\":\"no\"}}");
            else if (path.endsWith("groups.join")) {
                members.add(id);
                reply(path, "{\"response\":1}");
            }
            super.handle(exchange);
        }
    }

    @Before
    public void setUp() throws IOException {
        server = new VkServer();
        System.setProperty("vk.api.url", server.url());
        // Empty friend lists, a player Ann Lee with id 7 and a successful wall post, shared by
        // every test.
        server.reply("/method/apps.getFriendsList", "{\"response\":{\"count\":0,\"items\":[]}}");
        server.reply("/method/friends.getAppUsers", "{\"response\":[]}");
        server.reply("/method/users.get", "{\"response\":[{\"id\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}]}");
        server.reply("/method/wall.post", "{\"response\":{\"post_id\":9}}");
    }

    @After
    public void tearDown() {
        System.clearProperty("vk.api.url");
        server.stop();
    }

    /** A new process (singletons forgotten, preferences kept) whose game activity starts. */
    private void startGame(String vkToken) {
        // Forgetting the singletons but not the preferences mirrors a restarted process. A null
        // token means no saved login.
        TestSupport.resetAll();
        RuntimeEnvironment.getApplication().getSharedPreferences("vk_sdk_prefs", Context.MODE_PRIVATE).edit()
                .putString("vk_sdk_access_token", vkToken).commit();
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
    }

    private void show() {
        VkSocialUnityConnector.getInstance().show();
        shown = shadowOf(game).getNextStartedActivityForResult();
        // Builds the screen from the intent the game started, so its result can later be routed
        // back through shown.intent.
        screen = Robolectric.buildActivity(VkSocialActivity.class, shown.intent).setup();
        idleMain();
    }

    /** The screen has closed: its result goes to the host; returns the one message the game got. */
    private String closed() {
        assertTrue(screen.get().isFinishing());
        // Runs the screen's teardown before the result reaches the game, as Android does when an
        // activity finishes.
        screen.pause().stop().destroy();
        int before = TestSupport.unityMessages("VkSocial.OnVkSocialClosed").size();
        shadowOf(game).receiveResult(shown.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        List<String> messages = TestSupport.unityMessages("VkSocial.OnVkSocialClosed");
        // Checks that closing produces exactly one new OnVkSocialClosed message, then returns it.
        assertEquals(before + 1, messages.size());
        return messages.get(before);
    }

    /** Answers the VK authorization the screen started; the screen is stopped meanwhile. */
    private void answerLogin(boolean allow) {
        ShadowActivity.IntentForResult auth = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(VKSdk.VK_SDK_REQUEST_CODE, auth.requestCode);
        // While the VK authorization is in front, the screen is paused, saves its state and is
        // stopped. The result arrives after restart and before resume, as on a device.
        screen.pause().saveInstanceState(new Bundle()).stop().restart();
        // Grants token token7 for user 7. The server's token check for groups.join relies on that
        // token being sent.
        Intent data = new Intent().putExtra("access_token", "token7").putExtra("user_id", "7").putExtra("expires_in", "0");
        shadowOf(screen.get()).receiveResult(auth.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        screen.resume();
        idleMain();
    }

    private Fragment content() {
        // Whichever fragment currently fills the content container. Tests use it to tell which
        // screen is showing.
        return screen.get().getSupportFragmentManager().findFragmentById(R.id.vk_content_container);
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        idleMain();
    }

    private void click(int id) {
        click(content().getView(), id);
    }

    private static Fragment child(Fragment parent, Class<?> type) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return fragment;
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View card(Fragment list, int position) {
        RecyclerView recycler = (RecyclerView) list.getView().findViewById(R.id.recycler);
        // A negative position counts from the end: -1 with 5 items gives position 4.
        // findViewHolderForAdapterPosition only finds laid-out rows.
        return recycler.findViewHolderForAdapterPosition(position < 0 ? recycler.getAdapter().getItemCount() + position : position).itemView;
    }

    private View inviteCard(int position) {
        return card(child(child(content(), FragmentFriends.class), FragmentInvite.class), position);
    }

    /**
     * Width of the card's photo once Picasso has answered: the main looper's clock moves on, as
     * Picasso hands its results over in batches 200 ms apart.
     */
    private static int photoWidth(View card) throws InterruptedException {
        ImageView photo = card.findViewById(R.id.photo);
        // Polls for up to 5 seconds. Idling the main looper's clock by 50 ms each round lets the
        // batched Picasso results through, and sleeping lets its loader threads run.
        long end = System.currentTimeMillis() + 5000;
        while (((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() != 20 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void baseParametersReachTheScreensAndBadJsonKeepsThem() {
        startGame(null);
        // A full set of base parameters. The malformed JSON that follows must be ignored, leaving
        // these values in force.
        VkSocialUnityConnector.getInstance().setBaseParameters("{\"money_connect\": 75, \"money_invite\": 6, \"money_join_game_group\": 25,"
                + " \"money_share_on_wall\": 35, \"game_group_id\": 201, \"other_groups\": [202, 203],"
                + " \"message_share_on_wall\": \"Play Torro!\", \"share_link_photo\": \"photo-201_77\"}");
        VkSocialUnityConnector.getInstance().setBaseParameters("{\"money_connect\": 1, \"game_group_id\": ");
        show();
        // The login screen shows money_connect, 75, not the 1 from the malformed call.
        assertEquals("75", text(content().getView(), R.id.count_coins));
        click(R.id.button_vk_groups);
        List<String> groups = server.requestsTo("/method/groups.getById");
        // One groups.getById per group: the game group 201 first, then 202 and 203 from
        // other_groups.
        assertEquals(3, groups.size());
        for (int i = 0; i < 3; i++)
            assertTrue(groups.get(i).contains("group_ids=" + (201 + i) + ","));
        screen.get().onBackPressed();
        idleMain();
        click(R.id.button_connect);
        answerLogin(true);
        assertEquals("Invite a friend and get 6 coins", text(child(content(), FragmentFriends.class).getView(), R.id.info_about_friends_in_game));
        // The first invite card is the wall share (35 coins) and the second the game-group join
        // (25 coins). Both come from the base parameters.
        assertEquals("25", text(inviteCard(1), R.id.count_coins));
        assertEquals("35", text(inviteCard(0), R.id.count_coins));
        click(inviteCard(0), R.id.button);
        List<String> posts = server.requestsTo("/method/wall.post");
        assertEquals(1, posts.size());
        // The share posts the configured message and photo attachment.
        assertTrue(posts.get(0), posts.get(0).contains("message=Play Torro!") && posts.get(0).contains("attachments=photo-201_77"));
    }

    @Test
    public void showOpensLoginScreenOrGeneralScreenWhenLoggedInBefore() {
        startGame(null);
        show();
        // No saved token opens the login screen; a saved token opens the general screen directly.
        assertTrue(content() instanceof FragmentLogIn);
        startGame("token7");
        show();
        assertTrue(content() instanceof FragmentGeneral);
    }

    @Test
    public void loginScreenPaysConnectOnceOpensGroupsAndCloses() {
        startGame(null);
        show();
        assertEquals(View.VISIBLE, content().getView().findViewById(R.id.coins_layout).getVisibility());
        // Without base parameters the connect reward shows 50 coins.
        assertEquals("50", text(content().getView(), R.id.count_coins));
        click(R.id.button_vk_groups);
        assertTrue(content() instanceof FragmentGroups);
        // After recreation the fragment manager must hold just one fragment, not a restored copy
        // plus a new one.
        screen.recreate();
        idleMain();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
        screen.get().onBackPressed();
        idleMain();
        // Closing without logging in still returns RESULT_OK, with nothing earned.
        click(R.id.button_not_now);
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertEquals("{\"money_recieved\":0}", closed());

        show();
        click(R.id.button_connect);
        answerLogin(true);
        assertTrue(content() instanceof FragmentGeneral);
        click(R.id.button_close);
        // Logging in pays the connect reward of 50, reported when the screen closes.
        assertEquals("{\"money_recieved\":50}", closed());

        startGame(null);
        show();
        // In a new process the coins are hidden and nothing is paid, so the connect reward is paid
        // only once across restarts.
        assertEquals(View.GONE, content().getView().findViewById(R.id.coins_layout).getVisibility());
        click(R.id.button_connect);
        answerLogin(true);
        click(R.id.button_close);
        assertEquals("{\"money_recieved\":0}", closed());
    }

    @Test
    public void groupsScreenListsJoinsAfterLoginAndOpensLinks() throws InterruptedException {
        startGame(null);
        // Group 101 also appears in the other groups list, and 102 twice. The screen must still
        // list three groups, 101 to 103, in that order.
        VkSocialUnityConnector.getInstance().setBaseParameters(ExampleGameActivity.BASE_PARAMETERS.replace("[102, 103]", "[102, 101, 103, 102]"));
        show();
        click(R.id.button_vk_groups);
        Fragment groups = content();
        assertEquals(3, ((RecyclerView) groups.getView().findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Group " + (101 + i), text(card(groups, i), R.id.name_group));
            assertEquals("Join", text(card(groups, i), R.id.button_join));
        }
        assertEquals("1010 members", text(card(groups, 0), R.id.count_users));
        assertEquals(View.VISIBLE, card(groups, 0).findViewById(R.id.count_users).getVisibility());
        // Group 103 has 0 members, so its member count is hidden rather than shown as "0 members".
        assertEquals(View.GONE, card(groups, 2).findViewById(R.id.count_users).getVisibility());
        System.gc();
        for (int i = 0; i < 3; i++)
            assertEquals(20, photoWidth(card(groups, i)));
        screen.get().onBackPressed();
        idleMain();
        assertTrue(content() instanceof FragmentLogIn);
        click(R.id.button_vk_groups);
        groups = content();

        // Not logged in: error 15 (102) -> login refused; error 5 (103) -> login, then the join.
        click(card(groups, 1), R.id.button_join);
        answerLogin(false);
        click(card(groups, 2), R.id.button_join);
        answerLogin(true);
        List<String> joins = server.requestsTo("/method/groups.join");
        // The three joins: 102 without a token, 103 without a token, 103 with token7.
        assertEquals(3, joins.size());
        assertTrue(joins.get(2), joins.get(2).contains("group_id=103&access_token=token7"));
        assertEquals("Join", text(card(groups, 1), R.id.button_join));
        assertEquals("Go to", text(card(groups, 2), R.id.button_join));
        click(card(groups, 2), R.id.button_join);
        Intent link = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://vk.com/club103", link.getDataString());
        // Now logged in, joining 101 succeeds directly. That is the fourth join.
        click(card(groups, 0), R.id.button_join);
        assertEquals("Go to", text(card(groups, 0), R.id.button_join));

        // Back, log out, Connect: the join made at login is not made again.
        screen.get().onBackPressed();
        idleMain();
        click(R.id.button_fragment_2);
        // The last settings card is the log-out row. Logging out and connecting again must not
        // repeat any join, so the count stays 4.
        click(card(child(content(), FragmentSettings.class), -1), R.id.button);
        click(R.id.button_connect);
        answerLogin(true);
        assertEquals(4, server.requestsTo("/method/groups.join").size());
        click(R.id.button_close);
        // 90 coins: the 50 for connecting plus the two successful joins (103 and 101), which make
        // up the remaining 40.
        assertEquals("{\"money_recieved\":90}", closed());
    }

    @Test
    public void closingSendsCoinsEarnedSinceShowAndPaysEachRewardOnce() {
        startGame(null);
        show();
        click(R.id.button_connect);
        answerLogin(true);
        // The second invite card is the game-group join. Together with connecting this earns 70.
        click(inviteCard(1), R.id.button);
        click(R.id.button_close);
        assertEquals("{\"money_recieved\":70}", closed());
        show();
        click(R.id.button_close);
        // A second show in the same process earns nothing, because only coins earned since that
        // show are sent.
        assertEquals("{\"money_recieved\":0}", closed());

        // A later process: logged out and out of the group, then in both again.
        server.members.clear();
        startGame(null);
        show();
        click(R.id.button_connect);
        answerLogin(true);
        click(inviteCard(1), R.id.button);
        // The join request is made again, but closing reports 0. Both rewards were paid before and
        // are not paid twice.
        assertEquals(2, server.requestsTo("/method/groups.join").size());
        click(R.id.button_close);
        assertEquals("{\"money_recieved\":0}", closed());
    }
}
