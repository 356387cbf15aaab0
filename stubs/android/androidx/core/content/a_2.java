/*
 * Stand-in for the permission check of androidx.core (not served by the registries here):
 * answers the platform's own check of the permission for this process.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class a_2 {

	public static int a(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
