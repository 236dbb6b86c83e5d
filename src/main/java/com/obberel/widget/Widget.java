/*
 * App widget provider that renders each widget from its saved preferences and live server data,
 * and cleans up when widgets are removed. onUpdate calls updateViews for each id, which rebuilds
 * the RemoteViews, wires the settings and refresh buttons, and fills them via MonitoringAPI. The
 * refresh button and the alarm scheduled in Config both broadcast the standard update action,
 * which leads back to onUpdate. onDeleted cancels the matching alarm and clears the widget's
 * preference keys.
 */
package com.obberel.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;

public class Widget extends AppWidgetProvider {

	public static String URI_SCHEME = "monitoring_widget";
	/**
	 * Minutes per stored update index; the 0 at index 0 means no scheduled refresh.
	 */
	public static int updatePeriodsMinutes[] = { 0, 2, 5, 10, 30, 60 };
	/**
	 * Indexed by the stored background position from Config's spinner.
	 */
	public static int bgResources[] = { R.drawable.bg_black,
			R.drawable.bg_white, R.drawable.bg_green, R.drawable.bg_orange,
			R.drawable.bg_red, R.drawable.bg_yellow };
	public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	/*
	 * Удаление виджета
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Rebuilds the same action and data URI that Config used, because AlarmManager.cancel
		// matches PendingIntents by those fields, not by extras.
		for (int appWidgetId : appWidgetIds) {
			Intent intent = new Intent();
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					new int[] { appWidgetId });
			intent.setData(Uri.withAppendedPath(Uri.parse(Widget.URI_SCHEME
					+ "://widget/id/"), String.valueOf(appWidgetId)));
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			SharedPreferences settings = context.getSharedPreferences(Widget.URI_SCHEME + appWidgetId, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Removes the keys, but the per-widget preferences file itself remains.
			editor.remove("address");
			editor.remove("port");
			editor.remove("update");
			editor.remove("background");
			editor.remove("header");
			editor.remove("picupdate");
			editor.commit();
		}
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Builds the full view set for one widget. When address or port is empty, only the button
	 * handlers are set; a fetch failure is printed, and the partly filled views are still
	 * returned.
	 */
	public static RemoteViews updateViews(Context context, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		/*
		 * Добавляем событие нажатие на кнопку настроек
		 */
		Intent configIntent = new Intent(context, Config.class);
		configIntent.setAction(Widget.ACTION_WIDGET_CONFIGURE);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		configIntent.setData(Uri.withAppendedPath(Uri
				.parse(Widget.URI_SCHEME + "://widget/id/"),
				String.valueOf(appWidgetId)));
		PendingIntent configPendingIntent = PendingIntent.getActivity(context,
				0, configIntent, 0);
		views.setOnClickPendingIntent(R.id.btnSettings, configPendingIntent);
		/*
		 * Добавляем событие нажатие на кнопку обновления
		 */
		Intent updaterIntent = new Intent();
		updaterIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updaterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				new int[] { appWidgetId });
		updaterIntent.setData(Uri.withAppendedPath(Uri.parse(Widget.URI_SCHEME
				+ "://widget/id/"), String.valueOf(appWidgetId)));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				updaterIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btnUpdate, pendingIntent);
		/*
		 * Отображаем текущие данные
		 */
		SharedPreferences settings = context.getSharedPreferences(
				Widget.URI_SCHEME + appWidgetId, Context.MODE_PRIVATE);
		String address = settings.getString("address", "");
		String port = settings.getString("port", "");
		boolean picupdate = settings.getBoolean("picupdate", true);
		int background = settings.getInt("background", 0);
		int headerType = settings.getInt("header", 0);
		try {
			if (!address.equals("") && !port.equals("")) {
				ServerInfo serverInfo = new MonitoringAPI().getInfo(context, address,
						port);
				if (picupdate == true) {
					views.setViewVisibility(R.id.ivMap, View.VISIBLE);
					if (!serverInfo.mapUrl.equalsIgnoreCase(MonitoringAPI.DEFAULT_MAP)) {
						Bitmap mapImage = new MonitoringAPI().imageDownloader(serverInfo.mapUrl);
						if (mapImage != null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							mapImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
							views.setBitmap(R.id.ivMap, "setImageBitmap", mapImage);
						}
					} else {
						// The default map drawable is decoded and set as a bitmap, without a
						// network request.
						views.setBitmap(R.id.ivMap, "setImageBitmap", BitmapFactory.decodeResource(context.getResources(), R.drawable.default_map));
					}
				} else {
					views.setViewVisibility(R.id.ivMap, View.GONE);
				}
				views.setTextViewText(R.id.tvStatus, serverInfo.status);
				if (headerType == 0) {
					views.setTextViewText(R.id.tvGame, serverInfo.game);
				} else {
					views.setTextViewText(R.id.tvGame, address + ":" + port);
				}
				views.setTextViewText(R.id.tvMap, serverInfo.map);
				views.setTextViewText(R.id.tvPass, serverInfo.pass);
				views.setTextViewText(R.id.tvPlayers, serverInfo.ingamePlayers + "/" + serverInfo.totalPlayers);
				// The lock icon and the online bullet are chosen by comparing the page text with
				// localized string resources, ignoring case.
				if (serverInfo.pass.equalsIgnoreCase(context
						.getString(R.string.no_pass))) {
					views.setImageViewResource(R.id.ivPass, R.drawable.lock_open);
				} else {
					views.setImageViewResource(R.id.ivPass, R.drawable.lock);
				}
				if (serverInfo.status.equalsIgnoreCase(context
						.getString(R.string.is_online))) {
					views.setImageViewResource(R.id.ivOnline,
							R.drawable.bullet_green);
				} else {
					views.setImageViewResource(R.id.ivOnline,
							R.drawable.bullet_red);
				}
				views.setImageViewResource(R.id.ivBg, Widget.bgResources[background]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return views;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// A deletion carrying a single id is passed on to onDeleted; an id equal to
		// INVALID_APPWIDGET_ID is skipped.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {
		}
		// The base class then dispatches the standard widget actions, including update broadcasts
		// from the refresh button and the alarm, to onUpdate.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager mgr,
			int[] appWidgetIds) {
		// Each id's fetch runs synchronously here, one after another, and its result is pushed
		// before the next id starts.
		for (int appWidgetId : appWidgetIds) {
			RemoteViews updateViews = updateViews(context, appWidgetId);
			mgr.updateAppWidget(appWidgetId, updateViews);
		}
		super.onUpdate(context, mgr, appWidgetIds);
	}
}
