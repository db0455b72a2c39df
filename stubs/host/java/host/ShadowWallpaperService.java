package host;

import android.app.WallpaperManager;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's wallpaper service under Robolectric, whose own WallpaperManager shadow
 * cannot load on SDK 35. A wallpaper set for a flag (1 = system, 2 = lock) through setStream is
 * kept as a file under a new id; getWallpaperId and getWallpaperFile answer from what was set.
 * Given with {@code @Config(shadows = ShadowWallpaperService.class)}.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperService {

    private static final Map<Integer, File> files = new HashMap<>();
    private static final Map<Integer, Integer> ids = new HashMap<>();
    private static int nextId;

    @Implementation
    protected int setStream(InputStream data, android.graphics.Rect crop, boolean backup, int which)
            throws IOException {
        File f = File.createTempFile("wallpaper", ".img");
        f.deleteOnExit();
        Files.copy(data, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        synchronized (files) {
            int id = ++nextId;
            for (int flag = 1; flag <= 2; flag++) {
                if ((which & flag) != 0) {
                    files.put(flag, f);
                    ids.put(flag, id);
                }
            }
            return id;
        }
    }

    @Implementation
    protected int getWallpaperId(int which) {
        synchronized (files) {
            return ids.getOrDefault(which, -1);
        }
    }

    @Implementation
    protected ParcelFileDescriptor getWallpaperFile(int which) throws IOException {
        File f;
        synchronized (files) {
            f = files.get(which);
        }
        return f == null ? null : ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Forgets every wallpaper; Robolectric keeps a given shadow's statics between tests. */
    public static void reset() {
        synchronized (files) {
            files.clear();
            ids.clear();
        }
    }
}
