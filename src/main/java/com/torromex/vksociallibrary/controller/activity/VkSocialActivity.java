/*
 * Hosts the VK social screens in one container. onCreate shows the login screen, or the general
 * screen if VK is already logged in. While started, the activity subscribes to the manager's
 * fragment event stream and turns events into screen switches, VK login and logout, link opening
 * and an error dialog. Login results arrive in onActivityResult, where a pending group join runs
 * first and the screen is updated afterwards. Leaving from any screen other than the groups screen
 * finishes with RESULT_OK.
 */
package com.torromex.vksociallibrary.controller.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;
import com.torromex.vksociallibrary.view.fragment.FragmentGeneral;
import com.torromex.vksociallibrary.view.fragment.FragmentGroups;
import com.torromex.vksociallibrary.view.fragment.FragmentLogIn;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import rx.Subscriber;
import rx.functions.Action1;
import rx.observers.Subscribers;

public class VkSocialActivity extends FragmentActivity {

    private static final String LOG_TAG = VkSocialActivity.class.getSimpleName();

    /**
     * Kept so showErrorLoadingDialog can avoid opening a second dialog while one is visible.
     */
    private AlertDialog dialog;
    /**
     * Comma-separated VK permission scopes requested at login.
     */
    private static final String VK_PERMISSIONS = "groups, friends, wall";
    /**
     * Tracks the fragment in the container, so setContentFragment can skip same-class requests and
     * choose between add and replace.
     */
    private Fragment currentFragment;
    /**
     * Group to join right after a login started by JOIN_GROUP_WITHOUT_LOG_IN; it is cleared once
     * the join request finishes, whether it succeeds or fails.
     */
    private Long joinGroupId;
    private Subscriber<FragmentEvents> fragmentEventsSubscriber;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vk_social);

        // A recreated activity keeps the fragment that the system restored into the container.
        if (savedInstanceState == null)
            setContentFragment(new FragmentLogIn());
        else
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.vk_content_container);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh subscriber is made on each start because an unsubscribed one stops receiving;
        // paired with the unsubscribe in onStop, events are not handled while the activity is
        // stopped.
        fragmentEventsSubscriber = getFragmentEventsSubscriber();
        VkSocialManager.getInstance().getFragmentsEventObservable().subscribe(fragmentEventsSubscriber);
    }

    @Override
    protected void onStop() {
        fragmentEventsSubscriber.unsubscribe();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A request for the same class as the current fragment is ignored, so a repeated
     * OPEN_FRAGMENT_GROUPS does not rebuild the screen. A login request while VK is logged in is
     * redirected to FragmentGeneral through a recursive call.
     */
    public void setContentFragment(Fragment fragment) {
        if (currentFragment == null || currentFragment.getClass() != fragment.getClass()) {

            if (fragment instanceof FragmentLogIn && VKSdk.isLoggedIn()) {
                setContentFragment(new FragmentGeneral());
            } else {

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // add is used the first time, when the container is empty; replace is used
                // afterwards.
                if (currentFragment == null)
                    fragmentTransaction.add(R.id.vk_content_container, fragment);
                else
                    fragmentTransaction.replace(R.id.vk_content_container, fragment);

                // commitAllowingStateLoss lets switches that come from login callbacks or the
                // dialog go ahead even after state has been saved; such a switch may then be lost
                // if the activity is recreated.
                fragmentTransaction.commitAllowingStateLoss();
                currentFragment = fragment;
            }
        }
    }

    private void logIn() {
        // Opens the VK SDK login; its result comes back through onActivityResult.
        if (!VKSdk.isLoggedIn()) {
            VKSdk.login(this, VK_PERMISSIONS);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        // VKSdk.onActivityResult handles results it recognises and reports through this callback;
        // the super method runs afterwards in either case.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                Log.d(LOG_TAG, "vk login success");
                // Пользователь успешно авторизовался

                if (VKSdk.isLoggedIn() && joinGroupId != null) {
                    // Example: a logged-out user joins a group, JOIN_GROUP_WITHOUT_LOG_IN stores
                    // the id and starts login, and on success the group is joined and its bonus
                    // recorded before the screens refresh.
                    final VkRequestHelper requestHelper = VkRequestHelper.getInstance();
                    requestHelper.joinInGroup(joinGroupId, new CallbackVkResponse<Integer>() {
                        @Override
                        public void onComplete(Integer callbackObject) {
                            VkSocialManager.getInstance().getVkStatisticManager().setBonusJoinInGroup(joinGroupId);
                            joinGroupId = null;
                            processLogInOnResult();
                        }

                        @Override
                        public void onError(VKError error) {
                            joinGroupId = null;
                            processLogInOnResult();
                        }
                    });
                } else
                    processLogInOnResult();
            }

            @Override
            public void onError(VKError error) {
                Log.e(LOG_TAG, "vk login fail");
                // Произошла ошибка авторизации (например, пользователь запретил авторизацию)
            }
        })) ;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The groups screen stays and reloads its info to show the new membership. Otherwise a failed
     * login returns to the login screen, and a successful one records the login bonus and shows
     * FragmentGeneral.
     */
    private void processLogInOnResult() {
        if (currentFragment instanceof FragmentGroups)
            ((FragmentGroups) currentFragment).reloadGroupInfo();
        else if (!VKSdk.isLoggedIn())
            setContentFragment(new FragmentLogIn());
        else {
            VkSocialManager.getInstance().getVkStatisticManager().setBonusLogIn();
            setContentFragment(new FragmentGeneral());
        }
    }

    @NonNull
    private Subscriber<FragmentEvents> getFragmentEventsSubscriber() {
        return Subscribers.create(new Action1<FragmentEvents>() {
            @Override
            public void call(FragmentEvents fragmentEvents) {
                // Events already marked opened are skipped, and each handled case marks its event
                // opened before acting, so an event is acted on once until it is republished with
                // setObjects(..., false). Events that are not listed in this switch are ignored
                // here.
                if (!fragmentEvents.isOpened())
                    switch (fragmentEvents) {
                        case OPEN_FRAGMENT_GROUPS:
                            fragmentEvents.open();
                            setContentFragment(new FragmentGroups());
                            break;
                        case LOG_IN:
                            fragmentEvents.open();
                            logIn();
                            break;
                        case JOIN_GROUP_WITHOUT_LOG_IN:
                            fragmentEvents.open();
                            // The payload must be a Long group id; any other type fails the cast.
                            joinGroupId = (Long) fragmentEvents.getObject();
                            logIn();
                            break;
                        case OPEN_LINK:
                            fragmentEvents.open();
                            // The payload is the link string, opened by whatever app handles
                            // ACTION_VIEW for it.
                            openActivityByLink((String) fragmentEvents.getObject());
                            break;
                        case CLOSE_VK_BASE:
                            fragmentEvents.open();
                            // Goes through onBackPressed, so the groups screen steps back instead
                            // of closing the activity.
                            onBackPressed();
                            break;
                        case LOG_OUT:
                            fragmentEvents.open();
                            //Logout from VK.
                            VKSdk.logout();
                            // открывает страничку логина
                            setContentFragment(new FragmentLogIn());
                            break;
                        case SHOW_ERROR_DIALOG:
                            fragmentEvents.open();
                            showErrorLoadingDialog();
                            break;
                    }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back from the groups screen returns to the login path, which becomes FragmentGeneral
        // when VK is logged in. From any other screen the activity finishes with RESULT_OK and an
        // empty intent.
        if (currentFragment instanceof FragmentGroups)
            setContentFragment(new FragmentLogIn());
        else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
    }

    private void openActivityByLink(String link) {
        Uri address = Uri.parse(link);
        Intent openlinkIntent = new Intent(Intent.ACTION_VIEW, address);
        startActivity(openlinkIntent);
    }

    private void showErrorLoadingDialog() {
        // A second error event while the dialog is showing does nothing.
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getString(R.string.problev_with_connectin))
                    .setPositiveButton(getString(R.string.repeat), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Log.d("***", "reload");
                            // Retry publishes RELOAD_ALL with opened reset to false, so
                            // subscribers that reload data act on it; this activity's own switch
                            // ignores that event.
                            VkSocialManager.getInstance().sendFragmentEventPublish(FragmentEvents.RELOAD_ALL.setObjects(null, false));
                        }
                    })
                    .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Exit behaves like the back key, so on the groups screen it steps
                            // back rather than closing.
                            onBackPressed();
                        }
                    });

            dialog = dialogBuilder.create();
            dialog.show();
        }
    }
}
