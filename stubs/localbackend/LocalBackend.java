/*
 * The local backend: it replaces the app's servers here (the Cloud Functions callables, the REST
 * API that FirebaseApi calls and the IP look-up), working on the same in-memory databases as the
 * database stand-in and the same users as the auth stand-in. The app's own code never starts it:
 * the tests and the start example call start(), which serves the REST API over HTTP on a free
 * loopback port and points EnvConfig's endpoints at it, and stop(). Callables need no server: the
 * functions stand-in hands each call to callable() in this process. Every operation holds one
 * lock, so calls from the main thread and from the server's threads do not interleave.
 */
package localbackend;

import com.dalrenor.configuration.EnvConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class LocalBackend {

    /** The short links the backend issues are the device endpoint + this + a code. */
    static final String SHORT_LINK_PATH = "link/";

    static final Object LOCK = new Object();

    private static Registry registry;
    private static final Map<String, String> shortLinks = new HashMap<>();
    private static final List<String> eventLog = new ArrayList<>();
    private static final List<String> supportTickets = new ArrayList<>();
    private static HttpServer server;
    private static ExecutorService executor;

    private LocalBackend() {
    }

    /**
     * Starts serving on 127.0.0.1 at a free port, with a fresh registry and no issued links, logs or
     * tickets, and sets EnvConfig.endpointDevice, endpointUser and ipLookupUrl to point at it.
     * Restarts when already running. The databases are left as they are.
     */
    public static void start() throws IOException {
        stop();
        synchronized (LOCK) {
            registry = Registry.load();
            shortLinks.clear();
            eventLog.clear();
            supportTickets.clear();
            InetAddress loopback = InetAddress.getLoopbackAddress();
            HttpServer created = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            created.createContext("/", new RestApi());
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "local-backend");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            created.setExecutor(executor);
            created.start();
            server = created;
            String base = "http://" + loopback.getHostAddress() + ":" + created.getAddress().getPort() + "/";
            EnvConfig.endpointDevice = base + RestApi.DEVICE;
            EnvConfig.endpointUser = base + RestApi.USER;
            EnvConfig.ipLookupUrl = base + RestApi.IP;
        }
    }

    /** Stops serving; the endpoints keep pointing at the closed port. */
    public static void stop() {
        HttpServer running;
        ExecutorService threads;
        synchronized (LOCK) {
            running = server;
            threads = executor;
            server = null;
            executor = null;
        }
        // Outside the lock: a request being answered may be waiting for it.
        if (running != null) {
            running.stop(0);
        }
        if (threads != null) {
            threads.shutdownNow();
        }
    }

    /**
     * Answers the callable `name` of the app the call was made on, for plain data decoded from JSON;
     * the answer is plain data too. Fails with CallableError (NOT_FOUND for an unknown callable).
     */
    public static Object callable(FirebaseApp app, String name, Object data) {
        synchronized (LOCK) {
            return Callables.call(app, name, data);
        }
    }

    /** The deep link a short link issued here stands for, or null for any other link. */
    public static String resolveDynamicLink(String link) {
        if (link == null) {
            return null;
        }
        synchronized (LOCK) {
            return shortLinks.get(link);
        }
    }

    // region hooks for tests and the start example only (the app never calls them)

    /**
     * Tests only: stands for the owner opening the link of the confirmation e-mail that a tracker
     * association request sends; the association turns CONFIRMED. False when none is pending.
     */
    public static boolean confirmTrackerAssociation(String tataId, String imei) {
        synchronized (LOCK) {
            FirebaseDatabase db = Store.deviceDb();
            String path = Store.associations(tataId) + "/" + imei;
            HashMap<String, Object> association = Store.readMap(db, path);
            if (association == null || !RestApi.PENDING.equals(association.get("status"))) {
                return false;
            }
            Map<String, Object> update = new LinkedHashMap<>();
            update.put(path + "/status", RestApi.CONFIRMED);
            update.put(path + "/confirmationDate", System.currentTimeMillis());
            Store.write(db, update);
            return true;
        }
    }

    /**
     * Tests only: stands for a tracker reporting to its servers that it paired with the pad, which
     * needs a confirmed association or a tracker the registry lists with the pad (existsDongle).
     * The pad's data then shows the tracker (userList, haveDongle, trackimoStatus) and it can be
     * dissociated instead of associated. False when the tracker may not pair.
     */
    public static boolean reportTrackerPaired(String tataId, String imei) {
        synchronized (LOCK) {
            return RestApi.pairTracker(tataId, imei);
        }
    }

    /** Tests only: the event log entries received (insertEventLog), oldest first, as JSON. */
    public static List<String> eventLog() {
        synchronized (LOCK) {
            return new ArrayList<>(eventLog);
        }
    }

    /** Tests only: the support requests received (sendTicketRequestToSupport), as JSON. */
    public static List<String> supportTickets() {
        synchronized (LOCK) {
            return new ArrayList<>(supportTickets);
        }
    }
    // endregion

    static Registry registry() {
        if (registry == null) {
            registry = Registry.load();
        }
        return registry;
    }

    /** Where the links the backend issues live: its device endpoint. */
    static String linkBase() {
        String base = EnvConfig.endpointDevice;
        return base.endsWith("/") ? base : base + "/";
    }

    static void issueLink(String shortLink, String deepLink) {
        shortLinks.put(shortLink, deepLink);
    }

    static int addEvent(String json) {
        eventLog.add(json);
        return eventLog.size();
    }

    static int addSupportTicket(String json) {
        supportTickets.add(json);
        return supportTickets.size();
    }
}
