/*
 * Carries one queued meal photo as nine String fields. The getters and setters do no checking, so
 * any field may stay null. The tests fill one, hand it to
 * DatabaseHandler.insertUploadImageDetails, and later read the pending rows back for upload.
 */
package com.quavovio.diet.calorie;

/**
 * One meal photo waiting in dcimage_upload: the Base64 JPEG with its meal data, all as text.
 */
public class UploadImage {

    /**
     * The test harness builds image_name from this value, a dash and the timestamp, as in
     * 71-1700000000.jpg.
     */
    String uid;

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    String image;

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    String image_name;

    public String getImage_name() {
        return this.image_name;
    }

    public void setImage_name(String image_name) {
        this.image_name = image_name;
    }

    String timestamp;

    public String getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    String layout_no;

    public String getLayout_no() {
        return this.layout_no;
    }

    public void setLayout_no(String layout_no) {
        this.layout_no = layout_no;
    }

    String meal_type;

    public String getMeal_type() {
        return this.meal_type;
    }

    public void setMeal_type(String meal_type) {
        this.meal_type = meal_type;
    }

    String type;

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    String mobile;

    public String getMobile() {
        return this.mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * The harness gives each queued photo a fresh random UUID here; an image with only this field
     * set is still stored.
     */
    String image_key;

    public String getImage_key() {
        return this.image_key;
    }

    public void setImage_key(String image_key) {
        this.image_key = image_key;
    }

}
