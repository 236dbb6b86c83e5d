/*
 * Before each test, a copy of the site's data file is served on a free port and MonitoringAPI is
 * pointed at it. After the test the server is stopped and the copy deleted. The static helpers
 * read state that Config and Widget leave behind: the widget's preferences, scheduled alarms and
 * the widget's images. They also fill in and submit Config the way the tests need.
 */
package com.obberel.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import site.MonitoringSite;

/** Starts the stand-in monitoring site on a free port, on a copy of its data file, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithSite {

	/**
	 * This is the per-test copy that tests may overwrite, so the repository's file stays
	 * unchanged.
	 */
	Path servers;
	HttpServer site;

	@Before
	public void startSite() throws IOException {
		// REPLACE_EXISTING is needed because createTempFile has already created the target file.
		servers = Files.createTempFile("servers", ".txt");
		Files.copy(MonitoringSite.DIR.resolve("servers.txt"), servers, StandardCopyOption.REPLACE_EXISTING);
		// Port 0 lets the system pick a free port, which is read back on the next line.
		site = MonitoringSite.start(0, servers);
		// SERVER_URL is static, so every test sets it again to its own server's port.
		MonitoringAPI.SERVER_URL = "http://localhost:" + site.getAddress().getPort()
				+ "/server_info/<address>:<port>/";
	}

	@After
	public void stopSite() throws IOException {
		site.stop(0);
		Files.delete(servers);
	}

	static SharedPreferences saved(Context context, int appWidgetId) {
		// Each widget gets its own file; for example, widget id 5 uses "monitoring_widget5".
		return context.getSharedPreferences("monitoring_widget" + appWidgetId, Context.MODE_PRIVATE);
	}

	static List<ScheduledAlarm> alarms(Context context) {
		// These are the alarms Robolectric's AlarmManager holds at the time of the call.
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	static Bitmap mapBitmap(int appWidgetId) {
		ImageView map = HomeScreen.widgetView(appWidgetId).findViewById(R.id.ivMap);
		// The cast fails when the map view holds a drawable other than a BitmapDrawable.
		return ((BitmapDrawable) map.getDrawable()).getBitmap();
	}

	static int imageResource(int appWidgetId, int viewId) {
		ImageView image = HomeScreen.widgetView(appWidgetId).findViewById(viewId);
		// This returns the resource id the drawable was loaded from, which lets a test tell
		// built-in images apart.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** Fills in Config's fields as a user would, for Done to be tapped next. */
	static void fill(Config config, String address, String port, int update, int background,
			int header, boolean updateImage) {
		((EditText) config.findViewById(R.id.etAddress)).setText(address);
		((EditText) config.findViewById(R.id.etPort)).setText(port);
		((Spinner) config.findViewById(R.id.spUpdateInterval)).setSelection(update);
		((Spinner) config.findViewById(R.id.spBgColor)).setSelection(background);
		((Spinner) config.findViewById(R.id.spHeader)).setSelection(header);
		((CheckBox) config.findViewById(R.id.cbUpdateImage)).setChecked(updateImage);
	}

	/** Adds a widget and configures it through Config; returns its id. */
	static int addConfigured(String address, String port, int header, boolean updateImage)
			throws InterruptedException {
		int appWidgetId = HomeScreen.addWidget();
		Config config = HomeScreen.openConfig(appWidgetId);
		// Every configured widget uses update position 3 and background 2, so it has one 10-minute
		// alarm and the green background.
		fill(config, address, port, 3, 2, header, updateImage);
		HomeScreen.tapDone(config);
		return appWidgetId;
	}
}
