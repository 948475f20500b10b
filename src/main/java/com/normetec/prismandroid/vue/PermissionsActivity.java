/*
 * Drives the user through a fixed series of runtime permissions and special settings screens, and
 * calls onCreateWithPermissions only once every step passes. checkPermissions is the single
 * driver. It checks optional permissions, then asks for required ones one at a time, then
 * background location, all-files access, the battery-optimization exemption and the overlay
 * screen. It stops at the first missing item and runs again when that item's
 * ActivityResultLauncher callback or dialog button calls it. Refusals are stored in default
 * SharedPreferences, and depending on the step, a first or second refusal clears application user
 * data and closes through exitWithPermissionIssue.
 */
package com.normetec.prismandroid.vue;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.normetec.prismandroid.PrismApplication;
import com.normetec.prismandroid.logs.PrismLogs;
import com.normetec.prismandroid.vue.util.PrismUtils;
import com.neogls.prismandroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionsActivity extends AppCompatActivity {

	public static final int OVERLAY_REQUEST = 0xa7;

	/**
	 * Only read, by permissionAlreadyAsked, where a missing or null entry counts as not asked.
	 */
	private final Map<String, Boolean> permissionAsked = new HashMap<>();
	private DrawerLayout drawerLayout;
	private String LOGCAT_TAG = "PermissionsAct";
	private boolean closeDrawerOnResume = false;
	private boolean exited = false;
	private AlertDialog navigationAppSelectionDialog = null;
	private boolean alreadyStartedNavigationApp = false;
	private RelativeLayout disclosureLayout = null;
	private ImageView disclosureIcon = null;
	private TextView disclosureTitle = null;
	private TextView disclosureContent = null;
	private ImageView disclosureImage = null;
	private Button disclosureYes = null;
	private Button disclosureNo = null;
	private TextView disclosurePrivacyPolicy = null;
	/**
	 * Order matters: checkPermissions asks for these in list order and stops at the first missing
	 * one, so this is the order the user sees prompts in. The list is filled once, in the static
	 * block.
	 */
	private static final List<String> REQUIRED_PERMISSIONS = new ArrayList<String>();
	private static final List<String> OPTIONAL_PERMISSIONS;
	/**
	 * Not grantable through the runtime permission dialog, so isGranted redirects this name to
	 * Environment.isExternalStorageManager instead of checkSelfPermission.
	 */
	private static final String PERMISSION_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";
	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 12508;
	/**
	 * Static, so once check(ctx) succeeds, every instance gets true from it for the rest of the
	 * process without re-checking.
	 */
	private static boolean alreadyCheck = false;
	private AlertDialog disclaimerDialog = null;
	private AlertDialog permissionDialog = null;
	private AlertDialog permissionDeclinedTooManyTimesDialog = null;
	private boolean disclaimerAccepted = false;
	/**
	 * Handles results from both the direct request and the rationale dialog. A first denial only
	 * stores the "_refused" flag, and the checkPermissions call at the end asks again. A second
	 * denial clears user data. Example: CAMERA denied once stores
	 * "android.permission.CAMERA_refused"=true, then CAMERA is shown again; denied again, data is
	 * cleared.
	 */
	final private ActivityResultLauncher<String[]> permissionRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {

		@Override
		public void onActivityResult(Map<String, Boolean> result) {
			for (Map.Entry<String, Boolean> permission : result.entrySet()) {
				if (permission.getValue()) {
					Log.i(LOGCAT_TAG, "Permission has been accepted : " + permission.getKey());
				} else {
					Log.i(LOGCAT_TAG, "Permission has been denied : " + permission.getKey());
					if(isPrefAlreadyRefused(permission.getKey())) {
						((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData(); // note: it has a return value!
						exitWithPermissionIssue();
					} else {
						setPrefRefused(permission.getKey());
					}
				}
			}
			checkPermissions();
		}
	});

	/**
	 * Background location gets no second chance. A denial records the refusal and clears user data
	 * at once. Only a grant calls checkPermissions to move on to the next step.
	 */
	final private ActivityResultLauncher<String[]> permissionBackGroundLocationRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {

		@Override
		public void onActivityResult(Map<String, Boolean> result) {
			for (Map.Entry<String, Boolean> permission : result.entrySet()) {
				if (permission.getValue()) {
					Log.i(LOGCAT_TAG, "Permission has been accepted : " + permission.getKey());
					checkPermissions();
				} else {
					Log.i(LOGCAT_TAG, "Permission has been denied : " + permission.getKey());
					setPrefRefused(permission.getKey());
					((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData(); // note: it has a return value!
				}
			}
		}
	});

	/**
	 * Ignores the ActivityResult and re-reads the real exemption state from PowerManager.
	 * waitForCheck is cleared first so that the checkPermissions call below may launch the next
	 * settings screen.
	 */
	final private ActivityResultLauncher<Intent> lowBatteryRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			waitForCheck = false;
			String packageName = "com.normetec.prismandroid.cd33";
			PowerManager pm = (PowerManager) PrismApplication.getContext().getSystemService(Context.POWER_SERVICE);
			if (pm.isIgnoringBatteryOptimizations(packageName)) {
				checkPermissions();
			} else {
				setPrefRefused(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData(); // note: it has a return value!
				exitWithPermissionIssue();
			}
		}
	});

	/**
	 * Set to true just before a settings screen is launched and cleared by each
	 * StartActivityForResult callback. While it is true, checkPermissions sleeps 500 ms and
	 * returns without launching another screen.
	 */
	private static boolean waitForCheck =  false;

	/**
	 * Same pattern as the battery callback: trusts Environment.isExternalStorageManager rather
	 * than the result code, and refusal is final.
	 */
	final private ActivityResultLauncher<Intent> externalStorageRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			waitForCheck = false;
			if(Environment.isExternalStorageManager()){
				checkPermissions();
			} else {
				setPrefRefused(PERMISSION_EXTERNAL_STORAGE);
				((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData(); // note: it has a return value!
				exitWithPermissionIssue();
			}
		}
	});

	/**
	 * Decides from Settings.canDrawOverlays after the screen closes; refusal records the action
	 * string as refused and clears data.
	 */
	final private ActivityResultLauncher<Intent> overlayRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			waitForCheck = false;
			if(overlayActive()){
				checkPermissions();
			} else {
				setPrefRefused(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData(); // note: it has a return value!
				exitWithPermissionIssue();
			}
		}
	});

	static {
		// Evaluated once when the class loads, with entries gated by the device SDK. Example on
		// API 30 (R): P and Q are excluded, so the list is battery exemption, READ_PHONE_NUMBERS,
		// CAMERA, fine location, coarse location.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			REQUIRED_PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			REQUIRED_PERMISSIONS.add(Manifest.permission.READ_PHONE_STATE);
		}

		REQUIRED_PERMISSIONS.add(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			REQUIRED_PERMISSIONS.add("android.permission.READ_PHONE_NUMBERS");
		}
		REQUIRED_PERMISSIONS.add(Manifest.permission.CAMERA);
		REQUIRED_PERMISSIONS.add(Manifest.permission.ACCESS_FINE_LOCATION);
		REQUIRED_PERMISSIONS.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			REQUIRED_PERMISSIONS.add(Manifest.permission.BLUETOOTH_CONNECT);
			REQUIRED_PERMISSIONS.add(Manifest.permission.BLUETOOTH_SCAN);
		}

		OPTIONAL_PERMISSIONS = new ArrayList<String>();
		// Uses the application context at class-load time. Below API 35 SEND_SMS is always listed;
		// on 35+ it is listed only if the restricted-settings app op is allowed.
		if(canAccessRestrictedPerm(PrismApplication.getContext())) {
			OPTIONAL_PERMISSIONS.add(Manifest.permission.SEND_SMS);
		}
		OPTIONAL_PERMISSIONS.add(Manifest.permission.CALL_PHONE);
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView; none of the paths it takes touch the disclosure views
        // assigned below.
        checkPermissions();
        setContentView(R.layout.permissions_activity);
		disclosureLayout = findViewById(R.id.disclosure_layout);
		disclosureIcon = findViewById(R.id.disclosure_icon);
		disclosureTitle = findViewById(R.id.disclosure_title);
		disclosureContent = findViewById(R.id.disclosure_content);
		disclosureImage = findViewById(R.id.disclosure_image);
		disclosureYes = findViewById(R.id.disclosure_button_yes);
		// These listeners stay in place unless showDisclosure replaces them with its own.
		disclosureYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPermissions();
			}
		});
		disclosureNo = findViewById(R.id.disclosure_button_no);
		disclosureNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitWithPermissionIssue();
			}
		});
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public boolean check() {
		return check(this);
	}

	/**
	 * Only REQUIRED_PERMISSIONS and, on R and above, all-files access are checked here. Optional
	 * permissions, background location, battery exemption and overlay are not.
	 */
	public static boolean check(Context ctx) {
		if (alreadyCheck) return true;
		for (String p : REQUIRED_PERMISSIONS) {
			if (!isGranted(ctx, p)) {
				return  false;
			}
		}
		if (!isExternalStorageGranted()) {
			return  false;
		}
		alreadyCheck = true;
		return true;

	}

	/**
	 * Returns false when no PowerManager is available.
	 */
	private Boolean isPowerSaveModeAndroid(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			return pm.isPowerSaveMode();
		}
		return false;
	}
	private boolean canAccessRestrictedPerm() {
		return canAccessRestrictedPerm(this);
	}

	/**
	 * Below API 35 this is always true; from 35 it depends on the access_restricted_settings app
	 * op.
	 */
	public static boolean canAccessRestrictedPerm(Context ctx) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM || hasAccessRestrictedPerm(ctx);
	}

	/**
	 * Each early return leaves the next pass to whatever was just launched, whether a request, a
	 * dialog or a settings screen, whose callback calls this method again.
	 */
	private void checkPermissions() {
		// Passing required=false means askPermissionIfNotAllowed never requests these; optional
		// permissions are only checked and logged here.
		for (String p : OPTIONAL_PERMISSIONS) {
			if (!askPermissionIfNotAllowed(p, false)) Log.i(LOGCAT_TAG, "PERMISSION OPTIONNELLE REFUSEE "+p);
		}
		for (String p : REQUIRED_PERMISSIONS) {
			// The first missing required permission has already triggered a request or rationale
			// dialog, so checking further would stack several prompts.
			if (!askPermissionIfNotAllowed(p, true)) {
				Log.e(LOGCAT_TAG, "PERMISSION OBLIGATOIRE REFUSEE "+p);

				return;
			}
		}
		// Reached only after every required permission, including fine and coarse location, is
		// granted, so background location is asked for after foreground location.
		if(!isBackgroundLocationEnabled()) {
			showPermissionBackgroundRationale();
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
			// a settings screen is already open, its result will trigger the next check
			if(waitForCheck) {
				try {
					Thread.sleep(500);
				} catch (Throwable e) {

				}
				return;
			}
			// With required=false this only re-checks all-files access through the isGranted
			// redirect, and the screen below is launched if it is missing.
			if(!askPermissionIfNotAllowed(PERMISSION_EXTERNAL_STORAGE, false)) {
				waitForCheck = true;
				try {
					// First tries the per-package screen; if launching it throws, falls back to
					// the general all-files access list.
					Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:com.normetec.prismandroid.cd33"));
					externalStorageRequestLauncher.launch(intent);

				} catch (Exception ex) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
					externalStorageRequestLauncher.launch(intent);
				}
				return;
			}
		}

		// Uses the application context and a hard-coded package name, not getPackageName().
		PowerManager pm = (PowerManager) PrismApplication.getContext().getSystemService(Context.POWER_SERVICE);
		String packageName = "com.normetec.prismandroid.cd33";
		if (!pm.isIgnoringBatteryOptimizations(packageName)) {
			if(waitForCheck) {
				try {
					Thread.sleep(500);
				} catch (Throwable e) {

				}
				return;
			}
			waitForCheck = true;
				Intent intent = new Intent();
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + packageName));
			lowBatteryRequestLauncher.launch(intent);

			return;
		}


		// canDrawOverlays() here is canAccessRestrictedPerm, so below API 35 the step runs
		// whenever the overlay setting is off; on 35+ it also needs the restricted-settings app
		// op.
		if(canDrawOverlays() && !overlayActive()){
			if(waitForCheck) {
				try {
					Thread.sleep(500);
				} catch (Throwable e) {

				}
				return;
			}
			// The settings action string is passed as the permission name; with required=false
			// nothing is requested, and a false result opens the overlay screen.
			if(!askPermissionIfNotAllowed(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, false)) {
				waitForCheck = true;
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				intent.setData(Uri.parse("package:com.normetec.prismandroid.cd33"));
				overlayRequestLauncher.launch(intent);
				return;
			}
		}

		// Reached only when no step above returned early.
		onCreateWithPermissions();



	}

    /**
     * Reads the app op by its string name for this package's uid. Any exception, such as the
     * package lookup failing, yields false.
     */
    public static boolean hasAccessRestrictedPerm(Context ctx)  {
        try {
			ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
			AppOpsManager appOpsManager = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOpsManager.checkOpNoThrow("android:access_restricted_settings", applicationInfo.uid, applicationInfo.packageName);
			return (mode == AppOpsManager.MODE_ALLOWED);
		} catch (Throwable ex) {
		}
        return false;
    }

	/**
	 * check() is called here so that a full pass also sets alreadyCheck; either way the main
	 * activity instance, if any, is brought forward and relancer() is called.
	 */
	private void onCreateWithPermissions() {
		if (check()) {
			if (PrismAndroidActivity.getInstance() != null) PrismAndroidActivity.getInstance().bringToFront();
			PrismApplication.relancer();
		} else {
			if (PrismAndroidActivity.getInstance() != null) PrismAndroidActivity.getInstance().bringToFront();
			PrismApplication.relancer();
		}

	}

	/**
	 * Returns true only when already granted. For a missing required permission it shows the
	 * rationale dialog if the system asks for one, otherwise it launches the request; both lead
	 * back to checkPermissions.
	 */
	private boolean askPermissionIfNotAllowed(String permission, boolean required) {
		if(isGranted(permission)) {
			Log.i(LOGCAT_TAG, "Permission is granted : " + permission);
			return true;
		}
		else {
			if(required) {
				if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
					Log.i(LOGCAT_TAG, "Permission needs rationale check : " + permission);
					showPermissionRationale(permission);
				} else {
					Log.i(LOGCAT_TAG, "Permission is missing : " + permission);
					permissionRequest.launch(new String[]{permission});
				}
			}
			return false;
		}
	}

	private static boolean isExternalStorageGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return Environment.isExternalStorageManager();
		} else {
			return true;
		}
	}

	private boolean isGranted(String permission) {
		return isGranted(this, permission);
	}

	public static boolean isGranted(Context ctx, String permission) {
		// The comparison ignores case, so any casing of the all-files name takes the redirect.
		if(permission.equalsIgnoreCase(PERMISSION_EXTERNAL_STORAGE)) return isExternalStorageGranted();
		else return (ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED);
	}

	private boolean isBackgroundLocationEnabled() {
		// Below Q there is no separate background permission, so this step counts as passed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
		else return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Finishes this activity first, then asks the main activity instance to quit if one exists.
	 */
	private void exitWithPermissionIssue() {
		finish();
		if (PrismAndroidActivity.getInstance() != null) PrismAndroidActivity.getInstance().quitter();
	}

	private boolean permissionAlreadyAsked(String permission) {
		Boolean res = permissionAsked.get(permission);
		return res != null && res;
	}

	/**
	 * Not cancelable, and both the button and any dismissal end in exitWithPermissionIssue. A
	 * previous instance is dismissed before the new one is shown.
	 */
	private void showPermissionDeclinedTooManyTimesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.permission_declined_too_many_times_title);
		builder.setMessage(Html.fromHtml(getString(R.string.permission_declined_too_many_times_content)));
		builder.setNeutralButton(R.string.permission_declined_too_many_times_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exitWithPermissionIssue();
			}
		});
		builder.setCancelable(false);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				exitWithPermissionIssue();
			}
		});
		if (permissionDeclinedTooManyTimesDialog != null) {
			permissionDeclinedTooManyTimesDialog.dismiss();
		}
		permissionDeclinedTooManyTimesDialog = builder.create();
		permissionDeclinedTooManyTimesDialog.show();
	}

	/**
	 * Resource ids of 0 mean absent: label_no == 0 hides the No button and keeps its old text.
	 * Both click listeners replace the ones set in onCreate.
	 */
	private void showDisclosure(int icon, int title, int content, int image, int label_yes, View.OnClickListener yes, int label_no, View.OnClickListener no, boolean showHyperlink) {
		disclosureIcon.setImageResource(icon);
		disclosureTitle.setText(title);
		disclosureContent.setText(content);
		disclosureImage.setImageResource(image);
		disclosureYes.setText(label_yes);
		disclosureYes.setOnClickListener(yes);
		disclosurePrivacyPolicy.setVisibility(showHyperlink ? View.VISIBLE : View.GONE);
		if (label_no != 0) {
			disclosureNo.setText(label_no);
		}
		disclosureNo.setOnClickListener(no);
		disclosureNo.setVisibility(label_no != 0 ? View.VISIBLE : View.GONE);
		disclosureLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * String resources are looked up by a name built from the permission, e.g.
	 * "android.permission.CAMERA.title", ".content", ".yes", ".no". getString throws when the
	 * content resource is not found, which the catch below logs, and then no dialog is shown.
	 */
	private void showPermissionRationale(String permission) {
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getIdentifier(permission + ".title", "string", getPackageName()));
			builder.setMessage(Html.fromHtml(getResources().getString(getResources().getIdentifier(permission + ".content", "string", getPackageName()))));
			builder.setPositiveButton(getResources().getIdentifier(permission + ".yes", "string", getPackageName()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i(LOGCAT_TAG, "Permission is missing : " + permission);
					permissionRequest.launch(new String[]{permission});
				}
			});
			builder.setNegativeButton(getResources().getIdentifier(permission + ".no", "string", getPackageName()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Same two-refusal rule as the permissionRequest callback, except that the
					// first refusal re-runs checkPermissions directly.
					if(isPrefAlreadyRefused(permission)) {
						((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData(); // note: it has a return value!
						exitWithPermissionIssue();
					} else {
						setPrefRefused(permission);
						checkPermissions();
					}
				}
			});
			builder.setCancelable(false);
			if (permissionDialog != null) {
				permissionDialog.dismiss();
			}
			// permissionDialog is shared with the background rationale, so only one of the two is
			// shown at a time.
			permissionDialog = PrismUtils.afficherDialog(builder);
		}catch(Throwable e)
		{
			PrismLogs.log("ERR PERMISSION "+permission,e);
		}
	}

	private void showPermissionBackgroundRationale() {
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getIdentifier(Manifest.permission.ACCESS_BACKGROUND_LOCATION + ".title", "string", getPackageName()));
			builder.setMessage(Html.fromHtml(getResources().getString(getResources().getIdentifier(Manifest.permission.ACCESS_BACKGROUND_LOCATION + ".content", "string", getPackageName()))));
			builder.setPositiveButton(getResources().getIdentifier(Manifest.permission.ACCESS_BACKGROUND_LOCATION + ".yes", "string", getPackageName()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i(LOGCAT_TAG, "Permission is missing : " + Manifest.permission.ACCESS_BACKGROUND_LOCATION);
					permissionBackGroundLocationRequest.launch(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
				}
			});
			// Declining here clears data and exits at once, with no stored flag and no second
			// chance.
			builder.setNegativeButton(getResources().getIdentifier(Manifest.permission.ACCESS_BACKGROUND_LOCATION + ".no", "string", getPackageName()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData(); // note: it has a return value!
					exitWithPermissionIssue();
				}
			});
			builder.setCancelable(false);
			if (permissionDialog != null) {
				permissionDialog.dismiss();
			}
			permissionDialog = PrismUtils.afficherDialog(builder);
		}catch(Throwable e) {
			PrismLogs.log("ERR PERMISSION "+Manifest.permission.ACCESS_BACKGROUND_LOCATION,e);
		}
	}

	/**
	 * Key example: "android.permission.CAMERA_refused"; the settings steps use their action string
	 * as the name. apply() writes asynchronously, and clearing user data also removes these flags.
	 */
	private void setPrefRefused(String permission) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(permission+"_refused", true).apply();
	}

	private boolean isPrefAlreadyRefused(String permission) {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(permission+"_refused", false);
	}

	/**
	 * Not the platform overlay check: this decides whether the overlay step runs at all, while
	 * overlayActive reports the actual setting.
	 */
	public boolean canDrawOverlays() {
		return canAccessRestrictedPerm();
	}

	public boolean overlayActive() {
		return Settings.canDrawOverlays(this);
	}
}
