/*
 * Builds signed requests for the platform API and helper requests for the upload, OAuth, mail API,
 * geo, suggest and video endpoints. Callers fill a TreeMap of parameters, call signParams to add
 * the session or timestamp fields and the sig hash, then pass the same map to buildHttpGet,
 * buildHttpPost or buildMultipartFileHttpPost. The signature is an MD5 over key=value pairs in the
 * map's sorted key order, so the parameters must not change between signing and building. Names
 * passed as exclude stay out of the query string, and the POST builders send them in the body
 * instead.
 */
package ru.pelraro.my.remote.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.MyWorldResponseError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.Constants;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UrlUtils;
import ru.pelraro.my.util.VersionUtils;

public final class MyWorldRequestUtils {

  /**
   * Base for rendering the digest as hexadecimal.
   */
  private static final int RADIX = 16;
  private static final String HASH_ALGORITHM = "MD5";
  private static final String POSTFIX_JSON = ".json";

  private MyWorldRequestUtils() {
  }

  /**
   * Unregistered users sign with the secret key and a timestamp; everyone else signs with the
   * session token, uid and private key.
   */
  public static void signParams(Context context, TreeMap<String, String> params, String... exclude) {
    if (PrefUtils.isUnregUser()) {
      signParamsFree(context, params, exclude);
    } else {
      signParamsRegular(context, params, exclude);
    }
  }

  private static void signParamsRegular(Context context, TreeMap<String, String> params,
      String... exclude) {
    // session_key and secure are put before sig is computed so they are part of the signed string,
    // while sig itself is not yet in the map.
    params.put("session_key", PrefUtils.getAccessToken());
    params.put("secure", String.valueOf(0));
    // The uid is the prefix and the private key the suffix of the signed string; keys in exclude
    // are skipped.
    params.put("sig", sign(PrefUtils.getUid(), Constants.PRIVATE_KEY, params, exclude));
  }

  private static void signParamsFree(Context context, TreeMap<String, String> params, String...exclude) {
    // ctime is the current Unix time in seconds; like secure it goes into the map before signing
    // so it is covered by sig.
    long ctime = System.currentTimeMillis() / 1000;
    params.put("ctime", Long.toString(ctime));
    params.put("secure", String.valueOf(1));
    // No uid prefix and no exclude list are passed here, so every key in the map is signed.
    params.put("sig", sign("", Constants.SECRET_KEY, params));
  }

  /**
   * Concatenates prefix, then key=value for each non-excluded key in the map's iteration order
   * with no separators, then postfix, and returns the MD5 hex. Example: prefix 42, params {a=1,
   * b=2}, postfix K hashes 42a=1b=2K. Values are used as stored, before any URL encoding.
   */
  public static String sign(String prefix, String postfix, Map<String, String> params,
      String... exclude) {
    StringBuilder sb = new StringBuilder(prefix);

    Set<String> keys = params.keySet();

    for (String key : keys) {
      boolean isExclude = false;
      for (String excludeKey : exclude) {
        if (key.equals(excludeKey)) {
          isExclude = true;
          break;
        }
      }
      if (!isExclude) {
        sb.append(key);
        sb.append("=");
        sb.append(params.get(key));
      }
    }

    sb.append(postfix);

    return generateMd5(sb.toString());
  }

  private static String generateMd5(final String string) {
    if (string == null) {
      throw new IllegalArgumentException("string == null");
    }

    byte[] digest = null;
    try {
      MessageDigest messageDigest = MessageDigest.getInstance(HASH_ALGORITHM);
      // getBytes uses the platform default charset, so the digest of non-ASCII values depends on
      // it.
      messageDigest.update(string.getBytes());
      digest = messageDigest.digest();
    } catch (NoSuchAlgorithmException e) {
      Log.e("MyWorldRequestUtils", e.getMessage(), e);
    }

    // Signum 1 keeps the value positive; toString drops leading zeros, so the loop pads back to 32
    // hex digits, e.g. a digest whose first byte is 0x0a yields a string starting with a, which
    // padding turns into 0a.
    BigInteger bigInt = new BigInteger(1, digest);
    String md5Hex = bigInt.toString(RADIX);

    while (md5Hex.length() < 32) {
      md5Hex = "0" + md5Hex;
    }

    return md5Hex;
  }

