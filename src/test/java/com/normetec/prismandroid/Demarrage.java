package com.normetec.prismandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start example, not a test (the test command leaves it out): Robolectric stands in for
 * the device. It starts the manifest's launcher activity, follows the screen it opens and prints
 * what the user is shown first.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

	private Activity demarrer(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> ecran = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(ecran, intent).setup().get();
	}

	@Test
	public void demarrer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity lanceur = demarrer(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Activity ecran = demarrer(shadowOf(lanceur).getNextStartedActivity());
		System.out.println("Écran : " + ecran.getClass().getSimpleName());
		AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
		if (dialogue != null && dialogue.isShowing()) {
			System.out.println("Dialogue : " + shadowOf(dialogue).getTitle() + " : " + shadowOf(dialogue).getMessage());
		} else {
			System.out.println("Autorisation demandée : " + String.join(", ", shadowOf(ecran).getLastRequestedPermission().requestedPermissions));
		}
	}
}
