/*
 * Callback that receives both the previous and the newly fetched counters so they can be compared.
 */
package ru.pelraro.my.remote.counters;

import ru.pelraro.my.remote.model.CountersInfo;

public interface ICountersObserver {
    void onCountersRefreshed(CountersInfo oldInfo, CountersInfo freshInfo);
}
