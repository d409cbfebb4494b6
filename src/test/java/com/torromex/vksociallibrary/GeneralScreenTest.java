/*
 * Drives VkSocialActivity's general screen for a player who is already logged in. It checks its
 * three tabs, the invite, friends-in-game and settings lists, the notification bar and the coins
 * reported on close. setUp writes a VK token into the SDK preferences, then open() asks the
 * connector to show the screen and builds the activity from the intent it started. VkServer
 * extends TestSupport.Server and picks the groups.getById and users.get replies from each
 * request's body. After every action, step() runs the main looper and lays the window out at a
 * fixed size, so RecyclerViews have real rows to read. texts() reads what a player would see: the
 * shown, non-empty TextViews that no later drawn view with a background covers.
 */
package com.torromex.vksociallibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.torromex.TestSupport;
import com.torromex.example.ExampleGameActivity;
import com.torromex.vkSocialPlatform.VkSocialUnityConnector;
import com.torromex.vksociallibrary.controller.activity.VkSocialActivity;
import com.torromex.vksociallibrary.controller.adapter.FriendsInAppAdapter;
import com.torromex.vksociallibrary.controller.adapter.InviteAdapter;
import com.torromex.vksociallibrary.controller.adapter.SettingsAdapter;
import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.torromex.vksociallibrary.model.entity.User;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;
import com.vk.sdk.VKSdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.spy;
import static org.robolectric.Shadows.shadowOf;

