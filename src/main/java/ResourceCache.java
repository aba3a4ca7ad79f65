import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reference-counted cache of animation files and images, keyed by resource path.
 * <p>
 * Every loadAnimation call, a cache hit included, also takes one reference on each image of the
 * animation (AnimationData.loadImages). A user lets go with removeAnimation(path) followed by
 * data.releaseImages(), which gives back both, so the counts stay even when several users share
 * one file.
 */
public final class ResourceCache {
    private static Hashtable animations = new Hashtable();
    private static Hashtable animationCounts = new Hashtable();
    private static Hashtable images = new Hashtable();
    private static Hashtable imageCounts = new Hashtable();

    /**
     * Returns the shared AnimationData of path, reading it and its images on first use.
     */
    public static AnimationData loadAnimation(String path) throws Exception {
        AnimationData data = (AnimationData) animations.get(path);
        if (data == null) {
            data = new AnimationData();
            data.loadFromResource(path);
            // Images are taken on a cache hit too, one reference per loadAnimation call, matching
            // one releaseImages per user.
            data.loadImages();
            animations.put(path, data);
            // Counts live in one-element arrays so they can be changed in place without putting
            // the entry back.
            animationCounts.put(path, new int[]{1});
        } else {
            data.loadImages();
            ++((int[]) animationCounts.get(path))[0];
        }

        return data;
    }

    /**
     * Lets go of one use of path; the last one drops it from the cache. An unknown or null path
     * does nothing.
     */
    public static void removeAnimation(String path) {
        release(animations, animationCounts, path);
    }

    /**
     * Returns the shared image of path, creating it on first use.
     */
    public static Image loadImage(String path) throws IOException {
        // Unlike removeImage, a null path is not handled here: Hashtable.get throws
        // NullPointerException.
        Image image = (Image) images.get(path);
        if (image == null) {
            image = Image.createImage(path);
            images.put(path, image);
            imageCounts.put(path, new int[]{1});
        } else {
            ++((int[]) imageCounts.get(path))[0];
        }

        return image;
    }

    /**
     * Lets go of one use of path; the last one drops it from the cache. An unknown or null path
     * does nothing.
     */
    public static void removeImage(String path) {
        release(images, imageCounts, path);
    }

    private static void release(Hashtable items, Hashtable counts, String path) {
        if (path == null) {
            return;
        }

        int[] count = (int[]) counts.get(path);
        // The count is lowered before the test, so a count of 1 drops the entry. Once the entry is
        // gone, further releases do nothing.
        if (count != null && --count[0] <= 0) {
            // Only the cache's references are dropped; callers still holding the object can keep
            // using it.
            items.remove(path);
            counts.remove(path);
        }
    }
}
