package ru.pelraro.my.ui.imagezoom.utils;

/**
 * Implememnt this interface if your are need to dispose some data
 */
public interface IDisposable {
    /**
     *  Disposes all things using for show image
     */
    void dispose();
}
