package ru.pelraro.my.fragment.interfaces;

/**
 * Этот интерфейс добавляет фрагменту возможность переопределить переход по кнопке "назад".
 */
public interface OnBackPressedListener {

    /**
     * Метод переопределения действия по кнопке "назад"
     *
     * @return если этот метод возвращает "true", то переход будет отменен
     */
    boolean doBack();
}
