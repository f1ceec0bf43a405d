/*
 * Maps a response object, with its request type and parameters, to another object.
 */
package ru.pelraro.my.remote.util;

import java.util.Map;

import ru.pelraro.my.remote.request.RequestType;

public interface ResponseProcessor {

  public Object processResponse(RequestType type, Map<String, String> requestParams,
      Object responseObject);
}
