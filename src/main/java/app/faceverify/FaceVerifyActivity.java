/*
 * Hosts the face-liveness screen: onCreate builds a full-screen container, picks and attaches a
 * liveness fragment, creates a WishHandler controller and binds the two, and later lifecycle, back
 * and result callbacks are forwarded to that controller. If the fragment or controller cannot be
 * obtained, or the permission token carries the finish marker, an error code is reported to the
 * verify controller and the screen closes. onConfigurationChanged also closes the screen when the
 * width changes more than 500 ms after setup.
 */
package app.faceverify;

import app.pelsafen.capture.FaceSessionManager;
import app.pelsafen.capture.PelsafenVerifyController;
import app.view.ViewUtils;
import app.face.verify.FaceVerifyController;
import app.face.verify.PreparableWish;
import app.face.verify.WishHandler;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTWish;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.ui.pelsafen.FaceShowElderlyFragment;
import com.veldavan.face.ui.pelsafen.FaceShowFragment;
import com.veldavan.face.ui.pelsafen.NearFarFaceShowFragment;

import java.util.Objects;

public class FaceVerifyActivity extends PermissionActivity
{
    /**
     * Holds the attached fragment only when it implements IDTFragment; it is cleared otherwise,
     * and null here leads to Z7001 in onCreate.
     */
    public Fragment currentFragment;
    public FrameLayout contentContainer;
    public WishHandler wish;
    /**
     * Starts at (0,0); replaced during setup and on every configuration change, and compared by
     * width only.
     */
    private Point lastScreenSize = new Point(0, 0);
    public boolean inMultiWindow = false;
    /**
     * Set once when setup succeeds; configuration changes within 500 ms after it do not close the
     * screen.
     */
    public long lastConfigChangeTime = 0;

    /**
     * Logs the close, reports the code with an empty message to the verify controller, then
     * finishes.
     */
    private void finishWithErrorCode(final String errorCode)
    {
        RecordService.getInstance().recordEvent(2, "PelsafenActivityClose", "errCode", errorCode);
        PelsafenVerifyController.instance.exitWithError(errorCode, "");
        finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The request and result codes are not inspected; any returned result makes the controller
        // finish its flow.
        if (wish != null)
        {
            wish.onFinish();
        } 
    }

