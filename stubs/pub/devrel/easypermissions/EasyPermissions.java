// Stand-in for the EasyPermissions library (not buildable here), on the framework's calls.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class EasyPermissions {

	public static boolean hasPermissions(Context context, String... permissions) {
		for (String permission : permissions) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ignores rationale, which EasyPermissions shows in a dialog when needed.
	 */
	public static void requestPermissions(Activity activity, String rationale, int requestCode, String... permissions) {
		activity.requestPermissions(permissions, requestCode);
	}
}
