/*
 * Configuration screen for one home-screen widget. onCreate fills the form from that widget's
 * saved preferences, and the Ready button starts the updater runnable on a worker thread behind a
 * progress dialog. The runnable reads the form and fetches server data through MonitoringAPI. It
 * then saves the settings, builds and pushes the widget's RemoteViews, wires its refresh and
 * settings buttons, and reschedules the repeating refresh alarm. Finally it posts a Message to
 * handler, which closes the dialog and either finishes the activity or shows the error text
 * carried under the ERROR key.
 */
package com.obberel.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;

public class Config extends Activity {

	private Context context;

	private ProgressDialog progressDialog;
	/**
	 * Starts as an unstarted thread, so its state is NEW and the first Ready click passes the
	 * check in onClick; each accepted click replaces it with a fresh Thread.
	 */
	private Thread updaterThread = new Thread();

	/**
	 * Runs off the UI thread and ends by posting one message to handler, with an empty bundle on
	 * success or an ERROR string when something threw.
	 */
	Runnable updater = new Runnable() {

		@Override
		public void run() {
			Bundle data = new Bundle();
			try {
				String address = ((EditText) findViewById(R.id.etAddress))
						.getText().toString();
				String port = ((EditText) findViewById(R.id.etPort)).getText()
						.toString();
				int update = ((Spinner) findViewById(R.id.spUpdateInterval))
						.getSelectedItemPosition();
				int background = ((Spinner) findViewById(R.id.spBgColor))
						.getSelectedItemPosition();
				boolean picupdate = ((CheckBox) findViewById(R.id.cbUpdateImage))
						.isChecked();
				int headerType = ((Spinner) findViewById(R.id.spHeader))
						.getSelectedItemPosition();
				// The network call happens before the widget id is checked, so a failed fetch
				// aborts before any settings are saved.
				ServerInfo serverInfo = new MonitoringAPI().getInfo(context, address, port);

				/* Получаем id текущего виджета */
				Intent intent = getIntent();
				int appWidgetId = 0;
				if (intent.getExtras() != null) {
					appWidgetId = intent.getExtras().getInt(
							AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID);
					if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						// Each widget keeps its own preferences file named by scheme plus id, e.g.
						// id 7 gives monitoring_widget7; Widget.updateViews and Widget.onDeleted
						// use the same name.
						SharedPreferences settings = getSharedPreferences(Widget.URI_SCHEME + appWidgetId, MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("address", address);
						editor.putString("port", port);
						editor.putInt("update", update);
						editor.putInt("background", background);
						editor.putInt("header", headerType);
						editor.putBoolean("picupdate", picupdate);
						editor.commit();
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(getApplicationContext());
						RemoteViews views = new RemoteViews(
								getApplicationContext().getPackageName(),
								R.layout.widget);
												
						if (picupdate ==true) {
							views.setViewVisibility(R.id.ivMap, View.VISIBLE);
							// The default map URL is not downloaded; the bundled drawable is shown
							// instead. A failed download returns null, so ivMap gets no new
							// bitmap.
							if (!serverInfo.mapUrl.equalsIgnoreCase(MonitoringAPI.DEFAULT_MAP)) {
								Bitmap mapImage = new MonitoringAPI().imageDownloader(serverInfo.mapUrl);
								if (mapImage != null) {
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									mapImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
									views.setBitmap(R.id.ivMap, "setImageBitmap", mapImage);
								}
							} else {
								views.setImageViewResource(R.id.ivMap, R.drawable.default_map);
							}
						} else {
							views.setViewVisibility(R.id.ivMap, View.GONE);
						}
						// The spinner position indexes bgResources directly, so the background
						// spinner's entries must stay in the same order as that array.
						views.setImageViewResource(R.id.ivBg,
								Widget.bgResources[background]);
						views.setTextViewText(R.id.tvStatus, serverInfo.status);
						if (headerType == 0) {
							views.setTextViewText(R.id.tvGame, serverInfo.game);
						} else {
							views.setTextViewText(R.id.tvGame, address+":"+port);
						}
						views.setTextViewText(R.id.tvMap, serverInfo.map);
						views.setTextViewText(R.id.tvPass, serverInfo.pass);
						views.setTextViewText(R.id.tvPlayers, serverInfo.ingamePlayers + "/" + serverInfo.totalPlayers);
						Intent resultValue = new Intent();
						resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
						// Returning RESULT_OK with the id tells the widget host to keep the
						// widget; onCreate set RESULT_CANCELED first.
						setResult(RESULT_OK, resultValue);
						Intent updaterIntent = new Intent();
						updaterIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						updaterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
						updaterIntent.setData(Uri.withAppendedPath(Uri.parse(Widget.URI_SCHEME
								+ "://widget/id/"), String.valueOf(appWidgetId)));
						PendingIntent pendingIntent = PendingIntent.getBroadcast(
								getApplicationContext(), 0, updaterIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.btnUpdate,
								pendingIntent);
						Intent configIntent = new Intent(context,
								Config.class);
						configIntent
								.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
						configIntent.putExtra(
								AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
						configIntent.setData(Uri.withAppendedPath(Uri.parse(Widget.URI_SCHEME
								+ "://widget/id/"), String.valueOf(appWidgetId)));
						PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
						views.setOnClickPendingIntent(R.id.btnSettings, configPendingIntent);
						// Обновляем виджет
						appWidgetManager.updateAppWidget(appWidgetId, views);
						AlarmManager alarmManager = (AlarmManager) getApplicationContext()
								.getSystemService(ALARM_SERVICE);
						// Any earlier schedule for this widget is dropped first, so choosing
						// interval 0 leaves no alarm at all.
						alarmManager
								.cancel(pendingIntent);
						// Example: spinner position 2 maps to 5 minutes, so the first refresh
						// fires 300000 ms from now and then repeats every 300000 ms.
						if (Widget.updatePeriodsMinutes[update] != 0) {
							// Выставляем будильник для обновления по расписанию
							alarmManager
									.setRepeating(
											AlarmManager.ELAPSED_REALTIME,
											SystemClock.elapsedRealtime()
													+ Widget.updatePeriodsMinutes[update] * 60 * 1000,
											Widget.updatePeriodsMinutes[update] * 60 * 1000,
											pendingIntent);
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including the resource-based messages thrown by
				// MonitoringAPI.getInfo, is handed to handler under the ERROR key.
				data.putString("ERROR", e.getMessage());
			}
			Message message = new Message();
			message.setData(data);
			handler.sendMessage(message);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		context = this;

		/* Получаем id текущего виджета */
		Intent intent = getIntent();
		int appWidgetId = 0;
		if (intent.getExtras() != null) {
			appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				/*
				 * Если выолняется редактирование, то прочитаем из настроек id
				 * адреса и порта
				 */
				SharedPreferences settings = getSharedPreferences(Widget.URI_SCHEME + appWidgetId, MODE_PRIVATE);
				String address = settings.getString(
						"address", "");
				String port = settings.getString(
						"port", "");
				boolean picupdate = settings.getBoolean(
						"picupdate", true);
				int background = settings.getInt(
						"background", 0);
				int update = settings.getInt(
						"update", 0);
				int headerType = settings.getInt(
						"header", 0);
				((EditText) findViewById(R.id.etAddress)).setText(address);
				((EditText) findViewById(R.id.etPort)).setText(port);
				((Spinner) findViewById(R.id.spUpdateInterval))
						.setSelection(update);
				((Spinner) findViewById(R.id.spBgColor)).setSelection(background);
				((Spinner) findViewById(R.id.spHeader)).setSelection(headerType);
				((CheckBox) findViewById(R.id.cbUpdateImage)).setChecked(picupdate);
			}
		}

		// Set before anything is saved, so leaving the screen without a successful update makes
		// the host discard a newly added widget.
		setResult(RESULT_CANCELED);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getApplicationContext().getResources()
				.getString(R.string.loading));

		Button ready = (Button) findViewById(R.id.btnReady);
		ready.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks are ignored while an update is still running.
				if (updaterThread.getState() == Thread.State.NEW
						|| updaterThread.getState() == Thread.State.TERMINATED) {
					updaterThread = new Thread(updater);
					updaterThread.start();
					progressDialog.show();
				}
			}
		});
		ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
		ivLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://monitoring-rus.ru")));
			}
		});
	}

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread, where dialogs and finish
	 * may be used.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			String errorMessage = msg.getData().getString("ERROR");
			// No ERROR key means success. This includes the case where no valid widget id was
			// passed and nothing was saved.
			if (errorMessage == null) {
				finish();
			} else {
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(
						context);
				errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
				errorDialog.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				errorDialog.setTitle(getResources().getString(R.string.app_name));
				errorDialog.setMessage(errorMessage);
				errorDialog.show();
			}
		}
	};
}
