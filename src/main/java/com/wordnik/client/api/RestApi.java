/*
 * Each endpoint method funnels into call, which posts the body through HttpUtil and parses the
 * reply with JsonUtil's mapper into that endpoint's reply class. Only vastAdRequest adds a query
 * string. basePath starts empty, so without setBasePath the posted URL is just the bare path, such
 * as "/initialize".
 */
package com.wordnik.client.api;

import com.wordnik.client.JsonUtil;
import com.wordnik.client.model.AdRequestReply;
import com.wordnik.client.model.AdResponseReply;
import com.wordnik.client.model.InitializeReply;
import com.wordnik.client.model.TerminateReply;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import vallelin.sdk.model.Error;
import vallelin.sdk.util.HttpUtil;

/**
 * The ad server's JSON calls: each body is POSTed to basePath + the call's path and the reply is
 * read into its model.
 */
public class RestApi {
  private String basePath = "";

  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }

  public InitializeReply initialize(String body) {
    return call("/initialize", body, InitializeReply.class);
  }

  public AdRequestReply adRequest(String body) {
    return call("/ad_request", body, AdRequestReply.class);
  }

  public AdRequestReply vastAdRequest(String body, Map<String, String> queryParams) {
    StringBuilder path = new StringBuilder("/ad_request/vast");
    if (queryParams != null) {
      // The first parameter gets '?' and each later one gets '&', in the map's iteration order.
      // For example, {a=1, b=x y} gives /ad_request/vast?a=1&b=x+y.
      char sep = '?';
      for (Map.Entry<String, String> param : queryParams.entrySet()) {
        path.append(sep).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        sep = '&';
      }
    }
    return call(path.toString(), body, AdRequestReply.class);
  }

  public AdResponseReply adResponse(String body) {
    return call("/ad_response", body, AdResponseReply.class);
  }

  public TerminateReply terminate(String body) {
    return call("/terminate", body, TerminateReply.class);
  }

  private <T> T call(String path, String body, Class<T> type) {
    String reply = HttpUtil.post(basePath + path, body);
    try {
      return JsonUtil.getJsonMapper().readValue(reply, type);
    } catch (Exception e) {
      // A parse failure on any endpoint is rethrown through Error.handle with the ad-request error
      // code, and the path appears in the message.
      throw Error.handle(Error.ERROR_CODE_AD_REQUEST, e, "Failure reason unknown. Unreadable reply from " + path);
    }
  }

  private static String encode(String value) {
    try {
      // A null key or value is encoded as an empty string, so a parameter with a null value still
      // appears as "key=".
      return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
