/*
 * Keeps a static list of activities in the order they were pushed, and trims it once it grows past
 * AppConfig.MAX_ACTIVITY_STACK_SIZE. pushActivity appends an activity. When the list overflows,
 * pushActivity asks getActivityForFinish to pick one activity to finish. That pick prefers the
 * entry directly after a home or start page, so those pages stay alive. removeActivity takes an
 * entry out again; finishing an activity here does not remove it from the list.
 */
package com.galvetia.bizmob.core.util;

import android.app.Activity;
import android.webkit.WebView;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.config.AppConfig;
import com.galvetia.bizmob.core.util.log.Logger;
import com.galvetia.bizmob.core.view.activity.BMCActivity;

import java.util.ArrayList;

public class ActivityStack {

	private static ArrayList<Activity> ActivityStack = new ArrayList<Activity>();

	/**
	 * idx must lie in 0..size-1, or ArrayList throws IndexOutOfBoundsException.
	 */
	public static Activity getActivity(int idx) {
		if (ActivityStack != null) {
			return ActivityStack.get(idx);
		}
		return null;
	}

	/**
	 * Tries four rules in order and moves on only while no target is found. The rules are: the
	 * entry after a page whose URL passes isHomeActivity; the entry after one flagged
	 * isHomeActivity; the entry after a start page; the last BMCActivity with a non-empty URL.
	 * Each loop keeps overwriting, so the last match wins: home pages at 0 and 3 in a list of 6
	 * give index 4. It returns null when nothing matches or an exception is caught.
	 */
	private static Activity getActivityForFinish() {
		Activity targetActivity = null;
		try {
			if (ActivityStack != null && ActivityStack.size() > 0) {
				int count = ActivityStack.size();
				// 홈 페이지 URL을 가진 Activity 바로 다음의 Activity를 종료 대상으로 선택
				for (int i = 0; i < count; i++) {

					Activity activity = ActivityStack.get(i);
					if (activity instanceof BMCActivity) {
						BMCActivity bmcActivity = (BMCActivity) activity;
						if (bmcActivity.webView != null && isHomeActivity(bmcActivity.webView.getUrl())) {

							int nextIdx = i + 1;
							if (nextIdx < count) {
								targetActivity = ActivityStack.get(nextIdx);
							}
						}
					}
				}

				// 홈으로 지정된 Activity 다음의 Activity
				if (targetActivity == null) {
					for (int i = 0; i < count; i++) {

						Activity activity = ActivityStack.get(i);
						if (activity instanceof BMCActivity) {
							BMCActivity bmcActivity = (BMCActivity) activity;
							if (bmcActivity.isHomeActivity) {
								int nextIdx = i + 1;
								if (nextIdx < count) {
									targetActivity = ActivityStack.get(nextIdx);
								}
							}
						}
					}
				}
				// 시작 페이지 URL을 가진 Activity 다음의 Activity
				if (targetActivity == null) {
					for (int i = 0; i < count; i++) {

						Activity activity = ActivityStack.get(i);
						if (activity instanceof BMCActivity) {
							BMCActivity bmcActivity = (BMCActivity) activity;
							if (bmcActivity.webView != null && isStartActivity(bmcActivity.webView.getUrl())) {
								int nextIdx = i + 1;
								if (nextIdx < count) {
									targetActivity = ActivityStack.get(nextIdx);
								}
							}
						}
					}
				}

				// 그 외에는 URL이 있는 마지막 BMCActivity
				if (targetActivity == null) {
					for (int i = 0; i < count; i++) {
						Activity activity = ActivityStack.get(i);
						if (activity instanceof BMCActivity) {
							BMCActivity bmcActivity = (BMCActivity) activity;
							if (bmcActivity.webView != null) {
								String url = bmcActivity.webView.getUrl();

								// Pages with no URL yet are skipped, so a BMCActivity still
								// loading its first page is never chosen by this rule.
								if (url == null || url.length() <= 0) {
									continue;
								}
								targetActivity = activity;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return targetActivity;
	}

	/**
	 * Returns the field itself, so any change a caller makes to the list changes the stack.
	 */
	public static ArrayList<Activity> getActivityList() {
		return ActivityStack;
	}

	/**
	 * Matches by substring, so any URL containing a listed entry counts, including ones with query
	 * strings. When HOME_PAGE_LIST is null or empty, the built-in default path is used instead. A
	 * read error is printed and yields false.
	 */
	private static boolean isHomeActivity(String pageUrl) {
		boolean requiredHomeActivity = false;

		if (pageUrl == null) {
			return false;
		}

		try {
			if (AppConfig.HOME_PAGE_LIST != null && AppConfig.HOME_PAGE_LIST.length() > 0) {
				for (int i = 0; i < AppConfig.HOME_PAGE_LIST.length(); i++) {
					if (pageUrl.contains(AppConfig.HOME_PAGE_LIST.getString(i))) {
						requiredHomeActivity = true;
						break;
					}
				}
			} else {
				if (pageUrl.contains("main/html/main.html")) {
					requiredHomeActivity = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requiredHomeActivity;
	}

	/**
	 * Uses the same substring test as isHomeActivity, but against the single AppConfig.START_PAGE,
	 * and falls back to the built-in login path when that is null or empty.
	 */
	private static boolean isStartActivity(String pageUrl) {
		boolean requiredStartActivity = false;

		if (pageUrl == null) {
			return false;
		}

		try {
			if (AppConfig.START_PAGE != null && AppConfig.START_PAGE.length() > 0) {
				if (pageUrl.contains(AppConfig.START_PAGE)) {
					requiredStartActivity = true;
				}
			} else {
				if (pageUrl.contains("login/html/login.html")) {
					requiredStartActivity = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requiredStartActivity;
	}

	public static void pushActivity(Activity activity) {
		if (ActivityStack != null) {
			ActivityStack.add(activity);

			// dev 일경우만 출력
			String logLevel = BMCManager.getInstance().getSetting().getLogLevel();
			// The level maps to 3 for "dev" and 7 otherwise, and only values below 4 log, so the
			// pushed URL is logged only in dev.
			int logTypedef = 7;
			if (logLevel.equalsIgnoreCase("dev")) {
				logTypedef = 3;
			}
			if (logTypedef < 4 && activity instanceof BMCActivity) {
				try {
					WebView wv = ((BMCActivity) activity).webView;
					if (wv != null)
						Logger.i("ActivityStack", "PushUrl : " + wv.getUrl());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// At most one activity is finished per push, so the list can stay over the limit when
			// no target is found. The finished activity stays listed until removeActivity is
			// called for it.
			if (ActivityStack.size() > AppConfig.MAX_ACTIVITY_STACK_SIZE) {
				Activity targetActivity = getActivityForFinish();
				if (targetActivity != null) {
					targetActivity.finish();
				}
				System.gc();
			}
		}
	}

	/**
	 * remove compares with equals and drops only the first occurrence; an activity that is not
	 * listed is ignored.
	 */
	public static void removeActivity(Activity activity) {
		try {
			if (ActivityStack != null && ActivityStack.size() > 0) {
				ActivityStack.remove(activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
