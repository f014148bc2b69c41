package start;

import android.os.SystemClock;
import android.view.MotionEvent;

/** The user taps a platform view: "!Tap id x y", in the view's pixels. */
public class Tap implements Step {
    @Override
    public void run(App app, String args) {
        String[] part = args.split("\\s+");
        android.view.View view = View.views.get(Integer.parseInt(part[0])).getView();
        float x = Float.parseFloat(part[1]), y = Float.parseFloat(part[2]);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
