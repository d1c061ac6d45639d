package com.melberex.model;

/**
 * Equality goes by path ignoring case; ordering puts newer time values first.
 */
public class PhotoPickImageObject implements Comparable<PhotoPickImageObject>{
	public PhotoPickImageObject(String path, String name, long dateTime) {
		super();
		this.path = path;
		this.name = name;
		this.time = dateTime;
	}

	public String path = "";
	public String name = "";
	public long time = 0;

	@Override
	public boolean equals(Object object) {
		boolean result = false;
		try {
			PhotoPickImageObject place2 = (PhotoPickImageObject) object;
			result = path.equalsIgnoreCase(place2.path);
		} catch (ClassCastException ignored) {
			ignored.printStackTrace();
			result = super.equals(object);
		}
		return result;
	}
	
    @Override
    public int compareTo(PhotoPickImageObject another) {
        // Divides the time difference by 1000 before casting, so gaps under 1000 compare equal:
        // e.g. 500 gives 0.
        return another == null ? 1 : (int) ((another.time - this.time)/1000);
    }

}
