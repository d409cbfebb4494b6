// Stand-in for the VK SDK (not the real SDK): builders for the API methods the app uses.
package com.vk.sdk.api;

/**
 * Covers only the few API methods below, each building a VKRequest by method name, while the real
 * VKApi offers many more.
 */
public class VKApi {
    public static Users users() {
        return new Users();
    }

    public static Wall wall() {
        return new Wall();
    }

    public static Groups groups() {
        return new Groups();
    }

    public static Friends friends() {
        return new Friends();
    }

    public static class Users {
        public VKRequest get() {
            return get(null);
        }

        public VKRequest get(VKParameters params) {
            return new VKRequest("users.get", params);
        }
    }

    public static class Wall {
        public VKRequest post(VKParameters params) {
            return new VKRequest("wall.post", params);
        }
    }

    public static class Groups {
        public VKRequest getById(VKParameters params) {
            return new VKRequest("groups.getById", params);
        }

        public VKRequest join(VKParameters params) {
            return new VKRequest("groups.join", params);
        }
    }

    public static class Friends {
        public VKRequest getAppUsers(VKParameters params) {
            return new VKRequest("friends.getAppUsers", params);
        }
    }
}
