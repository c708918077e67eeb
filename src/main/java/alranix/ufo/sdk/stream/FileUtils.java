/*
 * Builds paths under the external storage root, lists video and image files in per-root
 * subfolders, and writes bitmaps (on a new thread) or byte arrays to files. It also deletes folder
 * trees. A path is formed as rootDir + "/" + root + folder + name, where folder is one of the
 * slash-led constants.
 */
package alranix.ufo.sdk.stream;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class FileUtils {
    /**
     * Each folder suffix starts with "/" because buildPath, listVideos and listImages append it
     * directly to the resolved root, with no separator in between.
     */
    public static String imageDir = "/image";
    public static String videoDir = "/video";
    public static String thumbnailDir = "/thumbnails";
    public static String downloadDir = "/download";

    /**
     * This is read once, when the class loads. Every path built here starts with it.
     */
    public static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static String formatTime(long time, String fmt) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // The date is formatted with the default locale and time zone, so names follow the
        // device's local time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(fmt);
        return simpleDateFormat.format(c.getTime());
    }

    public static String resolvePath(String path) {
        return rootDir + File.separator + path;
    }

    public static String timestampName(String name) {
        // This gives fourteen digits followed by the name. Two calls within the same second
        // produce the same name.
        String t = formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss");
        return t + name;
    }

    public static String buildPath(String root, String type, String ext) {
        // The type is appended without a separator, so buildPath("cam", "/video", "x.mp4") gives
        // rootDir/cam/video/x.mp4. The result of mkdirs is ignored, so the path is returned even
        // if the folder could not be created.
        File dir = new File(resolvePath(root) + type);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator + ext;
    }

    public static String buildTimedPath(String root, String type, String ext) {
        // The timestamp is prefixed to ext, so an ext of ".png" yields a name like
        // yyyyMMddHHmmss.png.
        return buildPath(root, type, timestampName(ext));
    }

    private static List<File> listFilesOrNull(File root) {
        // Returns null, not an empty list, for a null root, a missing or unlistable folder, or an
        // empty folder. Callers must check for null. The returned list has a fixed size.
        if (root == null || !root.exists()) return null;
        File[] files = root.listFiles();
        if (files == null || files.length <= 0) return null;
        return Arrays.asList(files);
    }

    public static List<File> listVideos(String descDir) {
        File root = new File(resolvePath(descDir) + videoDir);
        List<File> fileList = listFilesOrNull(root);
        if(fileList!=null){
            List<File> files = new ArrayList<>();
            for(File f : fileList){
                String name = f.getName();
                // The match is by substring and is case-sensitive. "a.mp4.tmp" passes, and so does
                // a folder named that way, but "a.MP4" does not.
                if(name.contains(".avi") || name.contains(".mp4")){
                    files.add(f);
                }
            }
            return files;
        }else{
            return null;
        }
    }

    public static List<File> listImages(String descDir) {
        File root = new File(resolvePath(descDir) + imageDir);
        // Unlike listVideos, nothing is filtered here. Every entry is returned, including
        // subfolders.
        return listFilesOrNull(root);
    }

    private static class BitmapSaver implements Runnable {
        private File file;
        private Bitmap bitmap;
        private int height;
        private int width;

        boolean needScale = false;

        public BitmapSaver(File file, Bitmap mBitmap, int width, int height) {
            this.file = file;
            this.bitmap = mBitmap;
            this.height = height;
            this.width = width;
            // Whether to scale is decided here, by comparing the bitmap's size with the target
            // size. run() then rescales it without filtering.
            needScale = mBitmap.getWidth() != this.width || mBitmap.getHeight() != this.height;
        }

        @Override
        public void run() {
            // The file is opened before any scaling. Errors are printed and swallowed, so the
            // caller gets no signal of failure. PNG is lossless, so Bitmap.compress ignores the
            // quality value of 50.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                if(needScale) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, this.width, this.height, false);
                }
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
                fos.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveBitmapAsync(String filePath, Bitmap bitmap, int width, int height) {
        if (TextUtils.isEmpty(filePath) || bitmap == null) return;
        File file = new File(filePath);
        if (file == null) return;
        BitmapSaver saver = new BitmapSaver(file, bitmap, width, height);
        // Each call starts its own thread, so concurrent saves have no ordering. The caller's
        // Bitmap is read later on that thread.
        new Thread(saver).start();
    }

    public static void saveBytes(String filePath, byte[] data) {
        if (TextUtils.isEmpty(filePath) | data == null) return;
        File file = new File(filePath);
        if (file == null) return;
        // filePath needs a parent folder, because getParentFile() returns null for a bare file
        // name.
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data, 0, data.length);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, children before their folder. Only the root's delete result is
     * returned. A child that fails to delete leaves the folder non-empty, so the root's delete
     * then fails too.
     */
    public static boolean deleteRecursive(File root) {
        if(root.isDirectory()) {
            File[] files = root.listFiles();
            // null when the directory can't be listed; its own delete then fails.
            for(File f : files != null ? files : new File[0]) {
                deleteRecursive(f);
            }
        }
        return root.delete();
    }
}
