/*
 * User entity built by Jackson from a VK user reply via the annotated constructor, which maps the
 * keys id, photo_50, photo_100, photo_200, first_name and last_name; the first four go to VkObject
 * and the two names are kept for the getters.
 */
package com.torromex.vksociallibrary.model.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class User extends VkObject {
    private String firstName;
    private String lastName;

    @JsonCreator
    public User(@JsonProperty("id") long id, @JsonProperty("photo_50") String urlPhoto50, @JsonProperty("photo_100") String urlPhoto100, @JsonProperty("photo_200") String urlPhoto200,
                @JsonProperty("first_name") String firstName, @JsonProperty("last_name") String lastName) {
        super(id, urlPhoto50, urlPhoto100, urlPhoto200);
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
