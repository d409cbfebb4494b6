/*
 * Singleton entry point: init creates the one instance and starts the VK SDK, and getInstance
 * returns null until then. It opens VkSocialActivity for a result and turns that result into a
 * VkBaseAnswer built from the statistic manager's bonus. It keeps its own copy of the VkBaseInput
 * and carries fragment events between presenters on two RxJava subjects, delivered on the main
 * thread.
 */
package com.torromex.vksociallibrary.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.controller.activity.VkSocialActivity;
import com.vk.sdk.VKSdk;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class VkSocialManager {

    /**
     * Page size that the presenters ask for on each load.
     */
    public static final int COUNT_CARD_FOR_LOADING_RECYCLER = 20;

    private static final int REQUEST_CODE = 1234561;

    private final static String LOG_TAG = VkSocialManager.class.getSimpleName();

    private static VkSocialManager instance;

    private PublishSubject<FragmentEvents> fragmentsEventPublish = PublishSubject.create();
    /**
     * The publish subject forwards only events sent after a subscriber joins; the behavior subject
     * also replays its latest event to each new subscriber.
     */
    private BehaviorSubject<FragmentEvents> fragmentsEvent = BehaviorSubject.create();

    private Context context;

    private VkBaseInput vkBaseInput;

    private VkStatisticManager vkStatisticManager;

    private VkSocialManager(Context context) {
        VKSdk.initialize(context);

        this.context = context;
    }

    public void showActivity(Activity activity){
        // The bonus is reset before the activity opens, so onActivityResult reports only the bonus
        // counted since this call.
        getVkStatisticManager().resetBonus();

        Intent intent = new Intent(activity, VkSocialActivity.class);

        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static void init(Context context){
        if(instance == null){
            instance = new VkSocialManager(context);
        }
    }

    public static VkSocialManager getInstance(){
        return instance;
    }

    public void setVkBaseInput(VkBaseInput vkBaseInput){
        // Both this setter and the getter copy, so the stored object shares no state with the
        // caller's or a returned one. getVkBaseInput needs an earlier setVkBaseInput, since
        // copying null throws NullPointerException.
        this.vkBaseInput = new VkBaseInput(vkBaseInput);
    }

    public VkBaseInput getVkBaseInput() {
        return new VkBaseInput(vkBaseInput);
    }

    public VkBaseAnswer onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                return new VkBaseAnswer(getVkStatisticManager().getBonus());
            }
        }

        // Null for another request code or for a result other than RESULT_OK, such as a cancel.
        return null;
    }

    public void sendFragmentEvent(FragmentEvents fragmentEvent){
        fragmentsEvent.onNext(fragmentEvent);
    }
    public Observable<FragmentEvents> getFragmentsEventObservable(){
        return fragmentsEvent.observeOn(AndroidSchedulers.mainThread());
    }

    public void sendFragmentEventPublish(FragmentEvents fragmentEvent){
        fragmentsEventPublish.onNext(fragmentEvent);
    }
    public Observable<FragmentEvents> getFragmentsEventPublishObservable(){
        // Each call builds a new chain: events are buffered if the subscriber falls behind, retry
        // resubscribes after an error, and delivery moves to the main thread.
        return fragmentsEventPublish
                .onBackpressureBuffer()
                .retry()
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Context getContext() {
        return context;
    }

    public VkStatisticManager getVkStatisticManager(){
        if(vkStatisticManager == null){
            vkStatisticManager = new VkStatisticManager(context);
        }

        return vkStatisticManager;
    }

}
