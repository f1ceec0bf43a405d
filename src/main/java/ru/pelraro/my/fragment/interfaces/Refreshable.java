package ru.pelraro.my.fragment.interfaces;

/**
 * Интерфейс, который должен реализовать фрагмент,
 * чтобы он мог быть обновлен
 */
public interface Refreshable {

    /**
     * Выполняется при обновлении данных во фрагменте
     */
    void refresh();
}
