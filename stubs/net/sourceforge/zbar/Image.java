package net.sourceforge.zbar;

/**
 * Stand-in for zbar's Image, written from the app's callers: a Y800 (8-bit greyscale) frame and
 * the crop of it to scan. Only the first width * height bytes of the data are read, so a camera's
 * NV21 preview frame, whose luminance comes first, can be given as it is.
 */
public final class Image {

    final int width;
    final int height;
    private final int[] crop;
    byte[] data;

    public Image(int width, int height, String format) {
        if (!"Y800".equals(format)) {
            throw new IllegalArgumentException("only Y800 images are read: " + format);
        }
        this.width = width;
        this.height = height;
        this.crop = new int[]{0, 0, width, height};
    }

    public void setCrop(int x, int y, int w, int h) {
        crop[0] = x;
        crop[1] = y;
        crop[2] = w;
        crop[3] = h;
    }

    public int[] getCrop() {
        return crop.clone();
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
