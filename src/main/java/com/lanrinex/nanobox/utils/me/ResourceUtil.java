/*
 * Looks up resource IDs by name and type in the context's own package with
 * Resources.getIdentifier. Each lookup returns 0 when no resource matches, so callers get 0 rather
 * than an exception.
 */
package com.lanrinex.nanobox.utils.me;

import android.content.Context;

public class ResourceUtil {
	@SuppressWarnings("unused")
	public static int getAnimId(Context context, String id) {
		return context.getResources().getIdentifier(id, "anim", context.getPackageName());
	}

	@SuppressWarnings("unused")
	public static int getColorId(Context context, String id) {
		return context.getResources().getIdentifier(id, "color", context.getPackageName());
	}

	@SuppressWarnings("unused")
	public static int getDrawableId(Context context, String id) {
		return context.getResources().getIdentifier(id, "drawable", context.getPackageName());
	}

	@SuppressWarnings("unused")
	public static int getId(Context context, String id) {
		return context.getResources().getIdentifier(id, "id", context.getPackageName());
	}

	@SuppressWarnings("unused")
	public static int getLayoutId(Context context, String id) {
		return context.getResources().getIdentifier(id, "layout", context.getPackageName());
	}

	@SuppressWarnings("unused")
	public static String getStringByResName(Context context, String id) {
		// When the name is unknown, getStringId returns 0 and getString throws
		// Resources.NotFoundException.
		return context.getResources().getString(getStringId(context, id));
	}

	@SuppressWarnings("unused")
	public static int getStringId(Context context, String id) {
		return context.getResources().getIdentifier(id, "string", context.getPackageName());
	}

	@SuppressWarnings("unused")
	public static int getStyleId(Context context, String id) {
		return context.getResources().getIdentifier(id, "style", context.getPackageName());
	}

	@SuppressWarnings("unused")
	public static Object getStyleableId(Context context, String id) {
		// Returns the int ID boxed as an Integer inside an Object.
		return context.getResources().getIdentifier(id, "styleable", context.getPackageName());
	}

}
