/*
 * These tests cover how Widget behaves once Config has set it up: the refresh button, the alarm
 * broadcast, a system update, deletion, the chosen header and background, and how the map picture
 * is chosen. Broadcasts are delivered by hand and the main looper is then idled, so each assertion
 * sees the widget after its receiver has run. Between steps the tests rewrite the site's data
 * file, which is read again on every request, to change what the next fetch returns.
 */
package com.obberel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WidgetTest extends WithSite {

	final Application app = RuntimeEnvironment.getApplication();

	/** Robolectric registers manifest receivers by action alone, so the intent is addressed to Widget. */
	void deliverToWidget(Intent intent) {
		// The intent is copied, so a recorded or saved intent is not changed when the class is set
		// on it.
		app.sendBroadcast(new Intent(intent).setClass(app, Widget.class));
		// Idling the main looper runs the receiver and any work it posted before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the widget's refresh button and delivers the broadcast that it sends. */
	void tapRefresh(int appWidgetId) {
		HomeScreen.widgetView(appWidgetId).findViewById(R.id.btnUpdate).performClick();
		// The broadcast the click sent is taken to be the last one recorded.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		deliverToWidget(sent.get(sent.size() - 1));
	}

	/** The system's update broadcast, which reaches Widget through its manifest filter. */
	void systemUpdate(int appWidgetId) {
		// The view is then rebuilt from the update's RemoteViews alone, so the checks after a
		// system update fail if Widget sends partial views.
		shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
		// No class is set here, so the intent only reaches Widget if its manifest filter matches
		// the action.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId }));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes the line the site's only server, as it is served from now on. */
	void serve(String line) throws IOException {
		// The whole file is overwritten. The tab-separated fields are address:port, status, game,
		// map, password, players, max players and the picture name, or "-" for none.
		Files.write(servers, (line + "\n").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void refreshButtonAndAlarmRedrawFromCurrentData() throws Exception {
		// Update position 3 schedules the single alarm that is fired by hand below.
		int appWidgetId = addConfigured("cs.example.org", "27015", 0, true);
		tapRefresh(appWidgetId);
		// The original data file's line is Online with no password, which gives the green bullet
		// and the open lock.
		assertEquals(R.drawable.bullet_green, imageResource(appWidgetId, R.id.ivOnline));
		assertEquals(R.drawable.lock_open, imageResource(appWidgetId, R.id.ivPass));

		serve("cs.example.org:27015\tOffline\tCounter-Strike 1.6\tde_nuke\tYes\t20\t32\t-");
		// The intent saved in the alarm's PendingIntent is delivered as if the alarm had fired,
		// and it picks up the Offline line just served.
		deliverToWidget(shadowOf(alarms(app).get(0).operation).getSavedIntent());
		assertEquals("de_nuke", HomeScreen.text(appWidgetId, R.id.tvMap));
		assertEquals("20/32", HomeScreen.text(appWidgetId, R.id.tvPlayers));
		assertEquals("Offline", HomeScreen.text(appWidgetId, R.id.tvStatus));
		assertEquals(R.drawable.bullet_red, imageResource(appWidgetId, R.id.ivOnline));
		assertEquals(R.drawable.lock, imageResource(appWidgetId, R.id.ivPass));
	}

	@Test
	public void deletionCancelsAlarmAndRemovesSettings() throws Exception {
		int appWidgetId = addConfigured("cs.example.org", "27015", 0, true);
		deliverToWidget(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		assertTrue(alarms(app).isEmpty());
		assertTrue(saved(app, appWidgetId).getAll().isEmpty());
	}

	@Test
	public void chosenHeaderHiddenMapAndBackground() throws Exception {
		// Header 1 shows address:port instead of the game name, and map updating off hides the map
		// view.
		int appWidgetId = addConfigured("cs.example.org", "27015", 1, false);
		assertEquals("cs.example.org:27015", HomeScreen.text(appWidgetId, R.id.tvGame));
		assertEquals(View.GONE, HomeScreen.widgetView(appWidgetId).findViewById(R.id.ivMap).getVisibility());
		// The checks are repeated after a full system update, so the settings must come from the
		// saved preferences and not from the earlier views.
		systemUpdate(appWidgetId);
		assertEquals("cs.example.org:27015", HomeScreen.text(appWidgetId, R.id.tvGame));
		assertEquals(View.GONE, HomeScreen.widgetView(appWidgetId).findViewById(R.id.ivMap).getVisibility());
		assertEquals(R.drawable.bg_green, imageResource(appWidgetId, R.id.ivBg));
	}

	@Test
	public void serverWithoutMapPictureGetsDefaultMap() throws Exception {
		int appWidgetId = addConfigured("cs.example.org", "27015", 0, true);
		serve("cs.example.org:27015\tOnline\tCounter-Strike 1.6\tde_dust2\tNo\t12\t32\t-");
		// With "-" the site points at a relative default picture, and the widget shows its
		// default_map resource as a bitmap.
		tapRefresh(appWidgetId);
		assertEquals(R.drawable.default_map, shadowOf(mapBitmap(appWidgetId)).getCreatedFromResId());

		serve("cs.example.org:27015\tOnline\tCounter-Strike 1.6\tde_dust2\tNo\t12\t32\tde_dust2.png");
		tapRefresh(appWidgetId);
		// Once a picture file is named, the widget downloads and shows that 40-pixel bitmap.
		assertEquals(40, mapBitmap(appWidgetId).getWidth());
		serve("cs.example.org:27015\tOnline\tCounter-Strike 1.6\tde_dust2\tNo\t12\t32\t-");
		// When Config redraws the widget with "-" again, the map is set from the default_map
		// resource, not from a bitmap.
		HomeScreen.tapDone(HomeScreen.openConfig(appWidgetId));
		assertEquals(R.drawable.default_map, imageResource(appWidgetId, R.id.ivMap));
	}

	@Test
	public void unreachableSiteOnRefreshKeepsDataAndButtons() throws Exception {
		int appWidgetId = addConfigured("cs.example.org", "27015", 0, true);
		// The refresh request now fails, and the data drawn before must stay on screen.
		site.stop(0);
		tapRefresh(appWidgetId);
		assertEquals("Counter-Strike 1.6", HomeScreen.text(appWidgetId, R.id.tvGame));
		assertEquals("12/32", HomeScreen.text(appWidgetId, R.id.tvPlayers));
		// The host rebuilds the view from the last RemoteViews alone, e.g. when the screen turns.
		shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(appWidgetId);
		// The click listeners survive the rebuild only if the last RemoteViews sent also set the
		// buttons' pending intents.
		assertTrue(HomeScreen.widgetView(appWidgetId).findViewById(R.id.btnUpdate).hasOnClickListeners());
		assertTrue(HomeScreen.widgetView(appWidgetId).findViewById(R.id.btnSettings).hasOnClickListeners());
	}
}
