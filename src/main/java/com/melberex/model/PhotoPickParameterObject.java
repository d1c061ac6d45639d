package com.melberex.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Options and result of the image picker, passed as the "extra_parameter" extra.
 */
public class PhotoPickParameterObject implements Serializable {

    /**
     * Fixed so the serialized extra still reads after fields are added.
     */
    private static final long serialVersionUID = 1L;

    /** Selected paths or URLs; never null, the picker adds to it directly. */
    private ArrayList<String> image_list = new ArrayList<String>();
    /** Start page in the viewers. */
    private int position;
    /**
     * This field is private with no setter, so every picker allows 9 images.
     */
    private int max_image = 9;
    /** 0 = the user went back, 1 = the user pressed "complete". */
    private int type;
    private boolean single_mode;
    private boolean croper_image;
    /**
     * The camera entry is shown unless turned off.
     */
    private boolean show_camera = true;
    private boolean filter_image;

    public ArrayList<String> getImage_list() {
        return image_list;
    }

    public void setImage_list(ArrayList<String> image_list) {
        this.image_list = image_list;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getMax_image() {
        return max_image;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSingle_mode() {
        return single_mode;
    }

    public void setSingle_mode(boolean single_mode) {
        this.single_mode = single_mode;
    }

    public boolean isCroper_image() {
        return croper_image;
    }

    public void setCroper_image(boolean croper_image) {
        this.croper_image = croper_image;
    }

    public boolean isShow_camera() {
        return show_camera;
    }

    public void setShow_camera(boolean show_camera) {
        this.show_camera = show_camera;
    }

    public boolean isFilter_image() {
        return filter_image;
    }
}
