/*
 * Lists the events that fragments publish to the hosting activity, each constant also carrying a
 * payload and an opened flag.
 */
package com.torromex.vksociallibrary.controller;

public enum FragmentEvents {
    OPEN_FRAGMENT_GROUPS,
    LOG_IN,
    JOIN_GROUP_WITHOUT_LOG_IN,
    CLOSE_VK_BASE,
    INVITE_NOTIFICATION,
    OPENED_FRAGMENT_NUMBER,
    OPENED_FRAGMENT_FRIENDS,
    OPEN_FRAGMENT_NUMBER,
    OPEN_LINK,
    LOG_OUT,
    COUNT_FRIEND_IN_APP,
    RELOAD_GROUPS,
    RELOAD_ALL,
    SHOW_ERROR_DIALOG;

    /**
     * Enum constants are single shared instances, so this flag and payload are shared by every
     * publisher and subscriber and persist until setObjects resets them.
     */
    private Boolean isOpened = false;
    private Object object;

    public FragmentEvents setObjects(Object object, Boolean open) {
        this.isOpened = open;
        this.object = object;
        return this;
    }

    public Object getObject() {
        return object;
    }

    public Boolean isOpened() {
        return isOpened;
    }

    public void open() {
        isOpened = true;
    }
}
