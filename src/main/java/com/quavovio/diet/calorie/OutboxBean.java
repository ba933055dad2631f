/*
 * Holds one outbox row: display name, formatted time text, an epoch-seconds string used for
 * sorting, and an int image value.
 */
package com.quavovio.diet.calorie;

public class OutboxBean {

    /**
     * Stays null unless set, and the outbox comparator calls compareTo on it.
     */
    String txt_epoch_time;

    public String getTxt_epoch_time() {
        return this.txt_epoch_time;
    }

    public void setTxt_epoch_time(String txt_epoch_time) {
        this.txt_epoch_time = txt_epoch_time;
    }

    String txt_name;

    public String getTxt_name() {
        return this.txt_name;
    }

    public void setTxt_name(String txt_name) {
        this.txt_name = txt_name;
    }

    int img_display;

    public int getImg_display() {
        return this.img_display;
    }

    public void setImg_display(int img_display) {
        this.img_display = img_display;
    }

    String txt_time;

    public String getTxt_time() {

        return this.txt_time;

    }

    /**
     * Sets the formatted time text shown under the name.
     */
    public void setTxt_time(String txt_value) {
        this.txt_time = txt_value;

    }

    public OutboxBean() {

    }

    public OutboxBean(int img_display, String txt_name, String txt_time, String txt_epoch_time) {

        this.img_display = img_display;
        this.txt_name = txt_name;
        this.txt_time = txt_time;
        this.txt_epoch_time = txt_epoch_time;
    }

}
