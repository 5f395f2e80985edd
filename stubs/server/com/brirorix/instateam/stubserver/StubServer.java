// Stand-in for the app's backend server, run on 127.0.0.1 by the start command and by tests.
package com.brirorix.instateam.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend server, run on 127.0.0.1 by the start command and by tests, and
 * for the outside hosts the app calls through the same server-address setting: the messaging,
 * upload and fundraiser hosts (@Url calls), FCM token registration (/account/msgtoken), the Google
 * Maps places and geocode web services, the YouTube Data API upload root, the card payment
 * gateway (answers declined unless a test sets it), the ad endpoints (the in-house ads placed with POST /banner and /intad; none: no ad)
 * and the mail host (the sign-up confirmation mails, kept for a test to open their link: mailTo).
 *
 * <p>Routes come from ROUTES below plus every Retrofit route declared in the app's
 * RequestManager (read by reflection); each maps to an action on an in-memory store of records
 * keyed by entity kind. Answers are shaped to the response class the app parses (see Shape).
 * A route neither declares is logged to stderr and answered with an error.
 *
 * <pre>
 *   StubServer server = new StubServer();
 *   System.setProperty("instateam.server.url", server.start());
 * </pre>
 */
public class StubServer {

    /**
     * METHOD path action [kind] [field=default ...] [:ResponseClass]; the kind defaults to one read
     * from the path, the response class to the one RequestManager declares for the route.
     */
    static final String ROUTES = """
        POST /account/create signup
        POST /account/login login
        POST /account/logout logout
        GET /account/profile profile profile
        GET /account/notifications notifications notification
        GET /account/notification/details notificationDetail notification
        POST /account/profile profileSave
        POST /account/changepass changePassword
        POST /account/emailchange changeEmail
        POST /account/update/email changeEmail
        POST /account/delete deleteAccount
        POST /account/forgotpass forgotPassword
        POST /account/confirmation confirmation
        GET /account/verify verifyEmail
        GET /account/settings/ads adSettings
        POST /account/settings/ads adSettingsSave
        POST /tfa/{entityName}/enable tfa
        POST /tfa/{entityName}/disable tfa
        PUT /tfa/{entityName}/enable tfa
        PUT /tfa/{entityName}/disable tfa
        POST /account/msgtoken create device
        GET /account/msgtoken devices device
        POST /team/create teamCreate team
        GET /app/team/list teamList team
        GET /team/list teamList team
        GET /team/search teamSearch team
        GET /team/view/v2 teamView team
        POST /team/update update team
        POST /team/delete teamDelete team
        POST /team/inactivate update team inactive=true
        POST /team/join teamJoin member
        POST /team/player/add create member memberType=2
        POST /team/players/add playersAdd member memberType=2
        GET /team/unlink/players unlinkedPlayers
        POST /team/parent/add parentAdd member memberType=3
        POST /team/coach/add create member memberType=1
        POST /team/other/add create member memberType=4
        POST /team/player/update playerUpdate member
        POST /team/coach/update update member
        POST /team/other/update update member
        POST /team/player/delete delete member
        POST /team/parent/delete parentDelete member
        POST /team/coach/delete delete member
        POST /team/other/delete delete member
        POST /team/members/delete delete member
        POST /team/member/delete/mul delete member
        GET /team/member/view memberView member
        POST /team/member/reinvite reinvite member
        POST /team/assign/admin assignAdmin member
        POST /team/member/inactivate update member inactive=true
        POST /team/member/activate update member inactive=false
        POST /team/member/attachment create member/attachment :SendMessageInConversationResponse
        DELETE /team/member/attachment delete member/attachment
        POST /team/members/add/team copyMembers member
        POST /team/apply/orginfo update team
        GET /team/orginfo read team
        GET /team/join/list joinRequests
        GET /team/join/list/count joinCount
        POST /team/join/accept joinAnswer
        POST /account/message/block block
        GET /account/message/block blocked
        POST /account/message/unblock unblock
        POST /team/schedule/create scheduleCreate schedule
        POST /team/survey surveyCreate survey
        GET /team/survey surveyInbox survey
        GET /team/survey/{teamId} surveyDetail survey
        POST /team/survey/update surveyDate survey
        DELETE /team/survey/questions surveyQuestionsDelete survey
        POST /team/survey/flag surveyAnswer survey/flag
        GET /team/survey/response/{surveyId}/{questionId} surveyStatus survey
        GET /team/fundraiser fundraiserList fundraiser
        GET /team/fundraiser/{fundraiserId} fundraiserGet fundraiser
        GET /team/fundraiser/{fundraiserId}/supporters supporters fundraiser/supporter
        POST /team/subscription/item subscriptionCreate subscription/item
        PUT /team/subscription/item/{subscriptionItemId} subscriptionSave subscription/item
        GET /team/subscription/item/{subscriptionItemId} subscriptionView subscription/item
        POST /team/subscription/item/categories subscriptionCategories subscription/item
        GET /team/member/subscription/items memberSubscriptions member/subscription/item
        GET /team/{teamId}/subscription/items memberSubscriptions subscription/item
        GET /subscription/list mySubscriptions member/subscription/item
        PUT /team/member/subscription/item/{memberSubscriptionItemId} memberSubscriptionPrice member/subscription/item
        POST /team/member/subscription/item/{memberSubscriptionItemId}/subscribe subscribe member/subscription/item
        DELETE /team/member/subscription/item/{memberSubscriptionItemId}/subscribe subscribe member/subscription/item
        POST /team/player/nodues/reminder create payment/reminder
        GET /team/payment/reminder/list paymentReminders payment/reminder
        POST /schedule/{scheduleId}/member/search memberSearch schedule/paid/member
        GET /schedule/{scheduleId}/paid/members paidMembers schedule/paid/member
        POST /ticket tickets schedule/paid/member
        POST /ticket/send ticketSend schedule/paid/member
        POST /ticket/checkin checkIn schedule/paid/member
        POST /ticket/checkin/cancel checkIn schedule/paid/member
        PUT /schedule/{scheduleId}/sale/item/{itemId}/toggle toggle schedule/sale/item
        GET /schedule/{scheduleId}/sale/items saleItems schedule/sale/item
        POST /schedule/{scheduleId}/sale/item saleItemAdd schedule/sale/item
        GET /team/schedule/list/v2 scheduleList schedule
        GET /team/schedule/favs/list scheduleList schedule favourite=true
        POST /team/schedule/favs/add favourite schedule favourite=true
        POST /team/schedule/favs/delete favourite schedule favourite=false
        GET /team/schedule/players/attendance playersAttendance
        POST /team/schedule/attend reply schedule/attend
        POST /team/schedule/attend/status reply schedule/attend/status
        POST /team/schedule/refreshment/member/add refreshment schedule/refreshment/member
        POST /team/schedule/refreshment/member/remove refreshment schedule/refreshment/member
        POST /team/schedule/guest/add guestAdd schedule/guest
        POST /team/schedule/guest/remove guestRemove schedule/guest
        GET /team/schedule/guest/list guestList schedule/guest
        GET /team/schedule/oppnames/dflts opponentNames
        POST /team/schedule/oppname/delete opponentDelete schedule/oppname
        GET /team/member/volunteer/hours memberHours
        GET /team/schedule/view read schedule
        GET /team/schedule/detail read schedule
        POST /team/schedule/update scheduleUpdate schedule
        POST /team/schedule/update/notes update schedule
        POST /team/schedule/update/notes/admin update schedule
        POST /team/schedule/delete scheduleDelete schedule
        POST /team/schedule/conv/post create schedule/conv
        GET /team/schedule/conv/details liveDetail schedule/conv
        GET /team/schedule/live liveList schedule
        GET /team/schedule/match/periods matchPeriods
        POST /team/schedule/live/notifications liveFollow schedule/live
        POST /team/schedule/cancel scheduleUpdate schedule cancelled=true customStart=true startType="Cancelled"
        POST /team/schedule/signup/add signupAdd schedule/signup
        GET /team/schedule/signup/list signupList schedule/signup
        GET /team/schedule/signup/members signupMembers member
        POST /team/schedule/signup/volunteer volunteer schedule/signup
        GET /team/signup/list teamSignupList schedule/signup
        POST /team/{entityType}/{entityId}/like like like/member
        DELETE /team/{entityType}/{entityId}/like like like/member
        POST /team/{entityType}/{entityId}/abuse like abuse/member
        POST /team/schedule/carpool/update carpoolStatus schedule/carpool
        GET /team/schedule/carpool/members/v2 carpoolList schedule/carpool
        GET /team/schedule/carpool/ride/members carpoolList schedule/carpool
        POST /team/schedule/carpool/ride/add ride schedule/carpool
        POST /team/schedule/carpool/ride/remove ride schedule/carpool
        POST /team/schedule/carpool/ride/transport/add ride schedule/carpool
        POST /team/schedule/carpool/ride/transport/remove ride schedule/carpool
        POST /message/post messagePost message :SendMessageInConversationResponse
        GET /message/inbox inbox message
        GET /message/conversations conversation message
        GET /message/detail conversation message
        GET /message/conversation/replies conversation message
        GET /message/conversation/info messageInfo message
        POST /message/conversation/mark/delete markDelete message
        POST /message/mark/delete hide message
        GET /message/group/details group message/group
        POST /message/group/update group message/group
        POST /message/group/admin/add group message/group
        POST /message/group/admin/remove group message/group
        POST /message/group/member/update group message/group
        POST /message/group/member/remove group message/group
        POST /message/group/exit group message/group
        POST /team/media/add postCreate post :SendMessageInConversationResponse
        POST /team/media/update mediaUpdate post
        POST /team/media/delete/mul mediaDelete post
        GET /team/post posts post
        GET /team/{entityType}/{entityId}/comments comments comment
        GET /team/post/{postId} post post
        POST /team/post/{postId} update post
        DELETE /team/post/{postId} delete post
        POST /team/document/add create document :SendMessageInConversationResponse
        GET /team/document/list documents document
        POST /url/custom/check urlCheck fundraiser
        POST /team/fundraiser/{fundraiserId}/image create fundraiser/image :SendMessageInConversationResponse
        POST /team/fundraiser/{fundraiserId}/document create fundraiser/document :SendMessageInConversationResponse
        POST /team/fundraiser/{fundraiserId}/weblink create fundraiser/weblink :SendMessageInConversationResponse
        DELETE /team/fundraiser/{fundraiserId}/image delete fundraiser/image
        DELETE /team/fundraiser/{fundraiserId}/document delete fundraiser/document
        POST /fundraiser/{fundraiserId}/pay pay fundraiser/supporter
        POST /payment/fundraiser/amount/calculate fees payment
        POST /payment/{entityType}/pay pay payment
        POST /payment/{entityType}/amount/calculate fees payment
        POST /payment/subscriptionitem/amount/calculate fees payment
        POST /payment/schedule/amount/calculate fees payment
        POST /payment/saleitem/amount/calculate fees payment
        GET /payment/amount/calculate fees payment
        POST /payment/{entityType}/execute pay payment
        POST /payment/subscriptionitem/pay pay payment
        POST /payment/paymentitem/refund pay payment
        POST /schedule/{scheduleId}/ticket/buy pay payment
        POST /schedule/{scheduleId}/sale/item/buy pay payment
        POST /payment/card/add pay card
        GET /payment/profile payeeAccounts payee
        POST /stripe/connect payeeConnect payee
        POST /paypal/connect payeeConnect payee
        DELETE /stripe/connect delete payee
        DELETE /paypal/connect delete payee
        POST /stripe/team/link payeeLink team
        POST /paypal/team/link payeeLink team
        DELETE /stripe/team/link payeeLink team
        DELETE /paypal/team/link payeeLink team
        GET /team/member/payment/items/not unassignedItems payment/item
        GET /team/payment/items teamItems payment/item
        POST /team/member/payment/item/add memberItemAdd member/payment/item
        POST /team/member/payment/items/add memberItemAdd member/payment/item
        GET /team/member/payment/items memberItems member/payment/item
        GET /team/member/payment/item/details memberItems member/payment/item
        POST /team/payment/methods/v2 paymentMethods
        POST /team/member/payment/item/payment paymentEntry
        POST /team/member/payment/item/payment/delete paymentEntry
        POST /payment/card/delete delete card
        GET /payment/cards cards card
        POST /venue/create create venue
        GET /venue/search read venue
        POST /venue/delete delete venue
        GET /config ref
        GET /team/types ref
        GET /timezones ref
        GET /feedback/types ref
        GET /team/schedule/types ref
        GET /team/subscription/item/frequency ref
        GET /team/tracking/category/list ref
        GET /team/tracking/item/member/list memberTrackItems tracking/item
        GET /team/tracking/item/list trackItems tracking/item
        GET /team/tracking/item/details trackItemDetails tracking/item
        POST /team/tracking/item/update trackItemSave tracking/item
        POST /team/tracking/item/member/status/apply trackStatus tracking/item/member
        POST /team/tracking/item/member/update trackStatus tracking/item/member
        GET /message/app/updates ref
        GET /message/appmsg ref
        GET /banner read
        GET /intad read
        POST /banner create
        POST /intad create
        GET /spns/list/all offers
        POST /spns/signup offerSignup spns/signup
        GET /spns/signup/myoffers myOffers spns/signup
        POST /spns/offer/redeem offerRedeem spns/redeem
        GET /spns/winners winners
        GET /files/{fileId}/{name} download
        GET /maps/api/place/autocomplete/json placesAutocomplete
        GET /maps/api/place/details/json placeDetails
        GET /maps/api/geocode/json geocode
        POST /upload/youtube/v3/videos youtubeUpload
        PUT /upload/youtube/v3/videos youtubeUpload
        PUT /youtube/v3/videos youtubeUpdate
        POST /v1/tokens cardToken
        GET /paypal/checkout payPalPage
        """;

    /** Paths answered without a login token (account entry points, reference data, host services). */
    static final String[] OPEN = {"/account/create", "/account/login", "/account/forgotpass", "/account/verify", "/config",
        "/message/app/updates", "/message/appmsg", "/timezones", "/team/types", "/feedback", "/banner",
        "/intad", "/spns/", "/files/", "/maps/", "/upload/", "/youtube/", "/v1/", "/paypal/checkout"};

    /** Web pages the app opens in its WebView (AppConfig.Urls); answered with a plain page. */
    static final Pattern PAGE = Pattern.compile(
        "/(help/.*|terms.*|privacy|plans|download|report/.*|signup/instructions|stripe/connect)");

    static final Set<String> VERBS = Set.of("add", "create", "update", "delete", "remove", "list", "view",
        "detail", "details", "v2", "mul", "search", "edit", "save");

    /** Every privilege bit: the creator of a team manages it fully. */
    static final int ALL_PRIVILEGES = 0x7fffffff;

    private static volatile boolean paymentsApproved;

    /** The paid plan's features, by the names the app checks; the stand-in answers them off (unpaid). */
    static final String[] PLAN_FEATURES = {"attachments", "teamCustomParams", "teamEventCarpool",
        "teamEventSignupItems", "teamMessageScheduling", "teamPaymentItems", "teamSendSms", "teamTrackItems"};

    /** The account plan's features (the ads-free subscription); off (unpaid) as well. */
    static final String[] USER_PLAN_FEATURES = {"ads"};

    private final Set<String> paidPlans = ConcurrentHashMap.newKeySet(), paidUserPlans = ConcurrentHashMap.newKeySet();

    /** For tests only: the team's plan is paid, so its features are on. */
    public void setPlanPaid(String teamId) {
        paidPlans.add(teamId);
    }

    /** For tests only: the account's own plan is paid (by its account id), so its features are on. */
    public void setUserPlanPaid(String userId) {
        paidUserPlans.add(userId);
    }

    /** For tests only: card payments and card tokens succeed while set; declined otherwise. */
    public static void setPaymentsApproved(boolean approved) {
        paymentsApproved = approved;
    }

    static final class Route {
        String method, template, action, kind;
        Pattern pattern;
        List<String> vars = new ArrayList<>();
        JsonObject defaults = new JsonObject();
        Class<?> response;
    }

    static final class Req {
        String method, path, contentType;
        Map<String, String> headers = new HashMap<>();
        JsonObject p = new JsonObject();
        List<String[]> files = new ArrayList<>(); // part name, file id, url
        byte[] body = new byte[0];
        JsonObject user;
    }

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> store = new HashMap<>();
    private final Map<String, JsonObject> users = new HashMap<>();     // email -> user
    private final Map<String, String[]> tokens = new HashMap<>();      // token -> {userId, session}
    private final Map<String, Object[]> files = new HashMap<>();       // id -> {name, type, bytes}
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final JsonObject ref = JsonParser.parseString(RefData.JSON).getAsJsonObject();
    private HttpServer http;
    private String base;

    public StubServer() {
        for (String line : ROUTES.split("\n")) {
            String[] w = line.trim().split("\\s+");
            if (w.length < 3) continue;
            Route r = route(w[0], w[1]);
            r.action = w[2];
            if (w.length > 3) r.kind = w[3];
            for (int i = 4; i < w.length; i++) {
                if (w[i].startsWith(":")) {
                    r.response = Shape.model(w[i].substring(1));
                    continue;
                }
                String[] kv = w[i].split("=", 2);
                r.defaults.add(kv[0], JsonParser.parseString(kv[1]));
            }
        }
        readRequestManager();
    }

