// Stand-in for the app's servers (test replacement server): the HTTP server itself. The app, with
// its redirect setting on, sends https://HOST/path?q here as http://127.0.0.1:PORT/HOST/path?q.
package ru.pelraro.stubserver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers the app's calls from in-memory data ({@link Store}). Routes are keyed by original host
 * and path; host "*" matches any host, for the platform paths whose host the code keeps hidden.
 * A call with no route gets 404 and a line on stderr. System property stubserver.log=true logs
 * every call. It speaks plain HTTP/1.1 over a ServerSocket, one request a connection, because
 * com.sun.net.httpserver rewrites header names ("Set-cookie") and the app's login code looks for
 * "Set-Cookie" case-sensitively.
 */
public class StubServer {
    public static final String TEST_LOGIN = "test@example.com";
    public static final String TEST_PASSWORD = "secret";
    public static final String FRIEND_LOGIN = "friend@example.com";
    public static final String FRIEND_PASSWORD = "secret";
    public static final String FRIEND_STATUS_1 = "Good morning, everyone!";
    public static final String FRIEND_STATUS_2 = "Off to the sea this weekend.";

    /** One handler; it may throw, which answers 500. */
    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    private static final boolean LOG = Boolean.getBoolean("stubserver.log");

    private final Store mStore = new Store();
    private final Map<String, Route> mRoutes = new ConcurrentHashMap<>();
    /** Routes run without the store lock (long polls). */
    private final Map<String, Route> mUnlockedRoutes = new ConcurrentHashMap<>();
    private final ServerSocket mSocket;
    private final ExecutorService mPool;
    private final Set<Socket> mOpen = ConcurrentHashMap.newKeySet();
    /** Profiles and the questionnaire (ProfileApi), for tests to set up and look at pages. */
    private final ProfileApi mProfiles;

