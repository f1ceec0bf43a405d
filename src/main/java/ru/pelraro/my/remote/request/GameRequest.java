package ru.pelraro.my.remote.request;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.List;

import org.json.JSONException;

import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.volley.JsonRequest;

/**
 * Запрос к серверу. Для работы с полученными данными необходимо
 * реализовать методы {@link #deliverResponse(List, boolean)} и
 * {@link #getUrl()}.
 */

public abstract class GameRequest extends JsonRequest<List<Game>> {

    /** The game catalog of every catalog call (games, the session's config and last games). */
    public static final String CATALOG_URL = "https://catalog.example/cgi-bin/app/catalogxml";

    public GameRequest(Response.ErrorListener listener) {
        super(Request.Method.GET, CATALOG_URL, listener);
        setShouldCache(true);
    }

    @Override
    protected List<Game> parseJson(String json) throws JSONException {
        MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();
        return parser.parseGames(json);
    }

    @Override
    protected abstract void deliverResponse(List<Game> response, boolean cachedResponse);

    @Override
    public abstract String getUrl();
    
}
