/*
 * Wraps an Android runtime-permission request for an activity or a fragment, configured through
 * the nested Builder and used in two steps. checkPermissions first registers the plugin as the
 * host's running task. It then requests only the permissions not yet granted, and returns true
 * only when nothing had to be asked. getRequestCode exposes the code used both for the request and
 * for the settings screen, so callers can match results. showDeniedDialog offers the app's
 * settings page or an exit that clears storage and kills the process, unless custom buttons were
 * given.
 */
package com.galvetia.bizmob.core.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import resource.ResourceUtil;
import com.galvetia.bizmob.core.view.activity.BMCActivity;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;

import java.util.ArrayList;
import java.util.List;

public class BMCPermission {

	private Context context;
	private Activity activity;
	private Fragment fragment;
	private BMCPlugin plugin;
	private AlertDialog.Builder builder;
	private int requestCode;
	private String[] permissions;
	private String deniedTitle, deniedMessage, positiveButtonText, negativeButtonText;
	private DialogInterface.OnClickListener positiveClickListener, negativeClickListener;
	
	/**
	 * The context, request code and permissions are fixed in the constructor; everything else is
	 * optional. With neither a fragment nor an activity set, checkPermissions still returns false
	 * for missing permissions but requests none.
	 */
	public static class Builder {
		private Context context;
		private Activity activity;
		private Fragment fragment;
		private BMCPlugin plugin;
		private int requestCode;
		private String[] permissions;
		private String deniedTitle, deniedMessage, positiveButtonText, negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonListener, negativeButtonListener;
		
		public Builder(Context context, int requestCode, String... permissions) {
			this.requestCode = requestCode;
			this.context = context;
			this.permissions = permissions;
		}
		
		public Builder setFragment(Fragment fragment) {
			this.fragment = fragment;
			return this;
		}
		
		public Builder setActivity(Activity activity) {
			this.activity = activity;
			return this;
		}
		
		public Builder setPlugin(BMCPlugin plugin) {
			this.plugin = plugin;
			return this;
		}
		
		public Builder setDeniedTitle(String deniedTitle) {
			this.deniedTitle = deniedTitle;
			return this;
		}
		
		public Builder setDeniedMessage(String deniedMessage) {
			this.deniedMessage = deniedMessage;
			return this;
		}
		
		/**
		 * A null listener keeps the default button and its built-in label and ignores the text.
		 * The default is exit for the positive button and app settings for the negative one.
		 */
		public Builder setPositiveButton(String text, DialogInterface.OnClickListener positiveButtonListener) {
			this.positiveButtonText = text;
			this.positiveButtonListener = positiveButtonListener;
			return this;
		}
		
		public Builder setNegativeButton(String text, DialogInterface.OnClickListener negativeButtonListener) {
			this.negativeButtonText = text;
			this.negativeButtonListener = negativeButtonListener;
			return this;
		}
		
		public BMCPermission build() {
			return new BMCPermission(this);
		}
	}
	
	public BMCPermission(Builder builder) {
		this.requestCode = builder.requestCode;
		this.context = builder.context;
		this.permissions = builder.permissions;
		this.activity = builder.activity;
		this.fragment = builder.fragment;
		this.plugin = builder.plugin;
		this.deniedTitle = builder.deniedTitle;
		this.deniedMessage = builder.deniedMessage;
		this.negativeButtonText = builder.negativeButtonText;
		this.positiveButtonText = builder.positiveButtonText;
		this.negativeClickListener = builder.negativeButtonListener;
		this.positiveClickListener = builder.positiveButtonListener;
	}
	
	/**
	 * Starts a named thread whose loop has no exit condition. Each pass rescans the running
	 * processes and finds this app's process by its processName. It calls killBackgroundProcesses
	 * once that process's importance is 400 or more, and otherwise yields.
	 */
	private void requestKillProcess(final Activity _activity)
	{
		new Thread(new Runnable()
		{
			public void run() 
			{
				ActivityManager activityManager = (ActivityManager) _activity
				.getSystemService(Context.ACTIVITY_SERVICE);

				String packageName = _activity.getApplicationInfo().processName;

				while( true )
				{
					List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
					.getRunningAppProcesses();
					for (int i = 0; i < procInfos.size(); i++)
					{
						if (procInfos.get(i).processName.equals(packageName))
						{
							if (procInfos.get(i).importance >= 400)
								activityManager
								.killBackgroundProcesses(_activity.getPackageName());
							else
								Thread.yield();
							break;
						}
					}
				}
			}}, "Process Killer").start();
	}

