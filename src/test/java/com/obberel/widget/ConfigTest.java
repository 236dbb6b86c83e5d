/*
 * These Robolectric tests drive the Config activity the way the home screen would, against a live
 * HTTP site that WithSite starts for each test. Each test adds a widget, opens Config with the
 * configure intent, fills its fields and taps Done through the HomeScreen helpers. It then checks
 * the activity's result, the preferences file kept for that widget id, the widget views built from
 * its RemoteViews, and the alarms in AlarmManager. The refusal tests share one helper, which
 * expects an alert and no saved state.
 */
package com.obberel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ConfigTest extends WithSite {

	@Test
	public void logoOpensMonitoringSite() {
		Config config = HomeScreen.openConfig(HomeScreen.addWidget());
		// The widget id is not needed here, because only the logo click is tested.
		config.findViewById(R.id.ivLogo).performClick();
		// If the click starts no activity this returns null, so the next line fails with a
		// NullPointerException rather than an assertion error.
		Intent browser = shadowOf(config).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://monitoring-rus.ru", browser.getDataString());
	}

	@Test
	public void doneSavesDrawsAndSchedulesWidget() throws InterruptedException {
		int appWidgetId = HomeScreen.addWidget();
		Config config = HomeScreen.openConfig(appWidgetId);
		// These are update position 3, background 2, header 0 and map updating on; the assertions
		// below show what each of them turns into.
		fill(config, "cs.example.org", "27015", 3, 2, 0, true);
		// This is read before the tap, so the alarm's delay from it can be bounded on both sides.
		long tapped = SystemClock.elapsedRealtime();
		HomeScreen.tapDone(config);

		assertTrue(config.isFinishing());
		// Config must finish with RESULT_OK and the widget id in its result intent, or the home
		// screen drops the new widget.
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(appWidgetId, shadowOf(config).getResultIntent()
				.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		SharedPreferences settings = saved(config, appWidgetId);
		assertEquals("cs.example.org", settings.getString("address", null));
		assertEquals("27015", settings.getString("port", null));
		assertEquals(3, settings.getInt("update", -1));
		assertEquals(2, settings.getInt("background", -1));
		assertEquals(0, settings.getInt("header", -1));
		assertTrue(settings.getBoolean("picupdate", false));

		// These values come from the data file's line for cs.example.org:27015, and header 0 puts
		// the game name in tvGame.
		assertEquals("Counter-Strike 1.6", HomeScreen.text(appWidgetId, R.id.tvGame));
		assertEquals("de_dust2", HomeScreen.text(appWidgetId, R.id.tvMap));
		assertEquals("12/32", HomeScreen.text(appWidgetId, R.id.tvPlayers));
		assertEquals("Online", HomeScreen.text(appWidgetId, R.id.tvStatus));
		assertEquals("No", HomeScreen.text(appWidgetId, R.id.tvPass));
		assertEquals(R.drawable.bg_green, imageResource(appWidgetId, R.id.ivBg));
		// A 40-pixel-wide bitmap shows that the map picture fetched from the site is drawn, not a
		// built-in resource.
		assertEquals(40, mapBitmap(appWidgetId).getWidth());

		List<ScheduledAlarm> alarms = alarms(config);
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarms.get(0).getType());
		long delay = alarms.get(0).getTriggerAtMs() - tapped;
		// The alarm is set somewhere between the tap and this check. If it was set 300 ms after
		// the tap, the delay is 600300 ms, which lies between 10 minutes and the elapsed time plus
		// 10 minutes.
		assertTrue(delay >= 10 * 60 * 1000 && delay <= SystemClock.elapsedRealtime() - tapped + 10 * 60 * 1000);
		// Update position 3 gives a repeating alarm every 10 minutes.
		assertEquals(10 * 60 * 1000, alarms.get(0).getIntervalMs());
	}

	@Test
	public void rotatingWhileFetchingStillClosesWithResult() throws InterruptedException {
		ActivityController<Config> controller = HomeScreen.startConfig(HomeScreen.addWidget());
		fill(controller.get(), "cs.example.org", "27015", 0, 0, 0, false);
		// The button is clicked without awaiting, so the rotation happens while the fetch is still
		// running.
		controller.get().findViewById(R.id.btnReady).performClick();
		Configuration rotated = new Configuration(controller.get().getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// After the change the controller may hold a new Config instance, so every later check
		// calls controller.get() again instead of keeping the old reference.
		controller.configurationChange(rotated);
		HomeScreen.awaitResult(controller.get());

		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
	}

	/**
	 * With update position 3 a success would schedule an alarm, so an empty alarm list also shows
	 * that nothing was saved half way.
	 */
	private void assertRefused(String address, int message) throws InterruptedException {
		int appWidgetId = HomeScreen.addWidget();
		Config config = HomeScreen.openConfig(appWidgetId);
		fill(config, address, "27015", 3, 0, 0, true);
		HomeScreen.tapDone(config);

		// HomeScreen.alert() skips progress dialogs, so this compares the message of the error
		// alert Config showed.
		assertEquals(config.getString(message), shadowOf(HomeScreen.alert()).getMessage());
		assertFalse(config.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
		assertTrue(saved(config, appWidgetId).getAll().isEmpty());
		assertTrue(alarms(config).isEmpty());
	}

	@Test
	public void unknownServerIsRefused() throws InterruptedException {
		// The data file has no line for this address, so the site sends its not-found page.
		assertRefused("nobody.example.org", R.string.server_not_found);
	}

	@Test
	public void unreachableSiteIsRefused() throws InterruptedException {
		// Stopping the server before Done makes the request fail outright, which Config reports as
		// a network error.
		site.stop(0);
		assertRefused("cs.example.org", R.string.network_error);
	}

	@Test
	public void changingWidgetShowsSavedValuesAndReschedules() throws InterruptedException {
		// addConfigured saves update position 3, background 2, header 1 and map updating off, and
		// each field is read back below.
		int appWidgetId = addConfigured("cs.example.org", "27015", 1, false);
		Config config = HomeScreen.openConfig(appWidgetId);
		assertEquals("cs.example.org", ((EditText) config.findViewById(R.id.etAddress)).getText().toString());
		assertEquals("27015", ((EditText) config.findViewById(R.id.etPort)).getText().toString());
		assertEquals(3, ((Spinner) config.findViewById(R.id.spUpdateInterval)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) config.findViewById(R.id.spBgColor)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) config.findViewById(R.id.spHeader)).getSelectedItemPosition());
		assertFalse(((CheckBox) config.findViewById(R.id.cbUpdateImage)).isChecked());

		((Spinner) config.findViewById(R.id.spUpdateInterval)).setSelection(0);
		HomeScreen.tapDone(config);
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(0, saved(config, appWidgetId).getInt("update", -1));
		assertTrue(alarms(config).isEmpty());
	}
}
