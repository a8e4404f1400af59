/*
 * Runs a single-threaded HTTPS backend whose whole state sits in static maps that every handler
 * reads and changes. handle routes each exchange by path: API pages go to api, which parses the
 * form into a Req, resolves the PHPSESSID cookie to a member and lets page pick the handler;
 * photos and the policy page are served directly. Handlers return the payload or throw Fail with a
 * code, and api wraps either in status and code inside an HTTP 200 answer; any other exception
 * reaches handle, which answers 500. Operator files under the data directory are reread on each
 * call, so edits to them take effect without a restart.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * STAND-IN for the app's backend, for local runs and tests only; it is not the real server.
 * Written from the app's callers (src/main/java, app/pattern/JSONCommand.java and HttpCommand.java)
 * and the notes in shared/notes/server_api.md.
 *
 * Usage: StandInServer KEYSTORE PORT DATADIR. HTTPS on 127.0.0.1:PORT with the key in KEYSTORE
 * (password changeit). API pages are POST /api/1/PAGE.php with multipart/form-data (urlencoded and
 * query fields are read too); every answer is HTTP 200 with {"status":..,"code":..,payload...}.
 * The session is the cookie PHPSESSID (Path=/) set by member/login; an unknown one gives code 2.
 * Photos are kept in DATADIR/photo and served at /photo/NAME; /policy.php serves the terms pages.
 * The operator sets the status etc/server answers (maintenance, update, terminated) by writing that
 * word to DATADIR/status, read on each call; without the file it is "ok". The announcement pop-ups
 * of the lounge (etc.popup of lounge/lounge) are the URLs listed one a line in DATADIR/popup, read on
 * each lounge/lounge; without the file there are none. Members whose e-mails are listed one a line in
 * DATADIR/blocked, read on each call, have member.status "blocked"; all others are "activated".
 * The operator sends gifts with lines "E-MAIL TYPE AMOUNT" (TYPE credit or life) in DATADIR/gift:
 * a member's lines become gifts in its inbox at its next lounge/inbox, and leave the file.
 * All other state lives in memory and starts empty: members come from member/join.
 *
 * Choices of this stand-in where the app does not tell:
 * - Error codes: 2 no session, 31 malformed Facebook token, 33 Facebook account not joined,
 *   60 not enough credits, 112 password too short, 149 username too short (all from the app);
 *   1 bad request, 10 wrong e-mail or password, 11 e-mail or Facebook account already joined,
 *   12 username taken, 13 no heart left, 14 expired, 15 nobody left to draw.
 * - Facebook: the app's Facebook stand-in hands out tokens "fbtoken-FACEBOOKID"; member/join with
 *   such a token ties the member to FACEBOOKID, member/login with it finds that member.
 * - Purchases (etc/verify.purchase): the store stand-in is local, so no signature key exists to
 *   check. A purchase is accepted when purchase_data is a JSON object with a known productId
 *   (starg.gem.N gives N credits), packageName (if any) of the app, purchaseState (if any) 0 and an
 *   orderId or purchaseToken (the local store signs nothing). Each orderId (else purchaseToken)
 *   is credited once; a repeat answers ok without crediting again.
 * - Hearts: member.life is when all 3 are full; lounge/new uses one (life = max(life, now) + 6 h),
 *   lounge/charge (100 credits) fills them (life = now). New members start full with 0 credits and
 *   a welcome gift of 100 credits in the inbox.
 * - Cards: lounge/new draws the newest other member with a photo not yet shown (no gender filter) for 24 h. A like
 *   waits 3 days for an answer: the liked member gets a card with related=1 (or their card gets
 *   related=1) and a "like" inbox entry; a like from both sides makes a match. A like left
 *   unanswered, or a card of a member who left, shows without info, and lounge/compensation gives
 *   back what the like cost. Paid chats (chat, like-chat, rating-chat) open a chat at once; if the
 *   partner quits or leaves without writing, the payer is offered the chat's price back for 3 days.
 * - Ratings: lounge/candidate shows the newest member not yet rated; a rating holds for 24 h.
 * - Chat text is stored and echoed as sent (not HTML-escaped), so the app's local copies match.
 * - Reports are recorded and hide the reported member from the reporter for good.
 */
public class StandInServer {
    static final int ERR_INPUT = 1, ERR_SESSION = 2, ERR_LOGIN = 10, ERR_EMAIL_USED = 11, ERR_USERNAME_USED = 12,
            ERR_NO_HEART = 13, ERR_EXPIRED = 14, ERR_NOBODY = 15, ERR_FB_TOKEN = 31, ERR_FB_NOT_JOINED = 33,
            ERR_CREDIT = 60, ERR_PASSWORD_SHORT = 112, ERR_USERNAME_SHORT = 149;
    // Constants.CREDIT_* of the app
    static final int CREDIT_LIFE = 100, CREDIT_LIKE = 100, CREDIT_LIKE_CHAT = 200, CREDIT_CHAT = 150,
            CREDIT_RATE_CHAT = 300, CREDIT_RATE_LIKE = 200, WELCOME_CREDIT = 100;
    /**
     * All times here are epoch seconds from now(): HEART is the 6 hours one heart takes to come
     * back, DAY one day, and WAIT the 3 days a like or a refund offer stays open.
     */
    static final long HEART = 21600, DAY = 86400, WAIT = 3 * DAY;
    static final int RESOURCE_VERSION = 1;
    /**
     * MARKET_URL goes out in etc/server; APP is also the only packageName verifyPurchase accepts.
     */
    static final String APP = "kr.co.dalrino.starg", MARKET_URL = "market://details?id=" + APP;
    /**
     * Maps a store product id to the credits it grants; verifyPurchase refuses any productId
     * missing here, so a new product needs an entry.
     */
    static final Map<String, Integer> PRODUCTS = Map.of("starg.gem.500", 500, "starg.gem.1200", 1200,
            "starg.gem.2500", 2500, "starg.gem.6500", 6500, "starg.gem.14000", 14000);
    /**
     * Pages api serves without a session; every other page fails with code 2 when the cookie names
     * no session. In these pages r.me may be null, which is why feedback checks it before use.
     */
    static final Set<String> OPEN_PAGES = Set.of("etc/server", "etc/resource", "etc/faq", "etc/feedback",
            "member/login", "member/join", "member/find.password", "member/logout");

    /**
     * One account. idx comes from the shared counter, life is the second at which all three hearts
     * are full again, and left marks a member who quit; such members stay in members so old cards
     * and matches still resolve. photos holds file names under DATADIR/photo, inbox the notices
     * newest first, gifts the unclaimed items.
     */
    static class Member {
        int idx, credit, height;
        String email, password, facebookId, username, gender, birthday, place, country, company, school;
        double latitude, longitude;
        long life;
        boolean left;
        List<String> photos = new ArrayList<>();
        List<JSONObject> inbox = new ArrayList<>();
        List<JSONObject> gifts = new ArrayList<>();
    }

