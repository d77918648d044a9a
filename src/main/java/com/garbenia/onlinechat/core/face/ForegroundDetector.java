/*
 * Combines the visibility flags of the main screen and three secondary screens into four answers:
 * whether a secondary screen is up, whether any screen is visible, whether only the main screen is
 * visible, and the opposite of that last case.
 */
package com.garbenia.onlinechat.core.face;

import com.garbenia.onlinechat.ImageViewer;
import com.garbenia.onlinechat.Main;
import com.garbenia.onlinechat.Settings;
import com.garbenia.onlinechat.VisitPages;

public class ForegroundDetector
{
	public static boolean isLaunchOtherActivity()
	{
		return Settings.isActivityVisible() || VisitPages.isActivityVisible() || ImageViewer.isActivityVisible();
	}

	public static boolean isShowToast()
	{
		return Main.isActivityVisible() || Settings.isActivityVisible() || VisitPages.isActivityVisible() || ImageViewer.isActivityVisible();
	}

	public static boolean isForeground()
	{
		return Main.isActivityVisible() && !Settings.isActivityVisible() && !VisitPages.isActivityVisible() && !ImageViewer.isActivityVisible();
	}

	public static boolean isBackground()
	{
		// Logical negation of isForeground, so for the same flags exactly one of the two is true.
		return !Main.isActivityVisible() || Settings.isActivityVisible() || VisitPages.isActivityVisible() || ImageViewer.isActivityVisible();
	}
}
