/*
 * Runs a test screen for an OAuth client library. onCreate sets up the OAuthManager singleton with
 * the client id, secret, service key and redirect URL, wires each button to one manager request,
 * handles the URI that launched the activity, and shows the tokens saved in AuthTokenStore.
 * Results come back through SCardAuthResSucc and SCardAuthResFail, keyed by a numeric request
 * type, and through onActivityResult for request code 900, which carries an auth code to exchange
 * for an access token. Several handlers read the manager's shared fields (accessToken,
 * refreshToken, clientId, redirectUrl) rather than keeping their own copies.
 */
package com.belrelor.oauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.co.burgerkingjapan.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import n2.OAuthManager;
import n2.OAuthResultListener;

import o2.AuthTokenStore;
import o2.StringUtils;

import r4.AccessTokenResult;
import r4.CheckAccessTokenResult;
import r4.DisagreeResult;
import r4.ScopeResult;
import r4.UserInfoResult;

public class MainActivity extends Activity implements View.OnClickListener, OAuthResultListener {
	private final String TAG = MainActivity.class.getName();

	/**
	 * The client id, secret, redirect URL and service key are read only in onCreate, where they
	 * are handed to OAuthManager.init.
	 */
	private final String clientId = "YOUR_CLIENT_ID";
	private final String clientSecret = "YOUR_CLIENT_SECRET";
	private final String redirectUrl = "http://localhost:8080/test";

	private final String serviceKey = "YOUR_SERVICE_KEY";

	private Button btnDefault;
	private Button btnLogin;
	private Button btnLogout;
	private Button btnRefresh;
	private Button btnUserInfo;
	private Button btnAccessToken;
	private Button btnRevoke;
	private TextView resultView;
	private TextView tokenView;

	private ToggleButton autoLoginToggle;

	// Keeps token values out of the log
	private static String maskSecret(Object value) {
		// Any non-null value, even an empty string, prints as three asterisks and only null prints
		// as "null", so the log still shows whether a value was present.
		return value == null ? "null" : "***";
	}

	/**
	 * Acts only when the launching intent has a data URI, and picks one of two cases by scheme:
	 * the matching scheme means an auth result came back, and any other scheme is checked for an
	 * "islogin" request from another app.
	 */
	private void handleIntent() {
		Intent data = getIntent();
		if (data != null && data.getData() != null) {
			String scheme = data.getScheme();
			Uri rData = data.getData();

			Log.e(TAG, "scheme >> " + scheme);
			// The query is stripped before logging, so the returned code and data parameters stay
			// out of the log.
			Log.e(TAG, "uri >> " + rData.buildUpon().clearQuery().build().toString());

			if (scheme != null && "scoauthxxxxx".equals(scheme)) {
				// This is a substring test on the whole URI string. The string starts with the
				// scheme, so the parameter name can never sit at index 0, and "> 0" here just
				// means "present".
				if (rData.toString().indexOf("scardoauthtype") > 0) {
					String ract = rData.getQueryParameter("scardoauthtype");
					if ("authresult".equals(ract)) {
						String _code = rData.getQueryParameter("scardrtcode");
						String _msg = rData.getQueryParameter("scardrtmsg");
						String _data = rData.getQueryParameter("scardrtdata");

						StringBuilder tmpDlgmsg = new StringBuilder();
						tmpDlgmsg.append(_msg);
						tmpDlgmsg.append("authcode전달받음 가정\n");
						tmpDlgmsg.append("authcode >> ");
						tmpDlgmsg.append(_data);
						tmpDlgmsg.append("\n");
						tmpDlgmsg.append("accesstoken 요청");

						// The dialog does not block. The token exchange below is sent at once
						// rather than waiting for the user to confirm, unlike the onActivityResult
						// path.
						showDialog(0, tmpDlgmsg.toString());

						// A null or empty auth code skips the exchange, so only the dialog
						// appears.
						if (!StringUtils.isEmpty(_data)) {
							OAuthManager.getInstance().requestAccessTokenWithAuthCode(this, _data);
						}
					}
				}
			} else if (rData.toString().indexOf("scardoauthtype") > 0) {
				String ract = rData.getQueryParameter("scardoauthtype");
				String callbackscheme = rData.getQueryParameter("scardcbschm");
				Log.e(TAG, "scardoauthtype >> " + ract);
				Log.e(TAG, "scardcbschm >> " + callbackscheme);
				// Only "islogin" is acted on. Other values of scardoauthtype are logged and
				// ignored.
				if ("islogin".equals(ract)) {
					returnResultToCaller();
				}
			}
		}
	}

	/**
	 * Hands the manager's clientId and redirectUrl, as set by init, back to the calling activity
	 * together with a fixed SDK version and callback scheme, then closes this screen. Both the
	 * "islogin" link and the return button reach it.
	 */
	private void returnResultToCaller() {
		Intent intent = new Intent();
		intent.putExtra("clientid", OAuthManager.getInstance().clientId);
		intent.putExtra("sdkver", "1.0.0");
		intent.putExtra("redirecturl", OAuthManager.getInstance().redirectUrl);
		intent.putExtra("callbackscheme", "scoauthjoonggo://scoauthtoclient");

		setResult(Activity.RESULT_OK, intent);
		finish();

	}

