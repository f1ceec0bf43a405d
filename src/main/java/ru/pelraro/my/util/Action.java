/*
 * Callback that receives one value of type T and returns nothing.
 */
package ru.pelraro.my.util;

public interface Action<T> {

	void run(T object);

}
