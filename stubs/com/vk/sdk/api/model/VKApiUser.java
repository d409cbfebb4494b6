// Stand-in for the VK SDK (not the real SDK): user as returned by users.get.
package com.vk.sdk.api.model;

public class VKApiUser {
    public int id;
    public String first_name;
    public String last_name;
    public String photo_100;
}
