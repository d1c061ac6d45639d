package com.melberex.model;

/**
 * One cell of the comment composer's picture grid: a picked local image, or the "add" cell.
 */
public class PhotoImageObject {

    /**
     * True marks the grid's "add" cell; false marks a picked image.
     */
    public boolean isAddButton = false;
    private String source_image;

    public boolean isAddButton() {
        return isAddButton;
    }

    public void setAddButton(boolean isAddButton) {
        this.isAddButton = isAddButton;
    }

    public String getSource_image() {
        return source_image;
    }

    public void setSource_image(String source_image) {
        this.source_image = source_image;
    }
}
