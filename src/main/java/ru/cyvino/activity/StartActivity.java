/*
 * Runs the login screen. It restores the last phone number and password, formats the phone field
 * as the user types, and sends a login request through the API manager. The outcome comes back to
 * androidApiRequestCallback, which either saves the credentials and opens the menu screen or wipes
 * the stored credentials and shows an error naming the cause. When the screen resumes with an
 * enabled location provider and a stored user token, the form is skipped and the menu opens at
 * once. The settings button leads to a confirmed server change that deletes local reports, files
 * and preferences and restarts at the first-start screen.
 */
package ru.cyvino.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import ru.cyvino.FORAppApplication;
import ru.cyvino.PushController;
import ru.cyvino.R;
import ru.cyvino.UploadLogService;
import ru.cyvino.User;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.DefaultDialoger;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.ResponseDialogInterface;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.table.ProjectDatabaseHelper;
import ru.cyvino.dialog.ProgressDialogMillionAgents;
import ru.cyvino.fragment.menu.lists.GroupedTasksFragment;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.project.TaskFlowManager;
import ru.cyvino.utils.BackupUtility;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.LogoutManager;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.PhoneNumberUtils;
import ru.cyvino.utils.PhoneNumberWatcher;
import ru.cyvino.utils.SendLogReport;
import ru.cyvino.widget.RobotoTextView;

/**
 * Activity с окном входа в программу и кнопкой настроек
 */
public class StartActivity extends BaseMAActivity implements ResponseDialogInterface {
	/**
	 * Shown or hidden on each resume according to REGISTERPREF in acceptInstanceConfigChanges.
	 */
	private RobotoTextView signUpButton;
	private ImageView logoView;
	/**
	 * Filled with the country found for the typed number each time the phone field loses focus.
	 */
	public TextView country;
	/**
	 * The request callback is set again in both onCreate and onResume, so login results are
	 * delivered to this activity's androidApiRequestCallback.
	 */
	private AndroidAPIManager apiManager = AndroidAPIManager.getInstance(this);

	/**
	 * Key in the "lastuserprefs" file holding a logo image path; an empty value selects the
	 * built-in logo.
	 */
	public static final String LOGOPREF = "logopath";
	/**
	 * Key in "lastuserprefs"; if absent it defaults to true, which keeps the sign-up button
	 * visible.
	 */
	public static final String REGISTERPREF = "registerpref";
	public static final String MAP_PREFERENCE = "map_preference";
	public static final String LANGUAGE_PREFERENCE = "language_preference";
	public static final String SERVER = "hostpref";
	public static final String HELP_URL_KEY = "help_url__key";
	public static final String SERVER_KEY = "server_key";

	private EditText login, pass;

	private ProgressDialogMillionAgents pDialog;


	/**
	 * Attached to the phone field before the saved number is restored, so the restored text passes
	 * through it as well.
	 */
	private PhoneNumberWatcher watcher = new PhoneNumberWatcher();

	@Override protected void onPause() {
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
		// Static state is reset every time the login screen comes to the front.
		GroupedTasksFragment.firstLoadFinished = false;
		FORAppApplication.currentInnerActivity = null;
		// Анализ использования приложения
		SharedPreferences prefs = getSharedPreferences("analytics", Context.MODE_PRIVATE);
		// The flag defaults to true, so the "New User On Server" event is sent only on the first
		// resume after install. commit writes the false value synchronously before the event is
		// sent.
		if (prefs.getBoolean("firststart", true)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("firststart", false);
			editor.commit(); // сохраняем
			// Запись в аналитику
			FORAppApplication.getInstance().sendEvent("New User On Server", AndroidAPIManager.SERVER);
		}
		FORAppApplication.getInstance().currentActivity = this;
		// Runs here rather than in onCreate so that the logo and sign-up visibility follow
		// preference changes made while the screen was in the background; onCreate has already
		// found both views.
		acceptInstanceConfigChanges();
		apiManager.setRequestCallBack(androidApiRequestCallback);
		// Auto-login without a request: a stored token plus any enabled location provider opens
		// the menu. With every provider disabled the form stays, even when a token exists.
		if (isGeolocationEnabled() && MAStringUtils.isNotEmpty(User.getInstance().getUserToken(this))) {
			startMainActivity();
		}
		Log.i("COUNTRY", Locale.getDefault().getCountry()+"");

	}

