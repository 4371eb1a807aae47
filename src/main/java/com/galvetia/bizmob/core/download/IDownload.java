/*
 * Declares a download contract: one asynchronous entry point and three synchronous overloads
 * returning the raw HTTP response, told apart by an explicit URL string or an offset flag.
 */
package com.galvetia.bizmob.core.download;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.json.JSONObject;

public interface IDownload {

	void asyncDownload(JSONObject param, ResponseHandler dh, boolean overwrite) throws Exception;

	HttpResponse syncDownload(JSONObject param, ResponseHandler dh, boolean overwrite) throws Exception;

	HttpResponse syncDownload(JSONObject param, ResponseHandler dh,boolean overwrite, String downUrl) throws Exception;

	HttpResponse syncDownload(JSONObject param, ResponseHandler dh,boolean overwrite, boolean isNewOffset) throws Exception;

}