    @Override
    public final void onBackPressed()
    {
        // The controller owns back handling when present; the default back behaviour is used only
        // when no controller was created.
        if (wish != null)
        {
            wish.onBackPressed();
        } else
        {
            super.onBackPressed();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Point currentScreenSize = ViewUtils.getScreenSize(newConfig);
        // lastConfigChangeTime is only set in onCreate, so this measures time since setup, not
        // since the previous change.
        long timeDelta = System.currentTimeMillis() - lastConfigChangeTime;
        
        // Closes with Z1044 only when the new width is known (non-zero), differs from the recorded
        // width and more than 500 ms have passed. Example: width 1080 to 540 two seconds after
        // setup closes; the same change at 300 ms only updates lastScreenSize.
        if (lastScreenSize != null && currentScreenSize.x != 0 && lastScreenSize.x != currentScreenSize.x && timeDelta > 500)
        {
            RecordService.getInstance().recordEvent(2, "onConfigurationChanged", new String[] {
                "screenSize", lastScreenSize.toString(),
                "newScreenSize", currentScreenSize.toString(),
                "newConfig", newConfig == null ? "null" : newConfig.toString()
            });
            PelsafenVerifyController.instance.exitWithError("Z1044", null);
            finish();
        }
        // Updated even when the change was ignored, so the next comparison uses the latest width.
        lastScreenSize = currentScreenSize;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        contentContainer = new FrameLayout(this);
        contentContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A fixed id makes the container both the replace() target and part of the fragment tag.
        contentContainer.setId(android.R.id.primary);
        setContentView(contentContainer);
        
        // A custom class survives only if it is a Fragment and, when a wish config exists, also
        // implements IDTWish; otherwise a default is chosen below.
        Class<?> fragmentClass = FaceSessionManager.getInstance().getCustomLivenessFragment();
        if (fragmentClass != null && !Fragment.class.isAssignableFrom(fragmentClass)) {
            fragmentClass = null;
        }
        if (fragmentClass != null && FaceSessionManager.getInstance().getWishConfig() != null && !IDTWish.class.isAssignableFrom(fragmentClass)) {
            fragmentClass = null;
        }
        boolean isFragmentValid = fragmentClass != null;
        if (!isFragmentValid) {
            // Fallback order: the session's liveness fragment when a wish config exists, then the
            // near-far fragment, the elderly fragment for suitable type "1", and the standard
            // fragment otherwise.
            String suitableType = FaceSessionManager.getInstance().getSuitableType();
            if (FaceSessionManager.getInstance().getWishConfig() != null) {
                fragmentClass = FaceSessionManager.getInstance().getLivenessFragment();
            } else if (FaceSessionManager.getInstance().isUi993()) {
                Objects.requireNonNull(FaceSessionManager.getInstance());
            } else if (FaceSessionManager.getInstance().isNearFarLiveness()) {
                fragmentClass = NearFarFaceShowFragment.class;
            } else if (TextUtils.equals(suitableType, "1")) {
                fragmentClass = FaceShowElderlyFragment.class;
            } else {
                fragmentClass = FaceShowFragment.class;
            }
        }
        // Labeled so failure paths can jump out and continue to controller setup with
        // currentFragment still null or cleared.
        addFragment: {
            if (fragmentClass == null) {
                RecordService.getInstance().recordEvent(2, "PelsafenActivityInit", "msg", "FragmentClz Null");
            } else {
                Fragment fragment;
                try {
                    // Tag is the activity's simple name, the container id and the class string
                    // joined by colons, so a fragment the FragmentManager restored after
                    // recreation is found and reused instead of added again.
                    String tag = getClass().getSimpleName() + ":" + contentContainer.getId() + ":" + fragmentClass;
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragment = fragmentManager.findFragmentByTag(tag);
                    // A reused fragment gets the intent extras merged into its arguments, or set
                    // when it has none; setArguments on an already added fragment can throw, so
                    // that failure is only recorded.
                    if (fragment != null) {
                        if (fragment.getArguments() == null) {
                            try {
                                fragment.setArguments(getIntentBundle(getIntent()));
                            } catch (Exception e) {
                                RecordService.getInstance().recordException(e);
                            }
                        } else {
                            fragment.getArguments().putAll(getIntentBundle(getIntent()));
                        }
                        fragmentTransaction.attach(fragment);
                    } else {
                        // Built through the no-arg constructor; a class without an accessible one
                        // throws into the catch below.
                        fragment = (Fragment) fragmentClass.newInstance();
                        fragment.setArguments(getIntentBundle(getIntent()));
                        fragmentTransaction.replace(contentContainer.getId(), fragment, tag);
                    }
                    // commitAllowingStateLoss does not throw if the activity state was already
                    // saved.
                    fragmentTransaction.commitAllowingStateLoss();
                    currentFragment = fragment;
                } catch (Exception e) {
                    // currentFragment is not set on this path, so the screen later closes with
                    // Z7001.
                    RecordService.getInstance().recordEvent(2, "PelsafenActivityInit", "msg", RecordService.getStackTraceString(e));
                    break addFragment;
                }
                // A fragment that does not implement IDTFragment is not used: the screen closes
                // with Z7001 below.
                if (!(fragment instanceof IDTFragment)) {
                    currentFragment = null;
                    break addFragment;
                }
            }
        }
        // With a wish config the session's verify class must extend FaceVerifyController,
        // otherwise a plain FaceVerifyController is used; errors are only logged, and a missing
        // controller leads to Z7001 below.
        try {
            if (FaceSessionManager.getInstance().getWishConfig() != null) {
                Class<?> wishClass = FaceSessionManager.getInstance().getVerifyActivity();
                if (wishClass != null && FaceVerifyController.class.isAssignableFrom(wishClass)) {
                    wish = (WishHandler) wishClass.newInstance();
                } else {
                    throw new RuntimeException(wishClass != null ? wishClass.getCanonicalName() : "NullWish");
                }
            } else {
                wish = new FaceVerifyController();
            }
            if (FaceSessionManager.getInstance().getWishConfig() != null) {
                wish = (WishHandler) FaceSessionManager.getInstance().getVerifyActivity().newInstance();
            } else {
                wish = new FaceVerifyController();
            }
        } catch (Throwable e) {
            RecordService.getInstance().recordEvent(2, "PelsafenActivityInit", "msg", RecordService.getStackTraceString(e));
        }
        // The finish marker in the permission token wins over a successful setup and closes with
        // Z1008.
        if (PermissionActivity.token.contains("FINISH_WITH_EXCEPTION")) {
            RecordService.getInstance().recordEvent(2, "PelsafenActivityInit", "msg", PermissionActivity.token);
            finishWithErrorCode("Z1008");
            return;
        }
        // Needs both an IDTFragment fragment and a controller; preparable controllers get
        // prepare() before initialize.
        if (currentFragment != null && wish != null) {
            if (wish instanceof PreparableWish) {
                ((PreparableWish) wish).prepare();
            }
            wish.initialize((IDTFragment) currentFragment, this);
            // This event is recorded only when the intent has no "comeFrom" extra.
            if (getIntent().getStringExtra("comeFrom") == null) {
                RecordService.getInstance().recordEventCustomZimId("ab05c5fe1172477aa023e3046a6abbd2");
            }
            Window window = getWindow();
            if (window != null)
            {
                WindowManager.LayoutParams attributes = window.getAttributes();
                // Forces full brightness for this window only.
                attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                window.setAttributes(attributes);
            }
            // isInMultiWindowMode exists from API 24 (N); on older devices the flag stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                inMultiWindow = isInMultiWindowMode();
            // The baseline width comes from the session context's configuration, and the timestamp
            // opens the 500 ms grace window used by onConfigurationChanged.
            Configuration config = FaceSessionManager.getInstance().getContextOrInit().getResources().getConfiguration();
            lastScreenSize = ViewUtils.getScreenSize(config);
            lastConfigChangeTime = System.currentTimeMillis();
            RecordService.getInstance().recordEvent(2, "configuration", new String[] {
            "msg", config.toString(), 
            "screenSizeDp", lastScreenSize.toString(), 
            "isMultiMode", String.valueOf(inMultiWindow)
            });
            return;
        }
        // Reached when the fragment or the controller is missing.
        finishWithErrorCode("Z7001");
    }

    @Override
    public final void onDestroy()
    {
        // The controller is torn down before the activity's own destroy.
        if (wish != null)
            wish.onDestroy();
        super.onDestroy();
    }

    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig)
    {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        RecordService.getInstance().recordEvent(2, "onMultiWindowModeChanged", new String[] {
        "isInMultiWindowMode", String.valueOf(isInMultiWindowMode),
        "newConfig", newConfig.toString()
        });
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        if (wish != null)
            wish.onPause();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        if (wish != null)
            wish.onResume();
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        if (wish != null)
        {
            // The fragment is re-attached on every start, so the controller sees it again after
            // the activity returns from the background.
            wish.attachView((IDTFragment)currentFragment, this);
            wish.onStart();
        }
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        if (wish != null)
            wish.onStop();
    }
}
