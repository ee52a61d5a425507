/*
 * Stand-in for the device's wallpaper service, a host that is not rebuilt. Robolectric's own
 * wallpaper shadow needs a class that SDK 35 lacks, so the example and tests register this one
 * (robolectric.properties). Like the service, setResource reads the image resource, gives it the
 * next wallpaper id and keeps that id for each screen the flags name; getWallpaperId returns it.
 */
package standin;

import android.app.WallpaperManager;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(WallpaperManager.class)
public class WallpaperStandIn {
    private static final Map<Integer, Integer> IDS = new HashMap<>();
    private static int lastId;
    private Context context;

    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        WallpaperManager wm = Shadow.newInstanceOf(WallpaperManager.class);
        ((WallpaperStandIn) Shadow.extract(wm)).context = context;
        return wm;
    }

    @Implementation
    protected int getWallpaperId(int which) {
        Integer id = IDS.get(which);
        return id == null ? -1 : id;
    }

    @Implementation
    protected int setResource(int resid, int which) throws IOException {
        try (InputStream in = context.getResources().openRawResource(resid)) {
            if (in.readAllBytes().length == 0) return 0;
        }
        lastId++;
        for (int flag : new int[] {WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK})
            if ((which & flag) != 0) IDS.put(flag, lastId);
        return lastId;
    }

    @Resetter
    public static void reset() {
        IDS.clear();
        lastId = 0;
    }
}
