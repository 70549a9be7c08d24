/*
 * Sends JSON-encoded commands as HTTP POSTs through a singleton client and delivers each result to
 * a ResponseHandler on the Android main thread. init must run before any send or download, because
 * userAgent, sendRequest and conditionalDownloadRequest all read the configuration map it stores.
 * Each call starts its own worker thread, a SendRequest or DownloadRequest built on BaseRequest,
 * which posts the body as the form field "req". The worker then either parses the reply into a
 * HashMap or copies it into a new file under the app's "firmware" folder. extractResponseMapForCmd
 * reads a returned response list, refreshing the stored JWT or clearing the stored auth state.
 */
package com.renmetix.xforce.RalsaFen;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.renmetix.xforce.D;
import com.renmetix.xforce.Fragments.XFAccountParentFragment;
import com.renmetix.xforce.XFApplication;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.greenrobot.eventbus.EventBus;

public class ABAPIClient {

    private static final String TAG = "ABAPIClient";

	// keys used with init(options)
	public static final String RALSAFEN_KEY_BASE_URL = "api.base_url";
	public static final String RALSAFEN_KEY_USER_AGENT_NAME = "api.user_agent_name";
	/**
	 * The value is expected to be a HashMap<String,String>; each request copies it and adds every
	 * pair as an extra header on its POST.
	 */
	public static final String RALSAFEN_KEY_HEADERS_KV 	= "api.headers_kv";


	/**
	 * Download results always carry the caller's infoMap under this key, whether or not the
	 * download worked.
	 */
	public static final String DOWNLOAD_REQ_INFO_KEY="ab_info_map";
    /**
     * Present in a download result only on success, holding the absolute path of the saved file.
     */
    public static final String DOWNLOAD_REQ_FILE_KEY="ab_file_loc";
	/**
	 * Goes into the User-Agent string as "Proto/1.0".
	 */
	private static final String proto = "1.0";

	/**
	 * Passes the response's "resp" list to XFAccountParentFragment under the command "blank" and
	 * ignores isError.
	 */
	public static class EmptyResponder implements ResponseHandler {
		@Override
		public void OnABAPIClientResponse(HashMap response, boolean isError) {
			ArrayList rspArray = (ArrayList) response.get("resp");
			XFAccountParentFragment.extractResponseMapForCmd("blank", rspArray);
		}
	}

	/**
	 * Called on the main thread; a failed request gets an empty map with isError true rather than
	 * null.
	 */
	public interface ResponseHandler {
		public void OnABAPIClientResponse(HashMap response, boolean isError);
	}

	private DefaultHttpClient httpClient;
	/**
	 * Serializes outgoing bodies; SendRequest keeps its own mapper for parsing replies.
	 */
	private final ObjectMapper jsonObjectMapper = new ObjectMapper();
	private String baseUrl = null;
	private HashMap<String, Object> configuration;
	/**
	 * Shared by every request thread so that callbacks always run on the main looper.
	 */
	private final Handler mainThread = new Handler(Looper.getMainLooper());


	public static ABAPIClient getClient() {
		return ABAPIClientHolder.INSTANCE;
	}

	/**
	 * Holder idiom: INSTANCE is built when getClient first touches this class, and class
	 * initialization makes that thread-safe.
	 */
	private static class ABAPIClientHolder {
		private static final ABAPIClient INSTANCE = new ABAPIClient();
	}

	private ABAPIClient() {
		httpClient = new DefaultHttpClient();
	}

	/**
	 * configuration is assigned before the URL check, so it stays set even when the check throws;
	 * a null options map throws NullPointerException.
	 */
	public void init(Context context, HashMap<String, Object> options) {
		configuration = options;

		baseUrl = (String) options.get(RALSAFEN_KEY_BASE_URL);

		if (baseUrl == null || baseUrl.length() == 0) {
			throw new IllegalStateException("ABAPIClient configuration must include valid URL for key RALSAFEN_KEY_BASE_URL");
		}
	}

