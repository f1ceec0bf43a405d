/*
 * Sorts a paginated response's data in place with FriendsComparator and returns the same response
 * object; a null result stays null.
 */
package ru.pelraro.my.fragment.friends;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.remote.util.ResponseProcessor;

public class GroupProcessor implements ResponseProcessor {

    @Override
    @SuppressWarnings("unchecked")
    public Object processResponse(RequestType requestType, Map<String, String> params, Object result){
        if (result == null) return null;
        PaginationResponse response = (PaginationResponse) result;
        // The raw cast requires data to be a List whose items FriendsComparator accepts.
        Collections.sort((List) response.data, new FriendsComparator());
        return response;
    }

}
