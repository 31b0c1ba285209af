/*
 * Declares the contract for Android runtime permission checks made through Dexter: a
 * single-permission check with a Dexter listener, an app-wide check reported through
 * IPermissionListener, and a query for a request still in progress.
 */
package lanmeLio.namespace.common.interactors;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public interface CheckPermissionsInteractor {
    interface IPermissionListener{
        void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token);

        void onPermissionGranted();

        void onPermissionDenied(boolean isAnyPermanentlyDenied);

    }

    boolean hasPendingPermissionRequests();

    void checkPermission(String permission, PermissionListener listener);

    void checkAppPermissions(IPermissionListener callback);
}
