/*
 * Builds round avatar images for users and operators and shows them in ImageViews and menu items,
 * each with a small status or messenger icon in the bottom right corner. A set call first shows
 * any matching composed bitmap already in memory, then queues a request for the Generator task.
 * Generator composes the images on a shared two-thread executor and posts all results to the UI
 * thread in one pass. When the photo file is missing, Generator shows the default avatar and
 * queues the request for ImageLoader, which downloads the photo and calls set again so the avatar
 * is composed from it. Every bitmap is cached under a name built from its inputs, in memory and as
 * a PNG file in the app's avatars directory.
 */
package com.garbenia.onlinechat.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.ImageView;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.G;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.core.db.uicollection.Messenger;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;
import com.garbenia.onlinechat.icons.FontAwersome5BrandsIcons;
import com.garbenia.onlinechat.icons.FontAwersome5LightIcons;
import com.garbenia.onlinechat.icons.FontAwersome5SolidIcons;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton. The public static methods are its entry points, and all work after the
 * first cache lookup runs on background threads.
 */
public class Avatar {

    /**
     * Drains poolAvatars and composes the avatar for each queued request. isWork is read and
     * written only while the poolAvatars lock is held, so a set call that finds it cleared submits
     * this runnable again and the new request is picked up.
     */
    private class Generator implements Runnable {
        boolean isWork = false;

        /**
         * Takes the oldest request first. Clearing isWork in the same locked block as the empty
         * check lets a concurrent set see the worker as stopped and resubmit it, instead of adding
         * to a queue that nobody drains.
         */
        private Struct getStruct() {
            synchronized (poolAvatars) {
                if (poolAvatars.size() == 0) {
                    isWork = false;
                    return null;
                }
                Struct uiCur = poolAvatars.get(0);
                poolAvatars.remove(0);
                return uiCur;
            }
        }