    /** Starts on a free loopback port and answers the base URL for instateam.server.url. */
    public synchronized String start() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(run -> {
            Thread t = new Thread(run, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        return base;
    }

    public String baseUrl() {
        return base;
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        if (http.getExecutor() instanceof java.util.concurrent.ExecutorService e) e.shutdown();
        http = null;
    }

    /** Runs the stand-in alone until the process is ended. */
    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer();
        String url = s.start();
        System.out.println("stand-in server at " + url);
        Thread.currentThread().join();
    }

    // ---- routes ----

    private Route route(String method, String template) {
        String t = template.startsWith("/") ? template : "/" + template;
        return routes.computeIfAbsent(method + " " + t, k -> {
            Route r = new Route();
            r.method = method;
            r.template = t;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(t);
            StringBuilder regex = new StringBuilder();
            int at = 0;
            while (m.find()) {
                regex.append(Pattern.quote(t.substring(at, m.start()))).append("([^/]+)");
                r.vars.add(m.group(1));
                at = m.end();
            }
            r.pattern = Pattern.compile(regex.append(Pattern.quote(t.substring(at))).toString());
            return r;
        });
    }

    /** Adds every route the app's Retrofit interfaces declare, with the response class each parses. */
    private void readRequestManager() {
        Class<?> requestManager;
        try {
            requestManager = Class.forName("com.brirorix.instateam.api.RequestManager", false, getClass().getClassLoader());
        } catch (Throwable e) {
            System.err.println("[stub-server] RequestManager not readable, explicit routes only: " + e);
            return;
        }
        for (Class<?> api : requestManager.getDeclaredClasses()) {
            try {
                for (Method m : api.getDeclaredMethods()) {
                    for (java.lang.annotation.Annotation a : m.getAnnotations()) {
                        String verb = a.annotationType().getSimpleName(), path;
                        if (verb.equals("HTTP")) {
                            verb = (String) a.annotationType().getMethod("method").invoke(a);
                            path = (String) a.annotationType().getMethod("path").invoke(a);
                        } else if (Set.of("GET", "POST", "PUT", "DELETE").contains(verb)) {
                            path = (String) a.annotationType().getMethod("value").invoke(a);
                        } else {
                            continue;
                        }
                        if (path.isEmpty()) continue; // @Url targets are listed in ROUTES
                        Route r = route(verb, path);
                        Type rt = m.getGenericReturnType();
                        if (r.response == null && rt instanceof ParameterizedType pt) {
                            r.response = Shape.raw(pt.getActualTypeArguments()[0]);
                        }
                    }
                }
            } catch (Throwable e) {
                System.err.println("[stub-server] skipped " + api.getSimpleName() + ": " + e);
            }
        }
    }

    private Route match(String method, String path, Req q) {
        Route best = null;
        Matcher bestMatch = null;
        for (Route r : routes.values()) {
            if (!r.method.equals(method)) continue;
            Matcher m = r.pattern.matcher(path);
            if (m.matches() && (best == null || r.vars.size() < best.vars.size())) {
                best = r;
                bestMatch = m;
            }
        }
        if (best == null) return null;
        for (int i = 0; i < best.vars.size(); i++) {
            q.p.addProperty(best.vars.get(i), URLDecoder.decode(bestMatch.group(i + 1), StandardCharsets.UTF_8));
        }
        if (best.kind == null) best.kind = kindOf(best.template);
        if (best.action == null) best.action = actionOf(best);
        return best;
    }

    /** The entity kind read from a path: its words less the verbs, path variables and a plural s. */
    static String kindOf(String template) {
        List<String> t = new ArrayList<>();
        for (String s : template.split("/")) {
            if (s.isEmpty() || s.startsWith("{") || VERBS.contains(s)) continue;
            t.add(s.length() > 3 && s.endsWith("s") && !s.endsWith("ss") && !s.endsWith("us")
                ? s.substring(0, s.length() - 1) : s);
        }
        if (t.size() > 1 && t.get(0).equals("team")) t.remove(0);
        return t.isEmpty() ? "misc" : String.join("/", t);
    }

    static String actionOf(Route r) {
        if (r.method.equals("GET")) return "read";
        if (r.method.equals("DELETE")) return "delete";
        String t = r.template;
        if (t.matches(".*/(delete|remove|unlike|exit|unsubscribe|unblock)(/.*)?")) return "delete";
        if (t.contains("calculate") || t.endsWith("/check")) return "echo";
        if (r.method.equals("PUT") || t.matches(".*/(update|edit|save|setting|toggle|enable|disable)(/.*)?")) {
            return "update";
        }
        return "create";
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Req q = new Req();
        try {
            q.method = ex.getRequestMethod();
            q.path = ex.getRequestURI().getRawPath().replaceAll("/+$", "");
            if (q.path.isEmpty()) q.path = "/";
            ex.getRequestHeaders().forEach((k, v) -> q.headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            q.contentType = q.headers.getOrDefault("content-type", "");
            q.body = ex.getRequestBody().readAllBytes();
            if (q.headers.getOrDefault("content-encoding", "").equalsIgnoreCase("gzip")) { // the Google API client gzips what it sends
                q.body = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(q.body)).readAllBytes();
            }
            readForm(q, ex.getRequestURI().getRawQuery());
            synchronized (this) {
                readBody(q);
                Object out = dispatch(q, ex);
                if (out instanceof JsonObject o) send(ex, 200, "application/json; charset=UTF-8",
                    o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable e) {
            System.err.println("[stub-server] " + q.method + " " + q.path + " failed: " + e);
            e.printStackTrace();
            send(ex, 500, "application/json; charset=UTF-8",
                error(500, "Stand-in server error: " + e).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (body != null) os.write(body);
        }
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", 200);
        o.add("error", null);
        dollars(o);
        return o;
    }

    /** The stand-in's teams keep their money in US dollars: answers and teams carry that currency. */
    static void dollars(JsonObject o) {
        o.addProperty("currencyCode", "USD");
        o.addProperty("currencySymbol", "$");
    }

    static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject(), e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("msg", msg);
        o.addProperty("status", 500);
        o.add("error", e);
        return o;
    }

    private void readForm(Req q, String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            put(q.p, URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** A repeated key collects its values in an array. */
    private static void put(JsonObject o, String k, JsonElement v) {
        JsonElement old = o.get(k);
        if (old == null) {
            o.add(k, v);
        } else {
            JsonArray a = old.isJsonArray() ? old.getAsJsonArray() : new JsonArray();
            if (!old.isJsonArray()) a.add(old);
            a.add(v);
            o.add(k, a);
        }
    }

    private static void put(JsonObject o, String k, String v) {
        put(o, k, new JsonPrimitive(v));
    }

    private void readBody(Req q) {
        String ct = q.contentType.toLowerCase(Locale.ROOT);
        if (q.body.length == 0 || q.path.startsWith("/upload/")) return;
        String text = new String(q.body, StandardCharsets.UTF_8);
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            readForm(q, text);
        } else if (ct.startsWith("multipart/")) {
            readMultipart(q, ct.contains("boundary=") ? q.contentType.substring(ct.indexOf("boundary=") + 9) : "");
        } else if (text.trim().startsWith("{") || text.trim().startsWith("[")) {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) {
                e.getAsJsonObject().entrySet().forEach(en -> {
                    if (!en.getValue().isJsonNull()) q.p.add(en.getKey(), en.getValue());
                });
            } else {
                q.p.add("items", e);
            }
        } else {
            q.p.addProperty("body", text);
        }
    }

    private void readMultipart(Req q, String boundary) {
        boundary = boundary.replaceAll("[\";].*$", "").replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(q.body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < q.body.length && q.body[start] == '-' && q.body[start + 1] == '-') break;
            int headEnd = indexOf(q.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(q.body, delim, headEnd + 4);
            if (headEnd < 0 || next < 0) break;
            String head = new String(q.body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(q.body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "name"), file = attr(head, "filename");
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
            String ptype = type.find() ? type.group(1).trim() : "";
            if (name != null && (file != null || !(ptype.isEmpty() || ptype.startsWith("text/")
                    || ptype.startsWith("application/json")))) {
                String id = keepFile(file != null ? file : name, ptype, data);
                q.files.add(new String[] {name, id, fileUrl(id)});
            } else if (name != null) {
                String v = new String(data, StandardCharsets.UTF_8);
                JsonElement e = new JsonPrimitive(v);
                String t = v.trim();
                if (t.startsWith("{") || t.startsWith("[") || (t.startsWith("\"") && t.endsWith("\""))) {
                    try {
                        e = JsonParser.parseString(t);
                    } catch (RuntimeException ignored) {
                        // not JSON: keep the text
                    }
                }
                JsonElement j = name.equals("json") && e.isJsonPrimitive() && t.startsWith("\"{") ? JsonParser.parseString(e.getAsString()) : e;
                if (name.equals("json") && j.isJsonObject()) { // an upload's fields, sent as one JSON part
                    j.getAsJsonObject().entrySet().forEach(en -> put(q.p, en.getKey(), en.getValue()));
                } else {
                    put(q.p, name, e);
                }
            }
            at = next;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- dispatch ----

    private Object dispatch(Req q, HttpExchange ex) throws IOException {
        if (q.method.equals("GET") && PAGE.matcher(q.path).matches()) {
            String title = "Stand-in page " + q.path;
            send(ex, 200, "text/html; charset=UTF-8", ("<html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            return null;
        }
        Route r = match(q.method, q.path, q);
        if (r == null) {
            System.err.println("[stub-server] no route for " + q.method + " " + q.path);
            byte[] b = error(404, "The stand-in server has no route for " + q.method + " " + q.path)
                .toString().getBytes(StandardCharsets.UTF_8);
            send(ex, 404, "application/json; charset=UTF-8", b);
            return null;
        }
        String tok = q.headers.get("token");
        String[] t = tok == null ? null : tokens.get(tok);
        if (t != null && t[1].equals(q.headers.get("session"))) q.user = userById(t[0]);
        boolean open = false;
        for (String o : OPEN) open |= q.path.startsWith(o);
        if (q.user == null && !open) return error(2002, "Your session has expired. Please log in again.");
        if (guarded(r, q) && !signed(q, q.path.substring(1), q.method)) return error(7001, "The two-factor PIN is incorrect.");
        switch (r.action) {
            case "signup": return signup(q);
            case "login": return login(q);
            case "logout": tokens.remove(tok); return ok();
            case "profile": return answer(r, profileOf(q.user), q);
            case "notifications": return notifications(q);
            case "notificationDetail": return notificationDetail(q);
            case "profileSave": return profileSave(q);
            case "changePassword": return changePassword(q);
            case "changeEmail": return changeEmail(q);
            case "deleteAccount": return deleteAccount(q);
            case "forgotPassword": return users.containsKey(str(q.p, "email").toLowerCase(Locale.ROOT))
                ? ok() : error(1002, "No account was found for this email address.");
            case "confirmation": return mail(q.user);
            case "verifyEmail": return verifyEmail(q, ex);
            case "adSettings": {
                JsonObject o = ok();
                o.add("userFeatures", userFeatures(q.user));
                o.add("settings", adSettings(q.user));
                return o;
            }
            case "adSettingsSave": {
                if (q.p.has("settings") && q.p.get("settings").isJsonObject()) q.user.add("adSettings", q.p.get("settings"));
                return ok();
            }
            case "tfa": return tfa(r, q);
            case "teamCreate": return teamCreate(r, q);
            case "teamList": return teamList(q);
            case "teamSearch": return teamSearch(q);
            case "teamView": return teamView(q);
            case "teamJoin": return teamJoin(r, q);
            case "playersAdd": return playersAdd(r, q);
            case "unlinkedPlayers": return unlinkedPlayers(q);
            case "assignAdmin": return assignAdmin(q);
            case "copyMembers": return copyMembers(q);
            case "joinRequests": return joinRequests(q);
            case "joinCount": { // the requests waiting for the user's answer, counted
                JsonObject o = ok();
                o.addProperty("count", joinRequests(q).getAsJsonArray("requests").size());
                return o;
            }
            case "memberView": return memberView(r, q);
            case "documents": return documents(r, q);
            case "devices": return devices(q);
            case "joinAnswer": return joinAnswer(q);
            case "parentAdd": return parentAdd(r, q);
            case "playerUpdate": return playerUpdate(r, q);
            case "parentDelete": return parentDelete(q);
            case "reinvite": return reinvite(q);
            case "teamDelete": return teamDelete(q);
            case "block": return block(q, true);
            case "unblock": return block(q, false);
            case "blocked": return blocked(q);
            case "scheduleCreate": return scheduleCreate(r, q);
            case "scheduleList": return scheduleList(r, q);
            case "scheduleUpdate": return scheduleUpdate(r, q);
            case "scheduleDelete": return scheduleDelete(q);
            case "liveList": return liveList(q);
            case "liveDetail": return liveDetail(q);
            case "matchPeriods": return matchPeriods(q);
            case "liveFollow": return liveFollow(q);
            case "favourite": return favourite(r, q);
            case "playersAttendance": return playersAttendance(q);
            case "reply": return reply(r, q);
            case "refreshment": return refreshment(r, q);
            case "guestAdd": return guestAdd(r, q);
            case "guestRemove": return guestRemove(r, q);
            case "guestList": return guestList(r, q);
            case "opponentNames": return opponentNames(q);
            case "opponentDelete": return created(r, create(r, q), q);
            case "memberHours": return memberHours(q);
            case "messagePost": return messagePost(r, q);
            case "signupAdd": return signupAdd(r, q);
            case "signupMembers": return signupMembers(r, q);
            case "volunteer": return volunteer(q);
            case "teamSignupList": return teamSignupList(q);
            case "signupList": return signupList(r, q);
            case "like": return like(r, q);
            case "carpoolStatus": return carpoolStatus(q);
            case "carpoolList": return carpoolList(q);
            case "ride": return ride(r, q);
            case "inbox": return inbox(q);
            case "conversation": return conversation(r, q);
            case "messageInfo": return messageInfo(q);
            case "markDelete": return forCaller(q, "deletedMessages");
            case "hide": return forCaller(q, "hiddenMessages");
            case "group": return group(r, q);
            case "postCreate": return postCreate(r, q);
            case "mediaUpdate": return mediaUpdate(q);
            case "mediaDelete": return mediaDelete(q);
            case "posts": return posts(r, q);
            case "post": return byId("post", str(q.p, "postId")) == null ? ok() : read(r, q); // a post that is gone: no details
            case "comments": return comments(r, q);
            case "pay": return pay(r, q);
            case "payPalPage": return payPalPage(q, ex);
            case "payeeConnect": return payeeConnect(r, q);
            case "payeeAccounts": return payeeAccounts(q);
            case "payeeLink": return payeeLink(q);
            case "paymentEntry": return paymentEntry(q, r.template.endsWith("/delete"));
            case "unassignedItems": return unassignedItems(r, q);
            case "memberItemAdd": return memberItemAdd(r, q);
            case "memberItems": return memberItems(r, q);
            case "teamItems": return teamItems(r, q);
            case "surveyCreate": return surveyCreate(r, q);
            case "surveyAnswer": return surveyAnswer(r, q);
            case "surveyStatus": return surveyStatus(q);
            case "surveyInbox": return surveyInbox(q);
            case "surveyDetail": return surveyDetail(q);
            case "surveyDate": return surveyDate(q);
            case "surveyQuestionsDelete": return surveyQuestionsDelete(q);
            case "fundraiserList": return fundraiserList(q);
            case "fundraiserGet": return fundraiserGet(r, q);
            case "supporters": return supporters(r, q);
            case "paymentReminders": return paymentReminders(r, q);
            case "urlCheck": // a public link name is free while no fundraiser has it
                for (JsonObject f : all("fundraiser")) if (str(f, "publicUrlKeyword").equals(str(q.p, "url"))) return error(409, "This link name is taken.");
                return ok();
            case "subscriptionCreate": return created(r, assign(merge(create(r, q), rename(q.p, "itemName", "name")), q), q);
            case "subscriptionSave": return subscriptionSave(r, q);
            case "subscriptionView": return subscriptionView(r, q);
            case "subscriptionCategories": return subscriptionCategories(r, q);
            case "memberSubscriptions": return subscriptionList(select(r.kind, q), "Subscription");
            case "mySubscriptions": return mySubscriptions(q);
            case "memberSubscriptionPrice": return memberSubscriptionPrice(r, q);
            case "subscribe": return subscribe(r, q);
            case "paymentMethods": return paymentMethods(q);
            case "fees": return fees(q);
            case "cards": return cards(r, q);
            case "toggle": return toggle(r, q);
            case "memberTrackItems": return memberTrackItems(q);
            case "trackItems": return trackItems(r, q);
            case "trackItemDetails": return trackItemDetails(r, q);
            case "trackItemSave": return trackItemSave(r, q);
            case "trackStatus": return trackStatus(q);
            case "saleItems": return saleItems(r, q);
            case "saleItemAdd": return saleItemAdd(r, q);
            case "tickets": return tickets(q);
            case "paidMembers": return paidMembers(r, q);
            case "memberSearch": return memberSearch(r, q);
            case "ticketSend": return ticketSend(q);
            case "checkIn": return checkIn(r, q);
            case "ref": return merge(ok(), ref.has(r.template) ? ref.getAsJsonObject(r.template) : new JsonObject());
            case "offers": return offers(q);
            case "offerSignup": return offerSignup(r, q);
            case "myOffers": return myOffers(q);
            case "offerRedeem": return offerRedeem(r, q);
            case "winners": return winners();
            case "download": return download(q, ex);
            case "placesAutocomplete": return placesAutocomplete(q);
            case "placeDetails": return placeDetails(q);
            case "geocode": return geocode(q);
            case "youtubeUpload": return youtubeUpload(q, ex);
            case "youtubeUpdate": return video(q.p.has("id") ? str(q.p, "id") : "yt-" + ids.incrementAndGet(), q.p);
            case "cardToken": return cardToken(ex);
            case "create": return created(r, create(r, q), q);
            case "update": return update(r, q);
            case "delete": return delete(r, q);
            case "echo": return answer(r, quote(q.p), q);
            default: return read(r, q);
        }
    }

    // ---- store ----

    List<JsonObject> all(String kind) {
        return store.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    JsonObject byId(String kind, String id) {
        for (JsonObject o : all(kind)) if (id != null && id.equals(str(o, "id"))) return o;
        return null;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject merge(JsonObject into, JsonObject from) {
        from.entrySet().forEach(en -> into.add(en.getKey(), en.getValue().deepCopy()));
        return into;
    }

    static String idKey(String kind) {
        return kind.substring(kind.lastIndexOf('/') + 1) + "Id";
    }

    static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date());
    }

    /** Every value the request gives under an id-like key, split at commas and arrays flattened. */
    static Set<String> idValues(JsonObject p) {
        Set<String> out = new java.util.HashSet<>();
        p.entrySet().forEach(en -> {
            String k = en.getKey().toLowerCase(Locale.ROOT);
            if (k.endsWith("id") || k.endsWith("ids") || k.equals("members") || k.equals("attachments")
                    || k.equals("items")) {
                collect(en.getValue(), out);
            }
        });
        return out;
    }

    private static void collect(JsonElement e, Set<String> out) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> collect(x, out));
        } else if (e.isJsonObject()) {
            out.addAll(idValues(e.getAsJsonObject()));
        } else if (e.isJsonPrimitive()) {
            String s = e.getAsString().replaceAll("[\\[\\]\"]", "");
            for (String v : s.split(",")) out.add(v.trim());
        }
    }

    private JsonObject create(Route r, Req q) {
        JsonObject rec = q.p.deepCopy();
        if (rec.has("managers") && rec.get("managers").isJsonArray() && rec.getAsJsonArray("managers").size() > 0
                && rec.getAsJsonArray("managers").get(0).isJsonObject()) merge(rec, rec.getAsJsonArray("managers").get(0).getAsJsonObject()); // an event manager comes as a one-item list
        if (r.kind.equals("schedule/paid/member") && rec.has("member") && rec.get("member").isJsonObject()) merge(rec, rec.getAsJsonObject("member")); // a registered member comes wrapped
        r.defaults.entrySet().forEach(en -> {
            if (!rec.has(en.getKey())) rec.add(en.getKey(), en.getValue());
        });
        String id = String.valueOf(ids.incrementAndGet());
        rec.addProperty("id", id);
        if (str(rec, idKey(r.kind)).isEmpty()) rec.addProperty(idKey(r.kind), id);
        String full = java.util.Arrays.stream(r.kind.split("/")).map(w -> w.substring(0, 1).toUpperCase(Locale.ROOT) + w.substring(1))
            .collect(java.util.stream.Collectors.joining()) + "Id"; // e.g. memberPaymentItemId
        full = full.substring(0, 1).toLowerCase(Locale.ROOT) + full.substring(1);
        if (str(rec, full).isEmpty()) rec.addProperty(full, id);
        if (r.kind.equals("schedule/signup") && str(rec, "signupItemId").isEmpty()) rec.addProperty("signupItemId", id); // the app's key for signup items
        rec.addProperty("ownerId", str(q.user, "id"));
        rec.addProperty("createdDate", now());
        rec.addProperty("createdTime", System.currentTimeMillis());
        attachFiles(rec, q);
        if (r.kind.equals("member") && rec.has("email")) rec.add("secondaryEmail", rec.get("email")); // the email an admin gives
        if (r.kind.equals("venue") && !rec.has("address") && rec.has("lat")) rec.addProperty("address", "Near " + str(rec, "lat") + "," + str(rec, "lon")); // the point picked, as the geocoder names it
        all(r.kind).add(rec);
        return rec;
    }

    /** A created record's answer: the record shaped to the response, ids in the id fields it lacks. */
    private JsonObject created(Route r, JsonObject rec, Req q) {
        JsonObject out = answer(r, rec, q);
        if (r.response != null) {
            for (java.lang.reflect.Field f : Shape.fields(r.response)) {
                String n = Shape.name(f);
                if (out.has(n) && !out.get(n).isJsonNull() && !(out.get(n).isJsonArray()
                        && out.getAsJsonArray(n).size() == 0)) continue;
                if (f.getType() == String.class && n.endsWith("Id")) out.addProperty(n, str(rec, "id"));
                if (Shape.isList(f.getType()) && n.endsWith("Ids")
                        && Shape.raw(Shape.typeArgument(f.getGenericType(), 0)) == String.class) {
                    JsonArray a = new JsonArray();
                    a.add(str(rec, "id"));
                    out.add(n, a);
                }
            }
        }
        return out;
    }

    private void attachFiles(JsonObject rec, Req q) {
        JsonArray urls = new JsonArray();
        for (String[] f : q.files) {
            rec.addProperty(f[0], f[2]);
            rec.addProperty(f[0] + "Url", f[2]);
            urls.add(f[2]);
            for (String k : new String[] {"thumbnail", "bigImage", "imageUrl", "bigImageUrl"}) {
                if (!rec.has(k)) rec.addProperty(k, f[2]);
            }
        }
        if (urls.size() > 0) rec.add("attachments", urls);
    }

    /** Records of a kind the user may see, narrowed by every id-like request value the record holds. */
    private List<JsonObject> select(String kind, Req q) {
        Set<String> mine = teamIds(q.user);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : all(kind)) {
            if (o.has("teamId") && !kind.equals("team") && !mine.contains(str(o, "teamId"))
                    && !str(o, "ownerId").equals(str(q.user, "id"))) continue;
            boolean keep = true;
            for (Map.Entry<String, JsonElement> en : q.p.entrySet()) {
                String k = en.getKey();
                if ((k.endsWith("Id") || k.equals("entityType")) && o.has(k)) {
                    Set<String> want = new java.util.HashSet<>();
                    collect(en.getValue(), want);
                    keep &= want.contains(str(o, k));
                }
            }
            if (keep) out.add(likes(kind, decorate(o, q), q.user));
        }
        return out;
    }

    /** A record as the user sees it: the privilege of the user's membership in its team. */
    private JsonObject decorate(JsonObject o, Req q) {
        JsonObject m = membership(q.user, str(o, "teamId"));
        if (m == null || o.has("privilege")) return o;
        JsonObject c = o.deepCopy();
        c.add("privilege", m.get("privilege"));
        c.add("admin", m.get("admin"));
        if (!c.has("teamName")) c.addProperty("teamName", str(byId("team", str(o, "teamId")), "name"));
        return c;
    }

    private Object read(Route r, Req q) {
        List<JsonObject> found = select(r.kind, q);
        if (r.response != null && Shape.listField(r.response, r.kind) == null) {
            JsonObject one = null;
            Set<String> want = idValues(q.p);
            for (JsonObject o : found) if (want.contains(str(o, "id"))) one = o;
            if (one == null && !found.isEmpty()) one = found.get(found.size() - 1);
            if (one != null && r.kind.equals("schedule")) one = asCallerSees(withRoster(one, q), q.user);
            return answer(r, one != null ? one : new JsonObject(), q);
        }
        JsonArray a = new JsonArray();
        found.forEach(a::add);
        return answer(r, a, q);
    }

    private Object update(Route r, Req q) {
        Set<String> want = idValues(q.p);
        JsonObject hit = null;
        for (JsonObject o : all(r.kind)) if (want.contains(str(o, "id"))) hit = o;
        if (hit == null) return created(r, create(r, q), q);
        String id = str(hit, "id");
        merge(merge(hit, q.p), r.defaults).addProperty("id", id);
        attachFiles(hit, q);
        if (r.kind.equals("member") && q.p.has("email")) hit.add("secondaryEmail", q.p.get("email"));
        return answer(r, hit, q);
    }

    private Object delete(Route r, Req q) {
        Set<String> want = idValues(q.p);
        List<JsonObject> list = all(r.kind);
        if (!list.removeIf(o -> want.contains(str(o, "id"))) && !r.vars.isEmpty()) { // by its parent
            list.removeIf(o -> str(o, "ownerId").equals(str(q.user, "id")) && q.p.entrySet().stream()
                .allMatch(en -> !o.has(en.getKey()) || str(o, en.getKey()).equals(str(q.p, en.getKey()))));
        }
        return ok();
    }

    /** data shaped to the route's response class; a plain success with the data when it has none. */
    private JsonObject answer(Route r, JsonElement data, Req q) {
        if (r.response == null) { // no class to fit: the ids only
            JsonObject o = ok();
            if (data.isJsonObject()) {
                o.add("id", data.getAsJsonObject().get("id"));
                o.add(idKey(r.kind), data.getAsJsonObject().get(idKey(r.kind)));
            }
            return o;
        }
        return Shape.answer(r.response, r.kind, data);
    }

    // ---- accounts ----

    private JsonObject userById(String id) {
        for (JsonObject u : users.values()) if (str(u, "id").equals(id)) return u;
        return null;
    }

    private JsonObject signup(Req q) {
        String email = str(q.p, "email").trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty()) return error(1001, "Please enter your email address.");
        JsonObject u = users.get(email);
        if (u != null && !str(q.p, "provider").equals("facebook")) {
            return error(1005, "An account with this email address already exists. Please log in.");
        }
        if (u == null) {
            u = q.p.deepCopy();
            u.addProperty("email", email);
            u.addProperty("id", String.valueOf(ids.incrementAndGet()));
            u.addProperty("validEmail", !str(q.p, "provider").equalsIgnoreCase("app")); // a sign-in provider has checked the address
            users.put(email, u);
            if (!u.get("validEmail").getAsBoolean()) mail(u);
        }
        return session(u);
    }

    /** Mails the account a link that confirms its address (the stand-in's outbox keeps the mail). */
    private JsonObject mail(JsonObject u) {
        String code = UUID.randomUUID().toString();
        u.addProperty("confirmCode", code);
        send(str(u, "email"), "Please confirm your email address: " + base + "/account/verify?code=" + code);
        return ok();
    }

    /** A mail to the address, kept in the stand-in's outbox (mailTo); answers the kept mail. */
    private JsonObject send(String to, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("to", to);
        m.addProperty("text", text);
        all("mail").add(m);
        return m;
    }

    /** For tests only: the text of the last mail the stand-in sent to the address, or null. */
    public synchronized String mailTo(String email) {
        String text = null;
        for (JsonObject m : all("mail")) if (str(m, "to").equalsIgnoreCase(email)) text = str(m, "text");
        return text;
    }

    /** The page the mailed link opens: the account with that code has its address confirmed. */
    private Object verifyEmail(Req q, HttpExchange ex) throws IOException {
        String said = "This link is no longer valid.";
        for (JsonObject u : users.values()) {
            if (!str(q.p, "code").isEmpty() && str(u, "confirmCode").equals(str(q.p, "code"))) {
                u.addProperty("validEmail", true);
                u.remove("confirmCode");
                said = "Your email address is confirmed.";
            }
        }
        send(ex, 200, "text/html; charset=UTF-8", ("<html><body><h1>" + said + "</h1></body></html>")
            .getBytes(StandardCharsets.UTF_8));
        return null;
    }

    private JsonObject login(Req q) {
        JsonObject u = users.get(str(q.p, "email").trim().toLowerCase(Locale.ROOT));
        if (u == null) return error(1002, "No account was found for this email address.");
        if (!str(u, "password").equals(str(q.p, "password"))) {
            return error(1003, "The password is incorrect. Please try again.");
        }
        return session(u);
    }

    private JsonObject session(JsonObject u) {
        String token = UUID.randomUUID().toString(), session = UUID.randomUUID().toString();
        tokens.put(token, new String[] {str(u, "id"), session});
        JsonObject o = ok();
        for (String k : new String[] {"firstName", "lastName", "email", "id"}) o.addProperty(k, str(u, k));
        o.addProperty("token", token);
        o.addProperty("session", session);
        o.addProperty("valid", str(u, "validEmail").equals("true"));
        o.addProperty("test", false);
        o.addProperty("noImage", !u.has("thumbnail"));
        o.add("profileThumbnailUrl", u.get("thumbnail"));
        o.add("profileBigUrl", u.get("bigImage"));
        boolean manager = false;
        for (JsonObject m : all("member")) manager |= str(m, "userId").equals(str(u, "id")) && str(m, "admin").equals("true");
        o.addProperty("managerOrPaidUser", manager);
        return o;
    }

    private JsonObject profileOf(JsonObject u) {
        JsonObject p = u.deepCopy();
        for (String k : new String[] {"password", "confirmCode", "tfaPin", "adSettings"}) p.remove(k);
        p.addProperty("noImage", !u.has("thumbnail"));
        return p;
    }

    private JsonObject profileSave(Req q) {
        JsonObject p = q.p.deepCopy();
        for (String k : new String[] {"id", "email", "password"}) p.remove(k);
        merge(q.user, p);
        attachFiles(q.user, q);
        return ok();
    }

    private JsonObject changePassword(Req q) {
        if (!str(q.user, "password").equals(str(q.p, "oldPassword"))) {
            return error(1004, "The old password is incorrect.");
        }
        q.user.addProperty("password", str(q.p, "newPassword"));
        return ok();
    }

    private JsonObject changeEmail(Req q) {
        String email = str(q.p, "email").trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty() || users.containsKey(email)) return error(1005, "This email address can't be used.");
        users.remove(str(q.user, "email"));
        q.user.addProperty("email", email);
        q.user.addProperty("validEmail", false); // the new address is confirmed by its own mail
        users.put(email, q.user);
        return mail(q.user);
    }

    private JsonObject deleteAccount(Req q) {
        users.remove(str(q.user, "email"));
        tokens.values().removeIf(t -> t[0].equals(str(q.user, "id")));
        all("member").removeIf(m -> str(m, "userId").equals(str(q.user, "id")));
        return ok();
    }

    /** The record kinds of the entities two-factor protection names (TwoFactorAuthActivity's entity names). */
    static final Map<String, String> TFA_KINDS = Map.of("team", "team", "event", "schedule", "fundraiser", "fundraiser");

    /**
     * Two-factor protection. The account's own: turned on with a new PIN, off with the right PIN, the
     * PIN sent in the Authorization header. A team's, event's or fundraiser's: turned on or off by a
     * call signed with that PIN.
     */
    private JsonObject tfa(Route r, Req q) {
        boolean on = r.template.endsWith("/enable");
        String entity = str(q.p, "entityName"), pin = q.headers.getOrDefault("authorization", "");
        if (entity.equals("account")) {
            if (on ? pin.isEmpty() : !pin.equals(str(q.user, "tfaPin"))) return error(7001, "The two-factor PIN is incorrect.");
            q.user.addProperty("tfaEnabled", on);
            if (on) q.user.addProperty("tfaPin", pin); else q.user.remove("tfaPin");
            return ok();
        }
        if (!TFA_KINDS.containsKey(entity)) return error(7002, "Two-factor protection does not apply to " + entity + ".");
        if (!signed(q, q.method, q.path.substring(1))) return error(7001, "The two-factor PIN is incorrect.");
        Set<String> want = new java.util.HashSet<>();
        if (q.p.has("ids")) collect(q.p.get("ids"), want);
        for (JsonObject o : all(TFA_KINDS.get(entity))) if (want.contains(str(o, "id"))) o.addProperty("tfaEnabled", on);
        return ok();
    }

    /** Whether the call carries the signature of "first|device|timestamp|last" keyed with the caller's PIN (util/SignatureUtil). */
    private boolean signed(Req q, String first, String last) {
        String pin = str(q.user, "tfaPin"), sig = q.headers.get("signature");
        if (pin.isEmpty() || sig == null) return false;
        String text = first + "|" + q.headers.getOrDefault("device", "") + "|" + q.headers.getOrDefault("timestamp", "") + "|" + last;
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(pin.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return sig.equals(java.util.Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A payee link of a protected team or event, or an edit of a protected fundraiser: it must be signed. */
    private boolean guarded(Route r, Req q) {
        String kind = r.template.endsWith("/team/link") ? "team" : r.template.endsWith("/schedule/link") ? "schedule"
            : r.template.equals("/team/fundraiser/{fundraiserId}") && q.method.equals("PUT") ? "fundraiser" : null;
        if (kind == null) return false;
        Set<String> want = new java.util.HashSet<>();
        for (String k : new String[] {kind + "Id", kind + "Ids"}) if (q.p.has(k)) collect(q.p.get(k), want);
        for (JsonObject o : all(kind)) if (want.contains(str(o, "id")) && str(o, "tfaEnabled").equals("true")) return true;
        return false;
    }

    /** The account's ad choices as saved from the More tab; a new account's ads are off. */
    private static JsonObject adSettings(JsonObject u) {
        JsonObject saved = u.has("adSettings") ? u.getAsJsonObject("adSettings") : new JsonObject(), o = new JsonObject();
        for (String k : new String[] {"sponsor", "interstitial", "banner", "email"}) o.addProperty(k, str(saved, k).equals("true"));
        return o;
    }

    /** The account's own plan features, which win over its teams': on only for a plan a test has paid. */
    private JsonObject userFeatures(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String f : USER_PLAN_FEATURES) o.addProperty(f, paidUserPlans.contains(str(u, "id")));
        return o;
    }

    // ---- teams and members ----

    private JsonObject membership(JsonObject user, String teamId) {
        for (JsonObject m : all("member")) {
            if (str(m, "teamId").equals(teamId) && str(m, "userId").equals(str(user, "id"))) return m;
        }
        return null;
    }

    private Set<String> teamIds(JsonObject user) {
        Set<String> out = new java.util.HashSet<>();
        for (JsonObject m : all("member")) if (str(m, "userId").equals(str(user, "id"))) out.add(str(m, "teamId"));
        return out;
    }

    /** userType of create/join team (1 player, 2 parent, 3 coach, 5 other) to Person's memberType. */
    static int memberType(String userType) {
        return switch (userType) {
            case "2" -> 3;
            case "3" -> 1;
            case "5" -> 4;
            default -> 2;
        };
    }

    private JsonObject addMember(JsonObject team, JsonObject user, int type, boolean admin) {
        JsonObject m = new JsonObject();
        String id = String.valueOf(ids.incrementAndGet());
        for (String k : new String[] {"firstName", "lastName", "email", "thumbnail", "bigImage"}) {
            if (user.has(k)) m.add(k, user.get(k));
        }
        m.addProperty("id", id);
        m.addProperty("memberId", id);
        m.addProperty("teamId", str(team, "id"));
        m.addProperty("userId", str(user, "id"));
        if (users.containsValue(user)) { // an account's own membership
            m.addProperty("accountId", str(user, "id"));
            m.addProperty("registered", true);
        }
        m.addProperty("memberType", type);
        m.addProperty("admin", admin);
        m.addProperty("privilege", admin ? ALL_PRIVILEGES : 0);
        m.addProperty("ownerId", str(user, "id"));
        all("member").add(m);
        return m;
    }

    private JsonObject teamCreate(Route r, Req q) {
        if (str(q.p, "name").trim().isEmpty()) return error(3002, "Please enter a team name.");
        JsonObject team = create(r, q);
        team.addProperty("code", "T" + str(team, "id"));
        team.addProperty("teamCode", "T" + str(team, "id"));
        team.addProperty("privacy", str(team, "privete").equals("true") ? "private" : "public");
        if (!team.has("teamCategory")) { // the server files a team under its sport's category
            String cat = "Other";
            for (JsonElement c : ref.getAsJsonObject("/team/types").getAsJsonArray("types")) {
                for (JsonElement v : c.getAsJsonObject().getAsJsonArray("values")) {
                    if (str(v.getAsJsonObject(), "type").equalsIgnoreCase(str(q.p, "sport"))
                            && str(c.getAsJsonObject(), "category").equals("Sports")) cat = "Sport";
                }
            }
            team.addProperty("teamCategory", cat);
        }
        JsonObject me = addMember(team, q.user, memberType(str(q.p, "userType")), true);
        if (str(q.p, "userType").equals("2")) {
            JsonObject child = new JsonObject();
            child.addProperty("firstName", str(q.p, "playerFirstName"));
            child.addProperty("lastName", str(q.p, "playerLastName"));
            child.addProperty("id", "child-" + str(me, "id"));
            JsonObject c = addMember(team, child, 2, false);
            c.addProperty("parentId", str(me, "id"));
            c.addProperty("userId", "");
        }
        return created(r, team, q);
    }

    /** A team as the user sees it, its roster split by member type when full. */
    private JsonObject teamOut(JsonObject team, JsonObject user, boolean full) {
        JsonObject t = team.deepCopy();
        JsonObject m = membership(user, str(team, "id"));
        t.addProperty("joined", m != null);
        t.addProperty("pending", m == null && mine("joinRequest", user, str(team, "id")) != null);
        t.addProperty("follower", m == null && mine("follow", user, str(team, "id")) != null);
        t.addProperty("privilege", m == null ? 0 : m.get("privilege").getAsInt());
        t.addProperty("admin", m != null && str(m, "admin").equals("true"));
        if (!t.has("currencySymbol")) dollars(t);
        payments(t, team, m);
        JsonObject features = new JsonObject(); // on only for a plan a test has paid
        for (String f : PLAN_FEATURES) features.addProperty(f, paidPlans.contains(str(team, "id")));
        t.add("features", features);
        boolean manager = m != null && (m.get("privilege").getAsInt() & 8192) != 0; // sees every member's items, else only their own
        boolean pending = false;
        for (JsonObject x : all("member")) pending |= str(x, "teamId").equals(str(team, "id")) && (manager || x == m) && itemsPending(str(x, "id"));
        t.addProperty("itemsPending", pending);
        if (!full) return t;
        String[] lists = {"", "coaches", "players", "parents", "others"};
        for (int i = 1; i < lists.length; i++) t.add(lists[i], new JsonArray());
        t.add("inactiveMembers", new JsonArray());
        int admins = 0;
        for (JsonObject x : all("member")) {
            if (!str(x, "teamId").equals(str(team, "id"))) continue;
            int type = str(x, "memberType").matches("[1-4]") ? Integer.parseInt(str(x, "memberType")) : 2;
            String list = str(x, "inactive").equals("true") ? "inactiveMembers" : lists[Math.max(1, Math.min(4, type))];
            JsonObject shown = x.deepCopy(); // a registered member's Person.id is the account id
            if (x.has("accountId")) shown.add("id", x.get("accountId"));
            shown.addProperty("itemsPending", itemsPending(str(x, "id")));
            shown.add("verificationStatus", verification(x));
            dues(shown, str(x, "id"));
            t.getAsJsonArray(list).add(shown);
            if (str(x, "admin").equals("true")) admins++;
        }
        t.addProperty("noOfAdmins", admins);
        return t;
    }

    private JsonObject teamList(Req q) {
        JsonObject o = ok();
        JsonArray teams = new JsonArray(), follows = new JsonArray();
        Set<String> mine = teamIds(q.user);
        boolean org = "SAN_MARCOS".equals(q.headers.get("app-id")); // the school's build lists all its teams
        for (JsonObject t : all("team")) {
            if (str(t, "inactive").equals("true")) continue;
            JsonObject shown = teamOut(t, q.user, false);
            if (org || mine.contains(str(t, "id")) || str(shown, "pending").equals("true")) teams.add(shown);
            else if (str(shown, "follower").equals("true")) follows.add(shown);
        }
        o.add("teams", Shape.shape(teams, Shape.listOf("Team")));
        o.add("followTeams", Shape.shape(follows, Shape.listOf("Team")));
        o.add("userFeatures", userFeatures(q.user));
        o.add("adSettings", adSettings(q.user));
        JsonObject n = new JsonObject(); // read by the app from any answer: the tab badges
        n.addProperty("hasJoinRequests", joinRequests(q).getAsJsonArray("requests").size() > 0);
        o.add("notifications", n);
        boolean fundraisers = false; // a team of the user's has a fundraiser: the Teams tab offers the list
        for (JsonObject f : all("fundraiser")) fundraisers |= mine.contains(str(f, "teamId"));
        o.addProperty("hasFundraisers", fundraisers);
        return o;
    }

    private JsonObject teamSearch(Req q) {
        JsonArray teams = new JsonArray();
        for (JsonObject t : all("team")) {
            boolean hit = false;
            for (Map.Entry<String, JsonElement> en : q.p.entrySet()) {
                String v = str(q.p, en.getKey()).toLowerCase(Locale.ROOT);
                hit |= !v.isEmpty() && (str(t, "name").toLowerCase(Locale.ROOT).contains(v)
                    || str(t, "code").equalsIgnoreCase(v));
            }
            if (hit) teams.add(teamOut(t, q.user, false));
        }
        JsonObject o = ok();
        o.add("teams", Shape.shape(teams, Shape.listOf("Team")));
        o.add("followTeams", new JsonArray());
        return o;
    }

    private JsonObject teamByIdOrCode(Req q) {
        for (JsonObject t : all("team")) {
            if (str(t, "id").equals(str(q.p, "teamId")) || (!str(q.p, "code").isEmpty()
                    && str(t, "code").equalsIgnoreCase(str(q.p, "code")))) return t;
        }
        return null;
    }

    private JsonObject teamView(Req q) {
        JsonObject t = teamByIdOrCode(q);
        if (t == null) return error(3001, "This team could not be found.");
        JsonObject o = ok();
        o.add("team", Shape.shape(teamOut(t, q.user, true), Shape.model("Team")));
        o.getAsJsonObject("team").add("groups", groupsOf(t, q.user));
        return o;
    }

    /** The team's chat groups that the user is in, as its detail carries them (groupAdmin: the user administers one). */
    private JsonArray groupsOf(JsonObject team, JsonObject user) {
        JsonArray a = new JsonArray();
        JsonPrimitive me = new JsonPrimitive(str(user, "id"));
        for (JsonObject g : all("message/group")) {
            groupOf(str(g, "id"));
            if (!str(g, "teamId").equals(str(team, "id")) || !g.getAsJsonArray("memberIds").contains(me)) continue;
            JsonObject x = new JsonObject();
            x.addProperty("groupId", str(g, "id"));
            for (String k : new String[] {"name", "thumbnail", "bigImage"}) if (g.has(k)) x.add(k, g.get(k));
            x.addProperty("groupAdmin", g.getAsJsonArray("adminIds").contains(me));
            a.add(x);
        }
        return a;
    }

    private JsonObject teamJoin(Route r, Req q) {
        JsonObject t = teamByIdOrCode(q);
        if (t == null) t = byId("team", str(q.p, "teamCode").replaceFirst("^T", ""));
        if (t == null) return error(6004, "No team was found with this code.");
        JsonObject mine = membership(q.user, str(t, "id"));
        if (mine != null && str(mine, "memberType").equals("3") && str(q.p, "type").equals("2")
                && !(str(q.p, "playerId") + str(q.p, "playerFirstName")).isEmpty()) { // a parent adds a child
            linkChild(t, mine, q.p, "player");
            return ok();
        }
        if (mine != null) return error(6004, "You are already a member of this team.");
        if (str(q.p, "type").equals("101")) return follow(t, q);
        if (str(q.p, "type").equals("2") && str(q.p, "playerId").isEmpty() && str(q.p, "playerFirstName").isEmpty()) {
            return error(6001, "Please name the player you join for."); // the app then looks for the child
        }
        if (str(t, "autoAccept").equals("false")) { // the team's admins answer the request
            JsonObject j = q.p.deepCopy();
            j.addProperty("requestId", String.valueOf(ids.incrementAndGet()));
            j.addProperty("teamId", str(t, "id"));
            j.addProperty("userId", str(q.user, "id"));
            j.addProperty("requestorFirstName", str(q.user, "firstName"));
            j.addProperty("requestorLastName", str(q.user, "lastName"));
            all("joinRequest").add(j);
            JsonObject o = ok();
            o.addProperty("autoAccept", false);
            return o;
        }
        JsonObject m = addMember(t, q.user, memberType(str(q.p, q.p.has("type") ? "type" : "userType")), false); // join sends type
        merge(m, q.p).addProperty("teamId", str(t, "id"));
        attachFiles(m, q);
        linkChild(t, m, q.p, "player");
        JsonObject o = ok();
        o.addProperty("autoAccept", true);
        return o;
    }

    /** A fan follows the team (join type 101): it is listed under the followed teams at once. */
    private JsonObject follow(JsonObject team, Req q) {
        if (mine("follow", q.user, str(team, "id")) != null) return error(6004, "You already follow this team.");
        JsonObject f = new JsonObject();
        f.addProperty("teamId", str(team, "id"));
        f.addProperty("userId", str(q.user, "id"));
        all("follow").add(f);
        return ok();
    }

    /** The user's own record of a kind (follow, joinRequest) for the team, or null. */
    private JsonObject mine(String kind, JsonObject user, String teamId) {
        for (JsonObject x : all(kind)) if (str(x, "teamId").equals(teamId) && str(x, "userId").equals(str(user, "id"))) return x;
        return null;
    }

    /** A parent's child: the team's player picked (the prefix's Id, e.g. playerId) or a new one named, linked both ways. */
    private void linkChild(JsonObject team, JsonObject parent, JsonObject p, String prefix) {
        JsonObject c = str(parent, "memberType").equals("3") ? byId("member", str(p, prefix + "Id")) : null;
        if (c == null && str(p, prefix + "FirstName").isEmpty()) return;
        if (c == null) {
            JsonObject child = new JsonObject();
            child.addProperty("firstName", str(p, prefix + "FirstName"));
            child.addProperty("lastName", str(p, prefix + "LastName"));
            c = addMember(team, child, 2, false);
            c.addProperty("userId", "");
        }
        c.addProperty("parentId", str(parent, "id"));
        for (JsonObject[] x : new JsonObject[][] {{c, parent}, {parent, c}}) {
            String k = x[0] == c ? "parentIds" : "playerIds";
            if (!x[0].has(k) || !x[0].get(k).isJsonArray()) x[0].add(k, new JsonArray());
            x[0].getAsJsonArray(k).add(str(x[1], "id"));
        }
    }

    /** Players of the team (by code) not linked yet: to a parent (type 1) or to an account of their own. */
    private JsonObject unlinkedPlayers(Req q) {
        JsonObject t = teamByIdOrCode(q);
        JsonArray a = new JsonArray();
        for (JsonObject m : all("member")) {
            if (t == null || !str(m, "teamId").equals(str(t, "id")) || !str(m, "memberType").equals("2")) continue;
            if (!(str(q.p, "type").equals("1") ? m.has("parentIds") : m.has("accountId"))) a.add(m);
        }
        JsonObject o = ok();
        o.add("players", Shape.shape(a, Shape.listOf("Person")));
        return o;
    }

    /** Players from the phone's contacts: one member for each in the JSON body's list. */
    private JsonObject playersAdd(Route r, Req q) {
        JsonArray players = q.p.has("players") ? q.p.getAsJsonArray("players") : new JsonArray();
        for (JsonElement e : players) {
            q.p = e.getAsJsonObject();
            create(r, q);
        }
        return ok();
    }

    /** Members of one of the user's teams copied into another (add from other team). */
    private JsonObject copyMembers(Req q) {
        if (membership(q.user, str(q.p, "toTeamId")) == null) return error(3001, "This team could not be found.");
        Set<String> want = new java.util.HashSet<>();
        for (String k : new String[] {"playerIds", "coachIds", "otherIds"}) if (q.p.has(k)) collect(q.p.get(k), want);
        for (JsonObject m : new ArrayList<>(all("member"))) {
            if (!want.contains(str(m, "id")) || !str(m, "teamId").equals(str(q.p, "fromTeamId"))) continue;
            JsonObject c = m.deepCopy();
            String id = String.valueOf(ids.incrementAndGet());
            c.addProperty("id", id);
            c.addProperty("memberId", id);
            c.addProperty("teamId", str(q.p, "toTeamId"));
            c.addProperty("admin", false);
            c.addProperty("privilege", 0);
            all("member").add(c);
        }
        return ok();
    }

    /** The push tokens registered for the account (POST account/msgtoken). */
    private JsonObject devices(Req q) {
        JsonArray a = new JsonArray();
        for (JsonObject d : all("device")) if (str(d, "ownerId").equals(str(q.user, "id"))) a.add(str(d, "deviceToken"));
        JsonObject o = ok();
        o.add("deviceTokens", a);
        return o;
    }

    /** A member with the photos and files uploaded for them (team/member/attachment). */
    private JsonObject memberView(Route r, Req q) {
        JsonObject m = byId("member", str(q.p, "memberId"));
        if (m == null || !teamIds(q.user).contains(str(m, "teamId"))) return error(3003, "This member could not be found.");
        JsonObject c = m.deepCopy(), d = new JsonObject(), data = new JsonObject();
        JsonArray images = new JsonArray(), files = new JsonArray();
        for (JsonObject a : all("member/attachment")) {
            if (!str(a, "memberId").equals(str(m, "id"))) continue;
            String url = str(a, a.has("image") ? "image" : "attachment");
            JsonObject p = new JsonObject();
            p.addProperty("id", str(a, "id"));
            p.add("caption", a.get("caption"));
            for (String k : new String[] {"thumb", "big", "url"}) p.addProperty(k, url);
            p.addProperty("name", url.substring(url.lastIndexOf('/') + 1));
            (a.has("image") ? images : files).add(p);
        }
        c.add("attachmentImages", images);
        c.add("attachments", files);
        d.add("member", c);
        data.add("details", d);
        return Shape.answer(r.response, "", data);
    }

    /** The team's documents, each with its stored picture as images {thumb, original, big} and its file as attachment {url, name}. */
    private JsonObject documents(Route r, Req q) {
        JsonArray a = new JsonArray();
        for (JsonObject d : select(r.kind, q)) {
            JsonObject c = d.deepCopy(), images = new JsonObject(), file = new JsonObject();
            String url = str(d, "attachment");
            for (String k : new String[] {"thumb", "original", "big"}) images.add(k, d.get("image"));
            if (d.has("image")) c.add("images", images);
            file.addProperty("url", url);
            file.addProperty("name", URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), StandardCharsets.UTF_8));
            if (d.has("attachment")) c.add("attachment", file);
            a.add(c);
        }
        return answer(r, a, q);
    }

    /** Join requests waiting for the user's answer: those to the teams the user administers. */
    private JsonObject joinRequests(Req q) {
        JsonArray a = new JsonArray();
        for (JsonObject j : all("joinRequest")) {
            JsonObject m = membership(q.user, str(j, "teamId")), t = byId("team", str(j, "teamId"));
            if (m == null || !str(m, "admin").equals("true") || t == null) continue;
            JsonObject r = j.deepCopy();
            r.add("teamName", t.get("name"));
            r.add("teamCode", t.get("code"));
            r.add("teamCategory", t.get("teamCategory"));
            r.addProperty("requestorNoImage", true);
            JsonObject player = byId("member", str(j, "playerId")); // a child named by its player record
            if (player != null) {
                r.add("playerFirstName", player.get("firstName"));
                r.add("playerLastName", player.get("lastName"));
            }
            a.add(r);
        }
        JsonObject o = ok();
        o.add("requests", a);
        return o;
    }

    private JsonObject joinAnswer(Req q) {
        JsonObject j = null;
        for (JsonObject x : all("joinRequest")) if (str(x, "requestId").equals(str(q.p, "requestId"))) j = x;
        if (j == null) return error(6005, "This request was already answered.");
        all("joinRequest").remove(j);
        if (str(q.p, "action").equals("true")) {
            JsonObject t = byId("team", str(j, "teamId"));
            linkChild(t, addMember(t, userById(str(j, "userId")), memberType(str(j, "type")), false), j, "player"); // a parent's request names the child
        }
        return ok();
    }

    /** A parent added to a player: the parent's own fields, linked both ways with the child; with parentId, that parent edited. */
    private JsonObject parentAdd(Route r, Req q) {
        JsonObject rec = byId("member", str(q.p, "parentId"));
        if (rec == null) rec = create(r, q);
        else merge(rec, q.p).remove("parentId"); // the key of the edit, not a link
        attachFiles(rec, q);
        for (String k : new String[] {"FirstName", "LastName", "Email", "Phone"}) {
            if (rec.has("parent" + k)) rec.add(k.substring(0, 1).toLowerCase(Locale.ROOT) + k.substring(1), rec.get("parent" + k));
        }
        if (rec.has("email")) rec.add("secondaryEmail", rec.get("email"));
        if (rec.has("phone")) rec.add("secondaryPhone", rec.get("phone")); // the details show the parent's given phone there
        JsonObject child = byId("member", str(q.p, "playerId"));
        if (child != null) {
            JsonArray parents = child.has("parentIds") ? child.getAsJsonArray("parentIds") : new JsonArray();
            parents.add(str(rec, "id"));
            child.add("parentIds", parents);
            JsonArray kids = new JsonArray();
            kids.add(str(child, "id"));
            rec.add("playerIds", kids);
        }
        return created(r, rec, q);
    }

    /** A player's fields saved; with childId (or a child's name) the member named by playerId is a parent given that child. */
    private Object playerUpdate(Route r, Req q) {
        JsonObject parent = byId("member", str(q.p, "playerId"));
        if (parent == null || (str(q.p, "childId") + str(q.p, "childFirstName")).isEmpty()) return update(r, q);
        linkChild(byId("team", str(parent, "teamId")), parent, q.p, "child");
        return ok();
    }

    /** A parent taken off the team (parentId; playerId names the child it was removed from): no child names it any more. */
    private JsonObject parentDelete(Req q) {
        String id = str(q.p, "parentId");
        all("member").removeIf(m -> str(m, "id").equals(id));
        for (JsonObject m : all("member")) {
            if (m.has("parentIds") && m.getAsJsonArray("parentIds").remove(new JsonPrimitive(id))
                    && m.getAsJsonArray("parentIds").size() == 0) m.remove("parentIds"); // unlinked again
            if (str(m, "parentId").equals(id)) m.remove("parentId");
        }
        return ok();
    }

    /** How far the account behind a member has come (Person.verificationStatus): 1 verified, 3 invited by mail, 2 not yet; none without an address. */
    private JsonElement verification(JsonObject m) {
        String email = str(m, m.has("email") ? "email" : "secondaryEmail").toLowerCase(Locale.ROOT);
        JsonObject u = m.has("accountId") ? userById(str(m, "accountId")) : users.get(email);
        if (u != null && str(u, "validEmail").equals("true")) return new JsonPrimitive(1);
        if (email.isEmpty()) return null;
        for (JsonObject x : all("mail")) if (str(x, "to").equalsIgnoreCase(email) && str(x, "teamId").equals(str(m, "teamId"))) return new JsonPrimitive(3);
        return new JsonPrimitive(2);
    }

    /** The team's invite mailed (again) to the member's address; the stand-in's outbox keeps it (mailTo). */
    private JsonObject reinvite(Req q) {
        JsonObject m = byId("member", str(q.p, "memberId")), t = byId("team", str(m, "teamId"));
        if (m == null || membership(q.user, str(m, "teamId")) == null) return error(3003, "This member could not be found.");
        String email = str(m, m.has("email") ? "email" : "secondaryEmail");
        if (email.isEmpty()) return error(3004, "This member has no email address to invite.");
        send(email, (str(q.user, "firstName") + " " + str(q.user, "lastName")).trim() + " invites you to join "
            + str(t, "name") + ". Sign up with this address and join with the team code " + str(t, "code") + ".")
            .addProperty("teamId", str(t, "id"));
        return ok();
    }

    /** With forceDelete the team is deleted for all; without, the user leaves it. */
    private JsonObject teamDelete(Req q) {
        String id = str(q.p, "teamId");
        boolean all = str(q.p, "forceDelete").equals("true");
        for (String kind : new String[] {"member", "follow", "joinRequest"}) { // a follower unfollows, a requester withdraws
            all(kind).removeIf(m -> str(m, "teamId").equals(id) && (all || str(m, "userId").equals(str(q.user, "id"))));
        }
        if (all) all("team").removeIf(t -> str(t, "id").equals(id));
        return ok();
    }

    /**
     * Messaging blocks: the accounts a user blocked (accountIds, or from a conversation by messageIds: the other
     * members of those conversations), kept with their names for the blocked list.
     */
    private JsonObject block(Req q, boolean on) {
        Set<String> ids = new java.util.HashSet<>();
        if (q.p.has("accountIds")) collect(q.p.get("accountIds"), ids);
        if (q.p.has("messageIds")) ids.addAll(others(q.p.get("messageIds"), str(q.user, "id")));
        all("block").removeIf(b -> str(b, "ownerId").equals(str(q.user, "id")) && ids.contains(str(b, "id")));
        for (String id : on ? ids : Set.<String>of()) {
            JsonObject u = userById(id), b = new JsonObject();
            if (u == null) return error(3003, "This member could not be found.");
            b.addProperty("id", id);
            b.addProperty("firstName", str(u, "firstName"));
            b.addProperty("lastName", str(u, "lastName"));
            b.addProperty("noImage", !u.has("thumbnail"));
            b.addProperty("date", now());
            b.addProperty("ownerId", str(q.user, "id"));
            all("block").add(b);
        }
        return ok();
    }

    /** The blocks a user made. */
    private List<JsonObject> blocksBy(JsonObject user) {
        return all("block").stream().filter(b -> str(b, "ownerId").equals(str(user, "id"))).toList();
    }

    private JsonObject blocked(Req q) {
        JsonArray a = new JsonArray();
        blocksBy(q.user).forEach(a::add);
        JsonObject o = ok();
        o.add("accounts", a);
        return o;
    }

    private JsonObject assignAdmin(Req q) {
        JsonObject m = byId("member", str(q.p, "memberId"));
        if (m == null) return error(3003, "This member could not be found.");
        boolean admin = str(q.p, "assign").equals("true");
        m.addProperty("admin", admin);
        m.addProperty("privilege", admin ? ALL_PRIVILEGES : 0);
        return ok();
    }

    // ---- schedules ----

    private JsonObject scheduleCreate(Route r, Req q) {
        List<String> teams = new ArrayList<>(), dates = new ArrayList<>();
        collect(q.p.has("teamId") ? q.p.get("teamId") : new JsonPrimitive(""), new java.util.LinkedHashSet<>() {
            @Override
            public boolean add(String s) {
                return !s.isEmpty() && teams.add(s);
            }
        });
        if (q.p.has("eventDates") && q.p.get("eventDates").isJsonArray()) {
            q.p.getAsJsonArray("eventDates").forEach(d -> dates.add(d.getAsString()));
        }
        if (dates.isEmpty()) dates.add(!str(q.p, "date").isEmpty() ? str(q.p, "date") : str(q.p, "startDate"));
        JsonArray made = new JsonArray();
        String first = null;
        for (String team : teams.isEmpty() ? List.of("") : teams) {
            JsonObject firstOfTeam = null; // a repeating event's dates are one series
            for (String date : dates) {
                JsonObject rec = create(r, q);
                if (firstOfTeam == null) firstOfTeam = rec;
                if (dates.size() > 1) rec.addProperty("repeats", true);
                rec.addProperty("seriesId", str(firstOfTeam, "id"));
                rec.remove("eventDates");
                rec.addProperty("teamId", team);
                rec.addProperty("date", date);
                if (!rec.has("startDate")) rec.addProperty("startDate", date);
                JsonObject t = byId("team", team);
                rec.addProperty("teamName", str(t, "name"));
                rec.addProperty("sport", str(t, "sport"));
                if (rec.has("image")) rec.add("eventThumbnail", rec.get("image"));
                made.add(str(rec, "id"));
                if (first == null) first = str(rec, "id");
            }
            notifyTeam(q, firstOfTeam, "added", List.of());
        }
        JsonObject o = ok();
        o.addProperty("scheduleId", first);
        o.add("scheduleIds", made);
        return o;
    }

    private JsonObject scheduleList(Route r, Req q) {
        Set<String> want = new java.util.HashSet<>();
        collect(q.p.has("teamId") ? q.p.get("teamId") : q.p.has("teamIds") ? q.p.get("teamIds") : new JsonArray(), want);
        JsonObject f = new JsonObject();
        try {
            f = JsonParser.parseString(str(q.p, "filters")).getAsJsonObject();
        } catch (RuntimeException ignored) {
            // no filters sent
        }
        if (f.has("teams") && f.get("teams").isJsonArray()) collect(f.get("teams"), want);
        Map<String, JsonArray> byDate = new java.util.TreeMap<>();
        JsonArray flat = new JsonArray();
        Req all = new Req();
        all.user = q.user;
        for (JsonObject s : select("schedule", all)) {
            s = asCallerSees(s, q.user);
            if (!want.isEmpty() && !want.contains(str(s, "teamId"))) continue;
            if (r.defaults.has("favourite") && !str(s, "favourite").equals("true")) continue;
            JsonObject e = eventOut(s, q);
            if (!filterKeeps(f, e)) continue;
            byDate.computeIfAbsent(str(s, "date"), d -> new JsonArray()).add(e);
            flat.add(e);
        }
        JsonArray groups = new JsonArray();
        byDate.forEach((d, list) -> {
            JsonObject g = new JsonObject();
            g.addProperty("date", d);
            g.addProperty("past", d.compareTo(java.time.LocalDate.now().toString()) < 0);
            g.add("schedules", list);
            groups.add(g);
        });
        JsonObject data = new JsonObject();
        data.add("schedulesByDate", groups);
        data.add("schedules", flat);
        JsonArray teams = new JsonArray();
        for (String id : teamIds(q.user)) if (byId("team", id) != null) teams.add(teamOut(byId("team", id), q.user, false));
        data.add("teams", teams);
        return Shape.answer(Shape.model("ScheduleListResponse"), "", data);
    }

    /**
     * Whether the Events tab's filter keeps an event as the caller sees it: of a type picked (a Home game is a Game, a Meeting or Other an Event), with
     * the caller's reply among the statuses picked (1 going, 2 not going, 0 maybe, 3 not set), on a date of the range
     * (from and to, both days in, or a month's name and its year), against an opponent whose name holds the text typed,
     * at a time picked (showEvent: 1 past, 2 today, 4 to come, summed; 0 any) and, with paidEvents, a paid event.
     */
    private static boolean filterKeeps(JsonObject f, JsonObject e) {
        Set<String> types = new java.util.HashSet<>(), replies = new java.util.HashSet<>();
        if (f.has("types") && f.get("types").isJsonArray()) collect(f.get("types"), types);
        if (f.has("attendance") && f.get("attendance").isJsonArray()) collect(f.get("attendance"), replies);
        String type = str(e, "type").toLowerCase(Locale.ROOT), opponent = str(f, "opponentTeamName").toLowerCase(Locale.ROOT);
        String group = type.endsWith("game") ? "game" : type.equals("practice") ? "practice" : "event"; // the filter's Game, Practice, Event
        if (!types.isEmpty() && types.stream().map(t -> t.toLowerCase(Locale.ROOT)).noneMatch(t -> type.equals(t) || group.equals(t))) return false;
        if (!replies.isEmpty() && !replies.contains(e.has("attendance") ? str(e, "attendance") : "3")) return false;
        List<String> range = new ArrayList<>();
        if (f.has("dateRange") && f.get("dateRange").isJsonArray()) f.getAsJsonArray("dateRange").forEach(d -> range.add(d.getAsString()));
        if (range.size() == 2 && !inRange(str(e, "date"), range.get(0), range.get(1))) return false;
        if (!opponent.isEmpty() && !(str(e, "opponentTeamName") + "\n" + str(e, "opponentTeams")).toLowerCase(Locale.ROOT).contains(opponent)) return false;
        int when = str(e, "past").equals("true") ? 1 : str(e, "today").equals("true") ? 2 : 4;
        if (count(f, "showEvent") != 0 && (count(f, "showEvent") & when) == 0) return false;
        return count(f, "paidEvents") == 0 || str(e, "paidEvent").equals("true");
    }

    /** Whether a date (yyyy-MM-dd) is in the range the app sends: from and to as year-month-day, or a month's name and year. */
    private static boolean inRange(String date, String from, String to) {
        try {
            java.time.LocalDate day = java.time.LocalDate.parse(date);
            if (!from.matches("\\d+-\\d+-\\d+")) {
                return java.time.YearMonth.from(day).equals(java.time.YearMonth.parse(from + " " + to,
                    java.time.format.DateTimeFormatter.ofPattern("MMMM uuuu", Locale.getDefault())));
            }
            java.time.format.DateTimeFormatter yearMonthDay = java.time.format.DateTimeFormatter.ofPattern("uuuu-M-d");
            return !day.isBefore(java.time.LocalDate.parse(from, yearMonthDay)) && !day.isAfter(java.time.LocalDate.parse(to, yearMonthDay));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** An event changed (update, cancel): kept, and its team told what changed unless the app asked not to. */
    private Object scheduleUpdate(Route r, Req q) {
        JsonObject before = byId("schedule", str(q.p, "scheduleId"));
        before = before == null ? null : before.deepCopy();
        Object out = update(r, q);
        JsonObject after = byId("schedule", str(q.p, "scheduleId"));
        if (before != null && after != null) notifyTeam(q, after, r.template.endsWith("/cancel") ? "cancelled" : "changed", changes(before, after));
        return out;
    }

    /** An event deleted (deleteType 2: its whole series), its team told unless the app asked not to. */
    private JsonObject scheduleDelete(Req q) {
        JsonObject s = byId("schedule", str(q.p, "scheduleId"));
        if (s == null) return error(5001, "This event could not be found.");
        boolean series = str(q.p, "deleteType").equals("2");
        all("schedule").removeIf(o -> o == s || series && str(o, "seriesId").equals(str(s, "seriesId")));
        notifyTeam(q, s, "deleted", List.of());
        return ok();
    }

    /** What an update changed, as a member reads it: the field's name and its new value. */
    private List<String> changes(JsonObject before, JsonObject after) {
        List<String> out = new ArrayList<>();
        String[][] fields = {{"scheduleName", "Name"}, {"type", "Type"}, {"date", "Date"}, {"startTime", "Starts"},
            {"endTime", "Ends"}, {"venueId", "Venue"}, {"opponentTeamName", "Opponent"}, {"notes", "Notes"}, {"startType", "Status"}};
        for (String[] f : fields) {
            String now = str(after, f[0]);
            if (now.equals(str(before, f[0]))) continue;
            if (f[0].endsWith("Time") && now.matches("\\d+")) now = java.time.LocalTime.ofSecondOfDay(Integer.parseInt(now) * 60L % 86400)
                .format(java.time.format.DateTimeFormatter.ofPattern("h:mm a", Locale.US));
            if (f[0].equals("venueId")) now = str(byId("venue", now), "name");
            out.add(f[1] + ": " + now);
        }
        return out;
    }

    /** A change to an event that its team is told of (unless the app sent dontNotify): a notification for each other account in the team. */
    private void notifyTeam(Req q, JsonObject s, String what, List<String> changes) {
        if (s == null || str(q.p, "dontNotify").equals("true")) return;
        String name = str(s, "scheduleName").isEmpty() ? str(s, "type") : str(s, "scheduleName");
        for (JsonObject m : all("member")) {
            if (!str(m, "teamId").equals(str(s, "teamId")) || !m.has("accountId") || str(m, "userId").equals(str(q.user, "id"))) continue;
            JsonObject n = new JsonObject();
            n.addProperty("id", String.valueOf(ids.incrementAndGet()));
            n.addProperty("userId", str(m, "userId"));
            n.addProperty("teamId", str(s, "teamId"));
            n.addProperty("scheduleId", what.equals("deleted") ? "" : str(s, "id"));
            n.addProperty("type", 1); // an event's
            n.addProperty("sentAt", new java.text.SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(new java.util.Date()));
            n.addProperty("message", str(byId("team", str(s, "teamId")), "name") + ": " + name + " on " + str(s, "date") + " was " + what);
            n.add("changes", new com.google.gson.Gson().toJsonTree(changes));
            all("notification").add(0, n);
        }
    }

    /** The caller's notifications, newest first, of the type asked (0: every type). */
    private JsonObject notifications(Req q) {
        JsonArray a = new JsonArray();
        for (JsonObject n : all("notification")) {
            if (str(n, "userId").equals(str(q.user, "id")) && str(q.p, "type").matches("0?|" + str(n, "type"))) a.add(n);
        }
        JsonObject o = ok();
        o.add("messages", a);
        return o;
    }

    private JsonObject notificationDetail(Req q) {
        for (JsonObject n : all("notification")) {
            if (!str(n, "id").equals(str(q.p, "id")) || !str(n, "userId").equals(str(q.user, "id"))) continue;
            JsonObject o = ok();
            o.add("details", n.deepCopy());
            return o;
        }
        return error(404, "This notification could not be found.");
    }

    /** A favourite is the caller's own: one schedule/fav record per user and event. */
    private JsonObject favourite(Route r, Req q) {
        JsonObject s = byId("schedule", str(q.p, "scheduleId"));
        if (s == null) return error(5001, "This event could not be found.");
        all("schedule/fav").removeIf(f -> str(f, "scheduleId").equals(str(s, "id")) && str(f, "ownerId").equals(str(q.user, "id")));
        if (r.defaults.get("favourite").getAsBoolean()) {
            JsonObject f = new JsonObject();
            f.addProperty("scheduleId", str(s, "id"));
            f.addProperty("ownerId", str(q.user, "id"));
            all("schedule/fav").add(f);
        }
        return ok();
    }

    /**
     * The event as the caller sees it: favourite when the caller marked it; a paid event with its
     * tickets sold and checked in, its active sale items, whether the caller holds tickets, and
     * whether it is on today (when the door check-in is open).
     */
    private JsonObject asCallerSees(JsonObject s, JsonObject user) {
        JsonObject c = s.deepCopy();
        c.addProperty("favourite", all("schedule/fav").stream()
            .anyMatch(f -> str(f, "scheduleId").equals(str(s, "id")) && str(f, "ownerId").equals(str(user, "id"))));
        if (!str(s, "paidEvent").equals("true")) return c;
        if (str(s, "publicEvent").equals("true")) c.addProperty("publicUrl", base + "/event/" + str(s, "id")); // its public page, where anyone buys tickets
        JsonObject info = c.has("paymentInfo") && c.get("paymentInfo").isJsonObject() ? c.getAsJsonObject("paymentInfo") : new JsonObject();
        int sold = 0, checked = 0, items = 0;
        boolean paid = false;
        for (JsonObject m : all("schedule/paid/member")) {
            if (!str(m, "scheduleId").equals(str(s, "id"))) continue;
            sold += count(m, "ticketCount");
            checked += count(m, "checkedTickets");
            paid |= str(m, "email").equalsIgnoreCase(str(user, "email"));
        }
        for (JsonObject i : all("schedule/sale/item")) {
            if (str(i, "scheduleId").equals(str(s, "id")) && !str(i, "active").equals("false")) items++;
        }
        dollars(info);
        payee(info);
        info.addProperty("ticketsSold", sold);
        info.addProperty("membersCheckedIn", checked);
        c.add("paymentInfo", info);
        c.addProperty("paid", paid);
        c.addProperty("saleItemsCount", items);
        c.addProperty("today", str(s, "date").equals(new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date())));
        return c;
    }

    static int count(JsonObject o, String k) {
        return str(o, k).matches("\\d+") ? Integer.parseInt(str(o, k)) : 0;
    }

    /** A member's volunteer hours: the events where their latest reply (their own or an admin's) gave hours, by date. */
    private JsonObject memberHours(Req q) {
        JsonObject member = byId("member", str(q.p, "memberId"));
        Map<String, JsonArray> byDate = new java.util.TreeMap<>();
        int total = 0;
        for (JsonObject s : all("schedule")) {
            if (member == null || !str(s, "teamId").equals(str(member, "teamId"))) continue;
            JsonObject row = withReply(member, s);
            int hours = row.get("volunteerHours").getAsInt();
            if (hours == 0) continue;
            JsonObject e = eventOut(s, q);
            e.addProperty("volunteerHours", hours);
            e.add("attendance", row.get("attendance"));
            byDate.computeIfAbsent(str(s, "date"), d -> new JsonArray()).add(e);
            total += hours;
        }
        JsonArray groups = new JsonArray();
        byDate.forEach((d, list) -> {
            JsonObject g = new JsonObject();
            g.addProperty("date", d);
            g.add("schedules", list);
            groups.add(g);
        });
        JsonObject data = new JsonObject();
        data.addProperty("volunteerHours", total);
        data.add("schedulesByDate", groups);
        return Shape.answer(Shape.model("MemberVolunteerHoursResponse"), "", data);
    }

    /** The opponents named in the events of the user's teams, once each; a name deleted (oppname/delete) is kept only if a later event names it again. */
    private JsonObject opponentNames(Req q) {
        Set<String> names = new java.util.LinkedHashSet<>();
        Set<String> mine = teamIds(q.user);
        for (JsonObject s : all("schedule")) {
            if (!mine.contains(str(s, "teamId"))) continue;
            List<String> named = new ArrayList<>(List.of(str(s, "opponentTeamName")));
            if (s.has("opponentTeams") && s.get("opponentTeams").isJsonArray()) {
                s.getAsJsonArray("opponentTeams").forEach(n -> named.add(n.getAsString()));
            }
            for (String n : named) {
                if (!n.isEmpty() && all("schedule/oppname").stream().noneMatch(d -> str(d, "oppName").equals(n)
                        && str(d, "teamId").equals(str(s, "teamId")) && Long.parseLong(str(d, "id")) > Long.parseLong(str(s, "id")))) names.add(n);
            }
        }
        JsonArray a = new JsonArray();
        for (String n : names) {
            JsonObject o = new JsonObject();
            o.addProperty("name", n);
            a.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("opponents", a);
        return Shape.answer(Shape.model("OpponentTeamNameResponse"), "", data);
    }

    /** The user's own row and their children's for one event, each with its latest reply (schedule/attend). */
    private JsonObject playersAttendance(Req q) {
        JsonObject s = byId("schedule", str(q.p, "scheduleId"));
        JsonObject me = membership(q.user, str(s, "teamId"));
        JsonObject data = new JsonObject();
        JsonArray kids = new JsonArray();
        if (me != null) {
            data.add("parent", withReply(me, s));
            for (JsonObject m : all("member")) if (str(m, "parentId").equals(str(me, "id"))) kids.add(withReply(m, s));
        }
        data.add("players", kids);
        return Shape.answer(Shape.model("ParentAttendanceResponse"), "", data);
    }

    /** An event as its detail shows it to the caller (eventOut), with the team's roster by member type, each with its reply. */
    private JsonObject withRoster(JsonObject s, Req q) {
        JsonObject c = eventOut(s, q);
        String[] lists = {"", "coaches", "players", "parents", "others"};
        for (int i = 1; i < lists.length; i++) c.add(lists[i], new JsonArray());
        for (JsonObject m : all("member")) {
            if (!str(m, "teamId").equals(str(s, "teamId")) || str(m, "inactive").equals("true")) continue;
            int type = str(m, "memberType").matches("[1-4]") ? Integer.parseInt(str(m, "memberType")) : 2;
            c.getAsJsonArray(lists[type]).add(withReply(m, s));
        }
        return c;
    }

    /** A member on an event's roster, as the app reads a Person: with their reply; a registered member's id is the account's. */
    private JsonObject withReply(JsonObject member, JsonObject s) {
        JsonObject c = merge(member.deepCopy(), replyOf(member, s));
        c.addProperty("memberId", str(member, "id"));
        if (member.has("accountId")) c.add("id", member.get("accountId"));
        return c;
    }

    /** The kinds that keep replies to events: a member's own (attend, attend/status) and an admin's lists (members). */
    static final String[] REPLIES = {"schedule/attend", "schedule/attend/status", "schedule/attendance/member",
        "schedule/attendance/status/member"};

    /**
     * A member's reply to an event as the writes left it, the latest last: attendance (3: none yet) from the
     * going replies, attendanceStatus (0: none yet) from the past-event ones, and the notes and hours of either.
     * Without a reply of their own, a member has the latest team default of their role (attendance/defaults):
     * the attendance set for a future event, the attendance status set for a past one. With it, the guests the member brings.
     */
    private JsonObject replyOf(JsonObject member, JsonObject s) {
        JsonObject out = new JsonObject();
        out.addProperty("guestsCount", all("schedule/guest").stream().filter(g -> str(g, "scheduleId").equals(str(s, "id")) && str(g, "memberId").equals(str(member, "id"))).count());
        out.addProperty("attendance", 3);
        out.addProperty("attendanceStatus", 0);
        out.addProperty("volunteerHours", 0);
        String role = new String[] {"player", "coach", "player", "parent", "other"}[str(member, "memberType").matches("[1-4]") ? Integer.parseInt(str(member, "memberType")) : 0];
        for (JsonObject d : all("schedule/attendance/default")) {
            String v = str(d.getAsJsonObject("scheduleAttendanceDefaults"), role);
            if (str(d, "scheduleId").equals(str(s, "id")) && v.matches("\\d+")) out.addProperty(str(d, "past").equals("true") ? "attendanceStatus" : "attendance", Integer.parseInt(v));
        }
        Map<Long, JsonObject> latest = new java.util.TreeMap<>();
        for (String kind : REPLIES) {
            boolean status = kind.contains("status");
            for (JsonObject a : all(kind)) {
                if (!str(a, "scheduleId").equals(str(s, "id"))) continue;
                JsonArray rows = a.has("members") && a.get("members").isJsonArray() ? a.getAsJsonArray("members") : new JsonArray();
                if (!a.has("members")) rows.add(merge(a.deepCopy(), rename(a, "memberId", "id")));
                for (JsonElement e : rows) {
                    JsonObject x = e.getAsJsonObject(), r = new JsonObject();
                    if (!str(x, "id").equals(str(member, "id"))) continue;
                    String v = str(x, status ? "status" : x.has("attend") ? "attend" : "attendance");
                    if (v.matches("\\d+")) r.addProperty(status ? "attendanceStatus" : "attendance", Integer.parseInt(v));
                    if (x.has("notes")) r.add("attendanceNotes", x.get("notes"));
                    if (str(x, "volunteerHours").matches("\\d+")) r.addProperty("volunteerHours", Integer.parseInt(str(x, "volunteerHours")));
                    latest.put(Long.parseLong(str(a, "id")), r);
                }
            }
        }
        latest.values().forEach(r -> merge(out, r));
        return out;
    }

    /** A reply to an event (attend, attend/status) for the member named, else for the caller's own membership in the event's team. */
    private JsonObject reply(Route r, Req q) {
        eventMember(q);
        return created(r, create(r, q), q);
    }

    /** The member an event call names (memberId), else the caller's own membership in the event's team, kept as memberId. */
    private String eventMember(Req q) {
        if (str(q.p, "memberId").isEmpty()) {
            q.p.addProperty("memberId", str(membership(q.user, str(byId("schedule", str(q.p, "scheduleId")), "teamId")), "id"));
        }
        return str(q.p, "memberId");
    }

    /** A member's refreshments for an event: added (replacing the member's earlier entry, the member now going) or removed. */
    private JsonObject refreshment(Route r, Req q) {
        all(r.kind).removeIf(o -> str(o, "scheduleId").equals(str(q.p, "scheduleId")) && str(o, "memberId").equals(str(q.p, "memberId")));
        if (!r.template.endsWith("/add")) return ok();
        going(str(q.p, "scheduleId"), str(q.p, "memberId"), q);
        return created(r, create(r, q), q);
    }

    /** A guest of a member (memberId, else the caller's own membership) for an event: the member is going. */
    private JsonObject guestAdd(Route r, Req q) {
        going(str(q.p, "scheduleId"), eventMember(q), q);
        return created(r, create(r, q), q);
    }

    /** A member's guest taken off an event, by name (memberId, else the caller's own membership). */
    private JsonObject guestRemove(Route r, Req q) {
        String sid = str(q.p, "scheduleId"), member = eventMember(q);
        all(r.kind).removeIf(o -> str(o, "scheduleId").equals(sid) && str(o, "memberId").equals(member)
            && str(o, "firstName").equals(str(q.p, "firstName")) && str(o, "lastName").equals(str(q.p, "lastName")));
        return ok();
    }

    /** A member's guests for an event (memberId, else the caller's own membership). */
    private Object guestList(Route r, Req q) {
        eventMember(q);
        return read(r, q);
    }

    /** A member marked going to an event (a reply), as bringing refreshments, joining its carpool or bringing a guest does. */
    private void going(String scheduleId, String memberId, Req q) {
        JsonObject a = new JsonObject();
        a.addProperty("id", String.valueOf(ids.incrementAndGet()));
        a.addProperty("scheduleId", scheduleId);
        a.addProperty("memberId", memberId);
        a.addProperty("attend", 1);
        a.addProperty("ownerId", str(q.user, "id"));
        all("schedule/attend").add(a);
    }

    /**
     * An event as the caller sees it: when it is (past, today, current) from its date, whether it keeps a score
     * (a game), its venue, its team's category, the caller's membership and reply, check-in (on the day, at a venue), its score, the
     * refreshment volunteers, the sign-up counts and whether it is live.
     */
    private JsonObject eventOut(JsonObject s, Req q) {
        JsonObject c = decorate(s, q).deepCopy();
        String date = str(s, "date"), today = java.time.LocalDate.now().toString(), id = str(s, "id");
        boolean past = !date.isEmpty() && date.compareTo(today) < 0;
        c.addProperty("scheduleId", id);
        c.addProperty("past", past);
        c.addProperty("today", date.equals(today));
        c.addProperty("current", date.equals(today));
        c.addProperty("addScore", str(s, "type").toLowerCase(Locale.ROOT).matches("(home|away) game"));
        JsonObject venue = byId("venue", str(s, "venueId")), me = membership(q.user, str(s, "teamId")), team = byId("team", str(s, "teamId"));
        if (venue != null) c.add("venue", venue.deepCopy());
        if (team != null) c.add("teamCategory", team.get("teamCategory"));
        c.remove("checkedIn");
        if (me != null) {
            merge(c, replyOf(me, s)).addProperty("memberId", str(me, "id"));
            if (venue != null && date.equals(today)) c.addProperty("checkedIn", String.valueOf(all("schedule/checkin").stream()
                .anyMatch(x -> str(x, "scheduleId").equals(id) && str(x, "ownerId").equals(str(q.user, "id")))));
        }
        for (JsonObject x : all("match/score")) if (str(x, "scheduleId").equals(id)) c.add("score", merge(x.deepCopy(), rename(x, "id", "scoreId")));
        JsonArray volunteers = new JsonArray();
        for (JsonObject x : all("schedule/refreshment/member")) {
            if (!str(x, "scheduleId").equals(id)) continue;
            JsonObject m = byId("member", str(x, "memberId")), v = new JsonObject();
            v.addProperty("name", (str(m, "firstName") + " " + str(m, "lastName")).trim());
            v.add("items", x.get("items"));
            v.addProperty("memberId", str(x, "memberId"));
            v.addProperty("accountId", str(m, "userId"));
            volunteers.add(v);
            if (me != null && str(x, "memberId").equals(str(me, "id"))) c.addProperty("refreshmentVolunteer", true);
        }
        c.add("refreshmentVolunteers", volunteers);
        int items = 0, mine = 0;
        boolean open = false;
        for (JsonObject x : all("schedule/signup")) {
            if (!str(x, "scheduleId").equals(id)) continue;
            JsonObject o = signupOut(x, q.user);
            items++;
            mine += str(o, "volunteer").equals("true") ? 1 : 0;
            open |= !o.get("signupClosed").getAsBoolean();
        }
        c.addProperty("signupItemsCount", items);
        c.addProperty("signupItemsVolunteered", mine);
        c.addProperty("hasItemsToSignup", open);
        c.addProperty("signupClosed", items > 0 && !open);
        c.addProperty("poolingCount", all("schedule/carpool").stream().filter(x -> str(x, "scheduleId").equals(id)).count());
        c.addProperty("pooling", all("schedule/carpool").stream().anyMatch(x -> str(x, "scheduleId").equals(id) && str(x, "accountId").equals(str(q.user, "id"))));
        c.addProperty("live", live(s));
        c.addProperty("liveUpdates", following(id, q.user));
        return c;
    }

    /** Whether an event is live: it is on today, or it is still to come and the app gave it live messages or a live score. */
    private boolean live(JsonObject s) {
        String date = str(s, "date"), today = java.time.LocalDate.now().toString(), id = str(s, "id");
        return date.equals(today) || date.compareTo(today) > 0 && (all("schedule/conv").stream().anyMatch(x -> str(x, "scheduleId").equals(id))
            || all("schedule/match/score").stream().anyMatch(x -> str(x, "scheduleId").equals(id)));
    }

    /** Whether the user turned on an event's live notifications (the latest live/notifications). */
    private boolean following(String scheduleId, JsonObject user) {
        boolean on = false;
        for (JsonObject x : all("schedule/live")) if (str(x, "scheduleId").equals(scheduleId) && str(x, "ownerId").equals(str(user, "id"))) on = str(x, "enable").equals("true");
        return on;
    }

    private JsonObject liveFollow(Req q) {
        JsonObject x = q.p.deepCopy();
        x.addProperty("ownerId", str(q.user, "id"));
        all("schedule/live").add(x);
        return ok();
    }

    /**
     * An event's latest live score as the live screens read it, with the time left running down from when it was given;
     * its final match score (/team/match/score/update) makes it final with the final points.
     */
    private JsonObject liveScore(String scheduleId) {
        JsonObject out = null;
        for (JsonObject x : all("schedule/match/score")) {
            if (!str(x, "scheduleId").equals(scheduleId)) continue;
            out = x.deepCopy();
            long at = x.get("createdTime").getAsLong(), time = str(x, "matchTime").matches("\\d+") ? Long.parseLong(str(x, "matchTime")) : 0;
            long left = Math.max(0, time - (System.currentTimeMillis() - at) / 1000);
            out.addProperty("matchTimeRemaining", left);
            out.addProperty("matchTimeStartedAt", at);
            out.addProperty("updatedAt", at);
            out.addProperty("time", left);
            out.addProperty("updatedBy", (str(userById(str(x, "ownerId")), "firstName") + " " + str(userById(str(x, "ownerId")), "lastName")).trim());
            if (x.has("homeScore")) out.addProperty("text", str(x, "homeScore") + " - " + str(x, "opponentScore"));
        }
        for (JsonObject x : all("match/score")) {
            if (!str(x, "scheduleId").equals(scheduleId) || !x.has("pointsScored")) continue;
            if (out == null) out = new JsonObject();
            out.addProperty("final", true);
            out.add("homeScore", x.get("pointsScored"));
            out.add("opponentScore", x.get("pointsLost"));
            out.addProperty("text", str(x, "pointsScored") + " - " + str(x, "pointsLost"));
        }
        return out;
    }

    /** The periods an event's live scores were given, in the order first given. */
    private JsonObject matchPeriods(Req q) {
        Set<String> periods = new java.util.LinkedHashSet<>();
        for (JsonObject x : all("schedule/match/score")) if (str(x, "scheduleId").equals(str(q.p, "scheduleId")) && !str(x, "period").isEmpty()) periods.add(str(x, "period"));
        JsonObject o = ok();
        o.add("values", new com.google.gson.Gson().toJsonTree(periods));
        return o;
    }

    /** The live events of the caller's teams, each with its latest live message and score and the caller's live notifications. */
    private JsonObject liveList(Req q) {
        JsonArray a = new JsonArray();
        for (JsonObject s : all("schedule")) {
            if (!teamIds(q.user).contains(str(s, "teamId")) || !live(s)) continue;
            JsonObject e = eventOut(s, q);
            for (JsonObject x : all("schedule/conv")) if (str(x, "scheduleId").equals(str(s, "id"))) e.add("message", x.get("message"));
            JsonObject score = liveScore(str(s, "id"));
            if (score != null) e.add("score", score);
            e.addProperty("scoreFinal", score != null && str(score, "final").equals("true"));
            e.addProperty("opponentTeamName", opponent(s));
            a.add(e);
        }
        JsonObject o = ok();
        o.add("schedules", Shape.shape(a, Shape.listOf("LiveSchedule")));
        return o;
    }

    /** The opponents an event names (opponentTeams, else opponentTeamName). */
    private static String opponent(JsonObject s) {
        Set<String> names = new java.util.LinkedHashSet<>();
        collect(s.has("opponentTeams") ? s.get("opponentTeams") : new JsonArray(), names);
        return names.isEmpty() ? str(s, "opponentTeamName") : String.join(", ", names);
    }

    /** An event's live coverage: its live messages (the caller's own marked as posted), its latest score and names. */
    private JsonObject liveDetail(Req q) {
        JsonObject s = byId("schedule", str(q.p, "scheduleId"));
        if (s == null) return error(5001, "This event could not be found.");
        JsonObject o = ok();
        o.addProperty("teamName", str(byId("team", str(s, "teamId")), "name"));
        o.addProperty("opponentName", opponent(s));
        o.addProperty("scheduleType", str(s, "type"));
        o.addProperty("scheduleName", str(s, "scheduleName"));
        o.addProperty("follower", membership(q.user, str(s, "teamId")) == null);
        JsonArray messages = new JsonArray();
        for (JsonObject x : all("schedule/conv")) {
            if (!str(x, "scheduleId").equals(str(s, "id"))) continue;
            JsonObject m = new JsonObject(), by = userById(str(x, "ownerId"));
            m.addProperty("lmId", str(x, "id"));
            m.addProperty("postedById", str(x, "ownerId"));
            m.addProperty("postedBy", (str(by, "firstName") + " " + str(by, "lastName")).trim());
            m.add("postedAt", x.get("createdTime"));
            m.add("message", x.get("message"));
            m.addProperty("noImage", true);
            m.addProperty("postedMessage", str(x, "ownerId").equals(str(q.user, "id")));
            JsonArray files = new JsonArray();
            for (JsonElement url : x.has("attachments") ? x.getAsJsonArray("attachments") : new JsonArray()) {
                JsonObject f = new JsonObject();
                f.add("url", url);
                f.addProperty("name", url.getAsString().substring(url.getAsString().lastIndexOf('/') + 1));
                files.add(f);
            }
            m.add("attachments", files);
            messages.add(m);
        }
        o.add("messages", messages);
        JsonObject score = liveScore(str(s, "id"));
        if (score != null) o.add("score", Shape.shape(score, Shape.model("LiveChatScore")));
        return o;
    }

    /** A signup item for each event named in scheduleId (ids joined by commas). */
    private JsonObject signupAdd(Route r, Req q) {
        JsonObject rec = null;
        for (String sid : str(q.p, "scheduleId").split(",")) {
            q.p.addProperty("scheduleId", sid.trim());
            rec = create(r, q);
        }
        return created(r, rec, q);
    }

    /** The team's members a signup item can be given to, each with its member type as type. */
    private Object signupMembers(Route r, Req q) {
        JsonArray a = new JsonArray();
        for (JsonObject m : select("member", q)) {
            JsonObject c = m.deepCopy();
            c.add("type", m.get("memberType"));
            a.add(c);
        }
        return answer(r, a, q);
    }

    /**
     * The caller's volunteering: items named in signupItemId take the caller's membership among their volunteers
     * (memberIds), those in signoutItemId give it back; as form fields or as the JSON list data.
     */
    private JsonObject volunteer(Req q) {
        JsonArray changes = q.p.has("data") && q.p.get("data").isJsonArray() ? q.p.getAsJsonArray("data") : new JsonArray();
        if (changes.size() == 0) changes.add(q.p);
        for (JsonElement change : changes) {
            for (String k : new String[] {"signupItemId", "signoutItemId"}) {
                Set<String> want = new java.util.HashSet<>();
                if (change.getAsJsonObject().has(k)) collect(change.getAsJsonObject().get(k), want);
                for (JsonObject o : all("schedule/signup")) {
                    JsonObject me = membership(q.user, teamOf(o));
                    if (me == null || !(want.contains(str(o, "signupItemId")) || want.contains(str(o, "id")))) continue;
                    Set<String> ids = volunteers(o);
                    if (k.equals("signupItemId")) ids.add(str(me, "id")); else ids.remove(str(me, "id"));
                    o.addProperty("memberIds", String.join(",", ids));
                }
            }
        }
        return ok();
    }

    /** The team of a signup item: its own, else its event's. */
    private String teamOf(JsonObject item) {
        return item.has("teamId") ? str(item, "teamId") : str(byId("schedule", str(item, "scheduleId")), "teamId");
    }

    /** The members who volunteer for a signup item (its memberIds). */
    private static Set<String> volunteers(JsonObject item) {
        Set<String> ids = new java.util.LinkedHashSet<>();
        collect(item.has("memberIds") ? item.get("memberIds") : new JsonArray(), ids);
        ids.remove("");
        return ids;
    }

    /** A signup item as the caller sees it: its volunteers, the slots still open, whether its count is filled and whether the caller is one of them. */
    private JsonObject signupOut(JsonObject item, JsonObject user) {
        JsonObject c = item.deepCopy(), e = byId("schedule", str(item, "scheduleId"));
        Set<String> ids = volunteers(item);
        JsonArray people = new JsonArray();
        for (String id : ids) if (byId("member", id) != null) people.add(withReply(byId("member", id), e == null ? new JsonObject() : e));
        c.add("volunteers", people);
        c.add("memberIds", new com.google.gson.Gson().toJsonTree(ids));
        int count = str(item, "count").matches("\\d+") ? Integer.parseInt(str(item, "count")) : 0;
        c.addProperty("openCount", Math.max(0, count - ids.size()));
        c.addProperty("signupClosed", !str(item, "count").isEmpty() && ids.size() >= count);
        JsonObject me = membership(user, teamOf(item));
        c.addProperty("volunteer", me != null && ids.contains(str(me, "id")));
        if (e != null) {
            c.addProperty("scheduleName", str(e, "scheduleName").isEmpty() ? str(e, "name") : str(e, "scheduleName"));
            c.addProperty("date", str(e, "date"));
            for (String k : new String[] {"type", "startType", "sport"}) c.addProperty(k, str(e, k));
        }
        return c;
    }

    /** An event's signup items (scheduleId), each as the caller sees it. */
    private JsonObject signupList(Route r, Req q) {
        JsonArray a = new JsonArray();
        for (JsonObject o : select(r.kind, q)) a.add(signupOut(o, q.user));
        return answer(r, a, q);
    }

    /** A team's signup items over all its events, grouped by event date (the schedule records' items). */
    private JsonObject teamSignupList(Req q) {
        JsonObject out = ok();
        JsonArray byDate = new JsonArray();
        boolean events = false;
        for (JsonObject e : all("schedule")) {
            if (!str(e, "teamId").equals(str(q.p, "teamId"))) continue;
            events = true;
            JsonArray items = new JsonArray();
            for (JsonObject o : all("schedule/signup")) {
                if (str(o, "scheduleId").equals(str(e, "id"))) items.add(signupOut(o, q.user));
            }
            if (items.size() == 0) continue;
            JsonObject d = new JsonObject();
            d.addProperty("date", str(e, "date"));
            d.add("signupItems", items);
            byDate.add(d);
        }
        out.add("signupItemsByDate", Shape.shape(byDate, Shape.listOf("SignupItemWithDate")));
        out.addProperty("hasEvents", events);
        return out;
    }

    /** A like (or abuse report) by the user on a post, media item or comment: listed under like/abuse members, flagged on the entity. */
    private JsonObject like(Route r, Req q) {
        String type = str(q.p, "entityType"), id = str(q.p, "entityId"), me = str(q.user, "id");
        List<JsonObject> marks = all(r.kind);
        marks.removeIf(o -> str(o, "entityType").equals(type) && str(o, "entityId").equals(id) && str(o, "id").equals(me));
        if (q.method.equals("POST")) {
            JsonObject m = new JsonObject();
            for (String k : new String[] {"id", "firstName", "lastName", "email"}) m.addProperty(k, str(q.user, k));
            m.addProperty("entityType", type);
            m.addProperty("entityId", id);
            String mt = str(membership(q.user, str(byId(type, id), "teamId")), "memberType");
            m.addProperty("type", mt.isEmpty() ? 1 : Integer.parseInt(mt)); // coach, player, parent or other in the team
            marks.add(m);
        }
        JsonObject e = byId(type, id);
        if (e != null && !r.kind.startsWith("like")) e.addProperty("abuse", true); // likes are counted as each caller reads them
        return ok();
    }

    /** A post or comment as the caller reads it: its likes (and its media items') counted, liked by the caller's own like only. */
    private JsonObject likes(String kind, JsonObject o, JsonObject user) {
        if (!kind.equals("post") && !kind.equals("comment")) return o;
        JsonObject c = o.deepCopy();
        List<JsonElement> items = new ArrayList<>(List.of(c));
        if (c.has("resources")) c.getAsJsonArray("resources").forEach(items::add);
        for (JsonElement x : items) {
            String type = x == c ? kind : "media", id = str(x.getAsJsonObject(), "id");
            List<JsonObject> marks = all("like/member").stream().filter(m -> str(m, "entityType").equals(type) && str(m, "entityId").equals(id)).toList();
            x.getAsJsonObject().addProperty("likesCount", marks.size());
            x.getAsJsonObject().addProperty("liked", marks.stream().anyMatch(m -> str(m, "id").equals(str(user, "id"))));
        }
        return c;
    }

    /** The user's own carpool entry for an event: driving (type 1, openSeats) or needing a ride (type 2); none when not pooling. */
    private JsonObject carpoolStatus(Req q) {
        String sid = str(q.p, "scheduleId"), me = str(q.user, "id");
        all("schedule/carpool").removeIf(o -> str(o, "scheduleId").equals(sid) && str(o, "accountId").equals(me));
        if (!str(q.p, "pooling").equals("true")) return ok();
        JsonObject rec = new JsonObject();
        rec.addProperty("id", me);
        rec.addProperty("accountId", me);
        rec.addProperty("scheduleId", sid);
        for (String k : new String[] {"firstName", "lastName", "email"}) rec.addProperty(k, str(q.user, k));
        JsonObject m = membership(q.user, str(byId("schedule", sid), "teamId")); // the rider as the team's member
        if (m != null) rec.addProperty("memberId", str(m, "id"));
        if (m != null) going(sid, str(m, "id"), q); // a carpool is for those going
        if (m != null && m.has("phone")) rec.add("phone", m.get("phone"));
        rec.addProperty("registered", true);
        rec.addProperty("poolingType", q.p.get("type").getAsInt());
        if (str(q.p, "type").equals("1")) {
            rec.addProperty("totalSeats", q.p.get("openSeats").getAsInt());
            rec.addProperty("openSeats", q.p.get("openSeats").getAsInt());
        }
        all("schedule/carpool").add(rec);
        return ok();
    }

    /** An event's carpool as the app reads it: drivers, riders waiting, riders assigned, transports, the user's own status. */
    private JsonObject carpoolList(Req q) {
        String sid = str(q.p, "scheduleId");
        JsonObject out = ok();
        JsonArray drivers = new JsonArray(), riders = new JsonArray(), assigned = new JsonArray(), transports = new JsonArray();
        for (JsonObject o : all("schedule/carpool")) {
            if (!str(o, "scheduleId").equals(sid)) continue;
            JsonObject u = o.deepCopy();
            boolean driver = str(o, "poolingType").equals("1"), taken = !str(o, "driverId").isEmpty() || !str(o, "transportId").isEmpty();
            u.addProperty("memberType", driver ? 1 : taken ? 3 : 2);
            (driver ? drivers : taken ? assigned : riders).add(u);
            if (driver) riders(u, "driverId", sid);
            if (str(o, "accountId").equals(str(q.user, "id"))) {
                out.add("poolingType", o.get("poolingType"));
                if (o.has("totalSeats")) out.add("totalSeats", o.get("totalSeats"));
                if (o.has("openSeats")) out.add("openSeats", o.get("openSeats"));
            }
        }
        for (JsonObject o : all("schedule/carpool/transport")) {
            if (!str(o, "scheduleId").equals(sid)) continue;
            JsonObject u = o.deepCopy();
            u.addProperty("memberType", 4);
            u.addProperty("transportId", str(o, "id"));
            if (o.has("openSeats")) u.add("totalSeats", o.get("openSeats"));
            riders(u, "transportId", sid);
            transports.add(u);
        }
        out.add("drivers", drivers);
        out.add("riders", riders);
        out.add("assigned", assigned);
        out.add("transports", transports);
        out.add("others", new JsonArray());
        return out;
    }

    /** A driver's or transport's riders (those whose key names it) as riderIds; its open seats are the seats they leave. */
    private void riders(JsonObject u, String key, String sid) {
        JsonArray ids = new JsonArray();
        for (JsonObject o : all("schedule/carpool")) {
            if (str(o, "scheduleId").equals(sid) && str(o, key).equals(str(u, "id"))) ids.add(str(o, "id"));
        }
        u.add("riderIds", ids);
        if (u.has("totalSeats")) u.addProperty("openSeats", u.get("totalSeats").getAsInt() - ids.size());
    }

    /** Riders named in memberIds are given to (ride/add) or taken from (ride/remove) a driver or a transport. */
    private JsonObject ride(Route r, Req q) {
        Set<String> want = new java.util.HashSet<>();
        if (q.p.has("memberIds")) collect(q.p.get("memberIds"), want);
        boolean add = r.template.endsWith("/add"), bus = r.template.contains("/transport/");
        String to = str(q.p, bus ? "transportId" : "driveMemberId");
        for (JsonObject o : all("schedule/carpool")) {
            if (!str(o, "scheduleId").equals(str(q.p, "scheduleId")) || !want.contains(str(o, "id"))) continue;
            if (add) o.addProperty(bus ? "transportId" : "driverId", to);
            else o.remove(bus ? "transportId" : "driverId");
        }
        return ok();
    }

    // ---- messages and posts ----

    /**
     * A message: a reply when messageId names a conversation; else a new one, to a team (teamId) or to members
     * (userIds, through a team) or to a chat group, whose conversation goes by the group's id (messageId).
     */
    private JsonObject messagePost(Route r, Req q) {
        JsonObject parent = byId("message", str(q.p, "messageId")), group = parent == null ? groupOf(str(q.p, "messageId")) : null;
        JsonObject rec = create(r, q);
        if (parent != null) {
            all("message").remove(rec);
            rec.addProperty("parentId", str(parent, "id"));
            all("message/reply").add(rec);
        } else {
            if (group != null) {
                rec.addProperty("id", str(group, "id"));
                rec.addProperty("chatGroupId", str(group, "id"));
                rec.add("userIds", group.get("memberIds"));
                rec.add("teamId", group.get("teamId"));
            }
            if (!rec.has("userIds") && rec.has("receiverId")) rec.add("userIds", rec.get("receiverId")); // the members picked (SendMessageActivity)
            rec.addProperty("memberMessage", rec.has("userIds") || rec.has("throughTeamId"));
            rec.addProperty("messageId", str(rec, "id"));
        }
        rec.addProperty("mcId", str(rec, "id"));
        rec.addProperty("senderId", str(q.user, "id"));
        rec.addProperty("sender", (str(q.user, "firstName") + " " + str(q.user, "lastName")).trim());
        rec.addProperty("received_date", System.currentTimeMillis());
        if (!rec.has("message") && rec.has("body")) rec.add("message", rec.get("body"));
        if (!rec.has("teamId") && rec.has("throughTeamId")) rec.add("teamId", rec.get("throughTeamId"));
        JsonObject o = ok(), ids = new JsonObject();
        ids.addProperty("messageId", str(rec, "messageId"));
        ids.addProperty("mcId", str(rec, "mcId"));
        JsonArray a = new JsonArray();
        a.add(ids);
        o.add("msgIds", a);
        o.add("attachments", rec.has("attachments") ? rec.get("attachments") : new JsonArray());
        o.addProperty("received_date", System.currentTimeMillis());
        o.addProperty("identifier", q.p.has("identifier") ? str(q.p, "identifier") : String.valueOf(System.currentTimeMillis()));
        return o;
    }

    /**
     * The caller's inbox: team messages of the caller's teams, and member conversations (to members or a chat
     * group) that the caller sent or received, each with its latest message and what the caller has not read.
     */
    private JsonObject inbox(Req q) {
        JsonArray items = new JsonArray(), members = new JsonArray();
        Set<String> mine = teamIds(q.user), hidden = ofCaller(q.user, "hiddenMessages"), deleted = ofCaller(q.user, "deletedMessages");
        String me = str(q.user, "id");
        for (JsonObject m : all("message")) {
            if (hidden.contains(str(m, "id"))) continue; // deleted from the caller's inbox
            if (pending(m) && !str(m, "senderId").equals(me)) continue; // scheduled: its recipients get it at its time
            Set<String> to = new java.util.HashSet<>(), teams = new java.util.LinkedHashSet<>();
            collect(m.has("userIds") ? m.get("userIds") : new JsonArray(), to);
            collect(m.has("teamId") ? m.get("teamId") : new JsonArray(), teams); // a message to several teams names each, comma-joined
            teams.retainAll(mine);
            boolean member = str(m, "memberMessage").equals("true");
            if (member ? !to.contains(me) && !str(m, "senderId").equals(me)
                    : teams.isEmpty() && !str(m, "ownerId").equals(me)) continue;
            int unread = 0;
            List<JsonObject> conv = new ArrayList<>(List.of(m));
            for (JsonObject x : all("message/reply")) if (str(x, "parentId").equals(str(m, "id")) && !pending(x)) conv.add(x);
            conv.removeIf(x -> deleted.contains(str(x, "mcId")));
            if (conv.isEmpty()) continue; // each of its messages deleted by the caller
            JsonObject shown = m.deepCopy(), last = conv.get(conv.size() - 1);
            if (!member && !teams.isEmpty()) shown.addProperty("teamId", teams.iterator().next()); // as the caller's own team of those named
            JsonObject i = decorate(shown, q);
            for (JsonObject x : conv) {
                if (!str(x, "senderId").equals(me) && !(x.has("viewedBy") && x.getAsJsonObject("viewedBy").has(me))) unread++;
            }
            JsonObject group = byId("message/group", str(m, "chatGroupId")), other = userById(str(m, "senderId"));
            if (str(m, "senderId").equals(me)) other = userById(to.stream().filter(id -> !id.equals(me)).findFirst().orElse(me));
            i.addProperty("content", str(last, "message"));
            i.addProperty("question", str(m, m.has("heading") ? "heading" : "message"));
            i.addProperty("receivedDate", str(last, "createdDate"));
            i.addProperty("date", str(last, "createdDate"));
            i.add("receivedTime", last.get("createdTime"));
            i.addProperty("type", group != null ? 4 : 1);
            if (member) {
                i.addProperty("sender", group != null ? str(group, "name") : (str(other, "firstName") + " " + str(other, "lastName")).trim());
                if (group != null) i.add("heading", group.get("name"));
                i.addProperty("senderNoImage", true);
                i.addProperty("unreadCount", unread);
                i.addProperty("hasUnread", unread > 0);
            }
            (member ? members : items).add(i);
        }
        JsonObject data = new JsonObject();
        data.add("teamMessages", items);
        data.addProperty("joinRequestsCount", joinRequests(q).getAsJsonArray("requests").size());
        data.add("memberMessages", members);
        data.addProperty("etag", System.currentTimeMillis());
        return Shape.answer(Shape.model("InboxMessageResponse"), "", data);
    }

    private JsonObject conversation(Route r, Req q) {
        JsonObject m = byId("message", str(q.p, "messageId"));
        JsonObject d = new JsonObject();
        JsonArray conv = new JsonArray();
        if (m != null) {
            conv.add(m);
            for (JsonObject x : all("message/reply")) if (str(x, "parentId").equals(str(m, "id"))) conv.add(x);
            d.addProperty("messageId", str(m, "id"));
            d.addProperty("teamId", str(m, "teamId"));
            d.addProperty("subject", str(m, "heading"));
            d.addProperty("etag", conv.size()); // changes when a reply comes in
            Set<String> blocked = blocksBy(q.user).stream().map(b -> str(b, "id")).collect(java.util.stream.Collectors.toSet());
            d.addProperty("blocked", others(m.get("id"), str(q.user, "id")).stream().anyMatch(blocked::contains));
            int since = str(q.p, "etag").matches("\\d+") ? Integer.parseInt(str(q.p, "etag")) : 0;
            while (since-- > 0 && conv.size() > 0) conv.remove(0); // a refresh gets what came after its etag
        }
        for (JsonElement x : conv) { // a recipient who reads the conversation has viewed what others sent
            JsonObject v = x.getAsJsonObject();
            if (str(v, "senderId").equals(str(q.user, "id")) || pending(v)) continue;
            if (!v.has("viewedBy")) v.add("viewedBy", new JsonObject());
            if (!v.getAsJsonObject("viewedBy").has(str(q.user, "id"))) v.getAsJsonObject("viewedBy").addProperty(str(q.user, "id"), System.currentTimeMillis());
        }
        JsonArray mine = new JsonArray(), scheduled = new JsonArray(); // as the caller reads them: the caller's own marked posted
        Set<String> deleted = ofCaller(q.user, "deletedMessages");
        for (JsonElement x : conv) {
            JsonObject c = x.getAsJsonObject().deepCopy();
            boolean own = str(c, "senderId").equals(str(q.user, "id"));
            boolean later = pending(c);
            if (deleted.contains(str(c, "mcId")) || later && !own) continue; // deleted by the caller; or not sent yet
            c.addProperty("posted_message", own);
            if (later) c.addProperty("scheduledAt", Long.parseLong(str(c, "scheduleAt")));
            (later ? scheduled : mine).add(c);
        }
        conv = mine;
        d.add("conversations", conv);
        d.add("scheduled", scheduled); // the caller's own, still to be sent
        JsonObject data = new JsonObject();
        data.add("details", d);
        data.add("replies", conv);
        return r.response == null ? merge(ok(), data) : Shape.answer(r.response, "", data);
    }

    /** Who a message of a conversation went to (its other participants) and when each viewed it. */
    private JsonObject messageInfo(Req q) {
        JsonObject root = byId("message", str(q.p, "messageId")), m = byId("message/reply", str(q.p, "mcId"));
        if (m == null) m = root;
        if (root == null || m == null) return error(404, "This message could not be found.");
        Set<String> ids = new java.util.LinkedHashSet<>();
        ids.add(str(root, "senderId"));
        collect(root.has("userIds") ? root.get("userIds") : new JsonArray(), ids);
        ids.remove(str(m, "senderId"));
        JsonArray recipients = new JsonArray();
        for (String id : ids) {
            if (userById(id) == null) continue;
            JsonObject p = person(id);
            JsonObject seen = m.has("viewedBy") ? m.getAsJsonObject("viewedBy") : new JsonObject();
            p.addProperty("viewedTime", seen.has(id) ? seen.get(id).getAsLong() : 0);
            recipients.add(p);
        }
        JsonObject info = new JsonObject(), o = ok();
        info.addProperty("messageId", str(root, "id"));
        info.addProperty("mcId", str(m, "mcId"));
        info.add("sentTime", m.get("createdTime"));
        info.add("recipients", recipients);
        o.add("info", info);
        return o;
    }

    /**
     * Messages the caller put away, kept on the caller's account under key: gone for the caller only. hiddenMessages: the
     * conversations deleted from the inbox (messageIds); deletedMessages: messages deleted in a conversation (mcIds).
     */
    private JsonObject forCaller(Req q, String key) {
        JsonArray ids = q.user.has(key) ? q.user.getAsJsonArray(key) : new JsonArray();
        for (String id : idValues(q.p)) ids.add(id);
        q.user.add(key, ids);
        return ok();
    }

    /** The ids a user put away under key (see forCaller). */
    private static Set<String> ofCaller(JsonObject user, String key) {
        Set<String> ids = new java.util.HashSet<>();
        collect(user.has(key) ? user.get(key) : new JsonArray(), ids);
        return ids;
    }

    /** Whether a message is scheduled (scheduleAt, in milliseconds) for a time still to come. */
    private static boolean pending(JsonObject x) {
        return str(x, "scheduleAt").matches("\\d+") && Long.parseLong(str(x, "scheduleAt")) > System.currentTimeMillis();
    }

    /** The members of the conversations of messageIds, their senders and recipients, other than the caller. */
    private Set<String> others(JsonElement messageIds, String me) {
        Set<String> messages = new java.util.HashSet<>(), ids = new java.util.HashSet<>();
        collect(messageIds, messages);
        for (String id : messages) {
            JsonObject m = byId("message", id);
            if (m == null) continue;
            ids.add(str(m, "senderId"));
            collect(m.has("userIds") ? m.get("userIds") : new JsonArray(), ids);
        }
        ids.remove(me);
        return ids;
    }

    /** A chat group's details and changes: its members (the creator and the ids it was made with) and admins. */
    private Object group(Route r, Req q) {
        JsonObject g = groupOf(str(q.p, "groupId"));
        if (g == null) return error(404, "This group could not be found.");
        JsonArray members = g.getAsJsonArray("memberIds"), admins = g.getAsJsonArray("adminIds");
        Set<String> ids = new java.util.HashSet<>();
        collect(q.p.has("members") ? q.p.get("members") : q.p.has("memberId") ? q.p.get("memberId") : new JsonArray(), ids);
        String what = q.path.substring("/message/group/".length());
        if (what.equals("update")) {
            g.add("name", q.p.get("name"));
            attachFiles(g, q);
        }
        for (String id : ids) {
            JsonPrimitive v = new JsonPrimitive(id);
            if (what.equals("admin/add") && !admins.contains(v)) admins.add(v);
            if (what.equals("admin/remove") || what.equals("member/remove")) admins.remove(v);
            if (what.equals("member/update") && !members.contains(v)) members.add(v);
            if (what.equals("member/remove")) members.remove(v);
        }
        if (what.equals("exit")) {
            members.remove(new JsonPrimitive(str(q.user, "id")));
            admins.remove(new JsonPrimitive(str(q.user, "id")));
            return ok();
        }
        JsonObject out = g.deepCopy();
        JsonArray people = new JsonArray();
        for (JsonElement id : members) {
            JsonObject p = person(id.getAsString());
            p.addProperty("admin", admins.contains(id));
            people.add(p);
        }
        out.add("members", people);
        out.add("creator", person(str(g, "ownerId")));
        return answer(r, out, q);
    }

    /** A chat group with its members (the creator and the ids it was made with) and admins, set on first use. */
    private JsonObject groupOf(String groupId) {
        JsonObject g = byId("message/group", groupId);
        if (g != null && !g.has("memberIds")) {
            Set<String> m = new java.util.LinkedHashSet<>(List.of(str(g, "ownerId")));
            collect(g.has("members") ? g.get("members") : new JsonArray(), m);
            m.remove("");
            g.add("memberIds", new com.google.gson.Gson().toJsonTree(m));
            JsonArray admins = new JsonArray();
            admins.add(str(g, "ownerId"));
            g.add("adminIds", admins);
        }
        return g;
    }

    /** An account, or else a team member, by id, as a Person. */
    private JsonObject person(String id) {
        JsonObject u = userById(id), p = new JsonObject();
        if (u == null) u = byId("member", id);
        for (String k : new String[] {"firstName", "lastName", "thumbnail", "bigImage"}) if (u != null && u.has(k)) p.add(k, u.get(k));
        p.addProperty("id", id);
        p.addProperty("noImage", u == null || !u.has("thumbnail"));
        p.addProperty("registered", true);
        return p;
    }

    /** A post, or one more item of an upload (the items one upload sends share a groupId and make one post). */
    private JsonObject postCreate(Route r, Req q) {
        JsonObject upload = null;
        for (JsonObject o : all("post")) {
            if (!str(q.p, "groupId").isEmpty() && str(o, "groupId").equals(str(q.p, "groupId")) && str(o, "ownerId").equals(str(q.user, "id"))) upload = o;
        }
        JsonObject rec = upload != null ? upload : create(r, q);
        if (upload != null && str(q.p, "sequence").equals("1") && q.p.has("caption")) rec.add("caption", q.p.get("caption")); // the first item's (the post's text), whichever item came first
        JsonObject team = byId("team", str(rec, "teamId"));
        rec.addProperty("teamName", str(team, "name"));
        rec.addProperty("uploadedDate", now());
        rec.addProperty("uploadedTime", System.currentTimeMillis());
        rec.addProperty("uploaderId", str(q.user, "id"));
        rec.addProperty("uploaderName", (str(q.user, "firstName") + " " + str(q.user, "lastName")).trim());
        JsonArray res = upload != null ? upload.getAsJsonArray("resources") : new JsonArray();
        for (String[] f : q.files) {
            JsonObject x = new JsonObject();
            x.addProperty("id", f[1]);
            x.addProperty("bigImage", f[2]);
            x.addProperty("thumbnail", f[2]);
            x.addProperty("mediaType", 1);
            x.add("caption", q.p.get("caption"));
            if (rec.has("videoId")) { // a video uploaded to YouTube: the file is its thumbnail
                x.addProperty("mediaType", 2);
                x.addProperty("videoThumbnailUrl", f[2]);
                for (String k : new String[] {"videoId", "videoSize", "videoSource", "youtubePrivacy"}) x.add(k, rec.get(k));
            }
            res.add(x);
        }
        items(rec, res);
        return created(r, rec, q);
    }

    /** A post's items stored with what they make it: one or several, and its mediaType (its first item's, else a video link (2) or text (3)). */
    private static void items(JsonObject rec, JsonArray res) {
        rec.add("resources", res);
        rec.addProperty("isSingleMedia", res.size() == 1);
        rec.addProperty("isMultipleMedia", res.size() > 1);
        rec.addProperty("mediaType", res.size() > 0 ? res.get(0).getAsJsonObject().get("mediaType").getAsInt() : rec.has("videoUrl") ? 2 : 3);
    }

    /** One item of a post edited: its caption (none when the app leaves it out) and a video link stored on that item. */
    private JsonObject mediaUpdate(Req q) {
        for (JsonObject o : all("post")) {
            for (JsonElement e : o.has("resources") ? o.getAsJsonArray("resources") : new JsonArray()) {
                JsonObject x = e.getAsJsonObject();
                if (!str(x, "id").equals(str(q.p, "id"))) continue;
                x.add("caption", q.p.get("caption"));
                if (q.p.has("videoUrl")) x.add("videoUrl", q.p.get("videoUrl"));
                return ok();
            }
        }
        return error(404, "No such media.");
    }

    /** Items of posts deleted by id (ids); a post goes with its last item, as a post named by id does. */
    private JsonObject mediaDelete(Req q) {
        Set<String> want = idValues(q.p);
        for (JsonObject o : all("post")) {
            JsonArray res = o.has("resources") ? o.getAsJsonArray("resources") : new JsonArray();
            int before = res.size();
            for (int i = res.size() - 1; i >= 0; i--) if (want.contains(str(res.get(i).getAsJsonObject(), "id"))) res.remove(i);
            if (res.size() == before) continue;
            if (res.size() == 0) want.add(str(o, "id"));
            else items(o, res);
        }
        all("post").removeIf(o -> want.contains(str(o, "id")));
        return ok();
    }

    /**
     * The feed: the posts of the caller's teams, newest first, narrowed by the filters the app sends (teamIds,
     * memberIds of the uploaders, startDate and endDate, scheduleId, mediaType); each with its comments counted.
     */
    private JsonObject posts(Route r, Req q) {
        JsonObject f = new JsonObject();
        try {
            f = JsonParser.parseString(str(q.p, "filters")).getAsJsonObject();
        } catch (RuntimeException ignored) {
            // no filters sent
        }
        Set<String> teams = new java.util.HashSet<>(), members = new java.util.HashSet<>();
        collect(f.has("teamIds") ? f.get("teamIds") : new JsonArray(), teams);
        collect(f.has("memberIds") ? f.get("memberIds") : new JsonArray(), members);
        Req mine = new Req();
        mine.user = q.user;
        List<JsonObject> a = new ArrayList<>();
        for (JsonObject p : select("post", mine)) {
            String day = str(p, "uploadedDate").split(" ")[0], type = str(f, "mediaType"), media = str(p, "resources").contains("mediaType")
                ? str(p, "resources") : "\"mediaType\":" + (p.has("videoUrl") ? 2 : 3); // no files: a video link or a text post (3)
            if (!teams.isEmpty() && !teams.contains(str(p, "teamId")) || !members.isEmpty() && !members.contains(str(p, "uploaderId"))
                || f.has("scheduleId") && !str(f, "scheduleId").equals(str(p, "scheduleId"))
                || day.compareTo(str(f, "startDate")) < 0 || f.has("endDate") && day.compareTo(str(f, "endDate")) > 0
                || !type.isEmpty() && !media.contains("\"mediaType\":" + type)) continue;
            JsonObject c = p.deepCopy();
            List<JsonObject> said = all("comment").stream().filter(x -> str(x, "entityType").equals("post") && str(x, "entityId").equals(str(p, "id"))).toList();
            c.addProperty("commentsCount", said.size());
            c.addProperty("commented", said.stream().anyMatch(x -> str(x, "ownerId").equals(str(q.user, "id"))));
            a.add(0, c);
        }
        return answer(r, new com.google.gson.Gson().toJsonTree(a), q);
    }

    /** The comments on a post, media item or comment, each with its author and when it was posted. */
    private JsonObject comments(Route r, Req q) {
        JsonArray a = new JsonArray();
        for (JsonObject x : select(r.kind, q)) {
            JsonObject c = x.deepCopy(), by = userById(str(x, "ownerId"));
            c.addProperty("senderId", str(x, "ownerId"));
            c.addProperty("senderName", (str(by, "firstName") + " " + str(by, "lastName")).trim());
            c.add("postedTime", x.get("createdTime"));
            c.add("postedDate", x.get("createdDate"));
            c.addProperty("noImage", by == null || !by.has("thumbnail"));
            a.add(c);
        }
        return answer(r, a, q);
    }

    /** Switches a record (named by the path's last id) between active and inactive. */
    private JsonObject toggle(Route r, Req q) {
        JsonObject o = byId(r.kind, str(q.p, r.vars.get(r.vars.size() - 1)));
        if (o == null) return error(404, "This item could not be found.");
        o.addProperty("active", !str(o, "active").equals("true"));
        return ok();
    }

    /** The request's value of from under the name to, as the server answers it (empty when absent). */
    private static JsonObject rename(JsonObject p, String from, String to) {
        JsonObject o = new JsonObject();
        if (p.has(from)) o.add(to, p.get(from));
        return o;
    }

    /** One fundraiser with the images and documents added to it. */
    private JsonObject fundraiserGet(Route r, Req q) {
        JsonObject f = null;
        for (JsonObject o : select("fundraiser", q)) if (str(o, "id").equals(str(q.p, "fundraiserId"))) f = fundraiserOut(o, q);
        if (f == null) return error(404, "This fundraiser could not be found.");
        for (String kind : new String[] {"image", "document"}) {
            JsonArray files = f.has(kind + "s") && f.get(kind + "s").isJsonArray() ? f.getAsJsonArray(kind + "s") : new JsonArray();
            for (JsonObject m : all("fundraiser/" + kind)) if (str(m, "fundraiserId").equals(str(f, "id"))) {
                files.add(m.has("url") ? m : merge(m.deepCopy(), rename(m, kind, "url"))); // an uploaded file's address
            }
            f.add(kind + "s", files);
        }
        return answer(r, f, q);
    }

    /** The fundraisers of the user's teams (or all public ones), grouped by their start date as the list screen shows them. */
    private JsonObject fundraiserList(Req q) {
        Map<String, JsonArray> byDate = new LinkedHashMap<>();
        boolean pub = str(q.p, "viewPublic").equals("true");
        for (JsonObject f : pub ? all("fundraiser") : select("fundraiser", q)) {
            if (pub && !str(f, "publicEvent").equals("true")) continue;
            String date = str(f, "startDate").isEmpty() ? str(f, "createdDate").split(" ")[0] : str(f, "startDate");
            byDate.computeIfAbsent(date, k -> new JsonArray()).add(fundraiserOut(f, q));
        }
        JsonArray groups = new JsonArray();
        byDate.forEach((date, list) -> {
            JsonObject g = new JsonObject();
            g.addProperty("date", date);
            g.add("fundraisers", list);
            groups.add(g);
        });
        JsonObject o = ok();
        o.add("fundraisersByDate", Shape.shape(groups, Shape.listOf("FundraisersByDate")));
        return o;
    }

    /**
     * A fundraiser as its screens read it: supporters, amount raised and days left worked out from its donations and end date,
     * started the day it was made, in its team's currency; the caller's role in its team and whether they gave.
     */
    private JsonObject fundraiserOut(JsonObject stored, Req q) {
        JsonObject f = stored.deepCopy(), info = f.has("paymentInfo") && f.get("paymentInfo").isJsonObject() ? f.getAsJsonObject("paymentInfo") : new JsonObject();
        int supporters = 0;
        double raised = 0;
        boolean gave = false;
        for (JsonObject s : all("fundraiser/supporter")) if (str(s, "fundraiserId").equals(str(f, "id")) && !str(s, "paid").equals("false")) {
            supporters++;
            gave |= str(s, "ownerId").equals(str(q.user, "id"));
            raised += str(s, "amount").isEmpty() ? 0 : Double.parseDouble(str(s, "amount"));
        }
        f.addProperty("supportersCount", supporters);
        f.addProperty("paid", gave);
        info.addProperty("amountRaised", raised);
        if (str(info, "currencySymbol").isEmpty()) dollars(info);
        payee(info);
        if (str(f, "startDate").isEmpty()) f.addProperty("startDate", str(f, "createdDate").split(" ")[0]);
        JsonObject m = membership(q.user, str(f, "teamId")); // not the defaults the app sent when it made it
        f.addProperty("admin", m != null && str(m, "admin").equals("true"));
        f.addProperty("privilege", m == null ? 0 : m.get("privilege").getAsInt());
        if (str(f, "teamName").isEmpty()) f.addProperty("teamName", str(byId("team", str(f, "teamId")), "name"));
        f.add("paymentInfo", info);
        java.time.LocalDate end = day(str(f, "endDate"));
        if (end != null) {
            long left = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), end);
            f.addProperty("daysLeft", String.valueOf(Math.max(left, 0)));
            f.addProperty("past", left < 0);
        }
        return f;
    }

    /** The donations to a fundraiser, each with its donor's account id, date and whether they were written to. */
    private JsonObject supporters(Route r, Req q) {
        JsonArray list = new JsonArray();
        for (JsonObject s : select(r.kind, q)) {
            if (str(s, "paid").equals("false")) continue; // a PayPal donation not yet approved
            JsonObject o = s.deepCopy();
            o.addProperty("id", str(s, "ownerId"));
            o.addProperty("date", str(s, "createdDate").split(" ")[0]);
            o.addProperty("noImage", !s.has("thumbnail"));
            boolean messaged = false;
            for (JsonObject m : all("message/email")) messaged |= str(m, "entityId").equals(str(q.p, "fundraiserId")) && str(m, "participants").contains("\"" + str(s, "email") + "\"");
            o.addProperty("messaged", messaged);
            list.add(o);
        }
        return answer(r, list, q);
    }

    /** A date as the app writes it (yyyy-M-d, time after it ignored); null when there is none. */
    static java.time.LocalDate day(String s) {
        try {
            return java.time.LocalDate.parse(s.split(" ")[0], java.time.format.DateTimeFormatter.ofPattern("y-M-d"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A team survey holds its one question with lettered options, as the survey screens read it. */
    private JsonObject surveyCreate(Route r, Req q) {
        JsonObject rec = create(r, q), question = new JsonObject();
        question.addProperty("questionId", str(rec, "id"));
        question.add("question", rec.get("question"));
        question.add("respondDate", rec.get("respondDate"));
        question.addProperty("sender", str(q.user, "firstName") + " " + str(q.user, "lastName"));
        question.addProperty("senderId", str(q.user, "id"));
        JsonArray options = new JsonArray();
        if (rec.has("options") && rec.get("options").isJsonObject()) {
            rec.getAsJsonObject("options").entrySet().forEach(en -> {
                JsonObject o = new JsonObject();
                o.addProperty("option", en.getKey());
                o.add("value", en.getValue());
                options.add(o);
            });
        }
        question.add("options", options);
        JsonArray questions = new JsonArray();
        questions.add(question);
        rec.add("questions", questions);
        return created(r, rec, q);
    }

    /** An answer (flag) to a survey question: kept, and counted on the question's option. */
    private JsonObject surveyAnswer(Route r, Req q) {
        JsonObject answer = create(r, q), survey = byId("survey", str(q.p, "surveyId"));
        for (JsonElement question : survey == null ? new JsonArray() : survey.getAsJsonArray("questions")) {
            if (!str(question.getAsJsonObject(), "questionId").equals(str(q.p, "questionId"))) continue;
            for (JsonElement e : question.getAsJsonObject().getAsJsonArray("options")) {
                JsonObject o = e.getAsJsonObject();
                if (str(o, "option").equals(str(q.p, "flag"))) o.addProperty("count", (o.has("count") ? o.get("count").getAsInt() : 0) + 1);
            }
        }
        return created(r, answer, q);
    }

    /** Who a survey question went to: the members of its teams, each with the answer given (flag) or as delivered. */
    private JsonObject surveyStatus(Req q) {
        JsonObject survey = byId("survey", str(q.p, "surveyId"));
        if (survey == null) return error(404, "This survey could not be found.");
        Set<String> teams = new java.util.HashSet<>();
        collect(survey.get("teamIds"), teams);
        JsonArray members = new JsonArray();
        for (JsonObject m : all("member")) {
            if (!teams.contains(str(m, "teamId"))) continue;
            JsonObject p = new JsonObject();
            for (String k : new String[] {"id", "firstName", "lastName", "registered"}) p.add(k, m.get(k));
            p.add("type", m.get("memberType"));
            p.addProperty("noImage", true);
            p.addProperty("surveyStatus", 1);
            for (JsonObject a : all("survey/flag")) {
                if (str(a, "questionId").equals(str(q.p, "questionId")) && !str(m, "userId").isEmpty()
                    && str(a, "ownerId").equals(str(m, "userId"))) p.add("flag", a.get("flag"));
            }
            members.add(p);
        }
        JsonObject o = ok();
        o.add("members", members);
        o.add("followers", new JsonArray());
        return o;
    }

    /** The surveys of a team that reach the user: sent by them or an admin's view, else to its members (parents when included). */
    private List<JsonObject> surveysFor(JsonObject user, String teamId) {
        JsonObject m = membership(user, teamId);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject survey : m == null ? List.<JsonObject>of() : all("survey")) {
            Set<String> teams = new java.util.HashSet<>();
            collect(survey.get("teamIds"), teams);
            boolean parent = str(m, "memberType").equals("3");
            if (teams.contains(teamId) && (str(survey, "ownerId").equals(str(user, "id")) || str(m, "admin").equals("true")
                    || str(survey, parent ? "includeParents" : "includeMembers").equals("true"))) out.add(survey);
        }
        return out;
    }

    /** A survey's question as the user sees it: their own answer (locked once given or past its respond-by date) and its posting date. */
    private JsonObject questionFor(JsonObject survey, JsonElement question, JsonObject user) {
        JsonObject o = question.getAsJsonObject().deepCopy();
        for (JsonObject a : all("survey/flag")) {
            if (str(a, "questionId").equals(str(o, "questionId")) && str(a, "ownerId").equals(str(user, "id"))) o.add("answer", a.get("flag"));
        }
        java.time.LocalDate by = day(str(o, "respondDate"));
        o.addProperty("locked", o.has("answer") || by != null && by.isBefore(java.time.LocalDate.now()));
        o.addProperty("newQuestion", !o.has("answer") && !str(o, "senderId").equals(str(user, "id")));
        o.addProperty("postedDate", str(survey, "createdDate").split(" ")[0]);
        JsonObject sender = userById(str(o, "senderId"));
        if (sender != null && sender.has("thumbnail")) o.add("thumbnail", sender.get("thumbnail"));
        return o;
    }

    /** The survey tab's rows: one a team with surveys for the user, its latest question, and how many the user has yet to answer. */
    private JsonObject surveyInbox(Req q) {
        JsonArray rows = new JsonArray();
        for (String teamId : teamIds(q.user)) {
            JsonObject row = null, m = membership(q.user, teamId);
            int unread = 0;
            for (JsonObject survey : surveysFor(q.user, teamId)) {
                for (JsonElement question : survey.getAsJsonArray("questions")) {
                    JsonObject seen = questionFor(survey, question, q.user);
                    if (str(seen, "newQuestion").equals("true")) unread++;
                    row = seen;
                    row.addProperty("messageId", str(survey, "id"));
                    row.addProperty("date", str(seen, "postedDate"));
                }
            }
            if (row == null) continue;
            row.addProperty("teamId", teamId);
            row.addProperty("teamName", str(byId("team", teamId), "name"));
            row.add("privilege", m.get("privilege"));
            row.add("admin", m.get("admin"));
            row.addProperty("hasUnread", unread > 0);
            row.addProperty("unreadCount", unread);
            rows.add(row);
        }
        JsonObject o = ok();
        o.add("teamSurveys", Shape.shape(rows, Shape.listOf("InboxItems")));
        return o;
    }

    /** The surveys of the given teams (ids joined by commas) that reach the user, each question as the user sees it. */
    private JsonObject surveyDetail(Req q) {
        JsonArray surveys = new JsonArray();
        Set<String> seen = new java.util.HashSet<>();
        JsonObject m = null;
        for (String teamId : str(q.p, "teamId").split(",")) {
            if (m == null) m = membership(q.user, teamId.trim());
            for (JsonObject survey : surveysFor(q.user, teamId.trim())) {
                if (!seen.add(str(survey, "id"))) continue;
                JsonObject s = new JsonObject();
                JsonArray questions = new JsonArray();
                for (JsonElement question : survey.getAsJsonArray("questions")) questions.add(questionFor(survey, question, q.user));
                s.addProperty("surveyId", str(survey, "id"));
                s.add("questions", questions);
                surveys.add(s);
            }
        }
        JsonObject o = ok();
        o.add("surveys", Shape.shape(surveys, Shape.listOf("Survey")));
        o.addProperty("privilege", m == null ? 0 : m.get("privilege").getAsInt());
        return o;
    }

    /** A question's respond-by date, changed. */
    private JsonObject surveyDate(Req q) {
        JsonObject survey = byId("survey", str(q.p, "surveyId"));
        java.time.LocalDate by = day(str(q.p, "respondDate"));
        if (survey == null || by == null) return error(404, "This survey could not be found.");
        for (JsonElement question : survey.getAsJsonArray("questions")) {
            if (str(question.getAsJsonObject(), "questionId").equals(str(q.p, "questionId"))) question.getAsJsonObject().addProperty("respondDate", by.toString());
        }
        return ok();
    }

    /** Questions deleted from their surveys, with their answers; a survey left with none goes too. */
    private JsonObject surveyQuestionsDelete(Req q) {
        Set<String> gone = new java.util.HashSet<>();
        collect(q.p.has("questionIds") ? q.p.get("questionIds") : new JsonArray(), gone);
        for (JsonObject survey : all("survey")) {
            JsonArray questions = survey.getAsJsonArray("questions");
            for (int i = questions.size() - 1; i >= 0; i--) if (gone.contains(str(questions.get(i).getAsJsonObject(), "questionId"))) questions.remove(i);
        }
        all("survey").removeIf(survey -> survey.getAsJsonArray("questions").size() == 0);
        all("survey/flag").removeIf(a -> gone.contains(str(a, "questionId")));
        return ok();
    }

    // ---- payments ----

    /** A payee account of the user: Stripe by the code its connect page handed back, PayPal by the PayPal id given. */
    private JsonObject payeeConnect(Route r, Req q) {
        boolean stripe = q.path.startsWith("/stripe");
        if (str(q.p, stripe ? "authorizationCode" : "paypalId").isEmpty()) return error(3101, "The account could not be connected.");
        JsonObject a = create(r, q);
        a.addProperty("payeeAccountId", str(a, "id"));
        a.addProperty("paymentGateway", stripe ? 1 : 2);
        a.addProperty("userId", str(q.user, "id"));
        a.addProperty("email", stripe ? str(q.user, "email") : str(q.p, "paypalId"));
        a.addProperty("firstName", str(stripe ? q.user : q.p, stripe ? "firstName" : "paypalFirstName"));
        a.addProperty("lastName", str(stripe ? q.user : q.p, stripe ? "lastName" : "paypalLastName"));
        a.addProperty("displayName", str(a, "firstName") + " " + str(a, "lastName"));
        a.addProperty("noImage", true);
        return created(r, a, q);
    }

    /** Links (POST) or unlinks (DELETE) one of the user's payee accounts as the given teams' payee. */
    private JsonObject payeeLink(Req q) {
        JsonObject account = byId("payee", str(q.p, "payeeAccountId"));
        if (account == null || !str(account, "ownerId").equals(str(q.user, "id"))) return error(3102, "This payment account could not be found.");
        Set<String> teams = new java.util.HashSet<>();
        collect(q.p.has("teamIds") ? q.p.get("teamIds") : new JsonArray(), teams);
        for (String id : teams) {
            JsonObject team = byId("team", id), info = new JsonObject(), payee = account.deepCopy();
            if (team == null) continue;
            payee.addProperty("accountId", str(account, "id"));
            info.add("payeeInfo", payee);
            if (q.method.equals("DELETE")) team.remove("paymentInfo"); else team.add("paymentInfo", info);
        }
        JsonObject o = ok();
        JsonArray users = new JsonArray();
        users.add(account);
        o.add("users", users);
        return o;
    }

    /** The payee a payment info names by payeeAccountId, answered as the stored account (as /payment/profile answers it). */
    private void payee(JsonObject info) {
        JsonObject account = info.get("payeeInfo") instanceof JsonObject p ? byId("payee", str(p, "payeeAccountId")) : null;
        if (account == null) return;
        JsonObject payee = account.deepCopy();
        payee.addProperty("accountId", str(account, "id"));
        info.add("payeeInfo", payee);
    }

    /** The user's own payee accounts. */
    private JsonObject payeeAccounts(Req q) {
        JsonArray users = new JsonArray();
        for (JsonObject a : all("payee")) if (str(a, "ownerId").equals(str(q.user, "id"))) users.add(a);
        JsonObject o = ok();
        o.add("users", users);
        return o;
    }

    /**
     * A team's payments as a member sees them: supported once a payee account is linked to it or one
     * of its admins has one to link; dues pending and a subscription due for the member or their children.
     */
    private void payments(JsonObject t, JsonObject team, JsonObject m) {
        boolean payee = team.has("paymentInfo");
        for (JsonObject a : all("payee")) {
            JsonObject owner = userById(str(a, "ownerId")), admin = owner == null ? null : membership(owner, str(team, "id"));
            payee |= admin != null && str(admin, "admin").equals("true");
        }
        t.addProperty("paymentSupported", payee);
        boolean duesPending = false, subscriptionDue = false;
        for (JsonObject x : m == null ? List.<JsonObject>of() : all("member")) {
            Set<String> parents = new java.util.HashSet<>();
            collect(x.has("parentIds") ? x.get("parentIds") : new JsonArray(), parents);
            if (!str(x, "id").equals(str(m, "id")) && !parents.contains(str(m, "id"))) continue;
            JsonObject d = dues(new JsonObject(), str(x, "id"));
            duesPending |= d.get("dueAmount").getAsDouble() > 0;
            subscriptionDue |= d.get("subscriptionDue").getAsBoolean();
        }
        t.addProperty("duesPending", duesPending);
        t.addProperty("subscriptionDue", subscriptionDue);
    }

    /** A member's dues as their Person carries them: what their items still ask, and whether an invoice is unpaid. */
    private JsonObject dues(JsonObject p, String memberId) {
        double due = 0, unpaid = 0;
        for (JsonObject i : all("member/payment/item")) if (str(i, "memberId").equals(memberId)) due += itemOut(i).get("dueAmount").getAsDouble();
        for (JsonObject s : all("member/subscription/item")) if (str(s, "memberId").equals(memberId)) unpaid += subOut(s).get("dueAmount").getAsDouble();
        p.addProperty("dueAmount", cents(due));
        p.addProperty("nodues", cents(due) <= 0);
        p.addProperty("subscriptionDue", unpaid > 0);
        return p;
    }

    static double num(JsonObject o, String k, double dflt) {
        try {
            return str(o, k).isEmpty() ? dflt : Double.parseDouble(str(o, k));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static double cents(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** A member's status on team track items: each given item (or the one trackingItemId) takes the given fields. */
    private JsonObject trackStatus(Req q) {
        JsonArray items = q.p.has("items") ? q.p.getAsJsonArray("items") : new JsonArray();
        if (items.size() == 0) items.add(q.p);
        for (JsonElement e : items) {
            JsonObject given = e.getAsJsonObject().deepCopy(), rec = null;
            String itemId = given.has("itemId") ? str(given, "itemId") : str(given, "trackingItemId");
            for (JsonObject o : all("tracking/item/member")) {
                if (str(o, "itemId").equals(itemId) && str(o, "memberId").equals(str(q.p, "memberId"))) rec = o;
            }
            if (rec == null) all("tracking/item/member").add(rec = new JsonObject());
            merge(rec, given).addProperty("itemId", itemId);
            rec.addProperty("memberId", str(q.p, "memberId"));
        }
        return ok();
    }

    /** The team's track items a member is on, each with that member's status. */
    private JsonObject memberTrackItems(Req q) {
        JsonArray items = new JsonArray();
        for (JsonObject item : all("tracking/item")) {
            Set<String> on = new java.util.HashSet<>();
            collect(item.has("memberIds") ? item.get("memberIds") : new JsonArray(), on);
            if (!str(item, "teamId").equals(str(q.p, "teamId")) || !on.contains(str(q.p, "memberId"))) continue;
            JsonObject out = item.deepCopy();
            for (JsonObject s : all("tracking/item/member")) {
                if (!str(s, "itemId").equals(str(item, "id")) || !str(s, "memberId").equals(str(q.p, "memberId"))) continue;
                for (String k : new String[] {"status", "userStatus", "notes", "validUntil"}) if (s.has(k)) out.add(k, s.get(k));
            }
            items.add(out);
        }
        JsonArray children = new JsonArray(); // a parent's children on track items, each with their items' names
        JsonObject parent = byId("member", str(q.p, "memberId"));
        Set<String> kids = new java.util.LinkedHashSet<>();
        collect(parent != null && parent.has("playerIds") ? parent.get("playerIds") : new JsonArray(), kids);
        for (String kid : kids) {
            List<String> names = new ArrayList<>();
            for (JsonObject item : all("tracking/item")) {
                Set<String> on = new java.util.HashSet<>();
                collect(item.has("memberIds") ? item.get("memberIds") : new JsonArray(), on);
                if (on.contains(kid)) names.add(str(item, "name"));
            }
            JsonObject c = byId("member", kid), child = new JsonObject();
            if (c == null || names.isEmpty()) continue;
            child.addProperty("memberId", kid);
            for (String k : new String[] {"firstName", "lastName", "thumbnail", "bigImage"}) if (c.has(k)) child.add(k, c.get(k));
            child.add("type", c.get("memberType"));
            child.addProperty("noImage", !c.has("thumbnail"));
            child.addProperty("itemsText", String.join(", ", names));
            children.add(child);
        }
        JsonObject o = ok();
        o.add("items", items);
        o.add("members", children);
        return o;
    }

    /** Whether a member is on a track item they haven't done. */
    private boolean itemsPending(String memberId) {
        for (JsonObject item : all("tracking/item")) {
            Set<String> on = new java.util.HashSet<>();
            collect(item.has("memberIds") ? item.get("memberIds") : new JsonArray(), on);
            boolean done = false;
            for (JsonObject s : all("tracking/item/member")) {
                done |= str(s, "itemId").equals(str(item, "id")) && str(s, "memberId").equals(memberId) && str(s, "status").equals("1");
            }
            if (on.contains(memberId) && !done) return true;
        }
        return false;
    }

    /** The team's track items, each with how many of its members are done. */
    private Object trackItems(Route r, Req q) {
        JsonArray items = new JsonArray();
        for (JsonObject item : select(r.kind, q)) items.add(trackItemOut(item, ""));
        return answer(r, items, q);
    }

    /** One track item with its members (or the one asked for), each with their status on it. */
    private JsonObject trackItemDetails(Route r, Req q) {
        for (JsonObject item : select(r.kind, q)) {
            if (!str(item, "id").equals(str(q.p, "itemId"))) continue;
            JsonObject o = ok();
            o.add("details", Shape.shape(trackItemOut(item, str(q.p, "memberId")), Shape.model("TeamTrackItem")));
            return o;
        }
        return error(404, "This track item could not be found.");
    }

    /** A track item with its members and their status on it (1 done, 2 not), and how many are done (yeses) and not (noes). */
    private JsonObject trackItemOut(JsonObject item, String onlyMember) {
        JsonObject out = item.deepCopy();
        Set<String> ids = new java.util.LinkedHashSet<>();
        collect(item.has("memberIds") ? item.get("memberIds") : new JsonArray(), ids);
        JsonArray members = new JsonArray();
        List<String> on = new ArrayList<>();
        int yeses = 0;
        for (String id : ids) {
            JsonObject m = byId("member", id), p = new JsonObject();
            if (m == null) continue;
            on.add(id);
            p.addProperty("memberId", id);
            for (String k : new String[] {"accountId", "firstName", "lastName", "thumbnail", "bigImage", "registered"}) if (m.has(k)) p.add(k, m.get(k));
            p.add("type", m.get("memberType"));
            p.addProperty("noImage", !m.has("thumbnail"));
            for (JsonObject s : all("tracking/item/member")) {
                if (!str(s, "itemId").equals(str(item, "id")) || !str(s, "memberId").equals(id)) continue;
                for (String k : new String[] {"status", "userStatus", "notes", "validUntil", "attachment"}) if (s.has(k)) p.add(k, s.get(k));
            }
            if (str(p, "status").equals("1")) yeses++;
            if (onlyMember.isEmpty() || onlyMember.equals(id)) members.add(p);
        }
        out.addProperty("memberIds", String.join(",", on));
        out.add("members", members);
        out.addProperty("yeses", yeses);
        out.addProperty("noes", on.size() - yeses);
        return out;
    }

    /** A track item saved from its screen: its fields, and the status it gives each member. */
    private Object trackItemSave(Route r, Req q) {
        Object out = update(r, q);
        for (JsonElement e : q.p.has("members") && q.p.get("members").isJsonArray() ? q.p.getAsJsonArray("members") : new JsonArray()) {
            JsonObject given = e.getAsJsonObject(), rec = null;
            if (!given.has("status")) continue;
            for (JsonObject o : all("tracking/item/member")) {
                if (str(o, "itemId").equals(str(q.p, "id")) && str(o, "memberId").equals(str(given, "memberId"))) rec = o;
            }
            if (rec == null) all("tracking/item/member").add(rec = new JsonObject());
            rec.addProperty("itemId", str(q.p, "id"));
            rec.addProperty("memberId", str(given, "memberId"));
            rec.add("status", given.get("status"));
        }
        return out;
    }

    /** The sponsors' offers (the reference catalogue), each with its sign-ups counted and the caller's own marked registered. */
    private JsonObject offers(Req q) {
        JsonObject o = merge(ok(), ref.getAsJsonObject("/spns/list/all"));
        for (JsonElement e : o.getAsJsonArray("allSponsors")) offerOut(e.getAsJsonObject(), q.user);
        return o;
    }

    private JsonObject offerOut(JsonObject offer, JsonObject user) {
        List<JsonObject> signups = all("spns/signup").stream().filter(x -> str(x, "offerId").equals(str(offer, "offerId"))).toList();
        JsonObject draw = draw(offer);
        offer.addProperty("currentSignups", offer.get("currentSignups").getAsInt() + signups.size());
        offer.addProperty("registered", signups.stream().anyMatch(x -> str(x, "ownerId").equals(str(user, "id"))));
        if (draw.has("drawOn")) offer.add("drawOn", draw.get("drawOn"));
        boolean won = draw.has("winner") && str(draw.getAsJsonObject("winner"), "ownerId").equals(str(user, "id"));
        boolean redeemed = all("spns/redeem").stream().anyMatch(x -> str(x, "offerId").equals(str(offer, "offerId")) && str(x, "ownerId").equals(str(user, "id")));
        offer.addProperty("awardState", !won ? 0 : redeemed ? 3 : 1); // the winner's: redeem now, then redeemed
        return offer;
    }

    /**
     * An offer's draw (of the catalogue's offer, its sign-ups made elsewhere counted in currentSignups): held on the day
     * its sign-ups reach totalSignups, among the members signed up here by then, seeded by the offer so that every read
     * answers the same winner. Answers drawOn and the winner's sign-up; nothing before the offer is full.
     */
    private JsonObject draw(JsonObject offer) {
        List<JsonObject> signups = all("spns/signup").stream().filter(x -> str(x, "offerId").equals(str(offer, "offerId"))).toList();
        int need = offer.get("totalSignups").getAsInt() - offer.get("currentSignups").getAsInt();
        JsonObject d = new JsonObject();
        if (need < 1 || signups.size() < need) return d;
        d.addProperty("drawOn", str(signups.get(need - 1), "createdDate").split(" ")[0]);
        d.add("winner", signups.get(new java.util.Random((str(offer, "offerId") + str(d, "drawOn")).hashCode()).nextInt(need)));
        return d;
    }

    /** The draws that took place, as the past winners list shows them: prize, sponsor, winner and draw day. */
    private JsonObject winners() {
        JsonArray a = new JsonArray();
        for (JsonElement e : ref.getAsJsonObject("/spns/list/all").getAsJsonArray("allSponsors")) {
            JsonObject offer = e.getAsJsonObject(), draw = draw(offer), w = new JsonObject();
            if (!draw.has("winner")) continue;
            JsonObject u = userById(str(draw.getAsJsonObject("winner"), "ownerId"));
            for (String k : new String[] {"logo", "name", "title"}) w.addProperty(k, str(offer, k));
            for (String k : new String[] {"firstName", "lastName"}) w.addProperty(k, str(u, k));
            w.add("drawOn", draw.get("drawOn"));
            a.add(w);
        }
        JsonObject o = ok();
        o.add("spWinners", a);
        return o;
    }

    /** The caller signs up for an offer (once); answers its sign-ups. */
    private JsonObject offerSignup(Route r, Req q) {
        if (q.user == null) return error(2002, "Your session has expired. Please log in again.");
        JsonObject offer = catalogueOffer(str(q.p, "offerId"));
        if (offer == null) return error(404, "This offer could not be found.");
        if (!offerOut(offer.deepCopy(), q.user).get("registered").getAsBoolean()) create(r, q);
        offerOut(offer, q.user);
        JsonObject o = ok();
        o.add("totalSignups", offer.get("totalSignups"));
        o.add("currentSignups", offer.get("currentSignups"));
        return o;
    }

    /** The caller redeems an offer they won (once); kept, so that it answers redeemed from then on. */
    private JsonObject offerRedeem(Route r, Req q) {
        if (q.user == null) return error(2002, "Your session has expired. Please log in again.");
        JsonObject offer = catalogueOffer(str(q.p, "offerId"));
        if (offer == null || offerOut(offer, q.user).get("awardState").getAsInt() != 1) return error(400, "You have no prize of this offer to redeem.");
        create(r, q);
        return ok();
    }

    /** A copy of the catalogue's offer of the id given; null if none. */
    private JsonObject catalogueOffer(String offerId) {
        for (JsonElement e : ref.getAsJsonObject("/spns/list/all").getAsJsonArray("allSponsors")) {
            if (str(e.getAsJsonObject(), "offerId").equals(offerId)) return e.getAsJsonObject().deepCopy();
        }
        return null;
    }

    /** The offers the caller signed up for. */
    private JsonObject myOffers(Req q) {
        JsonArray a = new JsonArray();
        for (JsonElement e : offers(q).getAsJsonArray("allSponsors")) if (str(e.getAsJsonObject(), "registered").equals("true")) a.add(e);
        JsonObject o = ok();
        o.add("signedOffers", a);
        return o;
    }

    /** An event's sale items in its team's currency; with active=true, those on sale only. */
    private JsonObject saleItems(Route r, Req q) {
        JsonObject o = merge((JsonObject) read(r, q), currencyOf(str(q.p, "scheduleId")));
        JsonArray items = str(q.p, "active").equals("true") && o.has("items") ? o.getAsJsonArray("items") : new JsonArray();
        for (int i = items.size() - 1; i >= 0; i--) if (!str(items.get(i).getAsJsonObject(), "active").equals("true")) items.remove(i);
        return o;
    }

    /** Sale items come as a list (items[]): each is stored as its own item of the event, on sale until toggled off. */
    private JsonObject saleItemAdd(Route r, Req q) {
        JsonObject base = q.p.deepCopy(), rec = null;
        JsonArray items = base.has("items") && base.get("items").isJsonArray() ? base.remove("items").getAsJsonArray() : new JsonArray();
        if (items.size() == 0) items.add(new JsonObject());
        for (JsonElement e : items) {
            q.p = merge(base.deepCopy(), e.getAsJsonObject());
            if (!q.p.has("active")) q.p.addProperty("active", true);
            rec = create(r, q);
        }
        return created(r, rec, q);
    }

    /** The currency of a paid event, as its sale item list carries it: its team's, US dollars here. */
    private JsonObject currencyOf(String scheduleId) {
        JsonObject o = new JsonObject();
        if (byId("schedule", scheduleId) != null) dollars(o);
        return o;
    }

    /** The ticket a registered member holds: its code (T + record id), the tickets bought and those checked in. */
    static JsonObject ticketOf(JsonObject m) {
        JsonObject t = new JsonObject();
        t.addProperty("id", str(m, "id"));
        t.addProperty("code", "T" + str(m, "id"));
        t.add("ticketCount", m.get("ticketCount"));
        t.addProperty("checkedTickets", m.has("checkedTickets") ? m.get("checkedTickets").getAsInt() : 0);
        t.addProperty("date", str(m, "createdDate"));
        return t;
    }

    /** An event's registered members, each with the tickets bought; checked=true/false keeps those who have / have not checked in. */
    private JsonObject paidMembers(Route r, Req q) {
        JsonArray a = new JsonArray();
        for (JsonObject m : select(r.kind, q)) {
            JsonObject c = m.deepCopy(), t = ticketOf(m);
            JsonArray tickets = new JsonArray();
            tickets.add(t);
            c.add("tickets", tickets);
            if (!q.p.has("checked") || str(q.p, "checked").equals(String.valueOf(t.get("checkedTickets").getAsInt() > 0))) a.add(c);
        }
        return answer(r, a, q);
    }

    /** An event's registered members whose name or email holds the search term, or whose ticket code it is; each with their ticket. */
    private JsonObject memberSearch(Route r, Req q) {
        String term = str(q.p, "searchTerm").trim().toLowerCase(Locale.ROOT);
        JsonArray a = new JsonArray();
        for (JsonObject m : select(r.kind, q)) {
            String name = (str(m, "firstName") + " " + str(m, "lastName") + " " + str(m, "email")).toLowerCase(Locale.ROOT);
            if (!name.contains(term) && !term.equalsIgnoreCase("T" + str(m, "id"))) continue;
            a.add(m.deepCopy());
            a.get(a.size() - 1).getAsJsonObject().add("ticket", ticketOf(m));
        }
        return answer(r, a, q);
    }

    /** Mails each ticket named (by its code) to the member who holds it, with the event's name and date. */
    private JsonObject ticketSend(Req q) {
        JsonObject event = byId("schedule", str(q.p, "scheduleId"));
        for (JsonElement e : q.p.has("tickets") ? q.p.getAsJsonArray("tickets") : new JsonArray()) {
            JsonObject m = null;
            for (JsonObject x : all("schedule/paid/member")) if (("T" + str(x, "id")).equals(str(e.getAsJsonObject(), "code")) && str(x, "scheduleId").equals(str(event, "id"))) m = x;
            if (m == null) return error(404, "This ticket could not be found.");
            send(str(m, "email"), "Your ticket " + str(e.getAsJsonObject(), "code") + " for " + str(event, "scheduleName") + " on "
                + str(event, "date") + ": admits " + count(m, "ticketCount") + ".");
        }
        return ok();
    }

    /** A registered member's tickets of a paid event, found by its ticket code (T + record id) or the member's email. */
    private JsonObject tickets(Req q) {
        JsonObject out = ok();
        JsonArray list = new JsonArray();
        String code = str(q.p, "code");
        for (JsonObject m : all("schedule/paid/member")) {
            if (!str(m, "scheduleId").equals(str(q.p, "scheduleId"))
                    || !(code.equalsIgnoreCase(str(m, "email")) || code.equals("T" + str(m, "id")))) continue;
            JsonObject t = ticketOf(m);
            t.add("member", m);
            list.add(t);
            out.add("member", m);
        }
        out.add("tickets", list);
        return out;
    }

    /** Checks in (or with /cancel takes back) the given count of each ticket. */
    private JsonObject checkIn(Route r, Req q) {
        int sign = r.template.endsWith("/cancel") ? -1 : 1;
        for (JsonElement e : q.p.getAsJsonArray("tickets")) {
            for (JsonObject m : all("schedule/paid/member")) {
                if (!("T" + str(m, "id")).equals(str(e.getAsJsonObject(), "code"))) continue;
                int done = (m.has("checkedTickets") ? m.get("checkedTickets").getAsInt() : 0)
                    + sign * e.getAsJsonObject().get("count").getAsInt();
                m.addProperty("checkedTickets", done);
            }
        }
        return ok();
    }

    /** A fee quote (amount/calculate) carries no fees here: the total payable is the amount asked. */
    private static JsonObject quote(JsonObject p) {
        if (p.has("amount") && !p.has("totalFee")) {
            p.add("baseFee", p.get("amount"));
            p.add("totalFee", p.get("amount"));
        }
        return p;
    }

    /**
     * A fee quote: the amount asked, else what the named invoices still ask, a paid event's ticket price times
     * the tickets asked for (no more than the member may still buy; its discount off from its discount count on),
     * or its sale items' prices times their quantities; paid online (card or
     * PayPal) it carries the gateway's fee of 2.9% + 0.30, which the member pays on top; in the team's currency.
     */
    private JsonObject fees(Req q) {
        double amount = num(q.p, "amount", 0), discount = 0;
        JsonObject event = byId("schedule", str(q.p, "scheduleId"));
        if (event != null && event.get("paymentInfo") instanceof JsonObject info) {
            int tickets = (int) num(q.p, "ticketCount", 0), most = (int) num(info, "ticketPerMember", 0), held = 0;
            for (JsonObject m : all("schedule/paid/member")) {
                if (str(m, "scheduleId").equals(str(event, "id")) && str(m, "email").equalsIgnoreCase(str(q.user, "email"))) held += count(m, "ticketCount");
            }
            if (tickets > 0 && most > 0 && held + tickets > most) {
                return error(400, "A member can buy up to " + most + (most == 1 ? " ticket" : " tickets") + " for this event"
                    + (held > 0 ? "; you already hold " + held : "") + ".");
            }
            double cost = num(info, "ticketPrice", 0) * tickets;
            amount += cost;
            if (num(info, "discountTicketCount", 0) > 0 && tickets >= num(info, "discountTicketCount", 0)) discount = cents(cost * num(info, "discountPercentage", 0) / 100);
        }
        for (JsonElement e : event != null && q.p.get("items") instanceof JsonArray a ? a : new JsonArray()) {
            JsonObject item = byId("schedule/sale/item", str(e.getAsJsonObject(), "id"));
            if (item != null && str(item, "scheduleId").equals(str(event, "id"))) amount += num(item, "price", 0) * num(e.getAsJsonObject(), "quantity", 0);
        }
        Set<String> named = new java.util.HashSet<>();
        collect(q.p.has("items") ? q.p.get("items") : new JsonArray(), named);
        for (JsonObject m : q.p.has("amount") ? List.<JsonObject>of() : all("member/subscription/item")) {
            for (JsonElement inv : m.has("invoices") ? m.getAsJsonArray("invoices") : new JsonArray()) {
                if (named.contains(str(inv.getAsJsonObject(), "id")) && str(inv.getAsJsonObject(), "paymentStatus").equals("2")) amount += num(inv.getAsJsonObject(), "amount", 0);
            }
        }
        int method = (int) num(q.p, "paymentMethod", 1);
        double fee = method == 1 || method == 6 ? gatewayFee(amount - discount) : 0;
        JsonObject d = new JsonObject(), team = byId("team", event != null ? str(event, "teamId") : str(q.p, "teamId"));
        if (team != null && team.has("currencySymbol")) {
            d.add("currencySymbol", team.get("currencySymbol"));
            d.add("currencyCode", team.get("currencyCode"));
        } else {
            dollars(d);
        }
        d.addProperty("baseFee", cents(amount));
        d.addProperty("discount", discount);
        d.addProperty("netFee", cents(amount - discount));
        d.addProperty("gatewayFee", fee);
        d.addProperty("applicationFee", 0);
        d.addProperty("convenienceFee", fee);
        d.addProperty("totalFee", cents(amount - discount + Math.signum(amount) * fee));
        d.addProperty("paymentMethod", method);
        JsonObject o = ok();
        o.add("paymentDetails", d);
        return o;
    }

    /** The gateway's fee on an amount paid online (card or PayPal): 2.9% + 0.30. */
    private static double gatewayFee(double amount) {
        return cents(Math.abs(amount) * 0.029 + 0.30);
    }

    /** Subscription invoices a payment names (its members' entities) become paid, with the payment on them. */
    private void payInvoices(Req q, JsonObject rec) {
        Set<String> paid = new java.util.HashSet<>(); // invoices paid: members' entities
        if (q.p.has("members") && q.p.get("members").isJsonArray()) {
            for (JsonElement mm : q.p.getAsJsonArray("members")) if (mm.getAsJsonObject().has("entities")) collect(mm.getAsJsonObject().get("entities"), paid);
        }
        for (JsonObject m : all("member/subscription/item")) {
            for (JsonElement inv : m.has("invoices") ? m.getAsJsonArray("invoices") : new JsonArray()) {
                if (!paid.contains(str(inv.getAsJsonObject(), "id"))) continue;
                JsonObject payment = new JsonObject();
                payment.addProperty("id", str(rec, "id"));
                payment.add("amount", inv.getAsJsonObject().get("amount"));
                payment.addProperty("paymentDate", System.currentTimeMillis());
                payment.addProperty("status", 2); // succeeded
                payment.addProperty("paymentMethod", 1);
                JsonArray payments = new JsonArray();
                payments.add(payment);
                inv.getAsJsonObject().add("payments", payments);
                inv.getAsJsonObject().addProperty("paymentStatus", 1); // paid
            }
        }
    }

    private JsonObject pay(Route r, Req q) {
        boolean noCard = r.template.endsWith("/sale/item/buy") && Set.of("3", "5").contains(str(q.p, "paymentMethod")); // a sale in cash or otherwise
        noCard |= q.path.startsWith("/payment/paymentitem/") && Set.of("2", "3", "4", "5", "8").contains(str(q.p, "paymentMethod")); // dues recorded by an admin
        if (!paymentsApproved && !noCard) return error(3062, "Your card was declined.");
        if (r.template.endsWith("/execute")) { // approved on PayPal's page: the payment stored unpaid by its transactionId, with the token and payer its page handed back, settles
            JsonObject x = unpaidPayPal("transactionId", str(q.p, "transactionId"));
            if (x == null || !str(x, "payPalToken").equals(str(q.p, "paymentToken")) || !str(x, "ownerId").equals(str(q.p, "payerId"))) {
                return error(3063, "This payment could not be found.");
            }
            x.remove("paid");
            Req was = new Req();
            was.path = str(x, "path");
            was.p = x;
            was.user = q.user;
            return settle(route("POST", str(x, "route")), was, x);
        }
        JsonObject rec = create(r, q);
        rec.addProperty("transactionId", "txn-" + str(rec, "id"));
        if (str(q.p, "paymentMethod").equals("6")) { // PayPal: stored unpaid until the payer approves it on PayPal's page and its execute settles it
            rec.addProperty("paid", false);
            rec.addProperty("route", r.template);
            rec.addProperty("path", q.path);
            rec.addProperty("payPalToken", "EC-" + str(rec, "id"));
            JsonObject out = created(r, rec, q);
            out.addProperty("redirectUrl", base + "/paypal/checkout?token=" + str(rec, "payPalToken")); // its page (payPalPage), where the payer approves it
            return out;
        }
        return settle(r, q, rec);
    }

    /** PayPal's page for a payment stored unpaid, by its token: one link back to the app's return address with the token and the payer. */
    private Object payPalPage(Req q, HttpExchange ex) throws IOException {
        JsonObject x = unpaidPayPal("payPalToken", str(q.p, "token"));
        String body = x == null ? "<h1>This payment could not be found.</h1>"
            : "<h1>Approve payment " + str(x, "transactionId") + "</h1><a href=\"" + base + "/paypal/return?token="
                + URLEncoder.encode(str(x, "payPalToken"), StandardCharsets.UTF_8) + "&amp;PayerID="
                + URLEncoder.encode(str(x, "ownerId"), StandardCharsets.UTF_8) + "\">Pay with PayPal</a>";
        send(ex, 200, "text/html; charset=UTF-8", ("<html><head><title>PayPal</title></head><body>" + body + "</body></html>")
            .getBytes(StandardCharsets.UTF_8));
        return null;
    }

    /** The PayPal payment (dues, tickets, donation) stored unpaid whose field holds the value given; null if none. */
    private JsonObject unpaidPayPal(String field, String value) {
        for (String kind : new String[] {"payment", "fundraiser/supporter"}) for (JsonObject x : all(kind)) {
            if (!value.isEmpty() && str(x, field).equals(value) && str(x, "paid").equals("false")) return x;
        }
        return null;
    }

    /** A payment made: the tickets bought registered, the invoices and items it names paid; its reference in the answer. */
    private JsonObject settle(Route r, Req q, JsonObject rec) {
        if (r.template.endsWith("/ticket/buy")) { // the buyer is registered with the tickets bought
            JsonObject m = new JsonObject();
            for (String k : new String[] {"firstName", "lastName", "email"}) m.addProperty(k, str(q.p.has(k) ? q.p : q.user, k));
            m.add("ticketCount", q.p.get("ticketCount"));
            m.addProperty("scheduleId", str(q.p, "scheduleId"));
            m.addProperty("id", String.valueOf(ids.incrementAndGet()));
            m.addProperty("memberId", str(m, "id"));
            m.addProperty("userId", str(q.user, "id"));
            all("schedule/paid/member").add(m);
        }
        payInvoices(q, rec);
        payItems(q, rec);
        rec.addProperty("paymentStatus", 2);
        JsonObject out = created(r, rec, q);
        if (!out.has("paymentDetails")) out.add("paymentDetails", new JsonObject());
        out.getAsJsonObject("paymentDetails").addProperty("referenceNumber", str(rec, "transactionId")); // the reference the success screens show
        return out;
    }

    /** Member items a dues payment names (its members' entities, by team item) take it as a payment entry; a refund as a negative one. */
    private void payItems(Req q, JsonObject rec) {
        if (!q.path.startsWith("/payment/paymentitem/") || !q.p.has("members") || !q.p.get("members").isJsonArray()) return;
        int method = (int) num(q.p, "paymentMethod", 1);
        for (JsonElement mm : q.p.getAsJsonArray("members")) {
            JsonObject member = mm.getAsJsonObject();
            for (JsonElement e : member.has("entities") ? member.getAsJsonArray("entities") : new JsonArray()) {
                for (JsonObject item : all("member/payment/item")) {
                    String id = str(e.getAsJsonObject(), "id");
                    if (!str(item, "memberId").equals(str(member, "id")) || !(str(item, "paymentItemId").equals(id) || str(item, "id").equals(id))) continue;
                    JsonObject pay = new JsonObject();
                    pay.addProperty("paymentId", "p" + ids.incrementAndGet());
                    pay.addProperty("amount", (q.path.endsWith("/refund") ? -1 : 1) * num(e.getAsJsonObject(), "amount", 0));
                    pay.addProperty("date", java.time.LocalDate.now().toString());
                    pay.addProperty("method", METHODS.getOrDefault(method, ""));
                    pay.addProperty("paymentMethod", method);
                    pay.addProperty("transactionId", str(rec, "transactionId"));
                    JsonArray pays = item.has("payments") && item.get("payments").isJsonArray() ? item.getAsJsonArray("payments") : new JsonArray();
                    pays.add(pay);
                    item.add("payments", pays);
                }
            }
        }
    }

    /** The ways to pay, by the codes the app sends: card and PayPal online, the others recorded by an admin. */
    static final Map<Integer, String> METHODS = Map.of(1, "Credit card", 2, "Bank", 3, "Cash", 4, "Check", 5, "Other",
        6, "PayPal", 8, "Waived");

    /** A way to pay as the app reads it. */
    static JsonObject method(int code) {
        JsonObject m = new JsonObject();
        m.addProperty("name", METHODS.get(code));
        m.addProperty("code", code);
        m.addProperty("electronic", code == 1 || code == 6);
        return m;
    }

    /**
     * The ways the given teams take payments: by card through a linked Stripe payee, by PayPal through a
     * linked PayPal payee, and in cash, by check or otherwise recorded by a user who manages the payments of each team.
     */
    private JsonObject paymentMethods(Req q) {
        Set<String> teams = new java.util.HashSet<>();
        collect(q.p.has("teamIds") ? q.p.get("teamIds") : q.p.has("teamId") ? q.p.get("teamId") : new JsonArray(), teams);
        boolean card = !teams.isEmpty(), payPal = !teams.isEmpty(), manager = !teams.isEmpty();
        for (String id : teams) {
            JsonObject team = byId("team", id), m = membership(q.user, id);
            int gateway = team == null || !team.has("paymentInfo") ? 0 : (int) num(team.getAsJsonObject("paymentInfo").getAsJsonObject("payeeInfo"), "paymentGateway", 0);
            card &= gateway == 1;
            payPal &= gateway == 2;
            manager &= m != null && (str(m, "admin").equals("true") || ((long) num(m, "privilege", 0) & 16777216) != 0);
        }
        JsonArray a = new JsonArray();
        if (card) a.add(method(1));
        if (payPal) a.add(method(6));
        for (int code : manager ? new int[] {3, 4, 5} : new int[0]) a.add(method(code));
        JsonObject o = ok();
        o.add("methods", a);
        return o;
    }

    /**
     * A member's item as the app reads it: its net price (price x quantity less the discount, an amount
     * or a percentage), what its payment entries brought in and what is still due (below zero, a credit).
     */
    private JsonObject itemOut(JsonObject rec) {
        JsonObject o = rec.deepCopy(), team = byId("payment/item", str(rec, "paymentItemId"));
        double gross = num(rec, "price", 0) * num(rec, "quantity", 1), off = num(rec, "discount", 0);
        double net = cents(off > 0 ? gross - off : gross * (100 - num(rec, "discountPercentage", 0)) / 100), paid = 0;
        for (JsonElement e : rec.has("payments") && rec.get("payments").isJsonArray() ? rec.getAsJsonArray("payments") : new JsonArray()) {
            paid += num(e.getAsJsonObject(), "amount", 0);
        }
        double due = cents(net - paid);
        o.addProperty("quantity", (int) num(rec, "quantity", 1));
        o.addProperty("discountedPrice", net);
        o.addProperty("dueAmount", due);
        o.addProperty("totalDue", net);
        o.addProperty("totalReceived", cents(paid));
        o.addProperty("totalRemaining", Math.max(due, 0));
        o.addProperty("totalCredit", Math.min(due, 0));
        JsonElement codes = team == null || !team.has("paymentInfo") ? null : team.getAsJsonObject("paymentInfo").get("paymentMethods");
        if (codes != null && codes.isJsonArray()) { // the team item's ways to pay, as methods
            JsonObject info = team.getAsJsonObject("paymentInfo").deepCopy();
            JsonArray methods = new JsonArray();
            for (JsonElement c : codes.getAsJsonArray()) if (c.isJsonPrimitive() && METHODS.containsKey(c.getAsInt())) methods.add(method(c.getAsInt()));
            info.add("paymentMethods", methods);
            o.add("paymentInfo", info);
        }
        return o;
    }

    /**
     * A member's items (one by its id for the details), each with its dues; with members=true also those of
     * the member's children; the totals over all of them.
     */
    private JsonObject memberItems(Route r, Req q) {
        JsonArray items = new JsonArray(), members = new JsonArray();
        double[] t = new double[4]; // due, received, remaining, credit
        for (JsonObject rec : select(r.kind, q)) items.add(total(itemOut(rec), t));
        if (str(q.p, "members").equals("true")) {
            for (JsonObject child : all("member")) {
                Set<String> parents = new java.util.HashSet<>();
                collect(child.has("parentIds") ? child.get("parentIds") : new JsonArray(), parents);
                if (!parents.contains(str(q.p, "memberId"))) continue;
                JsonObject c = child.deepCopy();
                JsonArray own = new JsonArray();
                for (JsonObject rec : all(r.kind)) if (str(rec, "memberId").equals(str(child, "id"))) own.add(total(itemOut(rec), t));
                c.add("items", own);
                c.add("memberId", child.get("id"));
                members.add(c);
            }
        }
        if (q.path.endsWith("/details")) {
            JsonObject o = ok();
            if (items.size() > 0) o.add("item", Shape.shape(items.get(0), Shape.model("TeamItem")));
            return items.size() > 0 ? o : error(404, "This item could not be found.");
        }
        JsonObject o = answer(r, items, q);
        o.add("members", Shape.shape(members, Shape.listOf("TeamItemMember")));
        String[] k = {"totalDue", "totalReceived", "totalRemaining", "totalCredit"};
        for (int i = 0; i < k.length; i++) o.addProperty(k[i], cents(t[i]));
        return o;
    }

    /** Adds an item's own totals to the running ones. */
    private static JsonObject total(JsonObject item, double[] t) {
        String[] k = {"totalDue", "totalReceived", "dueAmount", "totalCredit"};
        for (int i = 0; i < k.length; i++) t[i] += item.get(k[i]).getAsDouble();
        return item;
    }

    /** The team's payment items, each with the totals of its members' items. */
    private JsonObject teamItems(Route r, Req q) {
        JsonArray a = new JsonArray();
        for (JsonObject item : select(r.kind, q)) {
            double[] t = new double[4];
            for (JsonObject rec : all("member/payment/item")) if (str(rec, "paymentItemId").equals(str(item, "id"))) total(itemOut(rec), t);
            JsonObject o = item.deepCopy();
            String[] k = {"totalDue", "totalReceived", "totalRemaining", "totalCredit"};
            for (int i = 0; i < k.length; i++) o.addProperty(k[i], cents(t[i]));
            a.add(o);
        }
        return answer(r, a, q);
    }

    /** The team's payment items not yet on the member's account. */
    private JsonObject unassignedItems(Route r, Req q) {
        JsonArray a = new JsonArray();
        for (JsonObject t : select(r.kind, q)) {
            boolean has = false;
            for (JsonObject m : all("member/payment/item")) {
                has |= str(m, "memberId").equals(str(q.p, "memberId")) && str(m, "paymentItemId").equals(str(t, "id"));
            }
            if (!has) a.add(t);
        }
        return answer(r, a, q);
    }

    /**
     * A team item put on a member's account (or several, one record each, from items/add): the member's
     * record takes the team item's name, price and team.
     */
    private JsonObject memberItemAdd(Route r, Req q) {
        JsonObject given = q.p, rec = null;
        JsonArray entries = given.has("items") && given.get("items").isJsonArray() ? given.getAsJsonArray("items") : new JsonArray();
        if (entries.size() == 0) entries.add(given);
        for (JsonElement e : entries) {
            q.p = merge(given.deepCopy(), e.getAsJsonObject());
            q.p.remove("items");
            rec = create(r, q);
            JsonObject item = byId("payment/item", str(q.p, "paymentItemId"));
            for (String k : new String[] {"name", "price", "teamId", "dueDate", "category"}) {
                if (item != null && item.has(k) && !rec.has(k)) rec.add(k, item.get(k));
            }
        }
        q.p = given;
        return created(r, rec, q);
    }

    /** Each member given with a subscription gets one record of their own, not subscribed until a card is given. */
    private JsonObject assign(JsonObject sub, Req q) {
        if (!sub.has("teamId") && sub.has("teamIds") && sub.get("teamIds").isJsonArray() && sub.getAsJsonArray("teamIds").size() > 0) {
            sub.add("teamId", sub.getAsJsonArray("teamIds").get(0));
        }
        for (JsonElement f : ref.getAsJsonObject("/team/subscription/item/frequency").getAsJsonArray("frequencies")) {
            if (sub.has("frequency") && sub.get("frequency").isJsonPrimitive() && str(f.getAsJsonObject(), "code").equals(str(sub, "frequency"))) {
                sub.add("frequency", f.deepCopy()); // the code asked for, answered as the frequency it names
            }
        }
        if (!q.p.has("members") || !q.p.get("members").isJsonArray()) return sub;
        for (JsonElement e : q.p.getAsJsonArray("members")) {
            String memberId = str(e.getAsJsonObject(), "id");
            boolean has = false;
            for (JsonObject m : all("member/subscription/item")) {
                has |= str(m, "subscriptionItemId").equals(str(sub, "id")) && str(m, "memberId").equals(memberId);
            }
            if (has) continue;
            JsonObject m = new JsonObject(), person = byId("member", memberId);
            String id = String.valueOf(ids.incrementAndGet());
            m.addProperty("id", id);
            m.addProperty("memberSubscriptionItemId", id);
            m.addProperty("subscriptionItemId", str(sub, "id"));
            m.addProperty("memberId", memberId);
            for (String k : new String[] {"teamId", "name", "amount", "frequency", "startDate", "endDate"}) if (sub.has(k)) m.add(k, sub.get(k));
            m.add("discountedAmount", sub.get("amount"));
            m.addProperty("status", 3); // inactive
            JsonObject invoice = new JsonObject(); // the first period's, owed from the start
            invoice.addProperty("id", "inv" + id);
            invoice.add("date", sub.get("startDate"));
            invoice.add("amount", sub.get("amount"));
            invoice.add("displayName", sub.get("name"));
            invoice.addProperty("paymentStatus", 2); // unpaid
            JsonArray invoices = new JsonArray();
            invoices.add(invoice);
            m.add("invoices", invoices);
            for (String k : new String[] {"firstName", "lastName", "userId"}) if (person != null && person.has(k)) m.add(k, person.get(k));
            m.addProperty("ownerId", str(q.user, "id"));
            all("member/subscription/item").add(m);
        }
        return sub;
    }

    private Object subscriptionSave(Route r, Req q) {
        JsonObject sub = byId(r.kind, str(q.p, "subscriptionItemId"));
        if (sub == null) return error(404, "This subscription could not be found.");
        if (q.p.has("customCategory")) sub.remove("category"); // one category: the admin's own replaces a listed one
        if (q.p.has("category")) sub.remove("customCategory"); // and a listed one the admin's own
        update(r, q);
        return answer(r, assign(merge(sub, rename(q.p, "itemName", "name")), q), q);
    }

    /** A subscription with its members' own records. */
    private JsonObject subscriptionView(Route r, Req q) {
        JsonObject sub = byId(r.kind, str(q.p, "subscriptionItemId"));
        if (sub == null) return error(404, "This subscription could not be found.");
        JsonObject out = subOut(decorate(sub, q));
        out.add("dueAmount", sub.get("amount")); // a member's charge each period, as its editor shows it; the team's list carries what members owe
        JsonArray members = new JsonArray();
        for (JsonObject m : all("member/subscription/item")) if (str(m, "subscriptionItemId").equals(str(sub, "id"))) members.add(subOut(m));
        out.add("members", members);
        return answer(r, out, q);
    }

    /** The server's subscription categories, then the custom ones the given teams' subscriptions were filed under. */
    private JsonObject subscriptionCategories(Route r, Req q) {
        Set<String> teams = new java.util.HashSet<>(), custom = new java.util.LinkedHashSet<>();
        collect(q.p.has("teamIds") ? q.p.get("teamIds") : new JsonArray(), teams);
        for (JsonObject s : select(r.kind, q)) {
            Set<String> its = new java.util.HashSet<>(Set.of(str(s, "teamId")));
            if (s.has("teamIds")) collect(s.get("teamIds"), its);
            its.retainAll(teams);
            if (!its.isEmpty() && !str(s, "customCategory").isEmpty()) custom.add(str(s, "customCategory"));
        }
        JsonArray categories = new JsonArray();
        for (String name : List.of("Membership", "Registration", "Training", "Tournament", "Uniform")) categories.add(category(name, false));
        for (String name : custom) categories.add(category(name, true));
        JsonObject o = ok();
        o.add("categories", categories);
        return o;
    }

    private static JsonObject category(String name, boolean custom) {
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        c.addProperty("custom", custom);
        return c;
    }

    /**
     * A subscription (or a member's) as the app reads it: past once its end date has gone by; what its unpaid invoices ask;
     * the processing fee on its amount (gatewayFee, as a fee quote works it out).
     */
    private JsonObject subOut(JsonObject s) {
        JsonObject o = s.deepCopy();
        if (o.get("paymentInfo") instanceof JsonObject info) {
            info.addProperty("convenienceFee", gatewayFee(num(s, "amount", 0)));
        }
        String end = str(s, "endDate");
        o.addProperty("past", !end.isEmpty() && end.compareTo(java.time.LocalDate.now().toString()) < 0);
        double due = 0;
        for (JsonObject m : s.has("memberSubscriptionItemId") ? List.of(s) : all("member/subscription/item")) {
            if (m != s && !str(m, "subscriptionItemId").equals(str(s, "id"))) continue;
            for (JsonElement inv : m.has("invoices") ? m.getAsJsonArray("invoices") : new JsonArray()) {
                if (str(inv.getAsJsonObject(), "paymentStatus").equals("2")) due += num(inv.getAsJsonObject(), "amount", 0);
            }
        }
        o.addProperty("dueAmount", cents(due));
        return o;
    }

    private JsonObject subscriptionList(List<JsonObject> found, String model) {
        JsonArray a = new JsonArray();
        found.forEach(s -> a.add(subOut(s)));
        JsonObject o = ok();
        o.add("subscriptionItems", Shape.shape(a, Shape.listOf(model)));
        return o;
    }

    /** The user's own memberships' subscriptions; no ads-free plan is granted here. */
    private JsonObject mySubscriptions(Req q) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : all("member/subscription/item")) {
            JsonObject m = byId("member", str(s, "memberId"));
            if (m != null && str(m, "userId").equals(str(q.user, "id"))) found.add(decorate(s, q));
        }
        JsonObject o = subscriptionList(found, "MySubscription");
        for (JsonElement e : o.getAsJsonArray("subscriptionItems")) dollars(e.getAsJsonObject()); // each in its team's currency
        o.add("subscriptions", new JsonArray());
        return o;
    }

    /** A member's discount on a subscription: an amount, else a percentage of the price. */
    private JsonObject memberSubscriptionPrice(Route r, Req q) {
        JsonObject m = byId(r.kind, str(q.p, "memberSubscriptionItemId"));
        if (m == null || !q.p.has("member")) return error(404, "This subscription could not be found.");
        JsonObject given = q.p.getAsJsonObject("member");
        double amount = m.get("amount").getAsDouble();
        double off = given.has("discount") ? Double.parseDouble(str(given, "discount")) : 0;
        double pct = given.has("discountPercentage") ? Double.parseDouble(str(given, "discountPercentage")) : 0;
        m.addProperty("discount", off);
        m.addProperty("discountPercentage", pct);
        m.add("memberNotes", given.get("memberNotes"));
        m.addProperty("discountedAmount", off > 0 ? amount - off : amount * (100 - pct) / 100);
        return ok();
    }

    /** Subscribing charges the member's card (declined unless a test approves payments); unsubscribing ends it. */
    private JsonObject subscribe(Route r, Req q) {
        JsonObject m = byId(r.kind, str(q.p, "memberSubscriptionItemId"));
        if (m == null) return error(404, "This subscription could not be found.");
        if (q.method.equals("DELETE")) {
            m.addProperty("status", 5); // unsubscribed
            return ok();
        }
        if (!paymentsApproved) return error(3062, "Your card was declined.");
        JsonObject card = byId("card", str(q.p, "cardId"));
        m.add("card", card != null ? card : new JsonObject());
        m.addProperty("status", 1); // active
        return ok();
    }

    /** A payment entry on a member's item: changed by its paymentId (added when new) or removed. */
    private JsonObject paymentEntry(Req q, boolean delete) {
        JsonObject item = byId("member/payment/item", str(q.p, "memberPaymentItemId"));
        if (item == null) return error(404, "This item could not be found.");
        JsonArray pays = item.has("payments") && item.get("payments").isJsonArray() ? item.getAsJsonArray("payments") : new JsonArray();
        JsonObject hit = null;
        for (JsonElement e : pays) if (str(e.getAsJsonObject(), "paymentId").equals(str(q.p, "paymentId"))) hit = e.getAsJsonObject();
        if (delete) {
            pays.remove(hit);
        } else {
            if (hit == null) {
                hit = new JsonObject();
                hit.addProperty("paymentId", "p" + ids.incrementAndGet());
                pays.add(hit);
            }
            if (q.p.has("amount")) hit.addProperty("amount", Double.parseDouble(str(q.p, "amount")));
            for (String k : new String[] {"date", "method", "paymentMethod"}) if (q.p.has(k)) hit.add(k, q.p.get(k));
        }
        item.add("payments", pays);
        return ok();
    }

    /** The team's payment reminders, each at the time it was sent (sent now: when made) or is scheduled for, with its item and its maker. */
    private JsonObject paymentReminders(Route r, Req q) {
        JsonArray list = new JsonArray();
        for (JsonObject rec : select(r.kind, q)) {
            JsonObject o = rec.deepCopy(), creator = new JsonObject(), u = userById(str(rec, "ownerId"));
            o.add("time", rec.has("remindTime") && str(rec, "remindAt").equals("1") ? rec.get("remindTime") : rec.get("createdTime"));
            o.addProperty("itemName", str(byId("payment/item", str(rec, "itemId")), "name"));
            creator.addProperty("name", str(u, "firstName") + " " + str(u, "lastName"));
            creator.addProperty("accountId", str(u, "id"));
            o.add("creator", creator);
            list.add(o);
        }
        return answer(r, list, q);
    }

    /**
     * Saved cards (the given member's or team's, else all the user may see), each with what it pays for
     * (the subscriptions and items it is set on) and its team; the user may delete the cards they saved.
     */
    private JsonObject cards(Route r, Req q) {
        JsonArray a = new JsonArray();
        boolean own = true;
        for (JsonObject c : select(r.kind, q)) {
            List<String> uses = new ArrayList<>();
            for (JsonObject s : all("member/subscription/item")) if (s.has("card") && s.get("card").isJsonObject() && str(s.getAsJsonObject("card"), "id").equals(str(c, "id"))) uses.add(str(s, "name"));
            for (JsonObject i : all("member/payment/item")) if (str(i, "cardId").equals(str(c, "id"))) uses.add(str(i, "name"));
            JsonObject o = c.deepCopy(), use = new JsonObject(), team = byId("team", str(c, "teamId"));
            use.addProperty("teamId", str(c, "teamId"));
            use.addProperty("teamName", str(team, "name"));
            use.addProperty("teamCode", str(team, "code"));
            use.addProperty("remarks", uses.isEmpty() ? "Not in use" : String.join(", ", uses));
            o.add("usageDetails", use);
            own &= str(c, "ownerId").equals(str(q.user, "id"));
            a.add(o);
        }
        JsonObject o = answer(r, a, q);
        o.addProperty("delete", own);
        return o;
    }

    private JsonObject cardToken(HttpExchange ex) throws IOException {
        if (!paymentsApproved) {
            send(ex, 402, "application/json", ("{\"error\":{\"type\":\"card_error\",\"code\":\"card_declined\","
                + "\"message\":\"Your card was declined.\"}}").getBytes(StandardCharsets.UTF_8));
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", "tok_" + ids.incrementAndGet());
        o.addProperty("object", "token");
        o.addProperty("livemode", false);
        return o;
    }

    // ---- files ----

    private String keepFile(String name, String type, byte[] data) {
        String id = "f" + ids.incrementAndGet();
        files.put(id, new Object[] {name, type, data});
        return id;
    }

    private String fileUrl(String id) {
        return base + "/files/" + id + "/" + URLEncoder.encode((String) files.get(id)[0], StandardCharsets.UTF_8);
    }

    private Object download(Req q, HttpExchange ex) throws IOException {
        Object[] f = files.get(str(q.p, "fileId"));
        if (f == null) return error(404, "No such file.");
        String type = (String) f[1];
        send(ex, 200, type.isEmpty() ? "application/octet-stream" : type, (byte[]) f[2]);
        return null;
    }

    // ---- host services: maps, YouTube ----

    private static JsonObject location(String text) {
        int h = text.hashCode();
        JsonObject loc = new JsonObject();
        loc.addProperty("lat", 25 + Math.floorMod(h, 2400) / 100.0);
        loc.addProperty("lng", -120 + Math.floorMod(h / 2400, 5000) / 100.0);
        JsonObject g = new JsonObject();
        g.add("location", loc);
        return g;
    }

    private static JsonObject place(String address) {
        JsonObject o = new JsonObject();
        o.addProperty("formatted_address", address);
        o.addProperty("name", address);
        o.addProperty("place_id", "place:" + address);
        o.add("geometry", location(address));
        return o;
    }

    private JsonObject placesAutocomplete(Req q) {
        String in = str(q.p, "input").trim();
        JsonArray a = new JsonArray();
        for (String s : in.isEmpty() ? new String[0] : new String[] {in, in + " Park"}) {
            JsonObject p = new JsonObject();
            p.addProperty("description", s);
            p.addProperty("place_id", "place:" + s);
            a.add(p);
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", a.size() > 0 ? "OK" : "ZERO_RESULTS");
        o.add("predictions", a);
        return o;
    }

    private JsonObject placeDetails(Req q) {
        String id = str(q.p, q.p.has("placeid") ? "placeid" : "place_id");
        JsonObject o = new JsonObject();
        o.addProperty("status", id.startsWith("place:") ? "OK" : "NOT_FOUND");
        if (id.startsWith("place:")) o.add("result", place(id.substring(6)));
        return o;
    }

    private JsonObject geocode(Req q) {
        String where = str(q.p, q.p.has("latlng") ? "latlng" : "address").trim();
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        if (!where.isEmpty()) {
            JsonObject p = place(where);
            String[] ll = where.split(",");
            if (q.p.has("latlng") && ll.length == 2) {
                p.getAsJsonObject("geometry").getAsJsonObject("location").addProperty("lat", Double.parseDouble(ll[0].trim()));
                p.getAsJsonObject("geometry").getAsJsonObject("location").addProperty("lng", Double.parseDouble(ll[1].trim()));
                p.addProperty("formatted_address", "Near " + where);
            }
            a.add(p);
        }
        o.addProperty("status", a.size() > 0 ? "OK" : "ZERO_RESULTS");
        o.add("results", a);
        return o;
    }

    private static JsonObject video(String id, JsonObject meta) {
        JsonObject v = meta.deepCopy();
        v.addProperty("kind", "youtube#video");
        v.addProperty("id", id);
        return v;
    }

    /** The resumable upload protocol: a POST opens a session, PUTs append until the size is reached. */
    private Object youtubeUpload(Req q, HttpExchange ex) throws IOException {
        if (!q.headers.getOrDefault("authorization", "").startsWith("Bearer ")) { // uploads need the Google account's token
            send(ex, 401, "application/json; charset=UTF-8", error(401, "Login Required").toString().getBytes(StandardCharsets.UTF_8));
            return null;
        }
        String uploadId = str(q.p, "upload_id");
        if (q.method.equals("POST")) {
            JsonObject meta = q.body.length > 0 && !str(q.p, "uploadType").equals("media")
                && q.contentType.contains("json") ? JsonParser.parseString(new String(q.body, StandardCharsets.UTF_8))
                .getAsJsonObject() : new JsonObject();
            if (!str(q.p, "uploadType").equals("resumable")) {
                String id = "yt-" + keepFile("video", q.contentType, q.body);
                return video(id, meta);
            }
            uploadId = String.valueOf(ids.incrementAndGet());
            uploads.put(uploadId, new ByteArrayOutputStream());
            ex.getResponseHeaders().set("Location", base + "/upload/youtube/v3/videos?uploadType=resumable&upload_id=" + uploadId);
            send(ex, 200, null, null);
            return null;
        }
        ByteArrayOutputStream buf = uploads.get(uploadId);
        if (buf == null) return error(404, "No such upload session.");
        buf.write(q.body);
        Matcher m = Pattern.compile("/(\\d+)").matcher(q.headers.getOrDefault("content-range", ""));
        if (m.find() && buf.size() < Long.parseLong(m.group(1))) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (buf.size() - 1));
            send(ex, 308, null, null);
            return null;
        }
        uploads.remove(uploadId);
        return video("yt-" + keepFile("video", "video/mp4", buf.toByteArray()), new JsonObject());
    }
}
