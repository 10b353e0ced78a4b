/*
 * Checks the update prompt. MainActivity on start, and the version item of AboutUsActivity on a
 * tap, ask the server for the newest version. A newer version "1.2" appears in an AlertDialog
 * whose positive button starts an ACTION_VIEW Intent for the download address. A current version
 * shows no dialog at all.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check shows the server's newer version. */
public class UpdateCheckTest extends AppTest {

	/**
	 * Returns "" while no dialog is showing, so waitFor can poll before the dialog appears.
	 */
	private static String dialogTexts() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? AppDriver.texts(dialog.getWindow().getDecorView()) : "";
	}

	@Test
	public void theMainScreenShowsTheServersNewerVersionAndItsDownload() {
		AppDriver.start(MainActivity.class);
		assertTrue(AppDriver.waitFor(() -> dialogTexts().contains("版本号：1.2"), 5000));
		assertTrue(dialogTexts().contains("新增答题冒险模式"));

		// Discards the activity starts so far, so the next nextStarted returns the one the
		// positive button starts.
		AppDriver.nextStarted();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
		Intent download = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().startsWith("https://www.vendor.example:35158/"));
	}

	@Test
	public void aboutUsVersionItemChecksForUpdates() {
		AboutUsActivity about = AppDriver.start(AboutUsActivity.class);
		assertTrue(AppDriver.texts(about).contains("V1.0\n检查更新"));
		about.findViewById(R.id.version).performClick();
		assertTrue(AppDriver.waitFor(() -> dialogTexts().contains("版本号：1.2"), 5000));
	}

	@Test
	public void theNewestVersionShowsNothing() {
		AboutUsActivity about = AppDriver.start(AboutUsActivity.class);
		// "1.2" is passed as the installed version, which equals the server's newest, so no dialog
		// may appear even after 1500 ms.
		VinewApplication.checkAppUpdate(about, "1.2");
		AppDriver.settle(1500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
