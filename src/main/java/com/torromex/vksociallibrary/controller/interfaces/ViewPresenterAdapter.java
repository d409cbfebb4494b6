package com.torromex.vksociallibrary.controller.interfaces;

/**
 * Presenter that follows its view's start and stop.
 */
public abstract class ViewPresenterAdapter {

    public void onStart() {
    }

    public void onStop() {
    }
}
