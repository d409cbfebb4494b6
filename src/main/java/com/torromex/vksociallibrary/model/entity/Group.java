/*
 * Group entity that Jackson builds from a VK group reply through the annotated constructor; id and
 * photo URLs go to VkObject, while name, member count and membership stay here behind getters.
 */
package com.torromex.vksociallibrary.model.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Group extends VkObject {
    private String name;
    private long countUsers;
    /**
     * VK sends is_member as 0 or 1.
     */
    private boolean member;

    @JsonCreator
    public Group(@JsonProperty("id") long id, @JsonProperty("photo_50") String urlPhoto50, @JsonProperty("photo_100") String urlPhoto100, @JsonProperty("photo_200") String urlPhoto200,
                 @JsonProperty("name") String name, @JsonProperty("members_count") long countUsers, @JsonProperty("is_member") int isMember) {
        super(id, urlPhoto50, urlPhoto100, urlPhoto200);
        this.name = name;
        this.countUsers = countUsers;
        // Only exactly 1 counts as membership; 0 or any other number gives false.
        this.member = isMember == 1;
    }

    public String getName() {
        return name;
    }

    public long getCountUsers() {
        return countUsers;
    }

    public boolean isMember() {
        return member;
    }
}