/**
 * The general screen of VkSocialActivity for a logged-in player, opened through show().
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralScreenTest {
    /**
     * One friend as VK returns it, reused when a test wants only that friend among the app users.
     */
    private static final String ANN = "{\"id\":1,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}";
    /**
     * Two friends with ids 1 and 2, matching the friends.getAppUsers reply [1,2] set in the
     * VkServer constructor.
     */
    private static final String FRIENDS = "[" + ANN + ",{\"id\":2,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]";
    private static final String GAME_GROUP = "Find new friends in the game's group";
    private static final String NO_FRIENDS = "There are no friends to invite right now.";
    private VkServer server;
    private ExampleGameActivity game;
    private ShadowActivity.IntentForResult shown;
    private VkSocialActivity screen;

    /**
     * Answers groups.getById with the group asked for (a member if in members), users.get with the
     * player when no ids are given (as VK does), else with friendsInApp.
     */
    static class VkServer extends TestSupport.Server {
        /**
         * Group ids for which groups.getById reports is_member 1. Tests add ids to flip a row from
         * "Join" to "Go to".
         */
        final Set<String> members = new HashSet<>();
        /**
         * Returned by users.get when the request names user_ids. Tests can replace it to change
         * who is in the game.
         */
        String friendsInApp = FRIENDS;

        VkServer() throws IOException {
            // Default replies for the friends lists and a join that always succeeds. Tests may
            // override them with reply() before opening the screen.
            reply("/method/friends.getAppUsers", "{\"response\":[1,2]}");
            reply("/method/apps.getFriendsList", "{\"response\":{\"count\":2,\"items\":" + FRIENDS + "}}");
            reply("/method/groups.join", "{\"response\":1}");
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // Reads the body to the end before the replies are chosen. The stream is replaced
            // below so that super.handle can still read and record the body.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; )
                out.write(b);
            // The body is URL-decoded, so "user_ids=1,2" and message texts can be matched as plain
            // text.
            String body = URLDecoder.decode(out.toString("UTF-8"), "UTF-8");
            Matcher id = Pattern.compile("group_ids=(\\d+)").matcher(body);
            // For a body with group_ids=101, the groups.getById reply becomes "Group 101" with
            // 1200 members, and is_member is 1 only if "101" is in members. It is set just before
            // super.handle answers.
            if (id.find())
                reply("/method/groups.getById", "{\"response\":[{\"id\":" + id.group(1) + ",\"name\":\"Group " + id.group(1)
                        + "\",\"members_count\":1200,\"is_member\":" + (members.contains(id.group(1)) ? 1 : 0) + "}]}");
            // users.get with a user_ids value that starts with a digit is the friends-in-game
            // lookup and gets friendsInApp. Without it, VK answers for the player, here Pat Doe
            // with id 7.
            reply("/method/users.get", "{\"response\":" + (body.matches("(?s).*user_ids=\\d.*") ? friendsInApp
                    : "[{\"id\":7,\"first_name\":\"Pat\",\"last_name\":\"Doe\"}]") + "}");
            // Replaces the consumed input with the bytes just read. Without it, super.handle would
            // see an empty body.
            exchange.setStreams(new ByteArrayInputStream(out.toByteArray()), null);
            super.handle(exchange);
        }
    }

    @Before
    public void setUp() throws IOException {
        TestSupport.resetAll();
        server = new VkServer();
        System.setProperty("vk.api.url", server.url());
        // Stores a token and user id 7 in the SDK preferences, so the screen opens as logged in
        // and goes straight to the general screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("vk_sdk_prefs", Context.MODE_PRIVATE).edit()
                .putString("vk_sdk_access_token", "tok").putString("vk_sdk_access_token_user_id", "7").commit();
    }

    @After
    public void tearDown() {
        System.clearProperty("vk.api.url");
        server.stop();
    }

    private void open() {
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // show() starts VkSocialActivity for a result from the game. Its intent is captured so the
        // screen can be built with it and its result later returned to the game.
        VkSocialUnityConnector.getInstance().show();
        shown = shadowOf(game).getNextStartedActivityForResult();
        screen = Robolectric.buildActivity(VkSocialActivity.class, shown.intent).setup().get();
        step();
    }

    /** Idles the main looper and lays the screen out, so the lists have their rows. */
    private void step() {
        TestSupport.idleMain();
        View root = screen.getWindow().getDecorView();
        // Robolectric does not lay views out on its own. Measuring and laying out at exactly 1080
        // by 1920 gives RecyclerViews their child rows and gives pages real positions for
        // assertTab.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Idles again so that work posted during layout, such as adapter updates, also runs.
        TestSupport.idleMain();
    }

    private void click(View view) {
        view.performClick();
        step();
    }

    /**
     * Finds the RecyclerView whose adapter is of the given class, searching the content container
     * depth-first. Fails the test if there is none.
     */
    private RecyclerView list(Class<?> adapter) {
        for (View view : all(screen.findViewById(R.id.vk_content_container), new ArrayList<View>()))
            if (view instanceof RecyclerView && adapter.isInstance(((RecyclerView) view).getAdapter()))
                return (RecyclerView) view;
        throw new AssertionError("no list of " + adapter.getSimpleName());
    }

    /** The button of the row of the list that shows the text. */
    private View button(Class<?> adapter, String text) {
        RecyclerView list = list(adapter);
        // Rows are matched by their visible texts, so a row covered by another view, or one not
        // yet laid out, is not found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i).findViewById(R.id.button);
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /**
     * Pre-order walk: each parent comes before its children. So a view later in the list is one
     * drawn after the earlier ones.
     */
    private static List<View> all(View view, List<View> found) {
        found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Texts of the visible, non-empty TextViews that nothing drawn later lies over, in layout order. */
    private static List<String> texts(View root) {
        List<View> views = all(root, new ArrayList<View>());
        List<String> result = new ArrayList<>();
        // Only views after index i are passed as possible covers, because only views drawn later
        // can lie over view i.
        for (int i = 0; i < views.size(); i++)
            if (views.get(i) instanceof TextView && views.get(i).isShown() && ((TextView) views.get(i)).getText().length() > 0
                    && !covered(views.get(i), views.subList(i + 1, views.size())))
                result.add(((TextView) views.get(i)).getText().toString());
        return result;
    }

    /** Whether one of the later views, shown and with a background, lies over the middle of the view. */
    private static boolean covered(View view, List<View> later) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Tests the centre point only. For example, a view at (40, 300) that is 200 by 60 has its
        // centre at (140, 330), and is covered if a later shown view with a background contains
        // that point.
        int x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2;
        for (View over : later) {
            over.getLocationInWindow(at);
            // Views without a background are treated as transparent, so plain layouts that enclose
            // the text never count as covering it.
            if (over.isShown() && over.getBackground() != null && x >= at[0] && x < at[0] + over.getWidth()
                    && y >= at[1] && y < at[1] + over.getHeight())
                return true;
        }
        return false;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String request(String method) {
        return server.requestsTo("/method/" + method).get(0);
    }

    private void assertBar(String text, int color) {
        // The bar must be visible, show the given text and use the given colour as a plain
        // ColorDrawable background.
        TextView bar = (TextView) screen.findViewById(R.id.notification_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(text, bar.getText().toString());
        assertEquals(screen.getResources().getColor(color), ((ColorDrawable) bar.getBackground()).getColor());
    }

    /** Checks the highlighted tab and that each page is the one its ViewPager shows. */
    private void assertTab(int selected, View... pages) {
        // Exactly one tab button, the selected index, reports isSelected. The other two must not.
        int[] tabs = {R.id.button_fragment_0, R.id.button_fragment_1, R.id.button_fragment_2};
        for (int i = 0; i < tabs.length; i++)
            assertEquals(i == selected, screen.findViewById(tabs[i]).isSelected());
        for (View page : pages)
            assertEquals(((ViewPager) page.getParent()).getCurrentItem() * page.getWidth(), page.getLeft());
    }

    private void assertClosedWithOk() {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void tabsSelectTheirPageAndCloseReturnsOk() {
        open();
        // The friends page is the parent of the inner pager. Tabs 0 and 1 share it and differ in
        // which inner list is showing.
        View friendsPage = (View) screen.findViewById(R.id.pager).getParent();
        assertTab(0, friendsPage, list(InviteAdapter.class));
        click(screen.findViewById(R.id.button_fragment_1));
        assertTab(1, friendsPage, list(FriendsInAppAdapter.class));
        click(screen.findViewById(R.id.button_fragment_2));
        assertTab(2, list(SettingsAdapter.class));
        click(screen.findViewById(R.id.button_fragment_0));
        assertTab(0, friendsPage, list(InviteAdapter.class));

        click(screen.findViewById(R.id.button_close));
        // Closing the screen finishes it with RESULT_OK.
        assertClosedWithOk();
    }

    @Test
    public void invitePageSharesJoinsAndInvitesForBonus() {
        open();
        // Order of the invite list: a share row, a join-the-game-group row, then one invite row
        // per friend. Each reward shows its coins.
        assertEquals(Arrays.asList("Share", "Share on your wall", "30", "coins", "Join", GAME_GROUP, "20", "coins",
                "Invite", "Ann Lee", "5", "coins", "Invite", "Bob Ray", "5", "coins"), texts(list(InviteAdapter.class)));
        // The invite list loads friends in pages, starting at offset 0 with 20 per request.
        assertTrue(request("apps.getFriendsList").matches(".*offset=0&count=20&.*"));

        server.reply("/method/wall.post", "{\"response\":{\"post_id\":7}}");
        click(button(InviteAdapter.class, "Share on your wall"));
        // The share post uses the screen's default message and photo attachment.
        assertTrue(request("wall.post").contains("message=Come and play with me!"));
        assertTrue(request("wall.post").contains("attachments=photo-101_456239017"));
        assertBar("Shared on your wall", R.color.notification_success);

        // Marks the group as joined before the click, so the groups.getById made after joining
        // reports is_member 1. The second click then opens the group link instead of joining
        // again.
        server.members.add("101");
        click(button(InviteAdapter.class, GAME_GROUP));
        assertTrue(request("groups.join").contains("group_id=101"));
        assertBar("You joined the group", R.color.notification_success);
        click(button(InviteAdapter.class, GAME_GROUP));
        assertEquals("https://vk.com/club101", shadowOf(screen).getNextStartedActivity().getDataString());

        server.reply("/method/apps.sendRequest", "{\"response\":123}");
        click(button(InviteAdapter.class, "Ann Lee"));
        assertTrue(request("apps.sendRequest").contains("user_id=1"));
        assertBar("Invitation sent", R.color.notification_success);
        // After a successful invite, the friend's row is gone. The share and join rows no longer
        // show coins, so those rewards are not offered twice.
        assertEquals(Arrays.asList("Share", "Share on your wall", "Go to", GAME_GROUP, "Invite", "Bob Ray", "5", "coins"),
                texts(list(InviteAdapter.class)));

        server.reply("/method/apps.sendRequest", "{\"error\":{\"error_code\":15,\"error_msg\":\"Access denied\"}}");
        click(button(InviteAdapter.class, "Bob Ray"));
        assertBar("Couldn't send the invitation", R.color.notification_fail);
        // A failed invite shows the failure bar and keeps the friend's row, so it can be tried
        // again.
        assertTrue(texts(list(InviteAdapter.class)).contains("Bob Ray"));

        server.reply("/method/apps.sendRequest", "{\"response\":124}");
        click(button(InviteAdapter.class, "Bob Ray"));
        // With both friends invited, the invite rows are replaced by the no-friends card.
        assertEquals(Arrays.asList("Share", "Share on your wall", "Go to", GAME_GROUP, NO_FRIENDS), texts(list(InviteAdapter.class)));

        click(screen.findViewById(R.id.button_close));
        // Hands the screen's result to the game as Android would. The game then reports the total
        // to Unity: 30 share + 20 join + 5 + 5 for the two invites = 60.
        shadowOf(game).receiveResult(shown.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("{\"money_recieved\":60}", TestSupport.awaitUnityMessage("VkSocial.OnVkSocialClosed", 1));
    }

    @Test
    public void friendsPageCountsAndRanksFriendsInTheGame() {
        open();
        // The count comes from friends.getAppUsers [1,2]. users.get is then asked for exactly
        // those ids.
        assertEquals("2 friends in the game", text(R.id.count_friends_in_game));
        assertEquals("Invite a friend and get 5 coins", text(R.id.info_about_friends_in_game));
        assertTrue(request("users.get").contains("user_ids=1,2"));
        // Friends in the game are numbered from 1 in the order users.get returns them.
        assertEquals(Arrays.asList("1. Ann Lee", "2. Bob Ray"), texts(list(FriendsInAppAdapter.class)));
    }

    @Test
    public void noFriendsShowTheInfoCards() {
        // Empty app users and an empty friends list are set before open(), so the first loads
        // already see them.
        server.reply("/method/friends.getAppUsers", "{\"response\":[]}");
        server.reply("/method/apps.getFriendsList", "{\"response\":{\"count\":0,\"items\":[]}}");
        open();
        assertEquals("0 friends in the game", text(R.id.count_friends_in_game));
        assertEquals(Arrays.asList("None of your friends play yet. Invite them!"), texts(list(FriendsInAppAdapter.class)));
        assertEquals(Arrays.asList("Share", "Share on your wall", "30", "coins", "Join", GAME_GROUP, "20", "coins", NO_FRIENDS),
                texts(list(InviteAdapter.class)));
    }

    @Test
    public void settingsPageJoinsGroupsAndLogsOut() {
        // Group 102 is already joined, so its settings row shows "Go to" with no coins.
        server.members.add("102");
        open();
        click(screen.findViewById(R.id.button_fragment_2));
        // Groups 101, 102 and 103 appear in order, followed by the log-out row showing the
        // player's name from users.get.
        assertEquals(Arrays.asList("Join", "Group 101", "20", "coins", "Go to", "Group 102", "Join", "Group 103", "20", "coins",
                "Log out", "Pat Doe"), texts(list(SettingsAdapter.class)));

        click(button(SettingsAdapter.class, "Group 102"));
        assertEquals("https://vk.com/club102", shadowOf(screen).getNextStartedActivity().getDataString());

        server.members.add("103");
        click(button(SettingsAdapter.class, "Group 103"));
        assertTrue(request("groups.join").contains("group_id=103"));
        assertBar("You joined the group", R.color.notification_success);
        // Rows 0 to 5 are the 101 row and the 102 row. After the join, 103 shows "Go to" without
        // coins and the log-out row follows.
        assertEquals(Arrays.asList("Go to", "Group 103", "Log out", "Pat Doe"), texts(list(SettingsAdapter.class)).subList(6, 10));

        // The log-out row's button is found by the player's name. Logging out leaves the SDK
        // logged out and shows the connect button.
        click(button(SettingsAdapter.class, "Pat Doe"));
        assertFalse(VKSdk.isLoggedIn());
        assertTrue(screen.findViewById(R.id.button_connect).isShown());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void repeatWhileTheFriendsLoadDropsTheRepliesOfTheLoadsItReplaced() throws Exception {
        // Collects the arguments of each held friends load, so the test decides when, and with
        // what, each one is answered.
        final List<Object[]> pending = new ArrayList<>();
        Answer<Void> hold = new Answer<Void>() {
            @Override
            public Void answer(InvocationOnMock call) {
                pending.add(call.getArguments());
                return null;
            }
        };
        // A spy of the real helper, stubbed so the two friends loads never run. Every other call
        // goes through unchanged.
        VkRequestHelper helper = spy(VkRequestHelper.getInstance());
        doAnswer(hold).when(helper).getFriendsForInvite(anyInt(), anyInt(), any());
        doAnswer(hold).when(helper).getFriendsInApp(any());
        // Puts the spy into the static "instance" field, so the screen's getInstance() calls
        // return it.
        Field instance = VkRequestHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, helper);
        // With the server down, the loads that are not held fail, which brings up the connection
        // dialog whose Repeat button starts the loads again.
        server.stop();
        open();
        server = new VkServer();
        System.setProperty("vk.api.url", server.url());
        // Repeat, clicked after a new server is up, adds a second invite load and a second in-app
        // load to pending.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        // The first loads answer late with one friend, the loads of Repeat with both.
        User ann = new User(1, null, null, null, "Ann", "Lee"), bob = new User(2, null, null, null, "Bob", "Ray");
        // Three arguments means getFriendsForInvite (offset, count, callback); one means
        // getFriendsInApp (callback). The counters give the first of each kind the one-friend
        // answer.
        int invites = 0, inApp = 0;
        // Iterates over a copy, so loads added to pending while callbacks run cannot disturb the
        // loop.
        for (Object[] load : new ArrayList<>(pending)) {
            if (load.length == 3)
                ((CallbackVkResponse<User[]>) load[2]).onComplete(invites++ == 0 ? new User[]{ann} : new User[]{ann, bob});
            else
                ((CallbackVkResponse<Long[]>) load[0]).onComplete(inApp++ == 0 ? new Long[]{1L} : new Long[]{1L, 2L});
        }
        step();
        // Both friends shown, and two in the game: only the answers of the Repeat loads took
        // effect, although the older loads answered too.
        assertEquals(Arrays.asList("Share", "Share on your wall", "30", "coins", "Join", GAME_GROUP, "20", "coins",
                "Invite", "Ann Lee", "5", "coins", "Invite", "Bob Ray", "5", "coins"), texts(list(InviteAdapter.class)));
        assertEquals("2 friends in the game", text(R.id.count_friends_in_game));
    }

    @Test
    public void connectionErrorShowsDialogOnceRepeatReloadsAndExitCloses() throws IOException {
        // With no server, the screen's loads fail on open. Only one dialog must appear, however
        // many requests failed.
        server.stop();
        open();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        server = new VkServer();
        server.reply("/method/friends.getAppUsers", "{\"response\":[1]}");
        // The restarted server reports only Ann in the game, so the reloaded pages can be told
        // apart from the defaults.
        server.friendsInApp = "[" + ANN + "]";
        System.setProperty("vk.api.url", server.url());
        // Repeat reloads every page: the invites, the friends in the game and the settings.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(texts(list(InviteAdapter.class)).containsAll(Arrays.asList("Ann Lee", "Bob Ray")));
        assertEquals("1 friend in the game", text(R.id.count_friends_in_game));
        assertEquals(Arrays.asList("1. Ann Lee"), texts(list(FriendsInAppAdapter.class)));
        assertTrue(texts(list(SettingsAdapter.class)).containsAll(Arrays.asList("Group 101", "Pat Doe")));

        server.stop();
        // A failing invite with no server brings up a second dialog.
        click(button(InviteAdapter.class, "Ann Lee"));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // The negative button of the connection dialog closes the screen with RESULT_OK.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertClosedWithOk();
    }
}
