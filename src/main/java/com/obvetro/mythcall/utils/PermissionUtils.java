/*
 * Static helpers around permissions and device services. checkPermissions counts a permission as
 * held only when the runtime grant is present and, for permissions it maps to an AppOps operation
 * through ApiUtil, that operation's mode is MODE_ALLOWED; PermissionCallbacks uses it to choose
 * between requesting and calling back. The rest covers overlay permission checks and requests,
 * showing and hiding the keyboard, an email share intent with an attachment, and running-service
 * and installed-package lookups.
 */
package com.obvetro.mythcall.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.AuthoritySettersActivity;
import com.obvetro.mythcall.ui.MyApplication;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PermissionUtils {

	/**
	 * Returns false for an empty name or when the package manager doesn't know the package.
	 * GET_UNINSTALLED_PACKAGES widens the lookup to packages removed with their data kept.
	 */
	public static boolean isPackageInstalled(String packagename) {
		Context context = MyApplication.getAppContext();
		
		try {
			if (TextUtils.isEmpty(packagename))
				return false;
			context.getPackageManager()
					.getApplicationInfo(packagename,
							PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false at the first failing permission. An empty array, or any call below API 23,
	 * yields true without checks, and unlisted permissions get only the runtime check.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int index = 0; index < permissions.length; ++index) {
                String permission = permissions[index];
                String appOp = "";
                if (permission.equals(android.Manifest.permission.CALL_PHONE)) {
                    appOp = ApiUtil.getCallPhoneAppOp();
                } else if (permission.equals(android.Manifest.permission.CAMERA)) {
                    appOp = ApiUtil.getCameraAppOp();
                } else if (permission.equals(android.Manifest.permission.READ_CALL_LOG)) {
                    appOp = ApiUtil.getReadCallLogAppOp();
                } else if (permission.equals(android.Manifest.permission.WRITE_CALL_LOG)) {
                    appOp = ApiUtil.getWriteCallLogAppOp();
                } else if (permission.equals(android.Manifest.permission.READ_CONTACTS)) {
                    appOp = ApiUtil.getReadContactsAppOp();
                } else if (permission.equals(android.Manifest.permission.WRITE_CONTACTS)) {
                    appOp = ApiUtil.getWriteContactsAppOp();
                } else if (permission.equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    appOp = ApiUtil.getReadExternalStorageAppOp();
                } else if (permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    appOp = ApiUtil.getWriteExternalStorageAppOp();
                } else if (permission.equals(android.Manifest.permission.READ_SMS)) {
                    appOp = ApiUtil.getReadSmsAppOp();
                } else if (permission.equals(android.Manifest.permission.READ_PHONE_STATE)) {
                    appOp = ApiUtil.getReadPhoneStateAppOp();
                } else if (permission.equals(android.Manifest.permission.RECORD_AUDIO)) {
                    appOp = ApiUtil.getRecordAudioAppOp();
                } else if (permission.equals(android.Manifest.permission.USE_SIP)) {
                    appOp = ApiUtil.getUseSipAppOp();
                } else if (permission.equals(
                        android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    appOp = ApiUtil.getFineLocationAppOp();
                } else if (permission.equals(
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    appOp = ApiUtil.getCoarseLocationAppOp();
                }
                boolean havePermission = ContextCompat.checkSelfPermission(context,
                        permission) == PackageManager.PERMISSION_GRANTED;
                boolean allowAppOp = true;
                // The AppOps mode is consulted only after the runtime grant passes and only when
                // ApiUtil gave a non-empty op. CAMERA granted with its op not MODE_ALLOWED still
                // counts as missing.
                if (havePermission && !TextUtils.isEmpty(appOp)) {
                    AppOpsManager appOps =
                            (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    int opResult = appOps.checkOp(appOp, android.os.Process.myUid(), context.getPackageName());
                    allowAppOp = opResult == AppOpsManager.MODE_ALLOWED;
                }
                if (!havePermission || !allowAppOp) {
                    return false;
                }
            }
        }

        return true;
    }
	
	/**
	 * Pairs permissions[i] with ops[i]. An empty entry on either side skips that half of the
	 * check, and entries beyond the shorter array are ignored. For example, permissions CAMERA and
	 * empty with ops empty and X checks the CAMERA grant, then only op X.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkPermissionsAndOps(Context context, String[] permissions, String[] ops) {
        int i = 0;
        for (i = 0; i < Math.min(permissions.length, ops.length); i++)
        {
            String permission = permissions[i];
            String appOp = ops[i];
            boolean havePermission = true;
            if (!TextUtils.isEmpty(permission))
            {
                havePermission = ContextCompat.checkSelfPermission(context,
                        permission) == PackageManager.PERMISSION_GRANTED;
                if(!havePermission)
                    return false;
            }
            boolean allowAppOp = true;
            if (!TextUtils.isEmpty(appOp)) {
                AppOpsManager appOps =
                        (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int opResult = appOps.checkOp(appOp, android.os.Process.myUid(), context.getPackageName());
                allowAppOp = opResult == AppOpsManager.MODE_ALLOWED;
                if (!allowAppOp)
                {
                    return false;
                }
            }
        }

        return true;
    }
	
	/**
	 * From API 23 the platform answer is used. Below it, AppOpsManager.checkOp(int, int, String)
	 * is called by reflection with the calling uid and this package. Any exception, including a
	 * missing method, yields false.
	 */
	public static boolean canDrawOverlay(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                return Settings.canDrawOverlays(activity);
            }else {
                Object object = activity.getSystemService(Context.APP_OPS_SERVICE);
                if (object == null) {
                    return false;
                }
                Class appOpsClass = object.getClass();
                Class[] paramTypes = new Class[3];
                paramTypes[0] = Integer.TYPE;
                paramTypes[1] = Integer.TYPE;
                paramTypes[2] = String.class;
                Method method = appOpsClass.getMethod("checkOp", paramTypes);
                if (method == null) {
                    return false;
                }
                Object[] args = new Object[3];
                args[0] = 24;
                args[1] = Binder.getCallingUid();
                args[2] = activity.getPackageName();
                int mode = (Integer) method.invoke(object, args);
                return mode == AppOpsManager.MODE_ALLOWED;
            }
        } catch (Exception ex) {
        }
        return false;
    }
	
	/**
	 * The outcome arrives in the caller's onActivityResult with requestCode. Below API 23, or when
	 * the system overlay screen can't be started, AuthoritySettersActivity is opened with type 1
	 * instead.
	 */
	@TargetApi(Build.VERSION_CODES.M)
    public static void requestOverlayPermission(final Activity activity, int requestCode){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent intent = new Intent(activity, AuthoritySettersActivity.class);
            intent.putExtra("type", 1);
            activity.startActivityForResult(intent, requestCode);
        } else {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent(activity, AuthoritySettersActivity.class);
                intent.putExtra("type", 1);
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

	/**
	 * Uses the application context's input method manager with the view's window token, so the
	 * view has to be attached for the token to be non-null.
	 */
	public static void hideSoftInput(View v) {
		InputMethodManager imm = (InputMethodManager) MyApplication
				.getAppContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Toggles rather than shows or hides, so the result depends on the keyboard's current state.
	 */
	public static void toggleSoftInput2() {
		InputMethodManager imm = (InputMethodManager) MyApplication
				.getAppContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Opens a chooser for a send intent carrying recipients, subject and body; the file is
	 * attached only when it exists and is non-empty.
	 */
	public static void sendEmailWithAttachment(Context context, File attach,
			String body, String subject, String[] to) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		if (attach != null && attach.exists() && attach.length() > 0) {
			// From API 24 a FileProvider content URI is used, with the package name plus
			// .fileProvider as authority, and read access is granted to the receiver. That
			// authority has to match the provider declared for the app. Older versions pass a file
			// URI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				Uri contentUri = FileProvider
						.getUriForFile(context,
								context.getPackageName() + ".fileProvider", attach);

				emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
			}else{
				Uri fileUri = Uri.fromFile(attach);
				emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			}

		}


		// The octet-stream type is set whether or not a file was attached.
		emailIntent.setType("application/octet-stream");
		context.startActivity(Intent.createChooser(emailIntent, context
				.getString(R.string.playrecord_select_app_to_use)));
	}

	/**
	 * Compares className with the fully qualified class name of up to 100 running services that
	 * ActivityManager reports.
	 */
	public static boolean isServiceRunning(Context context, String className) {
		synchronized ("serviceExist") {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> serviceList = activityManager
					.getRunningServices(100);
			for (int i = 0; i < serviceList.size(); i++) {
                if (className.equals(serviceList.get(i).service.getClassName())) {
                    return true;
                }
            }
			return false;
		}
	}
	
	/**
	 * Focus is requested at once, and the keyboard is shown 100 ms later from a Timer thread. That
	 * thread cancels its Timer so it ends.
	 */
	public static void focusAndShowKeyboard(final EditText et) {
		et.requestFocus();
		// 调用系统输入法
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
		@Override
		public void run() {
		     InputMethodManager inputManager = (InputMethodManager) et.getContext()
		           .getSystemService(Context.INPUT_METHOD_SERVICE);
		     inputManager.showSoftInput(et, 0);
		     timer.cancel();
		     }
		}, 100);
	}

	/**
	 * Parallel-array variant that delegates to checkPermissionsAndOps.
	 */
	public static boolean checkPermissions(Context context, String[] permissions, String[] ops) {
		return checkPermissionsAndOps(context, permissions, ops);
	}

	public static boolean hasPermissions(Context context, String[] permissions) {
		return checkPermissions(context, permissions);
	}

}
