// Stand-in for the app's servers (test replacement server): the shared part of the areas whose
// known data are made on first use.
package ru.pelraro.stubserver;

/**
 * An area whose known data are made on its first use, as the users they belong to are made after
 * install. Its methods and routes make sure of the data before they answer.
 */
abstract class SeededApi {
    private boolean mSeeded;

    abstract void seed();

    void seedOnce() {
        if (!mSeeded) {
            mSeeded = true;
            seed();
        }
    }

    /** Registers a method that first makes sure the known data exist. */
    void register(PlatformApi api, String name, boolean free, PlatformApi.Method method) {
        api.register(name, free, (call, me) -> {
            seedOnce();
            return method.answer(call, me);
        });
    }

    /** Routes the host's path to a handler that first makes sure the known data exist. */
    void route(StubServer server, String host, String path, StubServer.Route route) {
        server.route(host, path, call -> {
            seedOnce();
            return route.handle(call);
        });
    }
}