    /** A member's card for another member (lounge card, and the profile inside a match). */
    static class Card {
        /**
         * owner sees target. paid is the credit compensation may give back (0 once refunded or
         * never paid); related is set when the target liked the owner; hidden cards stay in the
         * map but findCard and the lounge skip them.
         */
        int idx, owner, target, paid;
        boolean like, related, hidden;
        long expiry;
    }

    /**
     * A candidate shown to owner; score 0 means not rated yet, and a given score holds until
     * expiry, one day after rate.
     */
    static class Rating {
        int idx, owner, target, score;
        long expiry;
    }

    /**
     * a and b are the two members; payer is whoever opened a paid chat, 0 for a match from two
     * likes (member idx starts at 1), and paid is the refundable price. read holds each side's
     * last read chat-clock time, quit the second each side quit, card each side's card idx, hidden
     * the members who no longer list the match.
     */
    static class Match {
        int idx, a, b, payer, paid;
        long time;
        boolean compensated;
        List<Object[]> msgs = new ArrayList<>(); // {from, text, time, cidx}
        Map<Integer, Double> read = new HashMap<>();
        Map<Integer, Long> quit = new HashMap<>();
        Map<Integer, Integer> card = new HashMap<>();
        Set<Integer> hidden = new HashSet<>();
    }

    /**
     * One parsed request: fields and files by form name, each possibly repeated. host builds photo
     * URLs, sid is the session cookie, setCookie a header api adds to the answer, and me the
     * session's member or null.
     */
    static class Req {
        Map<String, List<String>> fields = new HashMap<>();
        Map<String, List<byte[]>> files = new HashMap<>();
        String host, sid, setCookie;
        Member me;

        /**
         * First value of a field, or null when absent; a caller that trims or parses the result
         * turns a missing field into a NullPointerException, which api answers with code 1.
         */
        String p(String key) {
            List<String> v = fields.get(key);
            return v == null ? null : v.get(0);
        }

        /**
         * All values of a repeated field such as text[]; an empty list when the field is absent.
         */
        List<String> ps(String key) {
            return fields.getOrDefault(key, List.of());
        }
    }

