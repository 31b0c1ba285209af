/*
 * Implements the permission contract on top of Dexter, running each check on the calling thread.
 * Whenever AndroidUtils.mustCheckPermissions() returns false, the check is skipped and a granted
 * result goes straight to the caller. checkAppPermissions wraps the caller's IPermissionListener
 * in a Dexter multi-permission listener that turns the report into either a granted callback or a
 * denied callback. Exceptions thrown while checking are logged and not rethrown, so a caller may
 * receive no callback at all.
 */
package lanmeLio.namespace.common.interactors;

import android.Manifest;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.List;

import lanmeLio.namespace.common.util.AndroidUtils;
import lanmeLio.namespace.common.util.Log;

public class CheckPermissionsInteractorImpl implements CheckPermissionsInteractor {
    @Override
    public boolean hasPendingPermissionRequests() {
        // When mustCheckPermissions() is false, this returns false without asking Dexter.
        return AndroidUtils.mustCheckPermissions() && Dexter.isRequestOngoing();
    }

    @Override
    public void checkPermission(String permission, PermissionListener listener) {
        try {
            // On the else branch the listener gets onPermissionGranted with a null response, so
            // listeners must cope with null there.
            if(AndroidUtils.mustCheckPermissions())
                Dexter.checkPermissionOnSameThread(listener, permission);
            else
                listener.onPermissionGranted(null);
        } catch (Exception e) {
            Log.e("checkPermission error: permission -> " + permission, e);
        }
    }

    @Override
    public void checkAppPermissions(IPermissionListener callback) {
        try {
            if (AndroidUtils.mustCheckPermissions()) {
                MultiplePermissionsListener multiplePermissionsListener = new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Granted only when all three requested permissions are granted; otherwise
                        // the denial reports whether any of them was permanently denied.
                        if (report.areAllPermissionsGranted())
                            callback.onPermissionGranted();
                        else
                            callback.onPermissionDenied(report.isAnyPermissionPermanentlyDenied());
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // No rationale is shown here and the request continues at once, so this
                        // class never calls the callback's onPermissionRationaleShouldBeShown.
                        token.continuePermissionRequest();
                    }
                };
                // The app-wide set is fixed at camera, fine location and external storage write.
                Dexter.checkPermissionsOnSameThread (multiplePermissionsListener,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else
                callback.onPermissionGranted();

        } catch (Exception e) {
            Log.e("checkAppPermissions error:", e);
        }
    }


    /**
     * Holds Manifest permission name constants; readExternalStorage and readStorage hold the same
     * value.
     */
    public class Permission {
        public static final String readContactList = Manifest.permission.READ_CONTACTS;
        public static final String readAccount = Manifest.permission.GET_ACCOUNTS;
        public static final String readPhoneNumber = Manifest.permission.READ_PHONE_STATE;
        public static final String readLocation = Manifest.permission.ACCESS_FINE_LOCATION;
        public static final String readExternalStorage = Manifest.permission.READ_EXTERNAL_STORAGE;
        public static final String camera = Manifest.permission.CAMERA;

        public static final String readStorage = Manifest.permission.READ_EXTERNAL_STORAGE;
        public static final String writeStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    }

}
