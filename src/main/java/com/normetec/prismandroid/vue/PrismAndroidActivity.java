/*
 * Launcher activity that keeps a static reference to its live instance, opens the permissions
 * screen on creation whenever PermissionsActivity.check fails, and lets other code bring it
 * forward or close its whole task through that reference.
 */
package com.normetec.prismandroid.vue;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Écran de lancement. Il ouvre l'écran des autorisations tant qu'il en manque une.
 */
public class PrismAndroidActivity extends AppCompatActivity {

	private static PrismAndroidActivity instance = null;

	public static PrismAndroidActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		if (!PermissionsActivity.check(this)) {
			startActivity(new Intent(this, PermissionsActivity.class));
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the reference only if no newer instance has already replaced it.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	public void bringToFront() {
		startActivity(new Intent(this, PrismAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	public void quitter() {
		finishAffinity();
	}
}
