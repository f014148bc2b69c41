package app.face.verify;

import android.app.Activity;

import com.veldavan.face.api.IDTFragment;

/** What drives the liveness screen: its activity hands on the page and its life. */
public interface WishHandler {
    void initialize(IDTFragment fragment, Activity activity);

    void attachView(IDTFragment fragment, Activity activity);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onBackPressed();

    void onFinish();
}