	/**
	 * Storage is cleared first, then the killer thread starts and the activity finishes. Finally
	 * the current process is killed outright, so nothing a caller does afterwards runs.
	 */
	private void terminate(Activity _activity) {
		BMCManager.getInstance().clearMStorage();
		requestKillProcess(_activity);
		_activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	// 권한 체크
	public boolean checkPermissions() {
		// Android 6 이상 런타임 권한 체크
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The casts require the host activity to be a BMCActivity and the fragment a
			// BMCFragment; any other type throws ClassCastException. A fragment, when set, takes
			// precedence over an activity.
			if(fragment == null) {
				if(activity != null) {
					if(plugin != null) {
						((BMCActivity) activity).setRunningTask(plugin);
					}
				}
			} else {
				if(plugin != null) {
					((BMCFragment) fragment).setRunningTask(plugin);
				}
			}

			List<String> requests = new ArrayList<>();

			// Only ungranted permissions are requested: with CAMERA granted and RECORD_AUDIO not,
			// only RECORD_AUDIO is asked for. Below Android 6 permissions are granted at install,
			// so true is returned at once.
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					requests.add(permission);
				}
			}

			if (!requests.isEmpty()) {
				if (fragment != null) {
					fragment.requestPermissions(requests.toArray(new String[requests.size()]), requestCode);
				} else if (activity != null) {
					ActivityCompat.requestPermissions(activity, requests.toArray(new String[requests.size()]), requestCode);
				}
				return false;
			}
		}
		return true;
	}
	
	public int getRequestCode() {
		return requestCode;
	}
	
	// 다이얼로그 팝업 도우미
	public void showDeniedDialog() {
		// A blank title or message is replaced by a localized resource string or a fixed English
		// text. The replacement is stored back in the field, so later calls reuse it.
		final String packageName = this.context.getPackageName();
		this.builder = new AlertDialog.Builder(context);

		if(deniedTitle == null || deniedTitle.length() == 0) {
			this.deniedTitle = context.getResources().getString(ResourceUtil.getStringR(context, "txt_permission_warning"));
		}
		this.builder.setTitle(deniedTitle);

		if(this.deniedMessage == null || this.deniedMessage.length() == 0) {
			this.deniedMessage = "You need to set permissions to use this feature. \n(Settings→Permissions→[Corresponding function]→On)";
		}
		this.builder.setMessage(deniedMessage);

		if(this.negativeClickListener != null) {
			this.builder.setNegativeButton(this.negativeButtonText, this.negativeClickListener);
		} else {
			// The default negative button opens this app's system settings page, started for
			// result with the same request code. If no such activity exists, the error is printed
			// and the dialog simply closes.
			this.builder.setNegativeButton(context.getResources().getString(ResourceUtil.getStringR(context, "txt_setting")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + packageName));
						if(fragment != null) {
							fragment.startActivityForResult(intent, requestCode);
						} else if(activity != null){
							activity.startActivityForResult(intent, requestCode);
						}
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}

		if(this.positiveClickListener != null) {
			this.builder.setPositiveButton(positiveButtonText, this.positiveClickListener);
		} else {
			// The default positive button terminates through the fragment's activity when a
			// fragment was set, and otherwise through the activity.
			this.builder.setPositiveButton(context.getResources().getString(ResourceUtil.getStringR(context, "txt_exit")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(fragment != null) {
						terminate(fragment.getActivity());
					} else if(activity != null) {
						terminate(activity);
					}
				}
			});
		}

		// A non-cancelable dialog ignores back presses and outside taps, so the user has to pick
		// one of the two buttons.
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}
}