    /**
     * Carries an error code up to api. The four-argument super call turns off suppression and the
     * stack trace, so throwing it costs little and nothing is printed for it.
     */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    /**
     * Insertion order is creation order: newCard and candidate take the last member of a filtered
     * list as the newest one, findCard keeps the newest card of a pair, and matchList lists
     * matches oldest first.
     */
    static final Map<Integer, Member> members = new LinkedHashMap<>();
    static final Map<Integer, Card> cards = new LinkedHashMap<>();
    static final Map<Integer, Rating> ratings = new HashMap<>();
    /**
     * Member idx to the rating lounge/candidate currently shows; a null value means nobody was
     * left to show.
     */
    static final Map<Integer, Rating> shownRating = new HashMap<>();
    static final Map<Integer, Match> matches = new LinkedHashMap<>();
    /**
     * Session id to member idx; one member may hold several sessions, all of which leave removes.
     */
    static final Map<String, Integer> sessions = new HashMap<>();
    /**
     * Entries read "reporter>reported"; blocked() looks up both directions.
     */
    static final Set<String> blocks = new HashSet<>();
    /**
     * Order ids already credited, so a repeated purchase is answered ok without paying twice.
     */
    static final Set<String> orders = new HashSet<>();
    static final List<JSONObject> reports = new ArrayList<>();
    static Path dataDir;
    /**
     * One counter for every idx (members, cards, ratings, matches, gifts, feedback files), so no
     * two objects of any kind share an idx.
     */
    static int seq;
    /**
     * The last tick() value, in units of 0.1 ms.
     */
    static long lastTick;

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        int port = Integer.parseInt(args[1]);
        dataDir = Paths.get(args[2]);
        // Photos and feedback left from an earlier run are deleted at start, since the members
        // they belonged to lived only in that run's memory.
        for (String dir : new String[] {"photo", "feedback"}) {
            Files.createDirectories(dataDir.resolve(dir));
            try (var files = Files.list(dataDir.resolve(dir))) {
                files.forEach(f -> f.toFile().delete());
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The keystore must open with changeit as both store and key password; this
        // KeyStore.getInstance overload detects the store type from the file.
        kmf.init(java.security.KeyStore.getInstance(new File(args[0]), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are given: only the server presents a certificate, clients send none.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // No executor: requests are handled one at a time on one thread, so the state needs no locks.
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("stand-in server on https://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            // Runs of slashes collapse to one, so //api/1/x.php reaches the same page as
            // /api/1/x.php.
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if (path.startsWith("/api/1/") && path.endsWith(".php")) {
                // The substring strips "/api/1/" (7 characters) and ".php":
                // "/api/1/lounge/new.php" gives the page "lounge/new".
                api(ex, path.substring(7, path.length() - 4));
            } else if (path.matches("/photo/[0-9_]+\\.jpg") && Files.exists(dataDir.resolve(path.substring(1)))) {
                send(ex, 200, "image/jpeg", Files.readAllBytes(dataDir.resolve(path.substring(1))));
            } else if (path.equals("/policy.php")) {
                policy(ex);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            // Exceptions api does not catch, such as an IOException while reading an operator file
            // or a parse failure before its try, end here as a 500 carrying the exception text.
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange there is no body; 0 would instead mean a chunked body
        // of unknown length.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void policy(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        // Any query holding "type=privacy" gets the privacy page; every other query, or none, gets
        // the terms.
        boolean privacy = query != null && query.contains("type=privacy");
        String title = privacy ? "Privacy policy" : "Terms of service";
        String text = privacy
                ? "This test server keeps what members send (profile, photos, chats) in memory only, until it stops."
                : "This is a local test server. Accounts, credits and chats exist only while it runs.";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void api(HttpExchange ex, String page) throws IOException {
        Req r = parse(ex);
        JSONObject out;
        int code = 0;
        try {
            // An unknown or stale sid leaves me null instead of failing, so open pages still work
            // with an old cookie.
            r.me = r.sid == null || !sessions.containsKey(r.sid) ? null : members.get(sessions.get(r.sid));
            if (r.me == null && !OPEN_PAGES.contains(page))
                throw new Fail(ERR_SESSION);
            out = page(page, r);
        } catch (Fail f) {
            code = f.code;
            out = new JSONObject();
        } catch (IllegalArgumentException | DateTimeException | JSONException | NullPointerException e) {
            // A missing or malformed field.
            code = ERR_INPUT;
            out = new JSONObject();
            System.out.println(page + ": " + e);
        }
        // status and code are added last, so a handler's own keys of those names would be
        // overwritten.
        out.put("status", code == 0 ? "ok" : "error").put("code", code);
        System.out.println(page + " -> " + code);
        // Only login sets a cookie; every other page leaves setCookie null.
        if (r.setCookie != null)
            ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
        send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject page(String page, Req r) throws IOException {
        switch (page) {
            case "etc/server": return new JSONObject().put("server", new JSONObject().put("status", serverStatus())
                    .put("beta", 0).put("url", MARKET_URL).put("resource", RESOURCE_VERSION));
            case "etc/resource": return resource();
            case "etc/faq": return faq();
            case "etc/feedback": return feedback(r);
            case "etc/verify.purchase": return verifyPurchase(r);
            case "member/login": return login(r);
            case "member/join": return join(r);
            // own=true adds the private fields (e-mail, gender, birthday, place, country) that
            // other members never see.
            case "member/profile": return new JSONObject().put("info", info(r.me, true)).put("photo", photos(r.me, r));
            case "member/edit.profile": return editProfile(r);
            case "member/add.photo": return addPhoto(r);
            case "member/change.password": return changePassword(r);
            case "member/find.password": return findPassword(r);
            case "member/logout": return logout(r);
            case "member/leave": return leave(r);
            case "lounge/lounge": return lounge(r);
            case "lounge/new": return newCard(r);
            case "lounge/charge": return charge(r);
            case "lounge/delete": return delete(r);
            case "lounge/like": return like(r);
            case "lounge/compensation": return compensation(r);
            case "lounge/candidate": return candidate(r);
            case "lounge/rate": return rate(r);
            case "lounge/report": return report(r);
            case "lounge/match": return matchList(r);
            case "lounge/chat": return chat(r);
            case "lounge/send": return sendChat(r);
            case "lounge/quit": return quit(r);
            case "lounge/inbox": return inbox(r);
            case "lounge/receive": return receive(r);
            // An unknown page name is answered with code 1, not with a 404.
            default: throw new Fail(ERR_INPUT);
        }
    }

    // ---- request parsing

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        byte[] body = ex.getRequestBody().readAllBytes();
        r.host = ex.getRequestHeaders().getFirst("Host");
        if (r.host == null)
            r.host = "localhost:" + ex.getLocalAddress().getPort();
        // Every Cookie header is scanned and the last PHPSESSID found wins.
        for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : cookies.split(";"))
                if (c.trim().startsWith("PHPSESSID="))
                    r.sid = c.trim().substring(10);
        // Query fields are added first, so for a name sent both in the query and the body, p()
        // returns the query value.
        if (ex.getRequestURI().getRawQuery() != null)
            urlencoded(r, ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            // ISO-8859-1 maps bytes to chars one to one, so file parts survive the split.
            String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            // The piece before the first delimiter and the closing "--" piece hold no header
            // block, so head is -1, the matcher sees an empty string and they are skipped.
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
                if (!name.find())
                    continue;
                // head + 4 skips the blank line; the CRLF before the next delimiter belongs to the
                // delimiter, so it is cut off the data.
                String data = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
                // A part whose header names a filename is kept as raw bytes; any other is read
                // back as UTF-8 text from the bytes the ISO-8859-1 round trip restored.
                if (part.substring(0, head).contains("filename="))
                    r.files.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(bytes);
                else
                    r.fields.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(bytes, StandardCharsets.UTF_8));
            }
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            urlencoded(r, new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    /**
     * A pair without "=" becomes a field with an empty value, and URLDecoder turns "+" into a
     * space. A malformed % escape throws here, outside api's try, so handle answers it with a 500.
     */
    static void urlencoded(Req r, String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            r.fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    // ---- helpers

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Chat clock: seconds with 4 decimals, strictly increasing (the app sends "last" as %.4f). */
    static double tick() {
        // Milliseconds times 10 are units of 0.1 ms; taking the max with lastTick + 1 keeps each
        // call at least one unit later. Example: two calls at 5000 ms give 50000 and 50001, that
        // is 5.0000 and 5.0001 seconds.
        lastTick = Math.max(System.currentTimeMillis() * 10, lastTick + 1);
        return lastTick / 1e4;
    }

    static BigDecimal time4(double t) {
        // Goes through a BigDecimal so the JSON number carries exactly four decimals, the same
        // form as the last value the app sends back.
        return new BigDecimal(String.format("%.4f", t));
    }

    static int next() {
        return ++seq;
    }

    /**
     * Fails with code 60 before taking anything, so a short balance changes no state; the handlers
     * here call it before their other changes.
     */
    static void pay(Member m, int credits) {
        if (m.credit < credits)
            throw new Fail(ERR_CREDIT);
        m.credit -= credits;
    }

    /**
     * Case-insensitive lookup among members who have not left, by e-mail, username or, for any
     * other field name, Facebook id; a null value matches nobody, and a left member's address or
     * name can be taken again.
     */
    static Member activeMember(String field, String value) {
        return members.values().stream().filter(m -> !m.left && value != null && value.equalsIgnoreCase(field.equals("email")
                ? m.email : field.equals("username") ? m.username : m.facebookId)).findFirst().orElse(null);
    }

    /**
     * Example: "fbtoken-12345" gives "12345", since substring(8) drops the 8-character prefix; an
     * empty or otherwise shaped token fails with code 31.
     */
    static String facebookId(String token) {
        if (token == null || !token.matches("fbtoken-[\\w.-]+"))
            throw new Fail(ERR_FB_TOKEN);
        return token.substring(8);
    }

    static boolean blocked(int a, int b) {
        return blocks.contains(a + ">" + b) || blocks.contains(b + ">" + a);
    }

    /** Someone member me may be shown: another active member with a photo, not blocked either way. */
    static boolean showable(Member me, Member t) {
        return t != me && !t.left && !t.photos.isEmpty() && !blocked(me.idx, t.idx);
    }

    static JSONObject summary(Member m) throws IOException {
        // DATADIR/blocked is reread on every summary, so adding or removing a line takes effect at
        // the member's next call.
        boolean blocked = operatorLines("blocked").stream().anyMatch(m.email::equalsIgnoreCase);
        return new JSONObject().put("credit", m.credit).put("life", m.life).put("status", blocked ? "blocked" : "activated");
    }

    static JSONObject info(Member m, boolean own) {
        // Age is the whole years from birthday to today; an unparsable birthday throws
        // DateTimeException, which api answers with code 1. A height of 0 means unset and is left
        // out.
        JSONObject info = new JSONObject().put("idx", m.idx).put("username", m.username)
                .put("age", Period.between(LocalDate.parse(m.birthday), LocalDate.now()).getYears())
                .put("location", new JSONObject().put("latitude", m.latitude).put("longitude", m.longitude))
                .put("company", m.company).put("school", m.school);
        if (m.height > 0)
            info.put("height", m.height);
        if (own)
            info.put("email", m.email).put("gender", m.gender).put("birthday", m.birthday)
                    .put("place", m.place).put("country", m.country);
        return info;
    }

    static JSONArray photos(Member m, Req r) {
        JSONArray a = new JSONArray();
        // URLs are built from the Host header of the request, so they point back at whichever
        // address the client used.
        for (String name : m.photos)
            a.put("https://" + r.host + "/photo/" + name);
        return a;
    }

    static void addInbox(Member m, String type, int cardIdx) {
        // Each entry goes to the front, so the inbox reads newest first; profile is the idx of the
        // card the recipient holds for the other member.
        m.inbox.add(0, new JSONObject().put("type", type).put("profile", cardIdx).put("time", now()));
    }

    // ---- cards

    static Card findCard(int owner, int target) {
        // reduce keeps the last hit, so the newest visible card of the pair wins; hidden cards are
        // ignored, which lets newCard draw a deleted member again.
        return cards.values().stream().filter(c -> c.owner == owner && c.target == target && !c.hidden)
                .reduce((x, y) -> y).orElse(null);
    }

    static Card addCard(int owner, int target, long expiry) {
        Card c = new Card();
        c.idx = next();
        c.owner = owner;
        c.target = target;
        c.expiry = expiry;
        cards.put(c.idx, c);
        return c;
    }

    static Card cardOrNew(int owner, int target, long expiry) {
        // Reuses the owner's visible card for the target, else makes one with the given expiry; an
        // existing card keeps its own expiry.
        Card c = findCard(owner, target);
        return c != null ? c : addCard(owner, target, expiry);
    }

    static Card myCard(Req r) {
        // parseInt of a missing idx throws NumberFormatException, an IllegalArgumentException, so
        // api answers code 1 just as for a card of someone else.
        Card c = cards.get(Integer.parseInt(r.p("idx")));
        if (c == null || c.owner != r.me.idx || c.hidden)
            throw new Fail(ERR_INPUT);
        return c;
    }

    /** Whether the card shows without info: its member left, or its like went unanswered. */
    static boolean emptyCard(Card c) {
        // Example: a like at second 1000 sets expiry 1000 + 259200 = 260200; from 260201 on, with
        // no like back (related false) and no live match, the card shows without info and
        // compensation can refund it.
        return members.get(c.target).left
                || c.like && !c.related && c.expiry < now() && liveMatch(c.owner, c.target) == null;
    }

    static JSONObject cardJson(Card c, Req r, boolean withInfo) {
        Member t = members.get(c.target);
        JSONObject o = new JSONObject().put("idx", c.idx).put("photo", photos(t, r)).put("like", c.like ? 1 : 0)
                .put("related", c.related ? 1 : 0).put("expiry_time", c.expiry);
        // withInfo forces the info, as matchList does for the profile inside a match.
        if (withInfo || !emptyCard(c))
            o.put("info", info(t, false));
        return o;
    }

    // ---- matches

    static Match liveMatch(int a, int b) {
        // A match is live only while nobody has quit or hidden it; the first such match of the
        // pair in creation order is returned.
        return matches.values().stream().filter(m -> (m.a == a && m.b == b || m.a == b && m.b == a)
                && m.hidden.isEmpty() && m.quit.isEmpty()).findFirst().orElse(null);
    }

    static Match myMatch(Req r) {
        Match m = matches.get(Integer.parseInt(r.p("idx")));
        // && binds tighter than ||, so this fails when the match is missing, when the caller is
        // neither a nor b, or when the caller has hidden it.
        if (m == null || m.a != r.me.idx && m.b != r.me.idx || m.hidden.contains(r.me.idx))
            throw new Fail(ERR_INPUT);
        return m;
    }

    static int partner(Match m, int me) {
        return m.a == me ? m.b : m.a;
    }

    /**
     * mine and theirs must be the two cards of one pair, one per owner; payer 0 and paid 0 mark a
     * match from two likes with nothing to refund.
     */
    static Match addMatch(Card mine, Card theirs, int payer, int paid) {
        Match m = new Match();
        m.idx = next();
        m.a = mine.owner;
        m.b = theirs.owner;
        m.payer = payer;
        m.paid = paid;
        m.time = now();
        m.card.put(mine.owner, mine.idx);
        m.card.put(theirs.owner, theirs.idx);
        matches.put(m.idx, m);
        return m;
    }

    /** The refund the payer of a chat is offered when the partner quit or left without writing. */
    static long compensationExpiry(Match m, int viewer) {
        // 0 means no offer. Example: the viewer paid, and the partner quit at second 5000 without
        // writing any message; the offer then runs until 5000 + 259200 = 264200.
        int p = partner(m, viewer);
        if (m.payer != viewer || m.compensated || !m.quit.containsKey(p)
                || m.msgs.stream().anyMatch(msg -> (int) msg[0] == p))
            return 0;
        return m.quit.get(p) + WAIT;
    }

    static double lastTime(Match m) {
        // Messages are appended in tick order, so the last one holds the newest time; an empty
        // chat gives 0, before any tick.
        return m.msgs.isEmpty() ? 0 : (double) m.msgs.get(m.msgs.size() - 1)[2];
    }

    /** Messages after "after", ascending, from the viewer's side; cidx only on the viewer's own. */
    static JSONArray messages(Match m, int viewer, double after) {
        JSONArray a = new JSONArray();
        for (Object[] msg : m.msgs) {
            // after is inclusive on the skipped side: a message stamped exactly at after is not
            // sent again.
            if ((double) msg[2] <= after)
                continue;
            boolean mine = (int) msg[0] == viewer;
            JSONArray row = new JSONArray().put(mine ? 1 : 0).put(msg[1]).put(time4((double) msg[2]));
            // A cidx of 0 means the sender gave none, so the row keeps three elements.
            if (mine && (long) msg[3] != 0)
                row.put((long) msg[3]);
            a.put(row);
        }
        return a;
    }

    // ---- etc

    /** The operator's file DATADIR/name as its trimmed, non-empty lines; none without the file. */
    static List<String> operatorLines(String name) throws IOException {
        Path file = dataDir.resolve(name);
        return !Files.exists(file) ? List.of() : Files.readAllLines(file).stream().map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    static String serverStatus() throws IOException {
        Path file = dataDir.resolve("status");
        // The whole file, trimmed, is passed on as the status word, so any word written there
        // reaches the app unchanged.
        return Files.exists(file) ? Files.readString(file).trim() : "ok";
    }

    /** The resource data (version RESOURCE_VERSION): the app stores it whole; here it holds the prices. */
    static JSONObject resource() {
        // The prices in credits, under the keys the resource data uses; they are the same
        // constants the handlers charge.
        return new JSONObject().put("credit", new JSONObject().put("life", CREDIT_LIFE).put("like", CREDIT_LIKE)
                .put("like_chat", CREDIT_LIKE_CHAT).put("chat", CREDIT_CHAT).put("rating_like", CREDIT_RATE_LIKE)
                .put("rating_chat", CREDIT_RATE_CHAT));
    }

    static JSONObject faq() {
        // The answers are built from the constants, so a price change also changes them; HEART /
        // 3600 gives 6 hours and WAIT / DAY gives 3 days.
        return new JSONObject().put("faq", new JSONArray()
                .put(new JSONObject().put("question", "How do hearts work?").put("answer", String.format(
                        "You have up to 3 hearts. Drawing a new profile uses one, and one comes back every <b>%d hours</b>."
                                + " Refilling all hearts costs %d gems.", HEART / 3600, CREDIT_LIFE)))
                .put(new JSONObject().put("question", "What do likes and chats cost?").put("answer", String.format(
                        "Like or like back: %d gems. Like and chat: %d. Chat: %d. From a rating, like: %d, chat: %d.",
                        CREDIT_LIKE, CREDIT_LIKE_CHAT, CREDIT_CHAT, CREDIT_RATE_LIKE, CREDIT_RATE_CHAT)))
                .put(new JSONObject().put("question", "What if nobody answers?").put("answer", String.format(
                        "A like waits <b>%d days</b> for an answer. If none comes, or the member leaves, you can take"
                                + " the gems back. The same goes for a chat the other member leaves without writing.",
                        WAIT / DAY))));
    }

    static JSONObject feedback(Req r) throws IOException {
        // content is required: a missing field throws NullPointerException and blank text fails,
        // both with code 1.
        String content = r.p("content").trim();
        if (content.isEmpty())
            throw new Fail(ERR_INPUT);
        int n = next();
        Path dir = dataDir.resolve("feedback");
        // The feedback's number comes from the shared counter, so its file names never clash with
        // other runs of this server, whose files main deletes at start.
        Files.writeString(dir.resolve(n + ".txt"), "member: " + (r.me == null ? "-" : r.me.idx) + "\nuser_agent: "
                + r.p("user_agent") + "\n\n" + content + "\n");
        List<byte[]> files = r.files.getOrDefault("file[]", List.of());
        // Attached file[] parts are saved as N_0.jpg, N_1.jpg and so on beside the text; the
        // /photo route never serves them.
        for (int i = 0; i < files.size(); i++)
            Files.write(dir.resolve(n + "_" + i + ".jpg"), files.get(i));
        return new JSONObject();
    }

    static JSONObject verifyPurchase(Req r) {
        JSONObject data = new JSONObject(r.p("purchase_data"));
        Integer credits = PRODUCTS.get(data.optString("productId"));
        String order = data.optString("orderId", "");
        if (order.isEmpty())
            order = data.optString("purchaseToken", "");
        // Example: productId starg.gem.500 with orderId A1 adds 500 credits once; sending it again
        // finds A1 in orders and adds nothing. A missing or empty orderId is replaced by
        // purchaseToken, and a missing packageName or purchaseState counts as valid.
        if (credits == null || order.isEmpty() || !APP.equals(data.optString("packageName", APP))
                || data.optInt("purchaseState", 0) != 0)
            throw new Fail(ERR_INPUT);
        if (orders.add(order))
            r.me.credit += credits;
        return new JSONObject();
    }

    // ---- member

    static JSONObject login(Req r) {
        Member m;
        // The presence of facebook_token, even empty, selects Facebook login; an empty or
        // malformed token fails with code 31 before any lookup.
        if (r.fields.containsKey("facebook_token")) {
            m = activeMember("facebook", facebookId(r.p("facebook_token")));
            if (m == null)
                throw new Fail(ERR_FB_NOT_JOINED);
        } else {
            m = activeMember("email", r.p("email").trim());
            // A member joined through Facebook has no password, so e-mail login always fails for
            // it with code 10.
            if (m == null || m.password == null || !m.password.equals(r.p("password")))
                throw new Fail(ERR_LOGIN);
        }
        // The client's old session is dropped so it stops working; the member's other sessions
        // stay valid.
        if (r.sid != null)
            sessions.remove(r.sid);
        // A random UUID without hyphens, 32 hex characters.
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, m.idx);
        r.setCookie = "PHPSESSID=" + sid + "; Path=/; Secure; HttpOnly";
        return new JSONObject().put("idx", m.idx);
    }

    static void checkEmail(String email, Member self) {
        // Only a shape check: no spaces, exactly one @, and a dot after it. self lets edit.profile
        // keep the member's own address without a clash.
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Fail(ERR_INPUT);
        Member other = activeMember("email", email);
        if (other != null && other != self)
            throw new Fail(ERR_EMAIL_USED);
    }

    static void checkUsername(String username, Member self) {
        if (username.length() < 3)
            throw new Fail(ERR_USERNAME_SHORT);
        // 3 to 30 letters, digits, dots or underscores, where a separator may not be followed by
        // the same one: "a.b_c" and "a._b" pass, "a..b" fails. Names shorter than 3 already failed
        // with 149 above.
        if (!username.matches("^(?:[a-zA-Z0-9]|([._])(?!\\1)){3,30}$")) // TextUtil.isUsername of the app
            throw new Fail(ERR_INPUT);
        Member other = activeMember("username", username);
        if (other != null && other != self)
            throw new Fail(ERR_USERNAME_USED);
    }

    /**
     * Checks run in the order e-mail, credentials, username, birthday, location, and the first
     * failure decides the code; nothing is stored and no idx is taken until all pass, so a failed
     * join leaves no trace.
     */
    static JSONObject join(Req r) {
        Member m = new Member();
        m.email = r.p("email").trim();
        checkEmail(m.email, null);
        if (r.fields.containsKey("facebook_token")) {
            m.facebookId = facebookId(r.p("facebook_token"));
            // A Facebook account already joined is answered with code 11, the same as a used
            // e-mail.
            if (activeMember("facebook", m.facebookId) != null)
                throw new Fail(ERR_EMAIL_USED);
        } else {
            m.password = r.p("password");
            if (m.password.length() < 4)
                throw new Fail(ERR_PASSWORD_SHORT);
        }
        m.username = r.p("username").trim();
        checkUsername(m.username, null);
        // The birthday must be in ISO form (year-month-day); it is stored as LocalDate prints it
        // back.
        m.birthday = LocalDate.parse(r.p("birthday")).toString();
        m.latitude = Double.parseDouble(r.p("latitude"));
        m.longitude = Double.parseDouble(r.p("longitude"));
        m.gender = r.p("gender");
        m.place = r.p("place");
        m.country = r.p("country");
        m.idx = next();
        // life = now means all three hearts are full from the start.
        m.life = now();
        // The welcome gift takes its own idx from the counter and expires 30 days after joining
        // unless claimed through lounge/receive.
        m.gifts.add(new JSONObject().put("idx", next()).put("type", "credit").put("amount", WELCOME_CREDIT)
                .put("expiry_time", now() + 30 * DAY).put("time", now()));
        members.put(m.idx, m);
        return new JSONObject();
    }

    /** Changes only the fields sent (the app sends just email; the profile editor may send others). */
    static JSONObject editProfile(Req r) {
        // Every check and parse runs before any field is assigned, so a request that fails
        // anywhere changes nothing. Unlike join, the birthday is stored exactly as sent.
        Member m = r.me;
        if (r.p("email") != null)
            checkEmail(r.p("email").trim(), m);
        if (r.p("username") != null)
            checkUsername(r.p("username").trim(), m);
        if (r.p("birthday") != null)
            LocalDate.parse(r.p("birthday"));
        double latitude = r.p("latitude") == null ? m.latitude : Double.parseDouble(r.p("latitude"));
        double longitude = r.p("longitude") == null ? m.longitude : Double.parseDouble(r.p("longitude"));
        // An absent height keeps the old value; an empty one clears it to 0, which info then
        // leaves out.
        int height = r.p("height") == null ? m.height : r.p("height").isEmpty() ? 0 : Integer.parseInt(r.p("height"));
        if (r.p("email") != null)
            m.email = r.p("email").trim();
        if (r.p("username") != null)
            m.username = r.p("username").trim();
        if (r.p("birthday") != null)
            m.birthday = r.p("birthday");
        if (r.p("place") != null)
            m.place = r.p("place");
        if (r.p("country") != null)
            m.country = r.p("country");
        // An empty company or school clears it to null; an absent one leaves it as it was.
        if (r.p("company") != null)
            m.company = r.p("company").isEmpty() ? null : r.p("company");
        if (r.p("school") != null)
            m.school = r.p("school").isEmpty() ? null : r.p("school");
        m.latitude = latitude;
        m.longitude = longitude;
        m.height = height;
        return new JSONObject();
    }

    static JSONObject addPhoto(Req r) throws IOException {
        // Needs a file part named file: without one, get() returns null and the
        // NullPointerException becomes code 1. The name idx_counter.jpg fits the pattern handle
        // serves under /photo/.
        byte[] data = r.files.get("file").get(0);
        if (data.length == 0)
            throw new Fail(ERR_INPUT);
        String name = r.me.idx + "_" + next() + ".jpg";
        Files.write(dataDir.resolve("photo").resolve(name), data);
        r.me.photos.add(name);
        return new JSONObject();
    }

    static JSONObject changePassword(Req r) {
        // A member without a password (joined through Facebook) always fails here with code 10.
        if (r.me.password == null || !r.me.password.equals(r.p("password")))
            throw new Fail(ERR_LOGIN);
        if (r.p("new_password").length() < 4)
            throw new Fail(ERR_PASSWORD_SHORT);
        r.me.password = r.p("new_password");
        return new JSONObject();
    }

    static JSONObject findPassword(Req r) {
        // Only confirms that an active member with this e-mail and a password exists; otherwise
        // code 10.
        Member m = activeMember("email", r.p("email").trim());
        if (m == null || m.password == null)
            throw new Fail(ERR_LOGIN);
        // A real server would mail a reset link in r.p("lang"); this stand-in sends no mail.
        return new JSONObject();
    }

    static JSONObject logout(Req r) {
        // Works without a session too, since logout is an open page; an unknown sid is simply
        // ignored.
        if (r.sid != null)
            sessions.remove(r.sid);
        return new JSONObject();
    }

    static JSONObject leave(Req r) {
        // The member is only marked left, so cards and matches naming it still resolve. All its
        // sessions end, and each of its visible matches gets a quit time, which lets a partner who
        // paid for that chat claim a refund through compensationExpiry when the leaver never
        // wrote.
        Member me = r.me;
        me.left = true;
        sessions.values().removeIf(idx -> idx == me.idx);
        for (Match m : matches.values()) {
            if ((m.a == me.idx || m.b == me.idx) && !m.hidden.contains(me.idx)) {
                m.quit.put(me.idx, now());
                m.hidden.add(me.idx);
            }
        }
        return new JSONObject();
    }

    // ---- lounge

    static JSONObject lounge(Req r) throws IOException {
        JSONArray list = new JSONArray();
        // Only the caller's visible cards are listed, in creation order; cards of members who left
        // or likes gone unanswered come without info.
        for (Card c : cards.values())
            if (c.owner == r.me.idx && !c.hidden)
                list.put(cardJson(c, r, false));
        // etc.inbox is the newest time among inbox entries and unclaimed gifts, 0 when there are
        // none; claiming a gift removes it, so the value can fall.
        long inbox = 0;
        for (JSONObject o : r.me.inbox)
            inbox = Math.max(inbox, o.getLong("time"));
        for (JSONObject o : r.me.gifts)
            inbox = Math.max(inbox, o.getLong("time"));
        return new JSONObject().put("member", summary(r.me)).put("lounge", list)
                .put("etc", new JSONObject().put("inbox", inbox).put("popup", new JSONArray(operatorLines("popup"))));
    }

    static JSONObject newCard(Req r) {
        Member me = r.me;
        // life - now is how long until all hearts are full, and above 2 * HEART no heart is left.
        // Example: with life = now + 43200 (two used) one more draw is allowed and sets life to
        // now + 64800; the next draw fails with 13.
        if (me.life - now() > 2 * HEART)
            throw new Fail(ERR_NO_HEART);
        // Members already drawn, with a visible card, are left out, so each draw brings someone
        // new until the pool is empty (code 15).
        List<Member> pool = members.values().stream()
                .filter(t -> showable(me, t) && findCard(me.idx, t.idx) == null).collect(Collectors.toList());
        if (pool.isEmpty())
            throw new Fail(ERR_NOBODY);
        // The last of the pool is the member who joined most recently; the drawn card lasts one
        // day.
        addCard(me.idx, pool.get(pool.size() - 1).idx, now() + DAY);
        // max with now makes a full set of hearts start counting from this draw rather than from
        // an old life value in the past.
        me.life = Math.max(me.life, now()) + HEART;
        return new JSONObject();
    }

    static JSONObject charge(Req r) {
        pay(r.me, CREDIT_LIFE);
        // After paying, life = now makes all hearts full at once, however many were used.
        r.me.life = now();
        return new JSONObject();
    }

    static JSONObject delete(Req r) {
        // The card is only hidden, never removed, so a match that refers to it still finds it.
        myCard(r).hidden = true;
        return new JSONObject();
    }

    /** Sets my like on card c; returns the match idx if they had liked me, else 0. */
    static int likeCard(Card c) {
        // The other side's card is found or made, marked related and kept open for at least WAIT,
        // so the target can answer within that time.
        Card theirs = cardOrNew(c.target, c.owner, now() + WAIT);
        theirs.related = true;
        theirs.expiry = Math.max(theirs.expiry, now() + WAIT);
        c.like = true;
        // c.related means the target liked the owner first, so this like completes a match; a live
        // match, for example from a paid chat, is reused rather than doubled, and both sides get a
        // match notice.
        if (c.related) {
            Match m = liveMatch(c.owner, c.target);
            if (m == null)
                m = addMatch(c, theirs, 0, 0);
            addInbox(members.get(c.owner), "match", c.idx);
            addInbox(members.get(c.target), "match", theirs.idx);
            return m.idx;
        }
        // Without a match the like waits WAIT for an answer, and the target is told through a like
        // notice that points at the target's own card.
        c.expiry = now() + WAIT;
        addInbox(members.get(c.target), "like", theirs.idx);
        return 0;
    }

    /** Opens a chat paid by the owner of card c (the price is charged by the caller). */
    static int openChat(Card c, int paid) {
        // theirs.related is set only when the opener had already liked, so a plain chat does not
        // count as a like.
        Card theirs = cardOrNew(c.target, c.owner, now() + WAIT);
        theirs.related |= c.like;
        addInbox(members.get(c.target), "chat", theirs.idx);
        // The match records the card's owner as payer and paid as the amount compensation may
        // later return.
        return addMatch(c, theirs, c.owner, paid).idx;
    }

    static JSONObject like(Req r) {
        Member me = r.me;
        String type = r.p("type");
        JSONObject out = new JSONObject();
        Card c;
        int target;
        if ("rating".equals(r.p("target"))) {
            // For a rating the idx is a rating the caller scored and whose day has not run out;
            // the caller may have no card for that member yet, so c can stay null, and only the
            // rating- types are allowed.
            Rating g = ratings.get(Integer.parseInt(r.p("idx")));
            if (g == null || g.owner != me.idx || g.score == 0 || !type.startsWith("rating-"))
                throw new Fail(ERR_INPUT);
            if (g.expiry < now())
                throw new Fail(ERR_EXPIRED);
            target = g.target;
            c = findCard(me.idx, target);
        } else {
            c = myCard(r);
            target = c.target;
            if (type.startsWith("rating-"))
                throw new Fail(ERR_INPUT);
        }
        // The caller must have a photo, and the target must still be showable: not left, not
        // blocked either way, with a photo.
        if (me.photos.isEmpty() || !showable(me, members.get(target)))
            throw new Fail(ERR_INPUT);
        Match live = liveMatch(me.idx, target);
        boolean liked = c != null && c.like;
        switch (type) {
            case "like":
            case "like-chat":
                // A second like fails with code 1, a like on a card past its expiry with code 14.
                if (liked || c.expiry < now())
                    throw new Fail(liked ? ERR_INPUT : ERR_EXPIRED);
                // like-chat charges 200 but records only CREDIT_LIKE (100) on the card; the other
                // 100 goes on the chat opened below, so each part can be refunded on its own.
                pay(me, type.equals("like") ? CREDIT_LIKE : CREDIT_LIKE_CHAT);
                c.paid = CREDIT_LIKE;
                int match = likeCard(c);
                // When the like did not complete a match, like-chat reuses a live match or opens a
                // chat whose refundable price is CREDIT_LIKE_CHAT - CREDIT_LIKE = 100.
                if (type.equals("like-chat") && match == 0)
                    match = live != null ? live.idx : openChat(c, CREDIT_LIKE_CHAT - CREDIT_LIKE);
                out.put("chat_idx", match);
                break;
            case "chat":
            case "rating-chat":
                // An expired card blocks a plain chat unless a live match already exists;
                // rating-chat skips this check. With a live match the answer is its idx and
                // nothing is charged.
                if (live == null && c != null && c.expiry < now() && !type.equals("rating-chat"))
                    throw new Fail(ERR_EXPIRED);
                if (live != null) {
                    out.put("chat_idx", live.idx);
                } else {
                    int price = type.equals("chat") ? CREDIT_CHAT : CREDIT_RATE_CHAT;
                    pay(me, price);
                    // On the rating path without a card, one is made for the chat, open for WAIT.
                    out.put("chat_idx", openChat(c != null ? c : addCard(me.idx, target, now() + WAIT), price));
                }
                break;
            case "rating-like":
                if (liked)
                    throw new Fail(ERR_INPUT);
                pay(me, CREDIT_RATE_LIKE);
                // A rating-like needs no card; a new one is made, and likeCard then either
                // completes a match or sets its expiry to WAIT from now.
                if (c == null)
                    c = addCard(me.idx, target, now() + WAIT);
                c.paid = CREDIT_RATE_LIKE;
                // profile_idx returns the card the like was set on, which the caller may not have
                // had before.
                out.put("chat_idx", likeCard(c)).put("profile_idx", c.idx);
                break;
            default:
                throw new Fail(ERR_INPUT);
        }
        return out;
    }

    static JSONObject compensation(Req r) {
        Card c = cards.get(Integer.parseInt(r.p("idx")));
        if (c == null || c.owner != r.me.idx)
            throw new Fail(ERR_INPUT);
        // A refund offer on a match tied to this card comes first: the match's paid returns once,
        // compensated stops further offers and the match is hidden for the caller. An expired
        // offer fails with code 14 rather than falling through to the card refund.
        for (Match m : matches.values()) {
            long expiry = compensationExpiry(m, r.me.idx);
            if (expiry > 0 && m.card.get(r.me.idx) == c.idx && !m.hidden.contains(r.me.idx)) {
                if (expiry < now())
                    throw new Fail(ERR_EXPIRED);
                r.me.credit += m.paid;
                m.compensated = true;
                m.hidden.add(r.me.idx);
                return new JSONObject();
            }
        }
        // Otherwise the card must be a visible paid like that now shows empty; its paid returns,
        // paid goes to 0 and the card is hidden, so it can be claimed only once.
        if (c.hidden || !c.like || c.paid == 0 || !emptyCard(c))
            throw new Fail(ERR_INPUT);
        r.me.credit += c.paid;
        c.paid = 0;
        c.hidden = true;
        return new JSONObject();
    }

    static JSONObject candidate(Req r) throws IOException {
        Member me = r.me;
        Rating g = shownRating.get(me.idx);
        // A new candidate is chosen when none is shown, when next=1 is sent, when the shown member
        // is no longer showable, or when its score has expired.
        if (g == null || "1".equals(r.p("next")) || !showable(me, members.get(g.target))
                || g.score > 0 && g.expiry < now()) {
            Rating old = g;
            // The pool holds showable members other than the one just shown whom the caller never
            // scored; an expired score still counts, so a scored member never comes back, while
            // skipped unscored ones can.
            List<Member> pool = members.values().stream().filter(t -> showable(me, t)
                    && (old == null || t.idx != old.target)
                    && ratings.values().stream().noneMatch(x -> x.owner == me.idx && x.target == t.idx && x.score > 0))
                    .collect(Collectors.toList());
            // An empty pool stores null, so the next call searches again and finds anyone who
            // joined since.
            g = null;
            if (!pool.isEmpty()) {
                g = new Rating();
                g.idx = next();
                g.owner = me.idx;
                // The newest eligible member is shown, by members' creation order.
                g.target = pool.get(pool.size() - 1).idx;
                ratings.put(g.idx, g);
            }
            shownRating.put(me.idx, g);
        }
        JSONObject out = new JSONObject().put("member", summary(me));
        if (g != null) {
            Member t = members.get(g.target);
            JSONObject rating = new JSONObject().put("idx", g.idx).put("info", info(t, false)).put("photo", photos(t, r));
            if (g.score > 0)
                rating.put("score", g.score).put("expiry_time", g.expiry);
            out.put("rating", rating);
        }
        return out;
    }

    static JSONObject rate(Req r) {
        Rating g = ratings.get(Integer.parseInt(r.p("idx")));
        // A rating can be scored again at any time, even after its day has run out; each rate
        // restarts the one-day hold.
        int score = Integer.parseInt(r.p("score"));
        if (g == null || g.owner != r.me.idx || score < 1 || score > 5)
            throw new Fail(ERR_INPUT);
        g.score = score;
        g.expiry = now() + DAY;
        return new JSONObject().put("score", g.score).put("expiry_time", g.expiry);
    }

    static JSONObject report(Req r) {
        Member me = r.me;
        int target;
        if ("rating".equals(r.p("target"))) {
            Rating g = ratings.get(Integer.parseInt(r.p("idx")));
            if (g == null || g.owner != me.idx)
                throw new Fail(ERR_INPUT);
            target = g.target;
            // Reporting the shown candidate clears shownRating, so the next candidate call picks
            // someone else.
            shownRating.remove(me.idx);
        } else {
            target = myCard(r).target;
        }
        reports.add(new JSONObject().put("from", me.idx).put("member", target).put("type", r.p("type")).put("time", now()));
        // Only reporter>target is stored, but blocked() checks both directions, so neither member
        // is drawn, offered as a candidate or liked by the other afterwards.
        blocks.add(me.idx + ">" + target);
        // All the reporter's cards for the target are hidden, not just the one reported.
        for (Card c : cards.values())
            if (c.owner == me.idx && c.target == target)
                c.hidden = true;
        // The reporter quits every visible match with the target, the same way lounge/quit does
        // for one match.
        for (Match m : matches.values()) {
            if ((m.a == me.idx && m.b == target || m.b == me.idx && m.a == target) && !m.hidden.contains(me.idx)) {
                m.quit.put(me.idx, now());
                m.hidden.add(me.idx);
            }
        }
        return new JSONObject();
    }

    // ---- chat

    static JSONObject matchList(Req r) throws IOException {
        int me = r.me.idx;
        JSONArray list = new JSONArray();
        for (Match m : matches.values()) {
            if (m.a != me && m.b != me || m.hidden.contains(me))
                continue;
            int p = partner(m, me);
            // Every match stores both sides' cards, so the caller's card is always there; its
            // like, related and profile describe the partner from the caller's side.
            Card c = cards.get(m.card.get(me));
            // read pairs the caller's and the partner's last read time; quit is when the partner
            // quit, 0 while the partner is still in.
            JSONObject o = new JSONObject().put("idx", m.idx).put("time", m.time).put("last", time4(lastTime(m)))
                    .put("read", new JSONArray().put(time4(m.read.getOrDefault(me, 0.0))).put(time4(m.read.getOrDefault(p, 0.0))))
                    .put("quit", m.quit.getOrDefault(p, 0L)).put("like", c.like ? 1 : 0).put("related", c.related ? 1 : 0)
                    .put("profile", cardJson(c, r, true));
            long expiry = compensationExpiry(m, me);
            if (expiry > 0)
                o.put("compensation", new JSONObject().put("credit", m.paid).put("expiry_time", expiry));
            list.put(o);
        }
        return new JSONObject().put("member", summary(r.me)).put("match", list);
    }

    static JSONObject chat(Req r) {
        Match m = myMatch(r);
        int me = r.me.idx;
        // last is the chat-clock time of the newest message the caller holds; only later messages
        // come back.
        JSONArray chat = messages(m, me, Double.parseDouble(r.p("last")));
        // The caller's read time becomes a fresh tick, and never earlier than the newest message,
        // so each read moves it forward.
        m.read.put(me, Math.max(tick(), lastTime(m)));
        return new JSONObject().put("read", time4(m.read.getOrDefault(partner(m, me), 0.0))).put("chat", chat);
    }

    static JSONObject sendChat(Req r) {
        Match m = myMatch(r);
        int me = r.me.idx, p = partner(m, me);
        // Writing to a partner who quit fails with code 1; a caller who quit already failed in
        // myMatch, since quitting hides the match.
        if (m.quit.containsKey(p))
            throw new Fail(ERR_INPUT);
        List<String> texts = r.ps("text[]"), cidx = r.ps("cidx[]");
        // Without last, only messages added by this call come back, since after is the newest
        // message before it.
        double after = r.p("last") != null ? Double.parseDouble(r.p("last")) : lastTime(m);
        for (int i = 0; i < texts.size(); i++) {
            // cidx[i] pairs with text[i] by position; a missing or empty one becomes 0 (none).
            // Blank texts are dropped, so a call may store nothing.
            long id = i < cidx.size() && !cidx.get(i).isEmpty() ? Long.parseLong(cidx.get(i)) : 0;
            if (!texts.get(i).trim().isEmpty())
                m.msgs.add(new Object[] {me, texts.get(i), tick(), id});
        }
        m.read.put(me, lastTime(m));
        return new JSONObject().put("read", time4(m.read.getOrDefault(p, 0.0))).put("chat", messages(m, me, after));
    }

    static JSONObject quit(Req r) {
        Match m = myMatch(r);
        // Quitting hides the match for the caller only: the partner still lists it with quit set
        // and can no longer send, and if the partner paid and the caller never wrote,
        // compensationExpiry now offers the refund.
        m.quit.put(r.me.idx, now());
        m.hidden.add(r.me.idx);
        return new JSONObject();
    }

    static JSONObject inbox(Req r) throws IOException {
        Path file = dataDir.resolve("gift");
        // The file is rewritten without the lines for this member, so each line is delivered once.
        // Example: a line "E-MAIL life 2" becomes a life gift of amount 2, expiring in 30 days.
        // Lines without three words stay in the file; a non-numeric amount fails with code 1
        // before the file is rewritten.
        if (Files.exists(file)) {
            List<String> left = new ArrayList<>();
            for (String line : Files.readAllLines(file)) {
                String[] g = line.trim().split("\\s+");
                if (g.length == 3 && g[0].equalsIgnoreCase(r.me.email))
                    r.me.gifts.add(new JSONObject().put("idx", next()).put("type", g[1]).put("amount", Integer.parseInt(g[2]))
                            .put("expiry_time", now() + 30 * DAY).put("time", now()));
                else
                    left.add(line);
            }
            Files.write(file, left);
        }
        JSONArray items = new JSONArray();
        // An expiry of 0 means the gift never expires; expired gifts stay in the list but are no
        // longer shown.
        for (JSONObject g : r.me.gifts)
            if (g.getLong("expiry_time") == 0 || g.getLong("expiry_time") > now())
                items.put(g);
        return new JSONObject().put("text", new JSONArray(r.me.inbox)).put("item", items);
    }

    static JSONObject receive(Req r) {
        int idx = Integer.parseInt(r.p("idx"));
        JSONObject g = r.me.gifts.stream().filter(x -> x.getInt("idx") == idx).findFirst().orElseThrow(() -> new Fail(ERR_INPUT));
        // The gift is removed before the expiry check, so an expired gift is gone after one try.
        r.me.gifts.remove(g);
        if (g.getLong("expiry_time") != 0 && g.getLong("expiry_time") < now())
            throw new Fail(ERR_EXPIRED);
        // credit adds amount; any other type counts as hearts, moving life back amount * HEART but
        // not before now. Example: life = now + 21600 (one heart used) with amount 1 gives life =
        // now, all hearts full.
        if (g.getString("type").equals("credit"))
            r.me.credit += g.getInt("amount");
        else
            r.me.life = Math.max(now(), r.me.life - g.getInt("amount") * HEART);
        return new JSONObject();
    }
}