        @Override
        public void run() {
            // Keyed by the target's hashCode. If one view is queued several times in a single run,
            // only the last bitmap composed for it is shown.
            final SparseArray<Struct> show = new SparseArray<>();
            Struct uiCur;

            while ((uiCur = getStruct()) != null) {

                Messenger type = null;
                String bg = "";
                Bitmap newAvatar = null;
                String original_file_name = "";
                // An operator has no messenger type: it always gets the solid circle icon,
                // coloured by its status, over the fixed bg_oper background.
                if (uiCur.u != null) {
                    type = getType(uiCur.u);
                    bg = getBg(uiCur.u);
                    original_file_name = getOriginalFileName(uiCur.u);
                }
                else if (uiCur.o != null) {
                    type = new Messenger(FontAwersome5SolidIcons.fa_solid_circle.key(),
                            getTypeColor(getStatus(uiCur.o)));
                    bg = bg_oper;
                    original_file_name = getOriginalFileName(uiCur.o);
                }

                // A request with neither a user nor an operator has nothing to draw and is
                // dropped.
                if (type == null) {
                    continue;
                }

                // A real photo name. getFinal returns null when neither the composed image nor the
                // downloaded photo file exists, because the photo size, and so the icon size, is
                // then unknown.
                if (!original_file_name.isEmpty() && !original_file_name.equals(def_original_file_name)) {
                    newAvatar = getFinal(original_file_name, bg, type.iconClass, type.color);
                    if (newAvatar == null) {
                        // This is the cache name the composed photo avatar will have. It is
                        // recorded per target so that ImageLoader can tell whether the target
                        // still expects this image when the download ends.
                        String fileName = getName(original_file_name, bg, type.iconClass, type.color, 0, 0);
                        if (uiCur.view != null) {
                            needView(uiCur.view.hashCode(), fileName);
                        }
                        else if (uiCur.menuItem != null) {
                            needView(uiCur.menuItem.hashCode(), fileName);
                        }
                        uiCur.finalFileName = fileName;
                        download(uiCur);
                        // Until the photo arrives, the default avatar with the same background and
                        // icon is shown.
                        newAvatar = getFinal(def_original_file_name, bg, type.iconClass, type.color);
                    }
                }
                else {
                    // When set found a default image in memory it has already shown it, so
                    // composing is only needed when nothing was cached.
                    if (uiCur.cache == null) {
                        newAvatar = getFinal(def_original_file_name, bg, type.iconClass, type.color);
                    }
                }
                // Targets for which nothing new was composed keep the image that set already
                // showed.
                if (newAvatar != null) {
                    if (uiCur.view != null) {
                        show.put(uiCur.view.hashCode(), new Struct(uiCur.view, newAvatar));
                    }
                    else if (uiCur.menuItem != null) {
                        show.put(uiCur.menuItem.hashCode(), new Struct(uiCur.menuItem, newAvatar));
                    }
                }


            }


            // Views may only be touched on the UI thread, so all results of this run are applied
            // in one posted task once the queue is empty.
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {

                    for (int i = 0; i < show.size(); i++) {
                        int key = show.keyAt(i);
                        Struct result = show.get(key);

                        if (result != null) {
                            if (result.view != null) {
                                setImage(result.view, result.bitmap);
                            }
                            else if (result.menuItem != null) {
                                result.menuItem.setIcon(
                                        new BitmapDrawable(App.applicationContext.getResources(), result.bitmap));
                            }
                        }
                    }

                    show.clear();

                }
            });

        }
    }

    /**
     * Saves the resource at urlImage to path2Save and returns whether the saved file decodes as an
     * image. A target outside the avatar directory is refused before any network access. The data
     * is copied in 1 KB chunks through an 8 KB buffered stream.
     */
    private boolean download(String urlImage, String path2Save) {
        int count;
        if (!isInsideAvatarDir(path2Save)) {
            return false;
        }
        InputStream input = null;
        OutputStream output = null;
        try {

            URL url = new URL(urlImage);

            url.openConnection().connect();

            input = new BufferedInputStream(url.openStream(),
                    8192);

            output = new FileOutputStream(path2Save);

            byte data[] = new byte[1024];

            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();

            output.close();
            input.close();

        } catch (Exception e) {
            FileLog.e("Error: ", e.getMessage());
            // A partial file would be taken for the photo.
            new File(path2Save).delete();
            return false;
        } finally {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {
                FileLog.e(e);
            }
        }
        // A body that is no image, such as an error page, counts as a failed download. Only its
        // size is read: the photo itself is decoded where it is shown.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight. outWidth stays non-positive when the file cannot be decoded.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path2Save, bounds);
        return bounds.outWidth > 0;
    }

    /**
     * Drains poolDownloads with the same isWork handshake as Generator, this time under the
     * poolDownloads lock.
     */
    private class ImageLoader implements Runnable {
        boolean isWork = false;

        private Struct getStruct() {
            synchronized (poolDownloads) {
                if (poolDownloads.size() == 0) {
                    isWork = false;
                    return null;
                }
                Struct uiCur = poolDownloads.get(0);
                poolDownloads.remove(0);
                return uiCur;
            }
        }

        @Override
        public void run() {


            String url = "";
            String path2Save = "";

            while (true) {
                final Struct uiCur = getStruct();
                if (uiCur == null) {
                    break;
                }

                // The photo is saved under the same file name that getOriginal later reads through
                // getCache, so a finished download is found by that lookup.
                if (uiCur.u != null) {
                    url = getUrl(uiCur.u);
                    path2Save = StrGen.G(path, getOriginalFileName(uiCur.u));
                }
                else if (uiCur.o != null) {
                    url = getUrl(uiCur.o);
                    path2Save = StrGen.G(path, getOriginalFileName(uiCur.o));
                }
                else {
                    continue;
                }

                // wasDownloaded remembers only URLs fetched by this process, so a photo shared by
                // several requests is downloaded once. The mark is set only after a successful
                // download, so a failed one is tried again by the next request.
                if (!isDownloaded(url)) {
                    if (!download(url, path2Save)) {
                        continue;
                    }
                }
                setDownloaded(url);

                // set is called again rather than showing a bitmap directly. Because the composed
                // image is not in memory yet, set shows the placeholder and queues Generator,
                // which now composes the avatar from the downloaded file.
                if (!uiCur.finalFileName.isEmpty()) {
                    // A view reused for another avatar in the meantime has a different entry in
                    // needView, or none, so the stale result is dropped. Removing the entry means
                    // later duplicate requests for the same view do not refresh it a second time.
                    if (uiCur.view != null && isNeedView(uiCur.view.hashCode(), uiCur.finalFileName)) {
                        wasViewed(uiCur.view.hashCode());
                        if (uiCur.u != null) {
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    set(uiCur.u, uiCur.view);
                                }
                            });
                        }
                        else if (uiCur.o != null) {
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    set(uiCur.o, uiCur.view);
                                }
                            });
                        }
                    }
                    else if (uiCur.menuItem != null && isNeedView(uiCur.menuItem.hashCode(), uiCur.finalFileName)) {
                        // Menu-item requests are only created for operators, so uiCur.o is the one
                        // to redraw here.
                        wasViewed(uiCur.menuItem.hashCode());
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                set(uiCur.o, uiCur.menuItem);
                            }
                        });
                    }
                }

            }

        }
    }

    /**
     * Either a queued request or a result. Requests carry a user or an operator and one target.
     * Results carry a target and a bitmap. The (bitmap, bGenerate) form is a cache lookup result,
     * where bGenerate tells set whether composing is still needed.
     */
    private class Struct {
        public UICollection.User u;
        private UICollection.Operator o;
        public ImageView view;
        private MenuItem menuItem;
        private Bitmap bitmap;
        private boolean bGenerate;
        /**
         * The lookup result that set already showed. When it is non-null, Generator knows a
         * default image is on screen and does not compose another one.
         */
        private Struct cache;
        /**
         * Empty until Generator hands the request to the download queue. After that it holds the
         * final cache name that needView is matched against.
         */
        private String finalFileName;

        private Struct(UICollection.User user, ImageView imageView, Struct cache) {
            init(user, imageView, null, null, null, true, cache);
        }

        private Struct(UICollection.Operator operator, ImageView imageView, Struct cache) {
            init(null, imageView, null, operator, null, true, cache);
        }

        private Struct(UICollection.Operator operator, MenuItem item, Struct cache) {
            init(null, null, null, operator, item, true, cache);
        }

        private Struct(ImageView imageView, Bitmap bitmap) {
            init(null, imageView, bitmap, null, null, true, null);
        }

        private Struct(MenuItem item, Bitmap bitmap) {
            init(null, null, bitmap, null, item, true, null);
        }

        private Struct(Bitmap bitmap, boolean bGenerate) {
            init(null, null, bitmap, null, null, bGenerate, null);
        }

        private void init(UICollection.User user, ImageView imageView, Bitmap bitmap, UICollection.Operator operator, MenuItem menuItem, boolean bGenerate, Struct cache) {
            u = user;
            view = imageView;
            this.bitmap = bitmap;
            finalFileName = "";
            o = operator;
            this.menuItem = menuItem;
            this.bGenerate = bGenerate;
            this.cache = cache;
        }

    }


    /**
     * Created on first use. The second null check inside the lock keeps two threads that race on
     * the first call from creating two instances.
     */
    private static Avatar Instance;
    public static Avatar getInstance() {
        if (Instance == null) {
            synchronized (Avatar.class) {
                if (Instance == null) {
                    Instance = new Avatar();
                }
            }
        }
        return Instance;
    }

    /**
     * Null users and operators are ignored. When a cached image exists these calls touch the view
     * directly, so they belong on the UI thread; ImageLoader also posts its set calls there.
     */
    public static void Set(UICollection.User u, ImageView view) {
        if (u != null) {
            getInstance().set(u, view);
        }
    }

    public static void Set(UICollection.Operator o, ImageView view) {
        if (o != null) {
            getInstance().set(o, view);
        }
    }

    public static void Set(UICollection.Operator o, MenuItem menuItem) {
        if (o != null) {
            getInstance().set(o, menuItem);
        }
    }

    /**
     * The avatar directory path, ending with a separator so that file names can be appended to it
     * directly.
     */
    private final String path;
    private final Resources resources;

    private final String color_status_offline = "#bdc3c7";
    private final String status_online = "online";
    private final String status_invisible = "invisible";
    private final String status_depart = "depart";
    private final String status_ontab = "ontab";
    private final String status_offline = "offline";
    /**
     * The default avatar. It is decoded from the app resources, never from a downloaded file.
     */
    private final String def_original_file_name = "noavatar_1.png";
    private final String bg_oper = "#4aa3df";


    /**
     * In-memory cache of originals, type icons, round templates and final avatars, keyed by their
     * derived names. It is guarded by its own lock.
     */
    private final Map<String, Bitmap> bitmapTools = new HashMap<>();
    private final Map<String, Boolean> wasDownloaded = new HashMap<>();
    /**
     * Maps a target's hashCode to the final cache name that target waits for while its photo
     * downloads.
     */
    private final SparseArray<String> needView = new SparseArray<>();
    private final List<Struct> poolAvatars = new ArrayList<>();
    private final List<Struct> poolDownloads = new ArrayList<>();

    /**
     * Shared by both workers. Two threads let composing go on while a download is blocked on the
     * network.
     */
    private final ExecutorService es = Executors.newFixedThreadPool(2);
    private final Generator generator = new Generator();
    private final ImageLoader dowloader = new ImageLoader();
    private Runnable generatorView = null;


    /**
     * The directory is dataDir/files/avatars/, inside the app's private data directory.
     */
    private Avatar() {
        resources = App.applicationContext.getResources();
        path = StrGen.G(App.applicationContext.getApplicationInfo().dataDir, File.separator,
                "files", File.separator, "avatars", File.separator);
        init(path);
    }

    private void init(String directory_name) {
        File f = new File(directory_name);
        if (!f.exists()) {
            if (!f.mkdirs()) {
                init(directory_name);
            }
        }
    }

    /**
     * Canonical paths resolve "..". A URL ending in "/.." gives the file name "..", which resolves
     * to the parent directory and fails the prefix test. Appending the separator also keeps the
     * directory itself from matching.
     */
    private boolean isInsideAvatarDir(String fileName) {
        try {
            String base = new File(path).getCanonicalPath();
            String target = new File(fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The quality argument has no effect for PNG, which is lossless. Names that resolve outside
     * the avatar directory are silently not written.
     */
    private void savePNG(String fileName, Bitmap bitmap) {
        FileOutputStream out = null;
        String fullName = StrGen.G(path, fileName);
        if (!isInsideAvatarDir(fullName)) {
            return;
        }
        try {
            out = new FileOutputStream(fullName);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Empties only the memory cache. The PNG files stay on disk: lookups with file loading reload
     * them, and set, which checks memory only, now queues Generator, which reloads them.
     */
    private void clear() {
        synchronized (bitmapTools) {
            bitmapTools.clear();
        }
    }

    private int size() {
        synchronized (bitmapTools) {
            return bitmapTools.size();
        }
    }

    /**
     * Records that a URL has been fetched successfully during this process.
     */
    private void setDownloaded(String url) {
        synchronized (wasDownloaded) {
            wasDownloaded.put(url, true);
        }
    }

    private boolean isDownloaded(String url) {
        synchronized (wasDownloaded) {
            return wasDownloaded.get(url) != null;
        }
    }

    /**
     * True only if the target still waits for exactly this file name. A newer request for the same
     * view replaces the name it waits for.
     */
    private boolean isNeedView(int hashCode, String fileName) {
        synchronized (needView) {
            return needView.get(hashCode) != null && needView.get(hashCode).equals(fileName);
        }
    }

    private void needView(int hashCode, String fileName) {
        synchronized (needView) {
            needView.put(hashCode, fileName);
        }
    }

    private void wasViewed(int hashCode) {
        synchronized (needView) {
            needView.remove(hashCode);
        }
    }

    private Bitmap getCache(String name) {
        return getCache(name, true);
    }

    /**
     * Memory comes first, then the PNG file on disk when bLoadFile is set. A file that fails to
     * decode is stored as null, which later lookups treat as a miss, so they try the disk again.
     */
    private Bitmap getCache(String name, boolean bLoadFile) {

        synchronized (bitmapTools) {
            if (bitmapTools.get(name) != null) {
                return bitmapTools.get(name);
            }

            if (bLoadFile) {
                File imgFile = new File(StrGen.G(path, name));
                if (isInsideAvatarDir(imgFile.getPath()) && imgFile.exists()) {
                    bitmapTools.put(name, BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
                    return bitmapTools.get(name);
                }
            }
            return null;
        }
    }

    /**
     * The bitmap enters memory under the lock, and the PNG write happens outside it so other
     * lookups are not blocked by file output.
     */
    private void setCache(String name, Bitmap bitmap) {
        synchronized (bitmapTools) {
            bitmapTools.put(name, bitmap);
        }
        savePNG(name, bitmap);
    }

    /**
     * A memory-only lookup, so it stays cheap on the UI thread. It returns the finished photo
     * avatar with bGenerate false, or else the default placeholder with bGenerate true so that
     * generation still runs. Passing "" as the default makes a user without a photo URL skip the
     * first lookup.
     */
    private Struct getCache(UICollection.User u) {
        String original_file_name = getOriginalFileName(u, "");
        Messenger type = getType(u);
        if (!original_file_name.isEmpty()) {
            String name = getName(original_file_name, getBg(u), type.iconClass, type.color, 0, 0);
            if (!name.isEmpty()) {
                Bitmap bitmap = getCache(name, false);
                if (bitmap != null) {
                    return new Struct(bitmap, false);
                }
            }
        }
        Bitmap bitmap = getCache(getName(def_original_file_name, getBg(u), type.iconClass, type.color, 0, 0), false);
        if (bitmap != null) {
            return new Struct(bitmap, true);
        }
        return null;
    }

    /**
     * Same lookup for an operator, using the fixed circle icon, the status colour and bg_oper as
     * in Generator.
     */
    private Struct getCache(UICollection.Operator o) {
        String original_file_name = getOriginalFileName(o, "");
        if (!original_file_name.isEmpty()) {
            Bitmap bitmap = getCache(getName(original_file_name, bg_oper, FontAwersome5SolidIcons.fa_solid_circle.key(), getTypeColor(getStatus(o)), 0, 0), false);
            if (bitmap != null) {
                return new Struct(bitmap, false);
            }
        }
        Bitmap bitmap = getCache(getName(def_original_file_name, bg_oper, FontAwersome5SolidIcons.fa_solid_circle.key(), getTypeColor(getStatus(o)), 0, 0), false);
        if (bitmap != null) {
            return new Struct(bitmap, true);
        }
        return null;
    }

    /**
     * Scans all enum constants on every call. The result is null when no icon key matches.
     */
    private FontAwersome5SolidIcons getFASIcon(String key) {
        for (FontAwersome5SolidIcons obj : FontAwersome5SolidIcons.values()) {
            if (obj.key().equals(key)) {
                return obj;
            }
        }
        return null;
    }

    private FontAwersome5LightIcons getFALIcon(String key) {
        for (FontAwersome5LightIcons obj : FontAwersome5LightIcons.values()) {
            if (obj.key().equals(key)) {
                return obj;
            }
        }
        return null;
    }

    private FontAwersome5BrandsIcons getFABIcon(String key) {
        for (FontAwersome5BrandsIcons obj : FontAwersome5BrandsIcons.values()) {
            if (obj.key().equals(key)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Icon sets are tried in the order brands, light, solid. An unknown key falls back to the
     * solid circle, so a bitmap is always produced.
     */
    private Icon getIcon(String key) {
        Icon icon;
        icon = getFABIcon(key);
        if (icon != null) {
            return icon;
        }

        icon = getFALIcon(key);
        if (icon != null) {
            return icon;
        }

        icon = getFASIcon(key);
        if (icon != null) {
            return icon;
        }

        return FontAwersome5SolidIcons.fa_solid_circle;
    }

    /**
     * Renders one icon glyph into a size by size ARGB bitmap. For example, icon "fa-x", colour
     * "#ff00ff00" and size 29 are cached as "fa_x_ff00ff00_29.png".
     */
    private Bitmap getType(String iconClass, String color, int size) {
        Bitmap b;
        String name = String.format("%s_%s_%s.png", iconClass.replace("-", "_"), color.replace("#", ""), size);

        b = getCache(name);
        if (b != null) {
            return b;
        }

        Icon icon = getIcon(iconClass);

        IconDrawable drawable = new IconDrawable(App.applicationContext, icon)
                .color(Color.parseColor(color))
                .sizePx(size);
        b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        drawable.draw(c);
        setCache(name, b);
        return b;
    }

    /**
     * The default name is decoded from resources and kept only in memory. Any other name is found
     * only if its downloaded file is on disk, and returns null otherwise.
     */
    private Bitmap getOriginal(String originalName) {

        Bitmap b;
        b = getCache(originalName);
        if (b != null) {
            return b;
        }

        if (originalName.equals(def_original_file_name)) {
            synchronized (bitmapTools) {
                bitmapTools.put(originalName, BitmapFactory.decodeResource(resources, R.drawable.noavatar_1));
                return bitmapTools.get(originalName);
            }
        }

        return null;
    }

    /**
     * Only the width is used as the photo size. The result is -1 when the photo is not available.
     */
    private int getOriginalSize(String originalName) {
        Bitmap b = getOriginal(originalName);
        if (b != null) {
            return b.getWidth();
        }
        return -1;
    }

    /**
     * Fills with the colour first and then draws the source over it, so transparent parts of the
     * photo show the background.
     */
    private Bitmap setBg(Bitmap src, int color) {
        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawColor(color);
        canvas.drawBitmap(src, new Matrix(), null);
        return dest;
    }

    /**
     * Cuts the background-filled photo into a circle and clears a round notch where the type icon
     * goes. The template is cached under a name without icon or colour, for example
     * "ffffff_29_1_2_p.png" for bg "#ffffff", size 29, k 1.2 and photo "p.png", so avatars that
     * differ only in icon colour share it.
     */
    private Bitmap getTemplate(String originalName, String bg, int avatarSize, double k) {

        String name = getName(originalName, bg, "", "", avatarSize, k);

        Bitmap b;
        b = getCache(name);
        if (b != null) {
            return b;
        }

        Bitmap av = getOriginal(originalName);
        if (av == null) {
            return null;
        }

        if (!bg.isEmpty()) {
            av = setBg(av, Color.parseColor(bg));
        }

        // shift is half the icon size. For a 100 px photo with a 29 px icon it is round(14.5) =
        // 15, which puts the notch centre at (85, 85).
        float shift = Math.round(avatarSize * 0.5);

        float shiftX = av.getWidth() - shift;
        float shiftY = av.getHeight() - shift;

        b = Bitmap.createBitmap(av.getWidth(), av.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, av.getWidth(), av.getHeight());

        paint.setAntiAlias(true);
        c.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        paint.setStrokeWidth(1.0f);
        // The circle's colour does not matter, only its opacity. SRC_IN then keeps photo pixels
        // only where the circle was drawn.
        c.drawCircle(av.getWidth() / 2, av.getHeight() / 2, av.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        c.drawBitmap(av, rect, rect, paint);

        // Cut out the round area for the type icon in the bottom right corner
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The notch is a little wider than the icon. In the example above its radius is round(15 ×
        // 1.2) = 18.
        c.drawCircle(shiftX, shiftY, Math.round(shift * k), paint);

        setCache(name, b);

        return b;
    }

    private String getOriginalFileName(UICollection.User u) {
        return getOriginalFileName(u, def_original_file_name);
    }

    /**
     * Uses the last path segment of the photo URL, so a URL ending in "/img/p.jpg" gives "p.jpg".
     * When the photo has a "bg" value and a non-empty "set" value S, the name becomes "S_p.jpg".
     */
    private String getOriginalFileName(UICollection.User u, String def_original_file_name) {
        String fileName;
        String url = getUrl(u);
        if (url.isEmpty()) {
            return def_original_file_name;
        }
        int index = url.lastIndexOf("/");
        if (index < 0) {
            return def_original_file_name;
        }
        fileName = url.substring(index + 1);
        if (fileName.isEmpty()) {
            return def_original_file_name;
        }

        if (u.photo.Get_str("bg").isEmpty()) {
            return fileName;
        }

        String photoSet = u.photo.Get_str("set");
        if (photoSet.isEmpty()) {
            return fileName;
        }

        return String.format("%s_%s", photoSet, fileName);
    }

    private String getOriginalFileName(UICollection.Operator o) {
        return getOriginalFileName(o, def_original_file_name);
    }

    private String getOriginalFileName(UICollection.Operator o, String def_original_file_name) {
        String fileName;
        String url = getUrl(o);
        if (url.isEmpty()) {
            return def_original_file_name;
        }
        int index = url.lastIndexOf("/");
        if (index < 0) {
            return def_original_file_name;
        }
        fileName = url.substring(index + 1);
        if (fileName.isEmpty()) {
            return def_original_file_name;
        }
        return fileName;
    }

    /**
     * toHexString of an opaque ARGB int gives 8 digits, for example 0xFFFF0000 becomes
     * "#ffff0000", and Color.parseColor accepts this #AARRGGBB form. "ontab" shares the depart
     * colour, and any unknown status falls back to offline.
     */
    private String getTypeColor(String status) {
        int color;
        switch (status) {
            case status_online:
                color = R.color.status_online;
                break;
            case status_invisible:
                color = R.color.status_invisible;
                break;
            case status_depart:
                color = R.color.status_depart;
                break;
            case status_ontab:
                color = R.color.status_depart;
                break;
            default:
                color = R.color.status_offline;
                break;
        }
        // toHexString of an opaque ARGB int gives 8 digits, e.g. 0xFFFF0000 gives "#ffff0000".
        // Color.parseColor accepts this #AARRGGBB form. "ontab" shares the depart color, and
        // unknown statuses fall back to offline.
        return String.format("#%s", Integer.toHexString(App.applicationContext.getResources().getColor(color)));

    }

    /**
     * Users of type 1 get the crosshairs icon in their status colour. Otherwise the user's
     * messenger is looked up under the G.uiCollection lock, and an empty icon or colour in that
     * entry falls back to the solid circle or the status colour.
     */
    private Messenger getType(UICollection.User u) {
        String iconClass;
        String color;

        if (u.type == 1) {
            iconClass = FontAwersome5LightIcons.fa_light_crosshairs.key();
            color = getTypeColor(getStatus(u));
            return new Messenger(iconClass, color);
        }

        String msgr = u.messenger_opt.Get_str("messenger").toLowerCase();
        if (!msgr.isEmpty()) {
            Messenger mgr;
            synchronized (G.uiCollection) {
                mgr = G.uiCollection.GetMessenger(msgr);
            }
            if (mgr != null) {
                Messenger result = new Messenger();
                if (mgr.iconClass.isEmpty()) {
                    result.iconClass = FontAwersome5SolidIcons.fa_solid_circle.key();
                } else {
                    result.iconClass = mgr.iconClass;
                }
                if (mgr.color.isEmpty()) {
                    result.color = getTypeColor(getStatus(u));
                } else {
                    result.color = mgr.color;
                }
                return result;
            }
        }

        iconClass = FontAwersome5SolidIcons.fa_solid_circle.key();
        color = getTypeColor(getStatus(u));
        return new Messenger(iconClass, color);
    }

    /**
     * The type icon size as a fraction of the photo width. For example, 0.29 of 100 px gives a 29
     * px icon.
     */
    private double getCoefficientForTypeSize(String iconClass) {
        double k;
        // Icon size
        if (iconClass.equals(FontAwersome5LightIcons.fa_light_crosshairs.key())) {
            k = 0.33;
        }
        else if (iconClass.equals(FontAwersome5BrandsIcons.fa_brands_telegram.key())) {
            k = 0.37;
        }
        else if (iconClass.equals(FontAwersome5BrandsIcons.fa_brands_facebook_messenger.key())) {
            k = 0.35;
        }
        else {
            k = 0.29;
        }
        return k;
    }

    /**
     * How much larger than the icon the cleared notch is. The factor multiplies half the icon size
     * to give the notch radius.
     */
    private double getCoefficientForTypeArea(String iconClass) {
        double k;
        // Size of the area cut out around the icon
        if (iconClass.equals(FontAwersome5LightIcons.fa_light_comment_lines.key())) {
            k = 1.40;
        }
        else {
            k = 1.20;
        }
        return k;

    }

    /**
     * Returns 0 when the photo is not available. getFinal takes that as the signal that the avatar
     * cannot be composed yet.
     */
    private int getTypeSize(String originalName, String iconClass) {
        int originalSize = getOriginalSize(originalName);
        if (originalSize > 0) {
            return (int) Math.round(originalSize * getCoefficientForTypeSize(iconClass));
        }
        return 0;
    }

    /**
     * A user who is online but not on the tab gets "ontab". Only a user who is online and on the
     * tab gets "online".
     */
    private String getStatus(UICollection.User u) {
        if (!u.online) {
            return status_offline;
        }
        else {
            if (!u.isOnTab) {
                return status_ontab;
            }
            else {
                return status_online;
            }
        }
    }

    /**
     * Status codes 0, 1, 2 and -1 map to offline, online, depart and invisible. Any other code is
     * treated as depart.
     */
    private String getStatus(UICollection.Operator o) {
        switch (o.status) {
            case 0:
                return status_offline;
            case 1:
                return status_online;
            case 2:
                return status_depart;
            case -1:
                return status_invisible;
            default:
                return status_depart;
        }
    }


    private String getUrl(UICollection.User u) {
        return u.photo.Get_str("url", "");
    }

    /**
     * The operator's avatar path is relative to the app domain. An empty path means there is no
     * photo.
     */
    private String getUrl(UICollection.Operator o) {
        if (o.sAvatar.isEmpty()) {
            return "";
        }

        return String.format("%s/%s", App.getDomain(), o.sAvatar);
    }

    /**
     * Offline users always get the grey background, whatever their photo sets. Online users use
     * the photo's bg, or grey when it has none.
     */
    private String getBg(UICollection.User u) {
        if (!u.online) {
            return color_status_offline;
        }
        else {
            return u.photo.Get_str("bg", color_status_offline);
        }
    }

    /**
     * Joins the non-empty parts with "_", stripping "#" and replacing "-" and "." with "_". For
     * example, bg "#ffffff", icon "fa-x", colour "#ff00ff00", size 0, k 0 and "p.png" give
     * "ffffff_fa_x_ff00ff00_p.png". The photo name stays last and keeps its extension.
     */
    private String getName(String originalName, String bg, String iconClass, String color, int avatarSize, double k) {
        StringBuilder sb = new StringBuilder();
        if (!bg.isEmpty()) {
            sb.append(bg.replace("#", ""));
        }
        if (!iconClass.isEmpty()) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(iconClass.replace("-", "_"));
        }
        if (!color.isEmpty()) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(color.replace("#", ""));
        }
        if (avatarSize > 0) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(String.valueOf(avatarSize));
        }
        if (k > 0) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(String.valueOf(k).replace(".", "_"));
        }
        if (!originalName.isEmpty()) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(originalName);
        }

        return sb.toString();
    }

    /**
     * Returns the cached avatar when one exists. Otherwise it builds the round template and draws
     * the type icon into the notch. Using the example above, with a 100 px photo and a 29 px icon,
     * the icon is drawn at (70, 70) and covers pixels 70 to 98, centred near the notch centre at
     * 85.
     */
    private Bitmap getFinal(String originalName, String bg, String iconClass, String color) {

        String name = getName(originalName, bg, iconClass, color, 0, 0);

        Bitmap b, fin;
        b = getCache(name);
        if (b != null) {
            return b;
        }

        // Type icon size
        int avatarSize = getTypeSize(originalName, iconClass);
        if (avatarSize == 0) {
            return null;
        }

        b = getTemplate(originalName, bg, avatarSize, getCoefficientForTypeArea(iconClass));
        if (b == null) {
            return null;
        }

        float shift = Math.round(avatarSize * 0.5);

        float shiftX = b.getWidth() - shift;
        float shiftY = b.getHeight() - shift;

        fin = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
        Canvas canvasN = new Canvas(fin);
        // The composed result goes into a new bitmap, so the cached template is never drawn on.
        canvasN.drawBitmap(b, 0, 0, null);   // Draw avatar
        Bitmap source = getType(iconClass, color, avatarSize);

        canvasN.drawBitmap(source, shiftX - shift, shiftY - shift, null);    // Draw type icon

        setCache(name, fin);
        return fin;
    }

    private void setImage(ImageView imgView, Bitmap bitmap) {
        imgView.setImageBitmap(bitmap);
    }

    /**
     * A finished photo avatar found in memory ends the call. A default placeholder is shown but
     * still queued, because the photo may have arrived or may need downloading.
     */
    private void set(UICollection.User u, ImageView view) {

        Struct cache;
        cache = getCache(u);
        if (cache != null) {
            setImage(view, cache.bitmap);
            if (!cache.bGenerate) {
                return;
            }
        }

        synchronized (poolAvatars) {
            poolAvatars.add(new Struct(u, view, cache));
            if (!generator.isWork) {
                generator.isWork = true;
                es.submit(generator);
            }
        }

    }

    private void set(UICollection.Operator o, ImageView view) {
        Struct cache;
        cache = getCache(o);
        if (cache != null) {
            setImage(view, cache.bitmap);
            if (!cache.bGenerate) {
                return;
            }
        }

        synchronized (poolAvatars) {
            poolAvatars.add(new Struct(o, view, cache));
            if (!generator.isWork) {
                generator.isWork = true;
                es.submit(generator);
            }
        }
    }

    /**
     * Same flow as for views, but the image is set as the menu item's icon.
     */
    private void set(UICollection.Operator o, MenuItem menuItem) {
        Struct cache;
        cache = getCache(o);
        if (cache != null) {
            menuItem.setIcon(
                    new BitmapDrawable(App.applicationContext.getResources(), cache.bitmap));
            if (!cache.bGenerate) {
                return;
            }
        }

        synchronized (poolAvatars) {
            poolAvatars.add(new Struct(o, menuItem, cache));
            if (!generator.isWork) {
                generator.isWork = true;
                es.submit(generator);
            }
        }

    }

    /**
     * Empties the memory cache only, as clear does.
     */
    public static void Clear() {
        getInstance().clear();
    }

    public static int Size() {
        return getInstance().size();
    }

    /**
     * Queues a request for ImageLoader and starts it if it has stopped, using the same locked
     * isWork handshake as the avatar queue.
     */
    private void download(Struct struct) {
        synchronized (poolDownloads) {
            poolDownloads.add(struct);
            if (!dowloader.isWork) {
                dowloader.isWork = true;
                es.submit(dowloader);
            }
        }
    }


}