	/**
	 * getBestProvider with an empty Criteria and enabledOnly set to true returns null only when no
	 * location provider is enabled, so true means at least one is on.
	 */
	private boolean isGeolocationEnabled() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String bestProvider = lm.getBestProvider(criteria, true);

		return bestProvider != null;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, UploadLogService.class));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The server address comes from the default preferences under "base_url", or an empty
		// string when unset. It must be set before the server label below is built from
		// AndroidAPIManager.SERVER.
		AndroidAPIManager.setServer(prefs.getString("base_url", ""));

		apiManager.setRequestCallBack(androidApiRequestCallback);
		ProjectDatabaseHelper.getInstance(this).getWritableDatabase().close();
		// Отображаем окно в полноэкранном режиме
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// подключаем вид из файла res/layout/main.xml
		setContentView(R.layout.main);

		login = (EditText) findViewById(R.id.username);
		pass = (EditText) findViewById(R.id.password);

		SharedPreferences lastUserPrefs = getSharedPreferences("lastuserprefs", MODE_PRIVATE);
		// Only the stored value "string" changes the password field's input type. A missing or
		// empty value is treated as "numeric", which keeps the layout's own type.
		String keyboardType = lastUserPrefs.getString("keyboard_type", "numeric");
		if (MAStringUtils.isEmpty(keyboardType)) keyboardType = "numeric";
		if (keyboardType.equals("string")) {
			pass.setInputType(129);
		}

		// Holds the stored username, which is digits only. It gets a leading "+" back for display,
		// so "79001234567" becomes "+79001234567". A null or empty name leaves the field blank.
		String lastServer = User.getInstance().getUsername(getApplicationContext());
		if (lastServer != null) {
			if (!lastServer.equals("")) {
				lastServer = "+" + lastServer;
			}
		} else {
			lastServer = "";
		}

		country = (TextView) findViewById(R.id.countryfield);
		pass.setText(User.getInstance().getPassword(getApplicationContext()));
		login.addTextChangedListener(watcher);
		if (!MAStringUtils.isEmpty(lastServer)) {
			login.setText(lastServer);
		}
		watcher.setActivity(this);
		// Restricts key input to digits, plus, minus and space; getDigitsOnlyNumber later strips
		// everything except digits.
		login.setKeyListener(DigitsKeyListener.getInstance("0123456789+- "));
		login.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// A field that holds only the "+" added on focus is emptied when focus leaves.
					// The watcher's mSelfChange flag is raised around this programmatic edit.
					if (login.getText().toString().equals("+")) {
						watcher.mSelfChange = true;
						login.setText("");
						watcher.mSelfChange = false;
					} else {
						country.setText(PhoneNumberUtils.getCountryForNumber(login.getText().toString()));
					}
				}

				if (hasFocus) {
					// An empty field gets a "+" on focus, so the user starts typing after the
					// international prefix.
					if (login.getText().toString().equals("")) {
						login.append("+");
					} else {
						login.append("");
					}
				}
			}
		});
		pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action on the password field submits the form exactly like
				// the login button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					loginClicked(v);
					return true;
				}
				return false;
			}
		});
		// One progress dialog is reused by every request: authenticationRequest shows it and the
		// callback dismisses it.
		pDialog = new ProgressDialogMillionAgents(this, null, true);
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView version = (TextView) findViewById(R.
					id.
					version_text);
			// If the package lookup fails, the stack trace is printed and the version label keeps
			// its layout text.
			version.setText(String.format(getString(R.string.version_text), info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView baseUrlText = (TextView) findViewById(R.id.baseurl_text);
		String prefix = getString(R.string.pref_server);
		AndroidAPIManager.getInstance(this);
		baseUrlText.setText(prefix + " " + AndroidAPIManager.SERVER);

		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				loginClicked(v);
			}
		});
		findViewById(R.id.forgot_button).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onResetPasswordClick(v);
			}
		});
		signUpButton = (RobotoTextView) findViewById(R.id.sign_up_button);
		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				registerClick(v);
			}
		});
		findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onSettingsClick(v);
			}
		});

		setupKeyboard(findViewById(android.R.id.content));

		// The screen runs full screen without the action bar; any exception while hiding it is
		// ignored.
		if (getSupportActionBar() != null) {
			try {
				getSupportActionBar().hide();
			} catch (Exception ignored) {
			}
		}

		logoView = (ImageView) findViewById(R.id.logoview);

	}

	public void acceptInstanceConfigChanges() {
		SharedPreferences prefs = getSharedPreferences("lastuserprefs", MODE_PRIVATE);
		boolean registerpref = prefs.getBoolean(REGISTERPREF, true);

		String logopath = prefs.getString(LOGOPREF, "");
		// decodeFile returns null for an unreadable or non-image file, which leaves the logo view
		// blank instead of falling back to the built-in logo.
		if (!logopath.equals("")) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bmp = BitmapFactory.decodeFile(logopath, options);
			logoView.setImageBitmap(bmp);
		} else {
			logoView.setImageResource(R.drawable.first_logo);
		}

		if (!registerpref) {
			// INVISIBLE keeps the button's space in the layout, so the other views do not shift.
			signUpButton.setVisibility(View.INVISIBLE);
		} else {
			signUpButton.setVisibility(View.VISIBLE);
		}
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed, so no options menu opens on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event); // let system handle
	}

	@Override protected void onStart() {
		super.onStart();
	}

	@Override protected void onStop() {
		super.onStop();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one registerClick uses. The registration screen returns the new
		// phone in the "phone" extra, which fills the login field.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK){
			Bundle b = data.getExtras();
			login.setText(b.getString("phone"));
		}
	}

	public void loginClicked(View v) {
		hideSoftKeyboard(this);
		// both fields are checked so that each one shows its own error
		boolean loginFilled = checkForNonEmpty(login);
		boolean passFilled = checkForNonEmpty(pass);
		if (loginFilled && passFilled) {
			SharedPreferences lastUserPrefs = getSharedPreferences("lastuserprefs", MODE_PRIVATE);
			// "lastPhone" holds the formatted text saved by saveLoginPass, so the comparison is
			// between formatted numbers. If the field text differs from the last successful login,
			// a confirmation dialog comes first. When nothing is saved yet, the request goes
			// straight out.
			String lastUser = lastUserPrefs.getString("lastPhone", "");
			String currentUser = login.getText().toString();
			if (!lastUser.equals("")) {
				if (currentUser.equals(lastUser)) {
					authenticationRequest(getDigitsOnlyNumber(login.getText().toString()), pass.getText().toString());
				} else {
					showChangeUserDialog(lastUser);
				}
			} else {
				authenticationRequest(getDigitsOnlyNumber(login.getText().toString()), pass.getText().toString());
			}
		}
	}

	private boolean checkForNonEmpty(TextView t) {
		// An empty field gets the error text shown on itself and blocks the request.
		if (t.getText() == null || t.getText().length() == 0) {
			t.setError(getString(R.string.validation_not_null));
			return false;
		}
		return true;
	}

	public void onResetPasswordClick(View v) {
		startActivity(new Intent(this, PasswordResetActivity.class));
	}

	public void onSettingsClick(View view) {
		showChangeServerDialog();
	}

	private void changeServer() {
		MALogger.df("Starting server change");
		// Task flow preferences are cleared first, while the working reports can still be read
		// from the database that deleteAll wipes next.
		List<Report> reportsToClear = DatabaseUtils.getAllWorkingReports(this);
		for (Report r : reportsToClear) {
			TaskFlowManager tfm = TaskFlowManager.getByReportId(this, r.getId());
			tfm.clearPreferences();
		}
		ProjectDatabaseHelper.deleteAll(getApplicationContext());
		BackupUtility.deleteDirectory(getFilesDir(), false);
		getSharedPreferences("lastuserprefs", MODE_PRIVATE).edit().clear().apply();
		BackupUtility.deleteDirectory(BackupUtility.getBackupDirectory(this), false);
		LogoutManager.logOutNoAlert(this);
		FirstStartActivity.clearInstanceData(this);
		FORAppApplication.getInstance().currentActivity = null;
		Intent intent = new Intent(this, FirstStartActivity.class);
		// The new task replaces the whole back stack, so no old screen survives the reset. The
		// "changeInstance" extra tells the first-start screen it was reached through a server
		// change.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("changeInstance", true);
		startActivity(intent);
		finish();

	}

	private void saveLoginPass() {
		User account = User.getInstance();
		// The username is stored as digits only, while lastPhone keeps the typed form that
		// loginClicked compares against.
		account.setUsername(getApplicationContext(), getDigitsOnlyNumber(login.getText().toString()));
		account.setPassword(getApplicationContext(), pass.getText().toString());
		SharedPreferences lastUserPrefs = getSharedPreferences("lastuserprefs", MODE_PRIVATE);
		lastUserPrefs.edit().putString("lastPhone", login.getText().toString()).apply();
		MALogger.vdf("Login & pass saved");
	}

	/**
	 * Keeps only digit characters, so "+7 (900) 12-34" becomes "790001234". An input without
	 * digits yields an empty string.
	 */
	private String getDigitsOnlyNumber(String s) {
		char chars[] = s.toCharArray();
		String returnString = "";
		for (int i = 0; i < chars.length; ++i) {
			if (Character.isDigit(chars[i])) {
				returnString += chars[i];
			}
		}
		return returnString;

	}

	private void authenticationRequest(final String username, final String password) {
		pDialog.setMessage(getString(R.string.dialog_waiting));
		// The dialog stays up until androidApiRequestCallback handles the login result.
		pDialog.show();

		PushController.getInstance(getApplication()).registerGCM();
		System.currentTimeMillis();

		// The worker thread only posts the login call back to the UI thread, so loginRequest
		// always starts on the main thread.
		new Thread(new Runnable() {
			@Override public void run() {
				StartActivity.this.runOnUiThread(new Runnable() {
					@Override public void run() {
						apiManager.loginRequest(username,password);
					}
				});
			}
		}).start();
	}

	private RequestCallBack androidApiRequestCallback = new RequestCallBack() {
		@Override public void onApiRequestResult(AndroidApiVolleyResponse response) {

			// 4 - login request
			if (response.getRequestType() == 4) {
				pDialog.dismiss();
				Log.i("Login", response.getMessage() + "");
				if (ResponseStatus.isSuccess(response.getCode())) {
					// Credentials are stored only after the server accepts them;
					// onAuthorizationFail clears them on every failure path.
					saveLoginPass();
					MALogger.vdf("Authorization succeeded");

					SendLogReport report = new SendLogReport(StartActivity.this);
					report.execute();
					startMainActivity();
				} else if (response.getCode() == ResponseStatus.CODE_NO_CONNECTION) {
					onAuthorizationFail(getString(R.string.no_connection));
				} else if (response.getCode() == ResponseStatus.CODE_WRONG_PARAMS) {
					// Wrong-parameter replies are narrowed by their extras. Empty extras mean bad
					// login data, and extras containing both "uuid" and "taken" mean the device id
					// is in use. Anything else goes to processError.
					if (MAStringUtils.isEmpty(response.getExtras())) {
						onAuthorizationFail(getString(R.string.error_login_data));
					} else if (response.getExtras().contains("uuid")) {
						if (response.getExtras().contains("taken")) {
							onAuthorizationFail(getString(R.string.uuid_taken));
						} else {
							processError(response);
						}
					} else {
						processError(response);
					}
				} else {
					processError(response);
				}
			}
		}
	};

	/**
	 * Text markers in the extras are checked before the response code. For example, extras with
	 * "user_is_blocked" give the access-denied message whatever the code is. Null or empty extras
	 * are treated as "".
	 */
	private void processError(AndroidApiVolleyResponse response) {
		String extras = response.getExtras();
		if (MAStringUtils.isEmpty(extras))
			extras = "";
		if (extras.contains("user_is_blocked")) {
			onAuthorizationFail(getString(R.string.access_denied));
		} else if (extras.contains("something_wrong")) {
			onAuthorizationFail(getString(R.string.auth_error));
		} else if (response.getCode() == ResponseStatus.CODE_NO_CONNECTION) {
			onAuthorizationFail(getString(R.string.no_connection));
		} else if (response.getCode() == ResponseStatus.CODE_BAD_CONNECTION) {
			onAuthorizationFail(getString(R.string.wrong_auth_data));
		} else {
			// For an unrecognised error, the device's active network decides the message:
			// connected means the server did not respond, otherwise there is no connection.
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetwork = connectivityManager.getActiveNetworkInfo();
			boolean isNetworkAvailable = wifiNetwork != null && wifiNetwork.isConnected();
			if (isNetworkAvailable) {
				onAuthorizationFail(getString(R.string.server_not_responding));
			} else {
				onAuthorizationFail(getString(R.string.no_connection));
			}
		}

	}

	private void onAuthorizationFail(String message) {
		MALogger.vdf("Authorization failed");
		// Stored credentials are erased so a failed login is not kept for the next start or for
		// auto-fill.
		User.getInstance().setUsername(this, null);
		User.getInstance().setPassword(this, null);

		// The dialog is tagged "AUTH_FAIL" and reports back to this activity, whose
		// doPositiveClick and doNegativeClick do nothing.
		DefaultDialoger.showResponseDialog(getSupportFragmentManager(), R.string.dialog_error_title, message, false,
				"AUTH_FAIL", this);
	}

	public void registerClick(View v) {
		Class<?> intendedClass;
		intendedClass = RegistrationActivity.class;
		startActivityForResult(new Intent(this, intendedClass), 1);
	}

	private void startMainActivity() {
		FORAppApplication.getInstance().currentActivity = null;
		// Starts the one-shot location service before leaving. The menu opens on the "available"
		// list when no scenario task ids are stored, otherwise on "my".
		startService(new Intent(this, SingleLocationService.class));
		Intent i = new Intent(this, MenuActivity.class);
		i.putExtra("fragment", DatabaseUtils.getTaskIdsOfScenarios(this).isEmpty() ? "available" : "my");
		startActivity(i);
		// Finishing the activity keeps Back on the menu from returning to the login form.
		finish();
	}

	private void showChangeServerDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.loginscreen_changeservertitle)
				.setMessage(R.string.loginscreen_changeservermessage)
				.setPositiveButton(R.string.loginscreen_changeserver_yes, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// Only the confirm button runs the destructive reset; cancel just closes
						// the dialog.
						changeServer();
					}
				})
				.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showChangeUserDialog(String lastUser) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.login_changeuser_warning)
				.setMessage(String.format(getString(R.string.login_changeuser_message), lastUser))
				.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The request uses the fields' contents at the moment of confirmation, not
						// the values from when the dialog opened.
						authenticationRequest(getDigitsOnlyNumber(login.getText().toString()), pass.getText().toString());
					}
				})
				.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override public void doPositiveClick(String tag) {

	}

	@Override public void doNegativeClick(String tag) {

	}

}
