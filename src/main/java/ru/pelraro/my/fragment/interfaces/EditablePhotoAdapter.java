package ru.pelraro.my.fragment.interfaces;

import java.util.List;

import ru.pelraro.my.remote.model.PhotoInfo;

/**
 * Интерфейс, который должен реализовывать адаптер, если он предназначен содержать в себе
 * редактируемые фотографии и работать с фрагментом редактирования
 */
public interface EditablePhotoAdapter {

    /**
     * This returns the adapter's current mode as an int. Each implementation defines what the
     * values mean.
     */
    int getMode();

    /**
     * Установка списка фотографий
     *
     * @param photos список фотографий
     */
    void setPhotos(List<PhotoInfo> photos);

    /**
     * Запускает уведомления об изменениях в адаптере
     */
    void notifyDataSetChanged();

    /**
     * Устанавливает список выбранных фотографий
     *
     * @param photos список выбранных фотографий
     */
    void setSelected(List<PhotoInfo> photos);

    /**
     * Возвращает список выбранных фотографий
     *
     * @return список выбранных фотографий
     */
    List<PhotoInfo> getSelected();

    /**
     * Удаление фотографий из списка фотографий фотоадаптера
     *
     * @param selected список фотографий
     */
    void clearSelection(List<PhotoInfo> selected);

    /**
     * Удаление выбранных фотографий из списка фотографий фотоадаптера
     */
    void clearSelection();

    /**
     * Запускает редактирование фотографий
     */
    void beginEditing();

    /**
     * Отменяет редактирование фотографий
     */
    void cancelEditing();
}
