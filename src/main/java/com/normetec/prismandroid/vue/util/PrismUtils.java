/*
 * Shows the dialog built by the given builder and returns it.
 */
package com.normetec.prismandroid.vue.util;

import android.app.AlertDialog;

public class PrismUtils {

	public static AlertDialog afficherDialog(AlertDialog.Builder builder) {
		return builder.show();
	}
}
