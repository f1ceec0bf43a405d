/*
 * Four states that the player's control overlay can be in.
 */
package ru.pelraro.my.video;

public enum ControlsState {
	Hidden, Showed, Error, Settings
}
