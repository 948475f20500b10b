package com.normetec.prismandroid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

public class PrismApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Relance l'application depuis son écran de lancement, dans une nouvelle tâche qui remplace
	 * l'actuelle.
	 */
	public static void relancer() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