	/**
	 * 메시지를 확인 버튼이 있는 팝업으로 표시 (code 는 사용하지 않음)
	 */
	private void showDialog(int code, String msg) {
		// The single button only dismisses the dialog, and the code argument plays no part in it.
		new AlertDialog.Builder(this).setMessage(msg)
			.setNeutralButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.create()
			.show();
	}

	/**
	 * Every failure shows the library's code and message first. Request types 1, 2, 3, 4, 7 and 8
	 * are also logged, and any other type gets only the dialog.
	 */
	@Override
	public void SCardAuthResFail(int requestType, Object resultVo, int code, String msg) {

		// 공통 실패 팝업 표시
		showDialog(code, msg);

		switch (requestType) {
			case 1:
				Log.e(TAG, "SCardAuthResFail SCARD_OAUTH_REQ_ACCESSTOKEN");
				break;

			case 2:
				Log.e(TAG, "SCardAuthResFail SCARD_OAUTH_REQ_ACCESSTOKEN_WITHRT");
				break;

			case 3:
				Log.e(TAG, "SCardAuthResFail SCARD_OAUTH_REQ_USERINFO");
				break;

			case 4:
				Log.e(TAG, "SCardAuthResFail SCARD_OAUTH_REQ_SCOPE");
				break;

			case 7:
				Log.e(TAG, "SCardAuthResFail SCARD_OAUTH_REQ_CHK_ACCESSTOKEN");
				break;

			case 8:
				Log.e(TAG, "SCardAuthResFail SCARD_OAUTH_REQ_DISAGREE");
				break;
		}
	}

	/**
	 * Shows the result's toString in resultView, or "result is null", then casts resultVo to the
	 * class that matches the request type. The cast relies on the library sending that class for
	 * that type.
	 */
	@Override
	public void SCardAuthResSucc(int requestType, Object resultVo) {

		Log.e(TAG, "SCardAuthResSucc");
		if (resultVo == null) {
			Log.e(TAG, "result is null");
			resultView.setText("result is null");
		} else {
			resultView.setText("resultVo >> " + resultVo.toString());
		}

		switch (requestType) {
			case 1:
				Log.e(TAG, "SCardAuthResSucc SCARD_OAUTH_REQ_ACCESSTOKEN");
				// The token is read from the manager singleton, not from resultVo, and is masked
				// before logging.
				Log.e(TAG, "accesstoken >> " + maskSecret(OAuthManager.getInstance().accessToken));
				AccessTokenResult accessTokenResult = (AccessTokenResult) resultVo;
				break;

			case 2:
				Log.e(TAG, "SCardAuthResSucc SCARD_OAUTH_REQ_ACCESSTOKEN_WITHRT");
				Log.e(TAG, "accesstoken >> " + maskSecret(OAuthManager.getInstance().accessToken));
				AccessTokenResult accessTokenResult11 = (AccessTokenResult) resultVo;
				break;

			case 3:
				Log.e(TAG, "SCardAuthResSucc SCARD_OAUTH_REQ_USERINFO");

				UserInfoResult userInfoResult = (UserInfoResult) resultVo;

				// Each user field goes through maskSecret, so the log shows only which fields came
				// back non-null.
				Log.e(TAG, "getBirthDay >> " + maskSecret(userInfoResult.getBirthDay()));
				Log.e(TAG, "getCiNumber >> " + maskSecret(userInfoResult.getCiNumber()));
				Log.e(TAG, "getEmail >> " + maskSecret(userInfoResult.getEmail()));

				Log.e(TAG, "getHomeAddress >> " + maskSecret(userInfoResult.getHomeAddress()));

				Log.e(TAG, "getName >> " + maskSecret(userInfoResult.getName()));
				Log.e(TAG, "getPhoneNumber >> " + maskSecret(userInfoResult.getPhoneNumber()));
				Log.e(TAG, "getSex >> " + maskSecret(userInfoResult.getSex()));
				break;

			case 4:
				Log.e(TAG, "SCardAuthResSucc SCARD_OAUTH_REQ_SCOPE");

				ScopeResult scopeResult = (ScopeResult) resultVo;
				break;

			case 7:
				Log.e(TAG, "SCardAuthResSucc SCARD_OAUTH_REQ_CHK_ACCESSTOKEN");

				CheckAccessTokenResult checkAccessTokenResult = (CheckAccessTokenResult) resultVo;
				Log.e(TAG, "check accesstoken >> " + checkAccessTokenResult.getResult());

				break;

			case 8:
				Log.e(TAG, "SCardAuthResSucc SCARD_OAUTH_REQ_DISAGREE");

				DisagreeResult disagreeResult = (DisagreeResult) resultVo;
				Log.e(TAG, "isOK >> " + disagreeResult.isOk());
				break;
		}
	}

