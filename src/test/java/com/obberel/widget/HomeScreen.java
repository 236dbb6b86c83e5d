package com.obberel.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start of the app here, where Robolectric stands in for Android's home screen: puts a widget
 * on the screen, opens Config for it with the address and port of -Daddress and -Dport, taps Done
 * and prints what the widget shows, or the alert when Config refused. -Dsite is the monitoring
 * site's root, e.g. the stand-in's http://localhost:8080. Surefire's default includes leave this
 * class out; it runs with -Dtest=HomeScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	static int addWidget() {
		// Each call adds another widget with its own id.
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.createWidget(Widget.class, R.layout.widget);
	}

	static Config openConfig(int appWidgetId) {
		return startConfig(appWidgetId).get();
	}

	static ActivityController<Config> startConfig(int appWidgetId) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// setup() takes Config through create, start and resume, so its views can be found and
		// clicked.
		return Robolectric.buildActivity(Config.class, intent).setup();
	}

	/** Taps Done and runs the main thread until Config has finished or shows its alert. */
	static void tapDone(Config config) throws InterruptedException {
		config.findViewById(R.id.btnReady).performClick();
		awaitResult(config);
	}

	static void awaitResult(Config config) throws InterruptedException {
		// This runs at most 200 rounds of 50 ms, about 10 s. The sleep lets the fetch run off the
		// main thread, and idle() then runs what it posted back. On timeout it just returns, and
		// the caller's asserts fail.
		for (int i = 0; i < 200 && !config.isFinishing() && alert() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static AlertDialog alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is an AlertDialog too, so counting it would end the wait while the fetch
		// still runs.
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	static View widgetView(int appWidgetId) {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.getViewFor(appWidgetId);
	}

	static String text(int appWidgetId, int viewId) {
		return ((TextView) widgetView(appWidgetId).findViewById(viewId)).getText().toString();
	}

	@Test
	public void run() throws InterruptedException {
		// Without -Dsite, this URL starts with "null".
		MonitoringAPI.SERVER_URL = System.getProperty("site") + "/server_info/<address>:<port>/";
		int appWidgetId = addWidget();
		Config config = openConfig(appWidgetId);
		((EditText) config.findViewById(R.id.etAddress)).setText(System.getProperty("address"));
		((EditText) config.findViewById(R.id.etPort)).setText(System.getProperty("port"));
		tapDone(config);
		if (alert() != null) {
			System.out.println("Alert: " + shadowOf(alert()).getMessage());
		} else {
			System.out.println("Widget " + appWidgetId + ": " + text(appWidgetId, R.id.tvGame)
					+ " | map " + text(appWidgetId, R.id.tvMap) + " | players "
					+ text(appWidgetId, R.id.tvPlayers) + " | " + text(appWidgetId, R.id.tvStatus)
					+ " | password " + text(appWidgetId, R.id.tvPass));
		}
	}
}
