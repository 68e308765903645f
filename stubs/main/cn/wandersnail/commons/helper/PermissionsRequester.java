// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.helper;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests runtime permissions through an activity and reports the ones that stay refused. The
 * activity hands its onRequestPermissionsResult and onActivityResult on to this.
 */
public class PermissionsRequester {
    private static final int REQUEST_CODE = 0x5e11;
    private final Activity activity;
    private final List<String> requested = new ArrayList<>();
    private Callback callback;

    public interface Callback {
        /**
         * @param refusedPermissions the requested permissions that are not granted; empty when
         *                           all are
         */
        void onRequestResult(List<String> refusedPermissions);
    }

    public PermissionsRequester(Activity activity) {
        this.activity = activity;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Asks for those of the permissions that are not granted yet; the callback hears at once
     * when all are.
     */
    public void checkAndRequest(List<String> permissions) {
        requested.clear();
        requested.addAll(permissions);
        List<String> refused = refused();
        if (refused.isEmpty()) {
            report(refused);
        } else {
            ActivityCompat.requestPermissions(activity, refused.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            report(refused());
        }
    }

    /**
     * Checks the requested permissions again on coming back to the activity, e.g. from the
     * system's settings.
     */
    public void onActivityResult(int requestCode) {
        if (requestCode == REQUEST_CODE) {
            report(refused());
        }
    }

    private List<String> refused() {
        List<String> refused = new ArrayList<>();
        for (String permission : requested) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                refused.add(permission);
            }
        }
        return refused;
    }

    private void report(List<String> refused) {
        if (callback != null) {
            callback.onRequestResult(refused);
        }
    }
}
