/*
 * Contract for counters info: register observers, read the latest snapshot, refresh the views.
 */
package ru.pelraro.my.remote.counters;

import ru.pelraro.my.remote.model.CountersInfo;

public interface IContersManager {

    void registerObserver(ICountersObserver countersObserver);

    void unregisterObserver(ICountersObserver countersObserver);

    CountersInfo getLastCountersInfo();

    void updateCountersViews();
}