    private StubServer(int port) throws IOException {
        mSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });

        AuthRoutes auth = new AuthRoutes(mStore);
        PlatformApi api = new PlatformApi(mStore);
        ServiceRoutes services = new ServiceRoutes(mStore);
        route("auth.portal.example", "/cgi-bin/auth", auth::loginPage);
        route("*", "/oauth/token", auth::token);
        route("*", "/platform/api", api::handle);
        route("geo.portal.example", "/platform/geo/rb", services::geoRb);
        route("geo-service.example", "/platform/geo/rb", services::geoRb);
        route("m.app.example", "/cgi-bin/app/catalogxml", services::catalog);
        route("catalog.example", "/cgi-bin/app/catalogxml", services::catalog);
        route("counters.social.example", "/counters_xml", services::counters);
        route("counter.yadro.ru", "/hit", services::counterHit);
        route("images.example", "/category/*", services::categoryPicture);
        mUnlockedRoutes.put("comet.example/v3/get_comet", services::comet);
        SignupApi.install(this, api, mStore);
        MessagesApi.install(this, api, mStore);
        PhotosApi.install(this, api, mStore);
        VideoApi.install(this, api, mStore);
        MusicApi.install(this, api, mStore);
        FriendsApi.install(this, api, mStore);
        CommunitiesApi.install(this, api, mStore);
        mProfiles = ProfileApi.install(this, api, mStore);
        FeedApi.install(this, api, mStore);
        NotifyApi.install(this, api, mStore);
        GamesApi.install(this, api, mStore);
        PhotoSafeApi.install(this, api, mStore);
    }

    /** Starts on the given port (0 = a free one) with the known users. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.seed();
        server.mPool.execute(server::acceptLoop);
        return server;
    }

    public int port() {
        return mSocket.getLocalPort();
    }

    /** Closes the port and every open connection; held comet polls end at once. */
    public void stop() {
        try {
            mSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Socket socket : mOpen) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        mPool.shutdownNow();
    }

    public Store store() {
        return mStore;
    }

    public ProfileApi profiles() {
        return mProfiles;
    }

    /** Adds an account that can log in; returns its uid. */
    public String addUser(String login, String password, String firstName, String lastName) {
        return mStore.addUser(login, password, firstName, lastName).uid;
    }

    /**
     * The route of a path with no route of its own: one added for a prefix, as path "/prefix/*"
     * ("/*" = every path of the host); the longest prefix wins, the call's host before "*".
     */
    private Route prefixRoute(Call call) {
        Route best = null;
        int bestLength = -1;
        for (Map.Entry<String, Route> e : mRoutes.entrySet()) {
            String key = e.getKey();
            if (!key.endsWith("/*")) {
                continue;
            }
            String prefix = key.substring(0, key.length() - 1);
            boolean ownHost = (call.host + call.path).startsWith(prefix);
            if (ownHost || ("*" + call.path).startsWith(prefix)) {
                int length = prefix.length() + (ownHost ? 1 : 0);
                if (length > bestLength) {
                    best = e.getValue();
                    bestLength = length;
                }
            }
        }
        return best;
    }

    /** Adds or replaces the route for HOST + path ("*" = any host); it runs under the store lock. */
    public void route(String host, String path, Route route) {
        mRoutes.put(host + path, route);
    }

    /**
     * The test user (no posts yet) and a friend with two statuses; guest categories for the
     * welcome screen.
     */
    private void seed() {
        String me = addUser(TEST_LOGIN, TEST_PASSWORD, "Test", "User");
        User friend = mStore.addUser(FRIEND_LOGIN, FRIEND_PASSWORD, "Anna", "Friend");
        friend.sex = 1;
        mStore.makeFriends(me, friend.uid);
        long now = System.currentTimeMillis() / 1000;
        mStore.addPost(friend.uid, FRIEND_STATUS_1, now - 2 * 60 * 60);
        mStore.addPost(friend.uid, FRIEND_STATUS_2, now - 60 * 60);
        mStore.categories.add(new Category(1, "Music", 1));
        mStore.categories.add(new Category(2, "Travel", 1));
        mStore.categories.add(new Category(3, "Sport", 1));
    }

    private void acceptLoop() {
        while (!mSocket.isClosed()) {
            try {
                Socket socket = mSocket.accept();
                mOpen.add(socket);
                if (mSocket.isClosed()) {
                    // stop() went over the open connections before this one was added
                    socket.close();
                } else {
                    mPool.execute(() -> serve(socket));
                }
            } catch (IOException e) {
                if (!mSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(120_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Call call = Call.read(in, out);
            if (call == null) {
                return;
            }
            if (LOG) {
                System.err.println("StubServer: " + call);
            }
            Reply reply;
            try {
                reply = dispatch(call);
            } catch (Exception e) {
                if (mSocket.isClosed()) {
                    return;
                }
                e.printStackTrace();
                reply = Reply.text(500, "text/plain; charset=utf-8", "stub server error: " + e);
            }
            reply.write(out, call.method.equals("HEAD"));
        } catch (SocketException e) {
            // the client or stop() closed the connection
        } catch (IOException e) {
            if (!mSocket.isClosed()) {
                e.printStackTrace();
            }
        } finally {
            mOpen.remove(socket);
        }
    }

    private Reply dispatch(Call call) throws Exception {
        Route unlocked = mUnlockedRoutes.get(call.host + call.path);
        if (unlocked != null) {
            return unlocked.handle(call);
        }
        Route route = mRoutes.get(call.host + call.path);
        if (route == null) {
            route = mRoutes.get("*" + call.path);
        }
        if (route == null) {
            route = prefixRoute(call);
        }
        if (route == null) {
            System.err.println("StubServer: no route for " + call);
            return new ApiError(ApiError.NOT_FOUND, "no route for " + call.host + call.path).toReply();
        }
        synchronized (mStore) {
            return route.handle(call);
        }
    }

    /** Runs the server on args[0] (or a free port) and prints the port. */
    public static void main(String[] args) throws IOException, InterruptedException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.port());
        Thread.currentThread().join();
    }
}
