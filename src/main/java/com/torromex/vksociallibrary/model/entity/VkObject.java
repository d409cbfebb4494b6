/*
 * Abstract base for entities that Jackson reads from VK API JSON. The annotated constructor maps
 * id and the photo_50, photo_100 and photo_200 URL fields, and getUrlPhoto picks one of those URLs
 * for a requested pixel size.
 */
package com.torromex.vksociallibrary.model.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class VkObject {
    protected long id;
    protected String urlPhoto50;
    protected String urlPhoto100;
    protected String urlPhoto200;

    @JsonCreator
    public VkObject(@JsonProperty("id") long id, @JsonProperty("photo_50") String urlPhoto50, @JsonProperty("photo_100") String urlPhoto100, @JsonProperty("photo_200") String urlPhoto200) {
        this.id = id;
        this.urlPhoto50 = urlPhoto50;
        this.urlPhoto100 = urlPhoto100;
        this.urlPhoto200 = urlPhoto200;
    }

    public long getId() {
        return id;
    }

    public String getUrlPhoto50() {
        return urlPhoto50;
    }

    public String getUrlPhoto100() {
        return urlPhoto100;
    }

    public String getUrlPhoto200() {
        return urlPhoto200;
    }

    /**
     * Sizes up to 50 give photo_50, 51 to 100 give photo_100, and anything larger gives photo_200.
     * For example, 80 returns urlPhoto100 and 0 or a negative value returns urlPhoto50.
     */
    public String getUrlPhoto(int widthHeightImage) {
        return widthHeightImage <= 50 ? getUrlPhoto50() : widthHeightImage <= 100 ? getUrlPhoto100() : getUrlPhoto200();
    }
}
