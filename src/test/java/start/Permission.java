/*
 * Answers the permission prompt of the activity in front: every permission in the last request
 * Robolectric recorded for it is granted when args is exactly "grant", and denied for any other
 * text. The activity then gets the matching callback, and FaceSession.settle runs.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import java.util.Arrays;
import org.robolectric.shadows.ShadowActivity;

/** "!Permission grant|deny": the user answers the permission prompt of the screen in front. */
public class Permission implements Step {
    @Override
    public void run(App app, String args) throws Exception {
        Activity activity = Face.front();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        boolean grant = args.equals("grant");
        if (grant) {
            // The answer is applied to the application before the callback, so permission checks
            // made inside onRequestPermissionsResult already see it.
            shadowOf(app.application).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app.application).denyPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        FaceSession.settle(app);
    }
}
