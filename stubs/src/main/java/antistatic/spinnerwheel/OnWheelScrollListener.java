// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), not served: only what the app calls.
package antistatic.spinnerwheel;

/** Told when the user starts and stops turning a wheel. */
public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
