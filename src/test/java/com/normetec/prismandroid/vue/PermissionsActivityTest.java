/*
 * Robolectric tests of the permissions sequence that the launcher opens: required runtime
 * permissions one at a time, then background location behind a dialog, then the all-files, battery
 * and overlay settings screens. Each test sets device state with the grant helpers, calls lancer
 * to get the launcher and the screen it started, then answers prompts, dialogs or settings screens
 * and checks what follows. A refusal is read back from default shared preferences under the
 * permission or action plus "_refused". Quitting means the app's user data was cleared and both
 * activities are finishing, while finishing the sequence relaunches the app.
 */
package com.normetec.prismandroid.vue;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.neogls.prismandroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

	private static final String PAQUET = "com.normetec.prismandroid.cd33";
	/**
	 * Used only as a refusal-preference key, since all-files access itself is granted through an
	 * app op.
	 */
	private static final String STOCKAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";
	/** The required list on SDK 35, in the order it is asked. */
	private static final String[] OBLIGATOIRES = {REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, READ_PHONE_NUMBERS, CAMERA,
			ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, BLUETOOTH_CONNECT, BLUETOOTH_SCAN};

	private Application app;
	/**
	 * Set by lancer; nonSansEcranPrincipalFerme sets act alone and leaves main unused.
	 */
	private PrismAndroidActivity main;
	private PermissionsActivity act;

	@Before
	public void init() throws Exception {
		// The activity's static flags outlive a test in Robolectric's class loader.
		for (String nom : new String[]{"alreadyCheck", "waitForCheck"}) {
			Field f = PermissionsActivity.class.getDeclaredField(nom);
			f.setAccessible(true);
			// A null target works because both fields are static; a renamed field makes
			// getDeclaredField throw and fails every test here.
			f.setBoolean(null, false);
		}
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.addExternalDir("sdcard");
		// Every test starts with all-files access denied, so the sequence stops at that step
		// unless the test grants it.
		tousLesFichiers(AppOpsManager.MODE_ERRORED);
	}

	/** All-files access is the app op that its settings screen sets. */
	private void tousLesFichiers(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage", app.getApplicationInfo().uid, PAQUET, mode);
	}

	/** Grants the steps in sequence order: 1 the required list, 2 background location, 3 all files, 4 battery. */
	private void accorderJusqua(int etape) {
		// Cumulative: accorderJusqua(2) grants the list and background location but leaves all
		// files denied and battery optimizations active.
		if (etape >= 1) shadowOf(app).grantPermissions(OBLIGATOIRES);
		if (etape >= 2) shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
		if (etape >= 3) tousLesFichiers(AppOpsManager.MODE_ALLOWED);
		if (etape >= 4) shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(PAQUET, true);
	}

	/** Starts the launcher and the screen it opens. */
	private void lancer() {
		main = Robolectric.buildActivity(PrismAndroidActivity.class).setup().get();
		// The permissions screen is built from the exact intent the launcher started, so its start
		// path matches a real launch.
		act = Robolectric.buildActivity(PermissionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** CAMERA, the first permission missing, needs a rationale. */
	private void lancerAvecRationaleCamera() {
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		// With the first two required permissions held, CAMERA becomes the first missing one and
		// its rationale dialog shows before any request.
		shadowOf(app).grantPermissions(REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, READ_PHONE_NUMBERS);
		lancer();
	}

	private ShadowActivity.PermissionsRequest demande() {
		// Null when nothing has been requested, which ecransDeReglagesPuisRelance relies on.
		return shadowOf(act).getLastRequestedPermission();
	}

	/** The system prompt's answer, delivered as the system does, to the activity's own result callback. */
	private void repondre(boolean accorde) {
		ShadowActivity.PermissionsRequest r = demande();
		// Granted before dispatch, so a re-check inside the callback sees the permission as held.
		if (accorde) shadowOf(app).grantPermissions(r.requestedPermissions);
		// One result entry suffices because each request carries a single permission, as
		// lanceurDemandeLesPermissionsUneAUneDansLOrdre checks.
		Intent reponse = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{accorde ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		// The "@android:requestPermissions:" id routes the result to the activity's permission
		// callback; -1 is RESULT_OK.
		shadowOf(act).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, -1, reponse);
	}

	private AlertDialog dialogue() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void cliquer(int bouton) {
		dialogue().getButton(bouton).performClick();
		// Runs what the click posted to the main looper before the test asserts.
		shadowMainLooper().idle();
	}

	private String texte(String nom) {
		// Resource names are the permission plus a suffix, e.g. CAMERA + ".title"; a missing name
		// gives id 0 and getString then throws.
		return app.getString(app.getResources().getIdentifier(nom, "string", PAQUET));
	}

	/** The newest screen opened for a result since the last call, or null. */
	private Intent ecranOuvert() {
		Intent ecran = null;
		// Drains the queue, keeping the first entry returned, so a later call sees only screens
		// opened after this one.
		for (ShadowActivity.IntentForResult i; (i = shadowOf(act).getNextStartedActivityForResult()) != null; ) {
			if (ecran == null) ecran = i.intent;
		}
		return ecran;
	}

	/** Checks the settings screen that is open, and returns from it. */
	private void retourEcran(String action) {
		Intent ecran = ecranOuvert();
		assertEquals(action, ecran.getAction());
		// Each settings screen must target this package through a package: URI.
		assertEquals("package:" + PAQUET, ecran.getDataString());
		// Returns RESULT_CANCELED either way: the tests expect progress only when state was
		// changed beforehand, so the activity is expected to re-check real state, not the result
		// code.
		shadowOf(act).receiveResult(ecran, 0, null);
	}

	private boolean refusee(String cle) {
		// False when the key was never written.
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(cle + "_refused", false);
	}

	private void assertQuitte() {
		assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
		assertTrue(act.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void lanceurDemandeLesPermissionsUneAUneDansLOrdre() {
		lancer();
		// Each grant asks the next one; optional permissions never come between them.
		for (String p : OBLIGATOIRES) {
			assertArrayEquals(new String[]{p}, demande().requestedPermissions);
			repondre(true);
		}
		// After the last required grant, background location comes as a dialog rather than a
		// direct request.
		assertEquals(texte(ACCESS_BACKGROUND_LOCATION + ".title"), shadowOf(dialogue()).getTitle().toString());
	}

	@Test
	public void premierRefusEnregistreSecondEfface() {
		lancer();
		ShadowActivity.PermissionsRequest premiere = demande();
		repondre(false);
		// A first refusal is recorded, then the same permission is asked again in a new request,
		// and only the second refusal quits.
		assertTrue(refusee(REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
		assertNotSame(premiere, demande());
		assertArrayEquals(premiere.requestedPermissions, demande().requestedPermissions);
		assertFalse(act.isFinishing());
		repondre(false);
		assertQuitte();
	}

	@Test
	public void rationaleOuiDemande() {
		lancerAvecRationaleCamera();
		assertEquals(texte(CAMERA + ".title"), shadowOf(dialogue()).getTitle().toString());
		assertEquals(texte(CAMERA + ".content"), shadowOf(dialogue()).getMessage().toString());
		cliquer(BUTTON_POSITIVE);
		assertArrayEquals(new String[]{CAMERA}, demande().requestedPermissions);
	}

	@Test
	public void rationaleNonEnregistrePuisQuitte() {
		lancerAvecRationaleCamera();
		AlertDialog premier = dialogue();
		cliquer(BUTTON_NEGATIVE);
		// The first "no" records the refusal and shows a fresh dialog; the second "no" quits.
		assertTrue(refusee(CAMERA));
		assertNotSame(premier, dialogue());
		assertTrue(dialogue().isShowing());
		assertFalse(act.isFinishing());
		cliquer(BUTTON_NEGATIVE);
		assertQuitte();
	}

	@Test
	public void arrierePlanAccordeContinue() {
		accorderJusqua(1);
		lancer();
		assertEquals(texte(ACCESS_BACKGROUND_LOCATION + ".content"), shadowOf(dialogue()).getMessage().toString());
		cliquer(BUTTON_POSITIVE);
		assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, demande().requestedPermissions);
		repondre(true);
		// Granting background location moves on to the all-files settings screen.
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ecranOuvert().getAction());
	}

	@Test
	public void arrierePlanRefuseEfface() {
		accorderJusqua(1);
		lancer();
		cliquer(BUTTON_POSITIVE);
		repondre(false);
		assertTrue(refusee(ACCESS_BACKGROUND_LOCATION));
		assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
	}

	@Test
	public void arrierePlanNonQuitte() {
		accorderJusqua(1);
		lancer();
		// Declining the background location dialog quits before any request is made.
		cliquer(BUTTON_NEGATIVE);
		assertQuitte();
	}

	@Test
	public void ecransDeReglagesPuisRelance() {
		accorderJusqua(2);
		lancer();
		// Granted before returning so the return advances to the battery screen.
		tousLesFichiers(AppOpsManager.MODE_ALLOWED);
		retourEcran(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		// Steps 1 to 3 are granted again, which changes nothing, and battery optimizations are
		// turned off.
		accorderJusqua(4);
		retourEcran(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		// Overlays are the fourth settings screen, checked through canDrawOverlays and outside the
		// accorderJusqua steps.
		ShadowSettings.setCanDrawOverlays(true);
		retourEcran(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
		// Newest first: the relaunch, then the main screen brought to the front.
		Intent relance = shadowOf(app).getNextStartedActivity(), devant = shadowOf(app).getNextStartedActivity();
		assertEquals(PrismAndroidActivity.class.getName(), devant.getComponent().getClassName());
		assertTrue((devant.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertEquals(PrismAndroidActivity.class.getName(), relance.getComponent().getClassName());
		assertTrue(relance.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				relance.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		// check holds once steps 1 to 3 are granted, as checkEtAccesRestreint shows, so the
		// battery and overlay screens lie outside it.
		assertTrue(PermissionsActivity.check(app));
		// The settings screens are not runtime permissions: none is requested beside them.
		assertNull(demande());
	}

	/**
	 * Grants every step before the targeted screen, e.g. etape 3 leaves battery optimizations
	 * active so that screen opens, then returns without granting and expects the refusal recorded
	 * and the app quit.
	 */
	private void ecranRefuseQuitte(int etape, String action, String cle) {
		accorderJusqua(etape);
		lancer();
		retourEcran(action);
		assertTrue(refusee(cle));
		assertQuitte();
	}

	@Test
	public void stockageRefuseQuitte() {
		ecranRefuseQuitte(2, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, STOCKAGE);
	}

	@Test
	public void batterieRefuseeQuitte() {
		// Battery and overlay refusals are keyed by their settings action, all files by its
		// permission name.
		ecranRefuseQuitte(3, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
	}

	@Test
	public void superpositionRefuseeQuitte() {
		ecranRefuseQuitte(4, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
	}

	@Test
	public void ecranOuvertPasDeSecond() {
		accorderJusqua(2);
		lancer();
		// The first call consumes the all-files screen opened at start, so the second can only see
		// a screen the click opened.
		assertNotNull(ecranOuvert());
		act.findViewById(R.id.disclosure_button_yes).performClick();
		assertNull(ecranOuvert());
	}

	@Test
	public void checkEtAccesRestreint() {
		assertFalse(PermissionsActivity.check(app));
		accorderJusqua(2);
		// Background location granted is still not enough; all-files access must be allowed too.
		assertFalse(PermissionsActivity.check(app));
		accorderJusqua(3);
		assertTrue(PermissionsActivity.check(app));
		assertTrue(PermissionsActivity.canAccessRestrictedPerm(app));
		// With the restricted-settings app op errored, canAccessRestrictedPerm turns false while
		// the permissions stay granted.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:access_restricted_settings",
				app.getApplicationInfo().uid, PAQUET, AppOpsManager.MODE_ERRORED);
		assertFalse(PermissionsActivity.canAccessRestrictedPerm(app));
	}

	@Test
	public void panneauOuiRelanceNonQuitte() {
		lancerAvecRationaleCamera();
		AlertDialog avant = dialogue();
		// "Yes" on the disclosure panel runs the sequence again, closing the old dialog.
		act.findViewById(R.id.disclosure_button_yes).performClick();
		// The sequence runs again: a new rationale dialog replaces the one shown.
		assertNotSame(avant, dialogue());
		assertFalse(avant.isShowing());
		assertTrue(dialogue().isShowing());
		act.findViewById(R.id.disclosure_button_no).performClick();
		assertTrue(act.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void nonSansEcranPrincipalFerme() {
		// The launcher is created then destroyed, so the static instance is cleared before the
		// permissions screen exists.
		Robolectric.buildActivity(PrismAndroidActivity.class).setup().destroy();
		act = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
		// "No" must still finish the permissions screen with no launcher to close.
		act.findViewById(R.id.disclosure_button_no).performClick();
		assertTrue(act.isFinishing());
	}
}
