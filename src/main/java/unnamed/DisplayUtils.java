package unnamed;

import android.content.res.Resources;

public class DisplayUtils {

    // dp to px by the display's density, rounded to the nearest pixel
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
