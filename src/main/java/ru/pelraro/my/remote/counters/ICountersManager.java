/*
 * Contract for a component that refreshes counters, keeps the latest CountersInfo and notifies
 * registered observers.
 */
package ru.pelraro.my.remote.counters;

import ru.pelraro.my.remote.model.CountersInfo;

public interface ICountersManager {
    void updateCounters();
    CountersInfo getLastCountersInfo();
    void registerObserver(ICountersObserver observer);
    void unregisterObserver(ICountersObserver observer);
}
