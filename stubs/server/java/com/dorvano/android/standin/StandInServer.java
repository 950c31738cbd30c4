/*
 * Stand-in for the record pool's and Dropbox's servers, used by the tests and the start only
 * (never compiled into the app). This file: the HTTP handling and the server's state.
 *
 * The app's https calls reach this server through HttpsRedirect as http://127.0.0.1:PORT/HOST/PATH.
 * The first path segment is the original host: media.example and musicpool.example are the record
 * pool (a leading "legacy" segment is dropped, repeated slashes count as one), djcrate.example is
 * the pool's web site, content.dropboxapi.com and api.dropboxapi.com are Dropbox.
 *
 * The catalogue (users, sections, genres, tracks, clips, seed comments and votes) is read from
 * /standin/catalogue.txt; sessions, queues, votes, comments, devices and Dropbox uploads change
 * with the calls, and reset() puts everything back to the seed.
 */
package com.dorvano.android.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class StandInServer {

    /** The account of the seed catalogue that tests and the start sign in with. */
    public static final String USER = "dj1";
    public static final String PASSWORD = "secret1";
    public static final int UID1 = 1;

    static final String SEED = "/standin/catalogue.txt";
    static final int PAGE_SIZE = 10;
    static final int TOP_SIZE = 50;
    static final int RELATED_SIZE = 5;
    /** Drupal names its session cookie "SESS" + md5 of the site; this one is fixed. */
    static final String SESSION_NAME = "SESS" + hex(digest("MD5", "media.example".getBytes(StandardCharsets.UTF_8)));

    /** Audio list display ids of view_allaudio, and the section each lists ("": all). */
    private static final Map<String, String> AUDIO_DISPLAYS = Map.of(
            "page_14", "", "page_2", "mainstream", "page_4", "dance", "page_6", "djtools",
            "page_5", "intros", "page_47", "throwbacks");
    /** view_allaudio_allstats display ids: section and period (W, M, 3M, 6M, Y). */
    private static final Map<String, String[]> TOP_DISPLAYS = Map.of(
            "page_9", new String[] {"mainstream", "W"}, "page_3", new String[] {"mainstream", "M"},
            "page_4", new String[] {"mainstream", "3M"}, "page_5", new String[] {"mainstream", "6M"},
            "page_14", new String[] {"mainstream", "Y"}, "page_10", new String[] {"dance", "W"},
            "page_2", new String[] {"dance", "M"}, "page_7", new String[] {"dance", "3M"},
            "page_6", new String[] {"dance", "6M"}, "page_12", new String[] {"dance", "Y"});

    private static StandInServer instance;

    private HttpServer http;
    private int port;

    // catalogue, read from the seed
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, String> sectionByTerm = new HashMap<>();
    private final Map<Integer, Genre> genres = new LinkedHashMap<>();
    private final Map<Integer, Node> nodes = new LinkedHashMap<>();
    // state the calls change
    private final List<Comment> comments = new ArrayList<>();
    private final Map<Integer, Map<Integer, Integer>> votes = new HashMap<>(); // nid -> uid -> 0..100
    private final Map<String, Integer> sessions = new HashMap<>(); // sessid -> uid
    private final Map<String, List<Integer>> queues = new HashMap<>(); // "uid/audio|video" -> nids
    private final Map<String, String> devices = new LinkedHashMap<>(); // device id -> device type
    private final Map<String, DropboxFile> dropbox = new LinkedHashMap<>(); // path_lower -> file
    private final List<String> requests = new ArrayList<>();
    private int nextCid;
    private int nextDropboxId;

    private StandInServer() {
    }

    // ---------------------------------------------------------------- API for the tests

    /**
     * Starts the server once per class loader on 127.0.0.1 (ephemeral port), points
     * "dorvano.standin.port" at it and installs the https redirect (once per JVM).
     */
    public static synchronized StandInServer start() {
        if (instance == null) {
            StandInServer server = new StandInServer();
            server.reset();
            server.listen();
            instance = server;
        }
        System.setProperty(HttpsRedirect.PORT_PROPERTY, Integer.toString(instance.port));
        HttpsRedirect.install();
        return instance;
    }

    /** Back to the seed: catalogue, comments and votes re-read; sessions, queues, devices and uploads cleared. */
    public synchronized void reset() {
        users.clear();
        sectionByTerm.clear();
        genres.clear();
        nodes.clear();
        comments.clear();
        votes.clear();
        sessions.clear();
        queues.clear();
        devices.clear();
        dropbox.clear();
        requests.clear();
        nextDropboxId = 1;
        loadSeed();
        nextCid = comments.stream().mapToInt(c -> c.cid()).max().orElse(0) + 1;
    }

    /** The bytes uploaded to Dropbox at this path ("/Artist - Title.mp3"; case-insensitive), or null. */
    public synchronized byte[] dropboxFile(String path) {
        DropboxFile f = dropbox.get((path.startsWith("/") ? path : "/" + path).toLowerCase(Locale.ROOT));
        return f == null ? null : f.data.clone();
    }

    /** Device ids sent to register_device since the last reset. */
    public synchronized Set<String> devices() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(devices.keySet()));
    }

    /** The user's queue ("audio" or "video") in the order the nids were added. */
    public synchronized List<Integer> queue(int uid, String type) {
        return List.copyOf(queues.getOrDefault(queueKey(uid, "music".equals(type) ? "audio" : type), List.of()));
    }

    /** Texts of the comments on a node, oldest (lowest cid) first. */
    public synchronized List<String> commentTexts(int nid) {
        return comments.stream().filter(c -> c.nid() == nid).map(c -> c.text()).collect(Collectors.toList());
    }

    /** "METHOD host/path?query" of every request since the last reset, oldest first. */
    public synchronized List<String> requests() {
        return List.copyOf(requests);
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed() {
        InputStream in = StandInServer.class.getResourceAsStream(SEED);
        if (in == null) throw new IllegalStateException("seed " + SEED + " not on the class path");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = Arrays.stream(line.split("\\|", -1)).map(String::trim).toArray(String[]::new);
                try {
                    seedRecord(f);
                } catch (RuntimeException e) {
                    throw new IllegalStateException(SEED + " line " + number + ": " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SEED, e);
        }
    }

    private void seedRecord(String[] f) {
        switch (f[0]) {
            case "user":
                users.put(Integer.parseInt(f[1]), new User(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5]));
                break;
            case "section":
                sectionByTerm.put(Integer.parseInt(f[2]), f[1]);
                break;
            case "genre": {
                int parent = Integer.parseInt(f[3]);
                String section = sectionByTerm.get(parent);
                if (section == null) throw new IllegalArgumentException("unknown section term " + parent);
                genres.put(Integer.parseInt(f[1]), new Genre(Integer.parseInt(f[1]), f[2], parent, section));
                break;
            }
            case "track":
            case "clip": {
                boolean clip = f[0].equals("clip");
                Node n = new Node();
                n.nid = Integer.parseInt(f[1]);
                n.clip = clip;
                n.artist = f[2];
                n.title = f[3];
                n.bpm = Integer.parseInt(f[4]);
                int g = 5;
                if (!clip) n.key = f[g++];
                n.label = f[g++];
                n.genre = genres.get(Integer.parseInt(f[g]));
                if (n.genre == null) throw new IllegalArgumentException("unknown genre " + f[g]);
                if (clip != n.genre.section().equals("video")) throw new IllegalArgumentException("genre of the wrong kind");
                n.added = LocalDate.parse(f[g + 1]);
                if (clip) {
                    n.filename = f[g + 2];
                    n.filepath = f[g + 3];
                } else {
                    n.downloads = Integer.parseInt(f[g + 2]);
                    n.filepath = f[g + 3];
                    n.filename = n.filepath.substring(n.filepath.lastIndexOf('/') + 1);
                }
                if (nodes.put(n.nid, n) != null) throw new IllegalArgumentException("duplicate nid " + n.nid);
                break;
            }
            case "comment": {
                User u = users.get(Integer.parseInt(f[4]));
                comments.add(new Comment(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        u.uid(), u.name(), Long.parseLong(f[5]), f[6], u.picture()));
                break;
            }
            case "rating":
                votes.computeIfAbsent(Integer.parseInt(f[2]), k -> new HashMap<>())
                        .put(Integer.parseInt(f[1]), Integer.parseInt(f[3]));
                break;
            default:
                throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void listen() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot open the stand-in server", e);
        }
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        // the dispatcher thread inherits "daemon" from the thread that starts the server
        Thread starter = new Thread(http::start, "standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        port = http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(new Request(ex));
        } catch (Fail f) {
            reply = f.reply;
        } catch (RuntimeException e) {
            reply = Reply.text(500, "stand-in server error: " + e, "text/plain");
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
            reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
            if (!head && reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private synchronized Reply route(Request r) {
        requests.add(r.method + " " + r.host + "/" + r.path + (r.rawQuery == null ? "" : "?" + r.rawQuery));
        switch (r.host) {
            case "media.example":
            case "musicpool.example":
                return pool(r);
            case "djcrate.example":
                return site(r);
            case "content.dropboxapi.com":
            case "api.dropboxapi.com":
                return dropbox(r);
            default:
                return Reply.text(404, "unknown host " + r.host, "text/plain");
        }
    }

    private Reply pool(Request r) {
        String p = r.path;
        switch (p) {
            case "rest/user/login": return r.post(this::login);
            case "rest/user/logout": return r.post(this::logout);
            case "rest/views/view_allaudio": return r.get(this::view);
            case "rest/views/view_allaudio_allstats": return r.get(this::top50);
            case "rest/views/taxonomyterms": return r.get(this::terms);
            case "rating/value": return r.post(this::ratingValue);
            case "rating/add": return r.post(this::ratingAdd);
            case "favorites": return r.post(this::favoritesAdd);
            case "favorites/remove": return r.post(this::favoritesRemove);
            case "favorites/remove_all": return r.post(this::favoritesRemoveAll);
            case "myfavorites/list": return r.post(this::audioQueue);
            case "myfavorites_video/list": return r.post(this::videoQueue);
            case "user_comments/list": return r.post(this::commentsList);
            case "user_comments/add": return r.post(this::commentsAdd);
            case "relevant_track_api": return r.post(this::related);
            case "register_device": return r.post(this::registerDevice);
            case "user/password": return site(r);
            default:
                if (p.startsWith("rest/node/")) return r.get(this::node);
                if (p.startsWith("sites/default/files/private/mp32/")
                        || p.startsWith("sites/default/previews/music_30/")
                        || p.startsWith("previews/mp4short/")) {
                    return r.get(this::media);
                }
                return Reply.text(404, "Not found: " + p, "text/plain");
        }
    }

    // ---------------------------------------------------------------- sessions

    private Reply login(Request r) {
        Map<String, ?> body;
        try {
            body = r.header("Content-Type", "").contains("json") ? asMap(Json.parse(r.body)) : r.form();
        } catch (IllegalArgumentException e) {
            return Reply.json(400, List.of("Invalid JSON: " + e.getMessage()));
        }
        String name = String.valueOf(body.get("username"));
        String password = String.valueOf(body.get("password"));
        User user = users.values().stream().filter(u -> u.name().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (user == null || !user.password().equals(password)) {
            return Reply.json(401, List.of("Wrong username or password."));
        }
        String sessid = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessid, user.uid());
        Reply reply = Reply.json(200, Json.obj("sessid", sessid, "session_name", SESSION_NAME,
                "user", Json.obj("uid", user.uid(), "name", user.name(), "mail", user.mail(), "picture", user.picture())));
        reply.headers.put("Set-Cookie", SESSION_NAME + "=" + sessid + "; path=/; HttpOnly");
        return reply;
    }

    private Reply logout(Request r) {
        sessionUser(r, null);
        sessions.remove(r.cookie(SESSION_NAME));
        return Reply.json(200, List.of(true));
    }

    /** The uid of the request's session cookie; 403 without one, or when the form's uid is another user's. */
    private int sessionUser(Request r, Map<String, String> form) {
        Integer uid = sessions.get(r.cookie(SESSION_NAME));
        if (uid == null) throw new Fail(Reply.json(403, List.of("Access denied for user anonymous")));
        String claimed = form == null ? null : form.get("uid");
        if (claimed != null && !claimed.equals(Integer.toString(uid))) {
            throw new Fail(Reply.json(403, List.of("Access denied: uid " + claimed + " is not the session's user")));
        }
        return uid;
    }

    // ---------------------------------------------------------------- catalogue views

    private Reply view(Request r) {
        String display = r.query.getOrDefault("display_id", "page_14");
        boolean video = display.equals("page_10") || display.equals("page_1");
        String section = AUDIO_DISPLAYS.get(display);
        if (!video && section == null) return Reply.json(404, List.of("Display " + display + " not found"));
        Predicate<Node> match = n -> n.clip == video && (section == null || section.isEmpty() || n.section().equals(section));
        match = match.and(filters(r.query));
        List<Node> found = newestFirst(nodes.values().stream().filter(match));
        int page = Math.max(0, parseInt(r.query.get("page"), 0));
        List<Node> slice = found.subList(Math.min(found.size(), page * PAGE_SIZE), Math.min(found.size(), (page + 1) * PAGE_SIZE));
        return Reply.json(200, slice.stream().map(n -> video ? nodeJson(n) : rowJson(n)).collect(Collectors.toList()));
    }

    /** The exposed filters of the views; an empty value or "All" means no filter. */
    private Predicate<Node> filters(Map<String, String> q) {
        Predicate<Node> p = n -> true;
        String artist = given(q.get("field_artist_value"));
        if (artist != null) p = p.and(n -> contains(n.artist, artist));
        String title = given(q.get("title"));
        if (title != null) p = p.and(n -> contains(n.title, title));
        for (String key : List.of("term_node_tid_depth", "term_node_tid_depth_1")) {
            String tid = given(q.get(key));
            if (tid != null) {
                int id = parseInt(tid, Integer.MIN_VALUE);
                p = p.and(n -> n.genre.tid() == id || n.genre.parent() == id);
            }
        }
        String genreName = given(q.get("name"));
        if (genreName != null) p = p.and(n -> n.genre.name().equalsIgnoreCase(genreName));
        String bpm = given(q.get("field_bpm_value"));
        if (bpm != null) {
            int value = parseInt(bpm, Integer.MIN_VALUE);
            p = p.and(n -> n.bpm == value);
        }
        return p;
    }

    private Reply top50(Request r) {
        String[] spec = TOP_DISPLAYS.get(r.query.getOrDefault("display_id", ""));
        if (spec == null) return Reply.json(404, List.of("Display " + r.query.get("display_id") + " not found"));
        LocalDate newest = nodes.values().stream().filter(n -> !n.clip).map(n -> n.added)
                .max(Comparator.naturalOrder()).orElse(LocalDate.now(ZoneOffset.UTC));
        LocalDate start;
        switch (spec[1]) {
            case "W": start = newest.minusWeeks(1); break;
            case "M": start = newest.minusMonths(1); break;
            case "3M": start = newest.minusMonths(3); break;
            case "6M": start = newest.minusMonths(6); break;
            default: start = newest.minusYears(1);
        }
        List<Map<String, Object>> rows = nodes.values().stream()
                .filter(n -> !n.clip && n.section().equals(spec[0]) && n.added.isAfter(start) && !n.added.isAfter(newest))
                .sorted(Comparator.comparingInt((Node n) -> n.downloads).reversed().thenComparingInt(n -> n.nid))
                .limit(TOP_SIZE).map(this::rowJson).collect(Collectors.toList());
        return Reply.json(200, rows);
    }

    private Reply terms(Request r) {
        String display = r.query.get("display_id");
        Predicate<Genre> which;
        if (display == null) {
            which = g -> !g.section().equals("video");
        } else if (display.equals("page_1")) {
            int parent = parseInt(r.query.get("args[0]"), Integer.MIN_VALUE);
            which = g -> g.parent() == parent;
        } else {
            return Reply.json(404, List.of("Display " + display + " not found"));
        }
        return Reply.json(200, genres.values().stream().filter(which)
                .sorted(Comparator.comparing((Genre g) -> g.name()).thenComparingInt(g -> g.tid()))
                .map(g -> Json.obj("term", htmlEscape(g.name()), "term id", g.tid())).collect(Collectors.toList()));
    }

    private Reply node(Request r) {
        Node n = nodes.get(parseInt(r.path.substring("rest/node/".length()), -1));
        if (n == null) return Reply.json(404, List.of("Node " + r.path.substring(10) + " could not be found"));
        return Reply.json(200, nodeJson(n));
    }

    private Reply related(Request r) {
        Node n = nodes.get(parseInt(r.form().get("nid"), -1));
        if (n == null) return Reply.json(200, List.of());
        List<Node> others = newestFirst(nodes.values().stream().filter(o -> o.clip == n.clip && o.nid != n.nid));
        List<Node> picked = new ArrayList<>();
        others.stream().filter(o -> o.genre == n.genre).forEach(picked::add);
        others.stream().filter(o -> o.genre != n.genre && o.section().equals(n.section())).forEach(picked::add);
        return Reply.json(200, picked.stream().limit(RELATED_SIZE)
                .map(o -> Json.obj("nid", o.nid, "title", o.title, "artist", o.artist)).collect(Collectors.toList()));
    }

    // ---------------------------------------------------------------- votes

    private Reply ratingValue(Request r) {
        Map<String, String> form = r.form();
        int uid = sessionUser(r, form);
        Node n = requireNode(form.get("nid"));
        Map<Integer, Integer> v = votes.getOrDefault(n.nid, Map.of());
        // "average" in whole stars (the app shows it on a 5-star bar); "value" this user's stars or 0
        return Reply.json(200, Json.obj("average", (int) Math.round(average(n.nid) / 20.0),
                "value", v.getOrDefault(uid, 0) / 20.0, "count", v.size()));
    }

    private Reply ratingAdd(Request r) {
        Map<String, String> form = r.form();
        int uid = sessionUser(r, form);
        Node n = requireNode(form.get("nid"));
        double value;
        try {
            value = Double.parseDouble(form.getOrDefault("value", ""));
        } catch (NumberFormatException e) {
            value = Double.NaN;
        }
        if (!(value >= 0 && value <= 100)) return Reply.json(400, List.of("Invalid vote value " + form.get("value")));
        Map<Integer, Integer> v = votes.computeIfAbsent(n.nid, k -> new HashMap<>());
        if (value == 0) v.remove(uid); // a zero vote withdraws the user's vote
        else v.put(uid, (int) Math.round(value));
        // "rating": the new average on the 0..100 scale
        return Reply.json(200, Json.obj("rating", (int) Math.round(average(n.nid)), "count", v.size()));
    }

    private double average(int nid) {
        return votes.getOrDefault(nid, Map.of()).values().stream().mapToInt(Integer::intValue).average().orElse(0);
    }

    // ---------------------------------------------------------------- queues

    private Reply favoritesAdd(Request r) {
        Map<String, String> form = r.form();
        int uid = sessionUser(r, form);
        Node n = nodes.get(parseInt(form.get("nid"), -1));
        if (n == null) return Reply.json(404, Json.obj("result", 0));
        List<Integer> q = queues.computeIfAbsent(queueKey(uid, n.clip ? "video" : "audio"), k -> new ArrayList<>());
        if (q.contains(n.nid)) return Reply.json(200, Json.obj("result", -1));
        q.add(n.nid);
        return Reply.json(200, Json.obj("result", 1));
    }

    private Reply favoritesRemove(Request r) {
        Map<String, String> form = r.form();
        int uid = sessionUser(r, form);
        Integer nid = parseInt(form.get("nid"), -1);
        boolean removed = false;
        for (String type : List.of("audio", "video")) {
            List<Integer> q = queues.get(queueKey(uid, type));
            removed |= q != null && q.remove(nid);
        }
        return Reply.json(200, Json.obj("result", removed ? 100 : -1));
    }

    private Reply favoritesRemoveAll(Request r) {
        Map<String, String> form = r.form();
        int uid = sessionUser(r, form);
        String type = form.getOrDefault("type", "");
        if (!type.equals("music") && !type.equals("video")) {
            return Reply.text(400, "Unknown favorites type " + type, "text/html; charset=utf-8");
        }
        queues.remove(queueKey(uid, type.equals("music") ? "audio" : "video"));
        return Reply.text(200, "All Favorites are removed", "text/html; charset=utf-8");
    }

    private Reply audioQueue(Request r) {
        int uid = sessionUser(r, r.form());
        List<Integer> q = queues.getOrDefault(queueKey(uid, "audio"), List.of());
        if (q.isEmpty()) return Reply.json(200, Json.obj("result", 301));
        Map<String, Object> byNid = new LinkedHashMap<>();
        q.forEach(nid -> byNid.put(Integer.toString(nid), nodeJson(nodes.get(nid))));
        return Reply.json(200, byNid);
    }

    private Reply videoQueue(Request r) {
        int uid = sessionUser(r, r.form());
        List<Integer> q = queues.getOrDefault(queueKey(uid, "video"), List.of());
        if (q.isEmpty()) return Reply.json(200, Json.obj("result", 301));
        return Reply.json(200, q.stream().map(nid -> nodeJson(nodes.get(nid))).collect(Collectors.toList()));
    }

    private static String queueKey(int uid, String type) {
        return uid + "/" + type;
    }

    // ---------------------------------------------------------------- comments and devices

    private Reply commentsList(Request r) {
        int nid = parseInt(r.form().get("nid"), -1);
        return Reply.json(200, comments.stream().filter(c -> c.nid() == nid).map(c -> Json.obj(
                "cid", c.cid(), "pid", c.pid(), "nid", c.nid(), "uid", c.uid(), "name", c.name(),
                "timestamp", c.timestamp(), "comment", c.text(), "picture", c.picture())).collect(Collectors.toList()));
    }

    private Reply commentsAdd(Request r) {
        Map<String, String> form = r.form();
        String text = form.get("comment");
        User user = users.get(sessionUser(r, form));
        Node n = nodes.get(parseInt(form.get("nid"), -1));
        if (n == null) return Reply.json(404, Json.obj("status", 0));
        int pid = parseInt(form.getOrDefault("pid", "0"), -1);
        boolean parentOk = pid == 0 || comments.stream().anyMatch(c -> c.cid() == pid && c.nid() == n.nid);
        if (text == null || text.trim().isEmpty() || !parentOk) return Reply.json(200, Json.obj("status", 0));
        Comment c = new Comment(nextCid++, pid, n.nid, user.uid(), user.name(), Instant.now().getEpochSecond(),
                text.trim(), user.picture());
        comments.add(c);
        return Reply.json(200, Json.obj("status", 1, "cid", c.cid()));
    }

    private Reply registerDevice(Request r) {
        Map<String, String> form = r.form();
        String id = form.getOrDefault("device_id", "").trim();
        if (id.isEmpty()) return Reply.json(200, Json.obj("status", 0));
        devices.put(id, form.getOrDefault("device_type", ""));
        return Reply.json(200, Json.obj("status", 1));
    }

    // ---------------------------------------------------------------- media

    /**
     * Media bytes are made from the path: an ID3 header and MPEG frames (audio) or an ftyp and an
     * mdat box (video), filled deterministically. A preview is the start of its track's bytes.
     */
    private Reply media(Request r) {
        String p = r.path;
        if (p.startsWith("previews/mp4short/")) {
            if (!p.endsWith(".mp4")) return Reply.text(404, "Not found: " + p, "text/plain");
            return new Reply(200, "video/mp4", mp4(p));
        }
        if (p.startsWith("sites/default/previews/music_30/")) {
            String file = p.substring(p.lastIndexOf('/') + 1);
            if (!file.matches("preview_\\d+\\.mp3")) return Reply.text(404, "Not found: " + p, "text/plain");
            Node n = nodes.get(parseInt(file.substring(8, file.length() - 4), -1));
            byte[] full = mp3(n != null && !n.clip ? n.filepath : p, 48);
            return new Reply(200, "audio/mpeg", Arrays.copyOf(full, 10 + 12 * 417));
        }
        return new Reply(200, "audio/mpeg", mp3(p, 48));
    }

    static byte[] mp3(String seed, int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
        Random random = new Random(seed.hashCode());
        byte[] payload = new byte[413]; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417-byte frames
        for (int i = 0; i < frames; i++) {
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0x64});
            random.nextBytes(payload);
            out.writeBytes(payload);
        }
        return out.toByteArray();
    }

    static byte[] mp4(String seed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
        byte[] data = new byte[8192];
        new Random(seed.hashCode()).nextBytes(data);
        int size = 8 + data.length;
        out.writeBytes(new byte[] {(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size,
                'm', 'd', 'a', 't'});
        out.writeBytes(data);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- the pool's web site

    private Reply site(Request r) {
        String p = r.path.startsWith("legacy/") ? r.path.substring(7) : r.path;
        String title = p.isEmpty() ? "DJ Crate" : p.startsWith("blog") ? "DJ Crate blog"
                : p.equals("user/password") ? "Request new password" : null;
        if (title == null) return Reply.text(404, "<html><body>Page not found</body></html>", "text/html; charset=utf-8");
        return Reply.text(200, "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1></body></html>", "text/html; charset=utf-8");
    }

    // ---------------------------------------------------------------- Dropbox

    private Reply dropbox(Request r) {
        if (!(r.host.equals("content.dropboxapi.com") && r.path.equals("2/files/upload"))) {
            return Reply.text(404, "Unknown API function: " + r.path, "text/plain; charset=utf-8");
        }
        if (!r.method.equals("POST")) return Reply.text(405, "Method not allowed", "text/plain; charset=utf-8");
        String auth = r.header("Authorization", "");
        if (!auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            return Reply.json(401, Json.obj("error_summary", "invalid_access_token/",
                    "error", Json.obj(".tag", "invalid_access_token")));
        }
        Map<String, Object> arg;
        try {
            arg = asMap(Json.parse(r.header("Dropbox-API-Arg", "")));
        } catch (IllegalArgumentException e) {
            return Reply.text(400, "Error in call to API function \"files/upload\": HTTP header \"Dropbox-API-Arg\": "
                    + e.getMessage(), "text/plain; charset=utf-8");
        }
        String path = arg.get("path") instanceof String ? (String) arg.get("path") : "";
        if (!path.startsWith("/") || path.endsWith("/") || path.contains("//")) {
            return uploadError(Json.obj(".tag", "malformed_path"));
        }
        Object mode = arg.get("mode");
        String modeTag = mode == null ? "add" : mode instanceof Map ? String.valueOf(((Map<?, ?>) mode).get(".tag")) : mode.toString();
        boolean autorename = Boolean.TRUE.equals(arg.get("autorename"));
        DropboxFile existing = dropbox.get(path.toLowerCase(Locale.ROOT));
        if (existing != null && !modeTag.equals("overwrite")) {
            boolean sameRev = mode instanceof Map && modeTag.equals("update")
                    && existing.rev.equals(((Map<?, ?>) mode).get("update"));
            if (Arrays.equals(existing.data, r.bodyBytes)) return Reply.json(200, existing.metadata());
            if (!sameRev) {
                if (!autorename) return uploadError(Json.obj(".tag", "conflict", "conflict", Json.obj(".tag", "file")));
                path = freeName(path);
                existing = null;
            }
        }
        DropboxFile f = new DropboxFile();
        f.pathDisplay = path;
        f.id = existing != null ? existing.id : "id:standin" + nextDropboxId;
        f.rev = String.format("%09x", 0x5a0000000L + nextDropboxId++);
        f.data = r.bodyBytes;
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        f.serverModified = now;
        f.clientModified = arg.get("client_modified") instanceof String ? (String) arg.get("client_modified") : now;
        dropbox.put(path.toLowerCase(Locale.ROOT), f);
        return Reply.json(200, f.metadata());
    }

    private Reply uploadError(Map<String, Object> reason) {
        String summary = "path/" + reason.get(".tag") + (reason.containsKey("conflict") ? "/file/" : "/");
        return Reply.json(409, Json.obj("error_summary", summary, "error",
                Json.obj(".tag", "path", "reason", reason, "upload_session_id", "standin-session")));
    }

    /** "/a/b.mp3" -> "/a/b (1).mp3", "/a/b (2).mp3", ... whichever is free. */
    private String freeName(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String stem = dot > slash ? path.substring(0, dot) : path;
        String ext = dot > slash ? path.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = stem + " (" + i + ")" + ext;
            if (!dropbox.containsKey(candidate.toLowerCase(Locale.ROOT))) return candidate;
        }
    }

    // ---------------------------------------------------------------- JSON shapes

    /** A row of view_allaudio(_allstats) as AudioRequest reads it, the fields it needs in "php code". */
    private Map<String, Object> rowJson(Node n) {
        String php = "stdClass Object\n(\n"
                + "    'nid' => '" + n.nid + "',\n"
                + "    [node_title] => '" + n.title + "',\n"
                + "    [node_created] => " + n.added.atStartOfDay(ZoneOffset.UTC).toEpochSecond() + ",\n"
                + "    [node_data_field_artist_field_artist_value] => '" + n.artist + "',\n"
                + "    [node_data_field_bpm_field_bpm_value] => '" + n.bpm + "',\n"
                + "    [node_data_field_label_field_label_value] => '" + n.label + "',\n"
                + "    [node_data_field_key_field_key_value] => '" + n.key + "',\n"
                + "    [node_data_field_genre_field_genre_value] => '" + n.genre.name() + "',\n"
                + "    [files_node_data_field_downloadfile_filepath] => '" + n.filepath + "',\n"
                + ")\n";
        return Json.obj("nid", n.nid, "title", n.title, "artist", n.artist, "rating", (int) Math.round(average(n.nid)),
                "bpm", n.bpm, "added on", n.added.toString(), "downloads", n.downloads, "php code", php);
    }

    /** A node as rest/node, the queue lists and the video views give it. */
    private static Map<String, Object> nodeJson(Node n) {
        Map<String, Object> m = Json.obj("nid", n.nid, "type", n.clip ? "clip" : "track", "title", n.title,
                "created", n.added.atStartOfDay(ZoneOffset.UTC).toEpochSecond(),
                "field_artist", values(n.artist), "field_bpm", values(Integer.toString(n.bpm)),
                "field_genre", values(n.genre.name()), "field_label", values(n.label));
        if (!n.clip) m.put("field_key", values(n.key));
        m.put("field_downloadfile", List.of(Json.obj("filename", n.filename, "filepath", n.filepath,
                "filemime", n.clip ? "video/mp4" : "audio/mpeg")));
        return m;
    }

    private static List<Object> values(String value) {
        return List.of(Json.obj("value", value));
    }

    // ---------------------------------------------------------------- helpers

    private Node requireNode(String nid) {
        Node n = nodes.get(parseInt(nid, -1));
        if (n == null) throw new Fail(Reply.json(404, List.of("Node " + nid + " could not be found")));
        return n;
    }

    private static List<Node> newestFirst(java.util.stream.Stream<Node> stream) {
        return stream.sorted(Comparator.comparing((Node n) -> n.added).thenComparingInt(n -> n.nid).reversed())
                .collect(Collectors.toList());
    }

    private static String given(String value) {
        return value == null || value.trim().isEmpty() || value.equals("All") ? null : value.trim();
    }

    private static boolean contains(String haystack, String needle) {
        return haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object json) {
        if (!(json instanceof Map)) throw new IllegalArgumentException("an object was expected");
        return (Map<String, Object>) json;
    }

    private static String htmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Lenient percent-decoding: valid %XX escapes become bytes (UTF-8), anything else stays. */
    static String decode(String s, boolean plusIsSpace) {
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        for (int i = 0; i < in.length; i++) {
            int hi = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1;
            int lo = i + 2 < in.length ? Character.digit(in[i + 2], 16) : -1;
            if (in[i] == '%' && hi >= 0 && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(plusIsSpace && in[i] == '+' ? ' ' : in[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---------------------------------------------------------------- small types

    private record User(int uid, String name, String password, String mail, String picture) {
    }

    /** A term of the genre vocabulary; its parent is a section's term. */
    private record Genre(int tid, String name, int parent, String section) {
    }

    /** A track (audio) or a clip (video). */
    private static final class Node {
        int nid, bpm, downloads;
        boolean clip;
        String artist, title, key, label, filename, filepath;
        Genre genre;
        LocalDate added;

        String section() {
            return genre.section();
        }
    }

    private record Comment(int cid, int pid, int nid, int uid, String name, long timestamp, String text,
                           String picture) {
    }

    private static final class DropboxFile {
        String pathDisplay, id, rev, clientModified, serverModified;
        byte[] data;

        /** FileMetadata as dropbox-core-sdk 3.1.5 reads it (rev: 9+ hex digits; dates: yyyy-MM-dd'T'HH:mm:ss'Z'). */
        Map<String, Object> metadata() {
            return Json.obj("name", pathDisplay.substring(pathDisplay.lastIndexOf('/') + 1),
                    "path_lower", pathDisplay.toLowerCase(Locale.ROOT), "path_display", pathDisplay, "id", id,
                    "client_modified", clientModified, "server_modified", serverModified, "rev", rev,
                    "size", data.length, "is_downloadable", true, "content_hash", contentHash(data));
        }

        /** Dropbox's content hash: SHA-256 over the SHA-256 of each 4 MiB block. */
        static String contentHash(byte[] data) {
            ByteArrayOutputStream blockHashes = new ByteArrayOutputStream();
            for (int off = 0; off < data.length; off += 4 << 20) {
                blockHashes.writeBytes(digest("SHA-256", Arrays.copyOfRange(data, off, Math.min(data.length, off + (4 << 20)))));
            }
            return hex(digest("SHA-256", blockHashes.toByteArray()));
        }
    }

    /** An early answer (403, 404) thrown from inside a handler. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Reply reply;

        Fail(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text, String type) {
            return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: method, host (first path segment), the path after it, query, body, headers. */
    private static final class Request {
        final String method, host, path, rawQuery, body;
        final byte[] bodyBytes;
        final Map<String, String> query;
        final HttpExchange exchange;

        Request(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            List<String> segments = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) segments.add(decode(s, false));
            }
            host = segments.isEmpty() ? "" : segments.remove(0).toLowerCase(Locale.ROOT);
            boolean pool = host.equals("media.example") || host.equals("musicpool.example");
            if (pool && !segments.isEmpty() && segments.get(0).equals("legacy")) segments.remove(0);
            path = String.join("/", segments);
            rawQuery = ex.getRequestURI().getRawQuery();
            query = parseForm(rawQuery);
            try (InputStream in = ex.getRequestBody()) {
                bodyBytes = in.readAllBytes();
            }
            body = new String(bodyBytes, StandardCharsets.UTF_8);
        }

        static Map<String, String> parseForm(String s) {
            Map<String, String> map = new LinkedHashMap<>();
            if (s == null) return map;
            for (String part : s.split("&")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                map.putIfAbsent(decode(eq < 0 ? part : part.substring(0, eq), true),
                        eq < 0 ? "" : decode(part.substring(eq + 1), true));
            }
            return map;
        }

        Map<String, String> form() {
            return parseForm(body);
        }

        String header(String name, String fallback) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? fallback : value;
        }

        /** The value of the named cookie in the Cookie headers, or null. */
        String cookie(String name) {
            for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && pair.substring(0, eq).trim().equals(name)) return pair.substring(eq + 1).trim();
                }
            }
            return null;
        }

        Reply get(Function<Request, Reply> handler) {
            return method.equals("GET") || method.equals("HEAD") ? handler.apply(this)
                    : Reply.text(405, "Method not allowed", "text/plain");
        }

        Reply post(Function<Request, Reply> handler) {
            return method.equals("POST") ? handler.apply(this) : Reply.text(405, "Method not allowed", "text/plain");
        }
    }
}