	/**
	 * Handles only request code 900. On RESULT_OK, scardrtdata holds the auth code: an empty code
	 * shows scardrtmsg, and otherwise the code is shown and exchanged once the user taps the
	 * button.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			if (requestCode == 900) {
				if (data != null) {
					Log.e(TAG, "intent >> " + data.getExtras().keySet().toString());

					String _rt = data.getExtras().getString("scardrtcode");
					String _rm = data.getExtras().getString("scardrtmsg");
					// Declared final so the anonymous click listener below can capture it.
					final String _rd = data.getExtras().getString("scardrtdata");

					Log.e(TAG, "received authcode >>> " + maskSecret(_rd));

					if (StringUtils.isEmpty(_rd)) {
						new AlertDialog.Builder(this).setMessage(_rm)
							.setNeutralButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							})
							.create()
							.show();
					} else {
						new AlertDialog.Builder(this).setMessage("received authcode >> " + _rd + "\n\nrequest accesstoken")
							.setNeutralButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// The exchange runs only from this button. Because AlertDialog
									// is cancelable by default, closing the dialog with the back
									// key sends no request.
									OAuthManager.getInstance().requestAccessTokenWithAuthCode(MainActivity.this, _rd);
								}
							})
							.create()
							.show();
					}

				}
			}
		} else if (resultCode == RESULT_CANCELED) {
			if (requestCode == 900) {
				// A cancelled request only produces a notice, and nothing is retried.
				new AlertDialog.Builder(this).setMessage("사용자 취소 >> 이하 진행")
					.setNeutralButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create()
					.show();
			}
		}

	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.btn_default) {
			// no action
		} else if (view.getId() == R.id.btn_login) {
			OAuthManager.getInstance().requestLogin(this, OAuthManager.getInstance().refreshToken);

		} else if (view.getId() == R.id.btn_logout) {

			OAuthManager.getInstance().requestLogout(this);

		} else if (view.getId() == R.id.btn_refresh) {
			OAuthManager.getInstance().refreshAccessToken(this);

		} else if (view.getId() == R.id.btn_user_info) {
			OAuthManager.getInstance().requestUserInfo(this);

		} else if (view.getId() == R.id.btn_return) {
			// Returns the client details to the caller the same way the "islogin" link does.
			returnResultToCaller();

		} else if (view.getId() == R.id.btn_access_token) {

			OAuthManager.getInstance().checkAccessToken(this, OAuthManager.getInstance().accessToken);

		} else if (view.getId() == R.id.btn_revoke) {
			OAuthManager.getInstance().requestRevoke(MainActivity.this, OAuthManager.getInstance().accessToken);

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.oauth_main);

		btnDefault = (Button) findViewById(R.id.btn_default);
		btnDefault.setOnClickListener(this);

		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);

		btnLogout = (Button) findViewById(R.id.btn_logout);
		btnLogout.setOnClickListener(this);

		// access token 갱신을 위한 refresh 테스트
		btnRefresh = (Button) findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(this);

		btnUserInfo = (Button) findViewById(R.id.btn_user_info);
		btnUserInfo.setOnClickListener(this);

		btnAccessToken = (Button) findViewById(R.id.btn_access_token);
		btnAccessToken.setOnClickListener(this);

		btnRevoke = (Button) findViewById(R.id.btn_revoke);
		btnRevoke.setOnClickListener(this);

		resultView = (TextView) findViewById(R.id.tv_result);
		tokenView = (TextView) findViewById(R.id.tv_token);

		autoLoginToggle = (ToggleButton) findViewById(R.id.tg_auto_login);

		// The manager is set up before handleIntent runs, so any token request made while handling
		// the launching URI finds it configured.
		OAuthManager.getInstance().init(this, true, clientId, clientSecret, serviceKey, redirectUrl);
		OAuthManager.getInstance().setLoggingEnabled(true);

		// setChecked does not fire the click listener, which is attached afterwards anyway, so the
		// manager's auto-login setting changes only when the user taps the toggle.
		autoLoginToggle.setChecked(true);
		autoLoginToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (autoLoginToggle.isChecked()) {
					OAuthManager.getInstance().setAutoLogin(true);
				} else {
					OAuthManager.getInstance().setAutoLogin(false);
				}
			}
		});

		// Runs after the views are bound and the manager is set up, since its paths call the
		// manager and may finish the activity.
		handleIntent();

		AuthTokenStore store = new AuthTokenStore(this);

		Log.e(TAG, "saved accesstoken >> " + maskSecret(store.getAccessToken()));
		Log.e(TAG, "saved refreshtoken >> " + maskSecret(store.getRefreshToken()));
		Log.e(TAG, "saved expireddate >> " + store.getExpiredDate());

		// The saved expiry is read as epoch milliseconds and formatted in the device's time zone,
		// so a stored 0 shows the epoch start in local time.
		long temp = store.getExpiredDate();

		DateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		formatter.setTimeZone(TimeZone.getDefault());
		Calendar issueCalendar = Calendar.getInstance();
		issueCalendar.setTimeInMillis(temp);

		String date = formatter.format(issueCalendar.getTime());

		// Shows the saved token values and the formatted expiry on screen.
		tokenView.setText("saved accesstoken >> " + store.getAccessToken() + "\nsaved refreshtoken >> " + store.getRefreshToken() + "\nexpireddate >> " + date);
	}
}
