package ru.pelraro.my.remote.request;

import java.util.TreeMap;

public interface AsyncRequestListener {
	
	/**
	 * Событие возникающее при возвращении ответа от сервера
	 * 
	 * @param requestType - тип запроса который возвращает ответ
	 * @param result результат запроса
	 * @param initialParams мапа с данными запроса
	 */
	void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> initialParams);

	/**
	 * Событие возникающее при возникновении ошибки
	 * 
	 * @param requestType - тип запроса
	 * @param error исключение возникшее при выполнении запроса
	 * @param initialParams мапа с данными запроса
	 */
	void onRequestFailure(RequestType requestType, Exception error, TreeMap<String, String> initialParams);

	/**
	 * Событие возникающее при получении данных из кэша
	 * 
	 * @param requestType тип запроса
	 * @param result объект ответа
	 * @param initialParams мапа с данными запроса
	 */
	void onDataObtainedFromCache(RequestType requestType, Object result, TreeMap<String, String> initialParams);

}