  /**
   * Encodes every value into a copy, leaving the caller's map raw for the form body builders, then
   * targets the platform API endpoint. String.valueOf turns a null value into the text null before
   * encoding.
   */
  private static String buildUrl(TreeMap<String, String> params, String... exclude){
    // Signed API values are encoded here. The public builder takes values as they are, since the
    // mail API and login callers encode their own.
    TreeMap<String, String> encoded = new TreeMap<String, String>();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      encoded.put(entry.getKey(), UrlUtils.urlEncode(String.valueOf(entry.getValue())));
    }
    return buildUrl("https://appsmail.ru/platform/api", encoded, exclude);
  }

  /**
   * Joins key=value pairs with & in the map's iteration order, skipping excluded keys, and appends
   * them after ?; values are inserted as given. Example: {a=1, b=2, c=3} with exclude b gives
   * url?a=1&c=3. A null or empty map returns url unchanged; if every key is excluded the result
   * ends in a bare ?.
   */
  public static String buildUrl(String url, TreeMap<String, String> params, String... exclude) {

    StringBuilder sb = new StringBuilder();

    if (params != null && params.size() != 0) {
      Set<String> keys = params.keySet();

      for (String key : keys) {
        boolean isExclude = false;
        for (String excludeKey : exclude) {
          if (key.equals(excludeKey)) {
            isExclude = true;
            break;
          }
        }
        if (!isExclude) {
          if (sb.length() > 0) {
            sb.append("&");
          }
          sb.append(key);
          sb.append("=");
          sb.append(params.get(key));
        }
      }

      url += "?" + sb.toString();
    }

    return url;
  }

  /**
   * Builds the form body from the excluded keys only, the reverse of the URL builder, so
   * buildHttpPost sends those parameters in the body rather than the query. Keys absent from the
   * map are skipped, and UrlEncodedFormEntity does its own encoding of the raw values.
   */
  private static HttpEntity buildUrlEncodedEntity(TreeMap<String, String> params, String[] exclude) {
    List<NameValuePair> qparams = new ArrayList<NameValuePair>(params.size());
    for (String key : exclude) {
      String param = params.get(key);
      if (param != null) {
        qparams.add(new BasicNameValuePair(key, param));
      }
    }

    UrlEncodedFormEntity entity = null;

    try {
      entity = new UrlEncodedFormEntity(qparams, HTTP.UTF_8);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return entity;
  }

  /**
   * Puts every entry with a non-null value into the form body.
   */
  private static HttpEntity buildUrlEncodedEntity(TreeMap<String, String> params) {
    List<NameValuePair> pairs = new ArrayList<NameValuePair>(params.size());
    for (Map.Entry<String, String> entry : params.entrySet()){
      String param = entry.getValue();
      if (param != null) {
        String key = entry.getKey();
        pairs.add(new BasicNameValuePair(key, param));
      }
    }

    UrlEncodedFormEntity entity = null;

    try {
      entity = new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return entity;
  }

  /**
   * For example grantType refresh_token yields the form fields grant_type=refresh_token and
   * refresh_token set to the given token.
   */
  public static HttpPost buildAuthRequestFrom(final String grantType, final String authTokenOrCode) {
    List<NameValuePair> params = new ArrayList<NameValuePair>(5);

    params.add(new BasicNameValuePair("grant_type", grantType));
    // the grant type also names the parameter carrying the token or code
    params.add(new BasicNameValuePair(grantType, authTokenOrCode));

    HttpPost httpPost = buildAuthRequest(params);

    return httpPost;
  }

  /**
   * Appends the client credentials to the caller's list, then posts it as a UTF-8 form to the
   * OAuth token endpoint with the app version in X-Client-Version.
   */
  private static HttpPost buildAuthRequest(List<NameValuePair> params) {
    params.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
    params.add(new BasicNameValuePair("client_secret", Constants.PRIVATE_KEY));

    UrlEncodedFormEntity entity = null;
    try {
      entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    HttpPost postRequest = new HttpPost("https://appsmail.ru/oauth/token");
    postRequest.addHeader("X-Client-Version", VersionUtils.getVersionName());
    postRequest.setEntity(entity);

    return postRequest;
  }

  /**
   * All parameters go in the query, with values encoded by the private buildUrl.
   */
  public static HttpGet buildHttpGet(TreeMap<String, String> params) {
    String requestedUrl = buildUrl(params);

    HttpGet request = new HttpGet(requestedUrl);

    return request;
  }

  /**
   * Excluded parameters leave the encoded query and travel as the form body instead; the rest stay
   * in the URL.
   */
  public static HttpPost buildHttpPost(TreeMap<String, String> params, String... exclude) {
    String requestedUrl = buildUrl(params, exclude);

    HttpPost request = new HttpPost(requestedUrl);
    request.setEntity(buildUrlEncodedEntity(params, exclude));

    return request;
  }

  /**
   * Joins values with commas, e.g. {1, 2, 3} gives 1,2,3 and an empty array gives an empty string.
   * The separator test uses the builder length, so a leading empty value adds no comma: {"", a}
   * gives a.
   */
  public static String buildVarargParam(String[] values) {
    StringBuilder builder = new StringBuilder();
    for (String value : values){
      if (builder.length() != 0){
        builder.append(',');
      }
      builder.append(value);
    }

    return builder.toString();
  }

  /**
   * Same join for a list, each element appended through its string form; a null element gives the
   * text null.
   */
  public static <T> String buildVarargParam(ArrayList<T> values){
    StringBuilder builder = new StringBuilder();
    for (T value : values){
      if (builder.length() != 0){
        builder.append(',');
      }
      builder.append(value);
    }

    return builder.toString();
  }

  /**
   * The file key and every excludePrefix key are left out of the query, which is not encoded here.
   * excludePrefix values become UTF-8 text parts, and the file under filePrefix is sent as
   * img_file with type image/jpeg. params must hold a path under filePrefix, since startsWith is
   * called on it.
   */
  public static HttpUriRequest buildMultipartFileHttpPost(TreeMap<String, String> params,
      String[] excludePrefix, String filePrefix) {
    String[] exclude = new String[excludePrefix.length + 1];
    System.arraycopy(excludePrefix, 0, exclude, 0, excludePrefix.length);
    exclude[excludePrefix.length] = filePrefix;

    String requestedUrl = buildUrl("https://upload.appsmail.ru/platform/api", params, exclude);

    HttpPost request = new HttpPost(requestedUrl);
    MultipartEntity entity = new MultipartEntity();

    for (String p : excludePrefix) {
      try {
        String value = params.get(p);
        if (value!= null) {
          StringBody body = new StringBody(value, Charset.forName("UTF-8"));
          entity.addPart(p, body);
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

    String filePath = params.get(filePrefix);
    AbstractContentBody body = null;
    // Paths starting with content are opened as content URIs through the app's content resolver;
    // anything else is read as a local file path.
    if (filePath.startsWith("content")){
      try {
        body = new InputStreamBody(MyWorldApp.getInstance().getContentResolver().openInputStream(Uri.parse(filePath)), "image/jpeg", "img.jpg");
      } catch (FileNotFoundException e) {
      }
    } else{
      File file = new File(filePath);
      body = new FileBody(file, "image/jpeg");
    }
    entity.addPart("img_file", body);
    request.setEntity(entity);

    return request;
  }

  /**
   * Appends method to the mail API base and puts the non-excluded params in the query.
   */
  public static HttpGet buildMailApiRequest(String method, TreeMap<String, String> params, String... exclude) {
    String requestedUrl = buildUrl("http://my-api.e.pelraro.ru/api/v1/" + method, params, exclude);
    return new HttpGet(requestedUrl);
  }

  /**
   * Sends every non-null parameter as a form body to the mail API method path.
   */
  public static HttpPost buildMailApiPostRequest(String method, TreeMap<String, String> params) {
    HttpPost request = new HttpPost("http://my-api.e.pelraro.ru/api/v1/" + method);
    request.setEntity(buildUrlEncodedEntity(params));
    return request;
  }

  /**
   * Expects a JSON object with an int status, used as the error code, and a body object of
   * per-field errors, each holding an error string. Example: {status: 400, body: {id: {error:
   * bad}}} for USER_PHONES_VERIFY gives Error: bad with code 400. Returns null if the text is not
   * JSON or a required key is missing.
   */
  public static MyWorldResponseError parseMailApiError(RequestType type, String response) {
    DebugLog.e("MAIL API:", response);
    try {
      JSONObject result = new JSONObject(response);
      JSONObject body = result.getJSONObject("body");
      String errorText = "";
      int errorsCode = result.getInt("status");
      switch (type) {
        case USER_PHONES_ADD:
          JSONObject fieldErrors = body.getJSONObject("phones[0].phone");
          errorText = fieldErrors.getString("error");
          errorText = "Error: " + errorText;
          break;
        case USER_PHONES_VERIFY:
          fieldErrors = body.getJSONObject("id");
          errorText = fieldErrors.getString("error");
          errorText = "Error: " + errorText;
          break;
        case VERIFY_TOKENS_CHECK:
          // Each of the three fields is optional and their texts are joined without separators,
          // e.g. Error: id:badreg_token.id:bad; with none present the text is just Error: followed
          // by a space.
          JSONObject responseFieldError = body.optJSONObject("id");
          if (responseFieldError != null) {
            errorText = errorText + "id:" + responseFieldError.getString("error");
          }
          responseFieldError = body.optJSONObject("reg_token.id");
          if (responseFieldError != null) {
            errorText = errorText + "reg_token.id:" + responseFieldError.getString("error");
          }
          responseFieldError = body.optJSONObject("reg_token.value");
          if (responseFieldError != null) {
            errorText = errorText + "reg_token.value:" + responseFieldError.getString("error");
          }
          errorText = "Error: " + errorText;
          break;
        default:
          // Other request types get the whole body object and the type name.
          errorText = "Error: " + body.toString() + " in request type: " + type.toString();
      }

      return new MyWorldResponseError(errorText, errorsCode);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Like buildMailApiRequest but with a caller-given base URL; values are not encoded.
   */
  public static HttpGet buildGenericGetRequest(String url, TreeMap<String, String> params, String ...exclude) {
    String requestedUrl = buildUrl(url, params, exclude);
    return new HttpGet(requestedUrl);
  }

  /**
   * Appends path and each key=value followed by &, so the query ends in a trailing &, e.g. path
   * city with {q=x} gives .../geo/city?q=x&. Order follows the map's iteration order and values
   * are not encoded.
   */
  public static HttpGet buildGeoRequest(String path, Map<String, String> params) {
    StringBuilder url = new StringBuilder("http://appsmail.ru/platform/geo/");
    url.append(path);
    if (params != null && !params.keySet().isEmpty()) {
      url.append('?');
      for (String key : params.keySet()) {
        url.append(key);
        url.append('=');
        url.append(params.get(key));
        url.append('&');
      }
    }


    HttpGet get = new HttpGet(url.toString());
    return get;
  }

  /**
   * Keys are ignored; each value is appended as a path segment in the map's iteration order, e.g.
   * path p with values a and b gives .../suggest/p/a/b. params must not be null.
   */
  public static HttpGet buildSuggestRequest(String path, Map<String, String> params) {
    StringBuilder url = new StringBuilder("http://appsmail.ru/platform/suggest/");
    url.append(path);
    for (String value : params.values()) {
      url.append('/');
      url.append(value);
    }

    HttpGet get = new HttpGet(url.toString());
    return get;
  }

  /**
   * Issues a GET straight to the url entry of params.
   */
  public static HttpGet buildVideoMetadataUrl(Map<String, String> params){
    return new HttpGet(params.get("url"));
  }
}
