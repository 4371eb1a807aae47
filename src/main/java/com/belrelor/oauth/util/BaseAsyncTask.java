/*
 * An abstract AsyncTask base that passes its three type parameters through unchanged and adds only
 * an empty constructor.
 */
package com.belrelor.oauth.util;

import android.os.AsyncTask;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public BaseAsyncTask(){
	}
}
