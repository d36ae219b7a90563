// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), not served: only what the app calls.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

/** A vertical wheel: items stacked top to bottom, the middle one is current. */
public class WheelVerticalView extends AbstractWheel {
    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
