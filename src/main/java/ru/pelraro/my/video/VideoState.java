/*
 * States that VideoPlayer moves a clip through, from Stopped to Completed.
 */
package ru.pelraro.my.video;

public enum VideoState {
    Stopped, Preparing, Playing, Paused, Completed;
}