	/**
	 * Any serialization failure returns null, and callers treat null as nothing to send.
	 */
	private String objectToJSONString(Object object) {
		StringWriter sw = new StringWriter();
		try {
			jsonObjectMapper.writeValue(sw, object);
			return sw.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * With no name configured this gives "Mobile/1.3.5 (Android, <model>/<release>) Proto/1.0";
	 * calling it before init fails because configuration is still null.
	 */
	public String userAgent() {
		String appName = (String) configuration.get(RALSAFEN_KEY_USER_AGENT_NAME);
		if (appName == null || appName.length() == 0) appName = "Mobile";
		return String.format("%s/%s (Android, %s/%s) Proto/%s",
				appName, "1.3.5", Build.MODEL, Build.VERSION.RELEASE, proto);
	}

	/**
	 * Mutates the caller's map: "cmd" is always set, while "auth" gets the stored JWT only when a
	 * JWT exists and the caller supplied none. The returned map is built from "req" and dataMap.
	 */
	public HashMap makeRequest(String type, HashMap dataMap) {
		if (dataMap == null) dataMap = new HashMap();
		dataMap.put("cmd", type);

		String jwtStr = ABUserSettings.getSettings().getJWT();

		if ( (jwtStr != null) && (dataMap.get("auth") == null) ) {
			dataMap.put("auth", jwtStr);
		}
		return D.hashWithKV("req", D.arrayWithObjects(dataMap));
	}

	/**
	 * Returns false at once when the object cannot be serialized, and no request starts.
	 */
	public boolean sendJSONObject(Object object, ResponseHandler responseHandler) {
		String bodyStr = objectToJSONString(object);
		boolean ok = false;

		if (bodyStr != null) {
			ok = sendRequest(bodyStr, responseHandler);
		}
		return ok;
	}

	/**
	 * Returns as soon as the thread starts, so the outcome is known only through responseHandler.
	 */
	public boolean sendRequest(String bodyStr, ResponseHandler responseHandler) {
		SendRequest request = new SendRequest();
		request.baseUrl = baseUrl;
		request.userAgent = userAgent();
		request.body = bodyStr;

		// Each request gets its own copy of the headers, so later changes to the configured map do
		// not reach a thread already running.
		if (null!=configuration.get(RALSAFEN_KEY_HEADERS_KV)){
			request.headers = new HashMap<String, String>((HashMap<String, String>) configuration.get(RALSAFEN_KEY_HEADERS_KV));
		}

		request.responseHandler = responseHandler;
		request.mainThread = mainThread;
		request.start();
		return false;
	}

    //---------------- Firmware
    public boolean conditionalDownloadRequest(String urlToDownload, Object object, HashMap infoMap, ResponseHandler responseHandler) {
        String bodyStr = objectToJSONString(object);
        boolean ok = false;

        if (bodyStr != null) {
            ok = conditionalDownloadRequest(urlToDownload, bodyStr, infoMap,responseHandler);
        }
        return ok;
    }
    private boolean conditionalDownloadRequest(String urlToDownload, String bodyStr, HashMap infoMap, ResponseHandler responseHandler) {
        DownloadRequest request = new DownloadRequest();
        request.baseUrl = urlToDownload;
        request.userAgent = userAgent();
        request.body = bodyStr;
        request.infoMap = infoMap;

        if (null!=configuration.get(RALSAFEN_KEY_HEADERS_KV)){
            request.headers = new HashMap<String, String>((HashMap<String, String>) configuration.get(RALSAFEN_KEY_HEADERS_KV));
        }

        request.responseHandler = responseHandler;
        request.mainThread = mainThread;
        request.start();
        return false;
    }


    /**
     * Scans every entry, each of which must be a HashMap. An entry whose stat is "ok" and holds a
     * String "refresh_jwt" stores it as "auth.jwt". For [{stat:"ok", rsp:{cmd:"login", rsp:X}}],
     * command "login" returns X, while any other command returns the whole {cmd, rsp} map. A null
     * or empty list returns null.
     */
    public static HashMap extractResponseMapForCmd(String command, ArrayList rspArray, Object eventBusMessage) {
		if (rspArray == null) return null;

		HashMap responseInfo = null;
		boolean authFail = false;

		for (Object rspObj : rspArray) {
			HashMap rspEntry = (HashMap) rspObj;

			String stat = D.stringOrEmpty(rspEntry, "stat");
			String auth = D.stringOrEmpty(rspEntry, "auth");

			// Both fields must be "fail"; a failed stat without an auth failure does not stop the
			// loop.
			if (stat.equals("fail") && auth.equals("fail") ) {
				authFail = true;
				break;
			}
			boolean statOk = stat.equals("ok");
			if (statOk) {
				Object jwtObj = rspEntry.get("refresh_jwt");
				if ( (jwtObj != null) && (jwtObj instanceof String) ) {
					D.logd(TAG,"AUTH OK - REFRESHING STATE");
					String refresh_jwt = (String)jwtObj;
					ABUserSettings.getSettings().setString("auth.jwt", refresh_jwt);
				}
			}
			// the last entry decides the result; a matching command unwraps its nested "rsp"
			HashMap rsp = (HashMap) rspEntry.get("rsp");
			if (statOk && rsp != null && D.stringOrEmpty(rsp, "cmd").equals(command)) {
				responseInfo = (HashMap) rsp.get("rsp");
			} else {
				responseInfo = rsp;
			}
		}
		// On an auth failure both stored credentials are cleared and the optional event is posted
		// to the default EventBus. The result is null even when earlier entries matched.
		if (authFail) {
			D.logd(TAG,"AUTH FAILED - RESETTING STATE");
			ABUserSettings.getSettings().setString("auth.id", null);
			ABUserSettings.getSettings().setString("auth.jwt", null);

			if (eventBusMessage!=null) {
				EventBus.getDefault().post(eventBusMessage);
			}
			return  null;
		}
		return responseInfo;
	}

	/**
	 * Parses the reply body as one JSON object.
	 */
	private static class SendRequest extends BaseRequest {

		private final ObjectMapper jsonObjectMapper = new ObjectMapper();

		@Override
		protected boolean handleInputStream(InputStream inputStream, InputStream in2, long contentLength) {
			boolean ok = false;
			HashMap responseMap = null;

			// Every parse error is swallowed; ok stays false, and the handler then receives an
			// empty map with isError true.
			try {
				responseMap = jsonObjectMapper.readValue(in2, HashMap.class);
				ok = true;
			} catch (JsonParseException e) {
			} catch (JsonMappingException e) {
			} catch (Exception e) {
			} finally {
				try {
					inputStream.close();
				} catch (Exception ignored) { }
			}
			try {
				if (responseHandler != null) {
					final HashMap finalResponseMap = responseMap;
					final boolean finalOk = ok;
					Runnable runnable = new Runnable() {
						public void run() {
							responseHandler.OnABAPIClientResponse(finalResponseMap != null ? finalResponseMap : new HashMap(), !finalOk);
						}
					};
					// The return value reports whether parsing succeeded, not whether the handler
					// has run yet.
					mainThread.post(runnable);
						return (responseMap != null);
				}
			} catch (Exception ignored) { }
			return false;
		}
	}

    /**
     * Saves the reply body to a new file instead of parsing it.
     */
    private static class DownloadRequest extends BaseRequest {

        private HashMap infoMap;

        @Override
        protected boolean handleInputStream(InputStream inputStream, InputStream in2, long contentLength) {
			final HashMap result = new HashMap();
			boolean isError = true;

			try {
				result.put(DOWNLOAD_REQ_INFO_KEY, infoMap);

                // A random UUID name gives each download its own file.
                File copyLoc = getNewFirmwareFile(UUID.randomUUID().toString());

                if (null!=copyLoc) {
                    boolean copiedCorrectly = copyInputStreamToFile(in2, copyLoc);
                    if (copiedCorrectly) {
                        D.logd("firmware","downloaded file: " + copyLoc.getAbsolutePath() + " totalSize: " + copyLoc.length() + "b reportedSize: " + contentLength );
                        // Success needs the bytes on disk to equal the reported Content-Length.
                        // For example, 524288 reported and 524288 written succeeds, but an unknown
                        // length (negative) always counts as an error.
                        if (copyLoc.length() == contentLength) {
                            isError = false;
                            result.put(DOWNLOAD_REQ_FILE_KEY, copyLoc.getAbsolutePath());
                        }
                    }
                }

				try {
					if (responseHandler != null) {
						final boolean finalIsError = isError;
						Runnable runnable = new Runnable() {
							public void run() {
								responseHandler.OnABAPIClientResponse(result, finalIsError);
							}
						};
						mainThread.post(runnable);
						return isError;
					}
				} catch (Exception ignored) { }
				return false;
			} catch (Exception e) {
				return false;
			}
        }


        //---------------Private
        private boolean copyInputStreamToFile(InputStream in, File file) {

            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                D.logd("firmware","copyInputStreamToFile e1: "+e);
                return false;
            } finally {
                try {
                    if (out!=null)out.close();
                    in.close();
                } catch (IOException e) {
                    D.logd("firmware","copyInputStreamToFile e2: "+e);
                }
            }
            return true;
        }
    }

	/**
	 * One thread per request; the caller must set the package-private fields before start(), and
	 * subclasses override handleInputStream to consume the reply.
	 */
	private static class BaseRequest extends Thread {
		private static final String KEEP_ALIVE = "keep-alive";
		private static final String CONNECTION = "Connection";
		private static final String USER_AGENT = "User-Agent";

		/**
		 * Each request uses its own client, so the parameter changes in sendRequest stay local to
		 * that request.
		 */
		private DefaultHttpClient httpClient;

		String userAgent;
		String baseUrl;
		String body;
        HashMap<String,String> headers;

		ResponseHandler responseHandler;
		Handler mainThread;

		public BaseRequest() {
			httpClient = new DefaultHttpClient();
		}

		@Override
		public void run() {
			sendRequest(body, responseHandler);
		}

		private boolean sendRequest(String bodyStr, ResponseHandler responseHandler) {
			HttpResponse httpResponse = null;

			try {
				HttpPost httpPost = new HttpPost(baseUrl);
				// Turns off the Expect: 100-continue handshake, so the body is sent without first
				// waiting for the server's interim reply.
				httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);

                // A bad header is logged and skipped rather than aborting the request.
                try {
                    if (null != headers) {
                        for (String key : headers.keySet()) {
                            httpPost.addHeader(key, headers.get(key));
                        }
                    }
                } catch (Exception innerE){
                    D.logd(TAG,"innerE: "+innerE);
                }

				httpPost.addHeader(USER_AGENT, userAgent);
				httpPost.addHeader(CONNECTION, KEEP_ALIVE);



				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("req", bodyStr));
				// The server receives the JSON text URL-encoded as form field "req" in UTF-8.
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

				HttpParams httpParameters = httpClient.getParams();
				if (httpParameters == null) httpParameters = new BasicHttpParams();
				// Both the connect timeout and the read timeout are 90 seconds.
				int connectionTimeoutMillis = 90000;
				httpParameters.setParameter("http.connection.timeout", connectionTimeoutMillis);
				httpParameters.setParameter("http.socket.timeout", connectionTimeoutMillis);
				int socketBufferSize = 8192;
				HttpConnectionParams.setSocketBufferSize(httpParameters, socketBufferSize);
				HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
				httpClient.setParams(httpParameters);

				httpResponse = httpClient.execute(httpPost);
				InputStream inputStream = null;
				InputStream in2 = null;
				HttpEntity entity = httpResponse.getEntity();
				entity.getContentEncoding();
				inputStream = entity.getContent();
				in2 = inputStream;

				return handleInputStream(inputStream, in2, entity.getContentLength());
			} catch (Exception e) {
				D.logd(TAG,"Exception: "+e);
				if (responseHandler != null) {
					Runnable runnable = new Runnable() {
						public void run() {
							responseHandler.OnABAPIClientResponse(new HashMap(), true);
						}
					};
					mainThread.post(runnable);
				}
				return false;
			}
		}

        //----------------- FW
        protected boolean handleInputStream(InputStream inputStream, InputStream in2, long contentLength) {
			return false;
		}

        /**
         * Reads the stream to its end and logs it as UTF-8, which consumes the stream.
         */
        protected void dumpStreamAsString(InputStream in) {
            try {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    result.write(buffer, 0, length);
                }
                D.logd("firmware","dumpStreamAsString: "+result.toString("UTF-8"));
            } catch (Exception e) {
                D.logd("firmware","dumpStreamAsString: "+e);
            }
        }
	}

    //--------------------FW
    private static File getNewFirmwareFile(String fname) {
        File file = XFApplication.getApplication().getFilesDir();
        if (file == null) {
            return null;
        }
        File folder = new File(file.toString() + File.separator +"firmware");
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }
        if (!success) {
            D.logd("firmware", "Could not create firmware dir");
            return null;
        }
        file = new File(folder,"ab_firmware_"+fname);
        if (file.exists()) {
            success = file.delete();
        }
        try {
            success = file.createNewFile();

            if (success) {
                return file;
            }
        } catch (Exception e) {
            D.logd("firmware","Could not create file: "+e);
        }
        return null;
    }
}
