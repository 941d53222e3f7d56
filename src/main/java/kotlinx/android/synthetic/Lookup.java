package kotlinx.android.synthetic;

import android.view.View;

/**
 * The one lookup behind the hand-written synthetic view accessors (kotlinx.android.synthetic.main.*):
 * the view with the given id under v, or null when v is null (a fragment without a view). Written in
 * Java so that Kotlin callers get a platform type, as they did from the generated accessors.
 */
public final class Lookup {
    private Lookup() {
    }

    public static <T extends View> T find(View v, int id) {
        return v == null ? null : v.<T>findViewById(id);
    }
}
