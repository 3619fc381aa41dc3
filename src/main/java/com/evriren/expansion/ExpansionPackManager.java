package com.evriren.expansion;

import com.evriren.AMTActivity;

import java.io.File;

/**
 * Finds the expansion file the activity names in its OBB folder. Without one, the game reads its
 * data from the APK.
 */
public class ExpansionPackManager
{
	private static final String TAG = "amt_Expansion";

	private static String msExpansionFilePath = null;

	public ExpansionPackManager(AMTActivity activity)
	{
		msExpansionFilePath = null;
		AMTActivity.ExpansionFile file = activity.getExpansionFile();
		if (file != null)
		{
			// e.g. main.3.com.evriren.obb
			String name = (file.isMain ? "main." : "patch.") + file.fileVersion + "." + activity.getPackageName() + ".obb";
			File obb = new File(activity.getObbDir(), name);
			if (obb.isFile() && obb.length() == file.fileSize)
				msExpansionFilePath = obb.getAbsolutePath();
			else
				AMTActivity.log(TAG, "Expansion file " + obb + " of " + file.fileSize + " bytes not found");
		}
		activity.onPreparingFinish();
	}

	/**
	 * The path of the expansion file found, or null.
	 */
	public static String getExpansionFilePath()
	{
		return msExpansionFilePath;
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
		msExpansionFilePath = null;
	}
}
