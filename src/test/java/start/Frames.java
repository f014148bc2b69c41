package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.camera.CameraInterface;
import app.camera.CameraSurfaceView;
import app.camera.ResultCallback;
import app.pelsafen.capture.PelsafenVerifyController;
import com.veldavan.face.verify.R;
import faceverify.VerifyData;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * "!Frames bright|dark|none count": the front camera delivers count preview frames to the liveness
 * screen in front, one each 33 ms of device time: a lit face, the same face in the dark, or a view
 * with nobody in it. Before the first frames the display makes the preview's surface. Prints each
 * tip and flash colour the screen shows and the capture once it completes, stops when a dialog
 * comes up, then lets the session run on (FaceSession.settle).
 */
public class Frames implements Step {
    private static final Set<CameraSurfaceView> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public void run(App app, String args) throws Exception {
        String[] part = args.split("\\s+");
        Activity screen = Face.front();
        CameraSurfaceView view = find(screen.getWindow().getDecorView(), CameraSurfaceView.class);
        if (view == null) throw new IllegalStateException("the screen in front shows no camera");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        if (surfaces.add(view)) {
            cameraThread(view);
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        cameraThread(view);
        app.idle(0);
        byte[] frame = frame(part[0], CameraSurfaceView.cameraInterface.getPreviewWidth(), CameraSurfaceView.cameraInterface.getPreviewHeight());
        String tip = tip(screen), colour = colour(screen);
        for (int i = 0; i < Integer.parseInt(part[1]) && !screen.isFinishing() && FaceSession.shownDialog() == null; i++) {
            boolean capturing = PelsafenVerifyController.instance.state != 6;
            shadowOf(CameraSurfaceView.cameraInterface.getCamera()).invokePreviewCallback(frame.clone());
            app.idle(33);
            if (!colour(screen).equals(colour) && !(colour = colour(screen)).isEmpty()) app.out.println("colour: " + colour);
            if (!tip(screen).equals(tip)) app.out.println("tip: " + (tip = tip(screen)));
            if (capturing && PelsafenVerifyController.instance.state == 6) {
                VerifyData data = PelsafenVerifyController.instance.uploadData;
                app.out.println("capture complete: best frame " + data.bestBitmap.getWidth() + "x" + data.bestBitmap.getHeight()
                        + ", face image " + data.alternateImage.length + " bytes (JPEG " + (data.alternateImage[0] == (byte) 0xff
                        && data.alternateImage[1] == (byte) 0xd8) + "), encoded evidence " + data.faceImage.length + " bytes");
            }
        }
        FaceSession.settle(app);
    }

    /** Waits until the camera thread has done what was posted to it. */
    private static void cameraThread(CameraSurfaceView view) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        view.requestCameraInterface(new ResultCallback<CameraInterface>() {
            @Override public void onResult(CameraInterface camera) { done.countDown(); }
        });
        if (!done.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("the camera thread does not answer");
    }

    /** NV21: a face (a light oval in the middle) on a darker background, or a flat grey view. */
    static byte[] frame(String kind, int width, int height) {
        int background = kind.equals("bright") ? 100 : kind.equals("dark") ? 10 : 120;
        int face = kind.equals("bright") ? 190 : kind.equals("dark") ? 50 : 120;
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = (x - width / 2.0) / (width / 6.0), dy = (y - height / 2.0) / (height / 6.0);
                frame[y * width + x] = (byte) (dx * dx + dy * dy <= 1 ? face : background);
            }
        }
        return frame;
    }

    private static String tip(Activity screen) {
        return ((TextView) screen.findViewById(R.id.pelsafen_face_title)).getText() + " / "
                + ((TextView) screen.findViewById(R.id.pelsafen_face_tip)).getText();
    }

    /** The colour the screen flashes, as #RRGGBB, or "". */
    private static String colour(Activity screen) {
        ViewGroup flash = screen.findViewById(R.id.pelsafen_photinus_container);
        Drawable shown = flash.getVisibility() == View.VISIBLE && flash.getChildCount() > 0 ? flash.getChildAt(0).getBackground() : null;
        return shown instanceof ColorDrawable && ((ColorDrawable) shown).getColor() != 0
                ? String.format("#%06X", ((ColorDrawable) shown).getColor() & 0xffffff) : "";
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
