/*
 * Sends POST requests asynchronously through one of two shared OkHttp clients and hands each
 * result to an HttpCallback on the Android main thread. fyPostJsonAsync serializes the HttpParams
 * to a JSON string, and createRequestBody turns the params into either a JSON body or a multipart
 * form. postAsync then calls onHttpStart on the caller's thread and enqueues the call. The OkHttp
 * callback builds an HttpStatus, either a network error or the result of parse, and stamps its
 * timing. It logs the status and passes it to deliver, which posts it to the main-looper handler.
 */
package com.talvatia.pay.http;

import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HttpManager {
  /**
   * Created eagerly when the class loads, so every caller shares the two clients and their
   * connection pools.
   */
  private static final HttpManager manager = new HttpManager();
  /**
   * Bound to the main looper so callback methods run on the UI thread, not on OkHttp's worker
   * threads.
   */
  private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
  private final com.google.gson.Gson gson = new com.google.gson.Gson();
  private final Logger Log = XLog.tag("HttpManager").build();

  /**
   * Used when params.longRequest is true: 5 s connect, 25 s read, 5 s write. The short client
   * below uses 3 s for all three.
   */
  private final OkHttpClient longHttpClient = buildClient(5L, 25L, 5L);
  private final OkHttpClient shortHttpClient = buildClient(
    3L,
    3L,
    3L
  );

  private HttpManager() {
    // Each client has its own dispatcher, so this allows up to 9 concurrent calls per host on each
    // client, above OkHttp's default of 5.
    longHttpClient.dispatcher().setMaxRequestsPerHost(9);
    shortHttpClient.dispatcher().setMaxRequestsPerHost(9);
  }

  public static HttpManager getInstance() {
    return manager;
  }

  /**
   * params must be non-null because its fields are read directly; callback may be null. The
   * returned Call can be used to cancel the request.
   */
  public Call fyPostJsonAsync(
    final String url,
    HttpParams params,
    HttpCallback callback) {
    // Computed even for multipart bodies, where it is only used for logging.
    String paramStr = gson.toJson(params);
    RequestBody requestBody = createRequestBody(params, paramStr);
    return postAsync(url, params, callback, requestBody, paramStr);
  }

  private Call postAsync(
    final String url,
    final HttpParams params,
    final HttpCallback callback,
    RequestBody requestBody,
    String paramStr) {
    if (null != callback) {
      callback.onHttpStart();
    }
    if (params.showLog) {
      Log.d("request url=" + url + " async=true");
      Log.d("request params\n" + paramStr);
    }
    Request request = new Request.Builder().url(url).post(requestBody).build();
    // longRequest chooses which timeouts apply to this call.
    Call call = (params.longRequest ? longHttpClient : shortHttpClient).newCall(request);
    // Taken before enqueue, so the logged cost includes time spent waiting in the dispatcher
    // queue.
    final long startTime = System.currentTimeMillis();
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // Transport failure: code is ERR_NETOWRK and httpCode keeps its default of -1.
        HttpStatus status = new HttpStatus<>(HttpStatus.ERR_NETOWRK, e.getMessage());
        status.tag = params.tag;
        status.startTime = startTime;
        status.endTime = System.currentTimeMillis();
        printResponseLog(url, params, status, null, e);
        deliver(callback, status);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // A response body can be consumed only once, so it is read into a string here and the same
        // string is used for parsing and logging.
        String body = response.body() == null ? "" : response.body().string();
        HttpStatus status = parse(response, body, params.tag);
        status.startTime = startTime;
        status.endTime = System.currentTimeMillis();
        printResponseLog(url, params, status, body, null);
        deliver(callback, status);
      }
    });
    return call;
  }

  /**
   * With no files, the body is the JSON string. Otherwise every file becomes a form part, followed
   * by each non-null param as a text part, and paramString is ignored.
   */
  private RequestBody createRequestBody(HttpParams params, String paramString) {
    if (params.httpFiles == null || params.httpFiles.isEmpty()) {
      return RequestBody.create(JSON, paramString);
    }
    MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
    for (HttpFile httpFile : params.httpFiles) {
      // Null entries and entries without a path are skipped rather than failing the request.
      if (null == httpFile || null == httpFile.getFilePath()) {
        continue;
      }
      File file = new File(httpFile.getFilePath());
      // The field name defaults to "file" and the upload name defaults to the file's name on disk.
      builder.addFormDataPart(
        httpFile.getKey() == null ? "file" : httpFile.getKey(),
        httpFile.getFileName() == null ? file.getName() : httpFile.getFileName(),
        RequestBody.create(MediaType.parse("multipart/form-data"), file)
      );
    }
    for (Map.Entry<String, Object> entry : params.entrySet()) {
      if (null != entry.getValue()) {
        builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
      }
    }
    return builder.build();
  }

  private HttpStatus parse(Response response, String body, String tag) {
    HttpStatus status = new HttpStatus<>();
    status.httpCode = response.code();
    status.tag = tag;

    // Non-2xx, e.g. 404: code becomes "404", msg is the raw body, success stays false and
    // rspObject stays null.
    if (!response.isSuccessful()) {
      status.code = String.valueOf(response.code());
      status.msg = body;
      return status;
    }

    try {
      // Only a JSON object is accepted. An empty body, an array or a primitive throws here and
      // falls into the catch.
      JsonObject object = new JsonParser().parse(body).getAsJsonObject();
      status.rspObject = object;
      // Falls back from resultCode to respCode to SUCCESS. A body with neither key therefore
      // counts as success, and {"respCode":"01"} gives code "01" with success false.
      status.code = string(object, "resultCode", string(object, "respCode", HttpStatus.SUCCESS));
      status.msg = string(object, "resultMsg", string(object, "respDesc", "success"));
      status.success = HttpStatus.SUCCESS.equals(status.code);
      // A non-numeric paging value throws here. Fields set above, such as rspObject, stay set, but
      // code is then overwritten to OTHER_ERROR.
      status.pageNum = integer(object, "pageNum");
      status.pageSize = integer(object, "pageSize");
      status.totalPages = integer(object, "totalPages");
      status.totalCount = integer(object, "totalCount");
      status.rspData = object.get("data");
      // obj holds the same element as rspData, unchecked against the caller's type parameter.
      status.obj = status.rspData;
    } catch (Exception exception) {
      status.code = HttpStatus.OTHER_ERROR;
      status.msg = "Invalid response: " + exception.getMessage();
    }
    return status;
  }

  private void printResponseLog(String url, HttpParams params, HttpStatus status, String body, Exception exception) {
    if (!params.showLog) {
      return;
    }
    // Milliseconds between enqueue and completion.
    long cost = status.endTime - status.startTime;
    if (null == exception) {
      Log.d("rsp 1 url=" + url + " async=true httpCode=" + status.httpCode + " 耗时：" + cost);
      Log.d("rsp:\n" + body);
    } else {
      Log.e("rsp 2 url=" + url + " async=true 请求失败【" + exception.getMessage() + "】 httpCode=" + status.httpCode + I18nUtils.getString(R.string.hao_shi_b) + cost, exception);
    }
  }

  /**
   * Does nothing for a null callback. Otherwise both hooks run in the same main-thread message,
   * with onParseRspData always before onResponse.
   */
  private void deliver(HttpCallback callback, HttpStatus status) {
    if (null == callback) {
      return;
    }
    handler.post(() -> {
      callback.onParseRspData(status);
      callback.onResponse(status);
    });
  }

  /**
   * Both clients retry connection failures, accept modern TLS, compatible TLS and cleartext, and
   * speak only HTTP/1.1.
   */
  private static OkHttpClient buildClient(long connectSeconds,
                                          long readSeconds,
                                          long writeSeconds) {
    return new OkHttpClient.Builder()
      .retryOnConnectionFailure(true)
      .connectionSpecs(Arrays.asList(
        ConnectionSpec.MODERN_TLS,
        ConnectionSpec.COMPATIBLE_TLS,
        ConnectionSpec.CLEARTEXT))
      .connectTimeout(connectSeconds, TimeUnit.SECONDS)
      .readTimeout(readSeconds, TimeUnit.SECONDS)
      .writeTimeout(writeSeconds, TimeUnit.SECONDS)
      .protocols(Collections.singletonList(Protocol.HTTP_1_1))
      .build();
  }

  /**
   * A missing key or JSON null gives null rather than 0.
   */
  private static Integer integer(JsonObject object, String key) {
    JsonElement element = object.get(key);
    return element == null || element.isJsonNull() ? null : element.getAsInt();
  }

  private static String string(JsonObject object, String key, String defaultValue) {
    JsonElement element = object.get(key);
    return element == null || element.isJsonNull() ? defaultValue : element.getAsString();
  }

  /**
   * Content type for the non-multipart branch of createRequestBody.
   */
  private static final MediaType JSON =
    MediaType.parse("application/json; charset=utf-8");
}
