package unnamed;

import android.content.Context;

public class ScreenUtils {
    public static ScreenUtils instance;

    public static ScreenUtils getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenUtils();
        }
        return instance;
    }

    // The system's status bar height in px, or 0 where the system defines none.
    public int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
