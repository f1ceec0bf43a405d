/*
 * Contract for likeable items: like count, own-like flag and thread id.
 */
package ru.pelraro.my.remote.model;

public interface Likeable {

	void incrementLikesCount();

	void decrementLikesCount();

	int getLikesCount();

	boolean isLikedByMe();

	void setLikedByMe(boolean value);

	String getThreadId();

}
