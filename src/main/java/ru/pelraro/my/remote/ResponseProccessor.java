/*
 * Turns a raw response, given its request type and parameters, into a result.
 */
package ru.pelraro.my.remote;

import java.util.Map;

import ru.pelraro.my.remote.request.RequestType;

public interface ResponseProccessor {
    Object proccessResponse(RequestType requestType, Map<String, String> requestValue, Object response);
}
