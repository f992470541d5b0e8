/*
 * Returns a colour resource's value, resolved for the given context's theme.
 */
package unnamed;

import android.content.Context;

public class ResourceUtils {

    public static int getColor(Context context, int colorId) {
        return context.getColor(colorId);
    }
}
