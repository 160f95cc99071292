// Stand-in for the app's account backend (its hosts in the code are placeholders; CONFIG
// "account_server_url" points the app here, see StatManager). Serves the /account/... endpoints the
// app calls, with JSON in and out, over plain HTTP on the loopback interface only: accounts by email,
// login codes (generated here and "delivered" to this server's log and mailbox list), delivery
// status, password login, tokens (401 for a missing or unknown one), the daily quota (quota day and
// clock, used and bonus seconds, idempotent usage uploads bound to the account generation), reward
// grants, stored analytics and feedback, account deletion, and the pay endpoints (an app order's
// order string names its checkout page, which the Alipay stand-in opens). Orders stay unpaid:
// no payment can be made here; only a test's own call to markPaid marks one paid.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Small working account server: start(), url() for CONFIG "account_server_url", stop(). The public lists
 * and methods below let a test read what the app sent (mails, analytics, feedback) and act as the
 * outside world (mark an order paid).
 * <p>
 * Rules: an account is keyed by its e-mail address (lower case), which is also its accountId; a
 * new account (also one created again after deletion) gets a new accountGeneration. A quota day is
 * a calendar day in {@link #QUOTA_ZONE}; each gives {@link #FREE_DAILY_SECONDS} free seconds plus
 * {@link #REWARD_SECONDS} per rewarded ad (at most {@link #MAX_REWARDS_PER_DAY}). Login answers
 * carry 400 with an "error" code; a request without a valid token gets 401 "unauthorized".
 */
public final class AccountServer extends LoopbackServer<AccountServer> {
    public static final TimeZone QUOTA_ZONE = TimeZone.getTimeZone("Asia/Shanghai");
    public static final int FREE_DAILY_SECONDS = 3600;
    public static final int REWARD_SECONDS = 1800;
    public static final int MAX_REWARDS_PER_DAY = 6;
    public static final long CODE_TTL_MS = 10 * 60_000L;
    public static final long CODE_COOLDOWN_MS = 60_000L;
    public static final int MAX_CODES_PER_DAY = 10;
    public static final int MAX_CODE_TRIES = 5;
    public static final int MAX_PASSWORD_FAILURES = 5;
    public static final long PASSWORD_LOCK_MS = 15 * 60_000L;
    public static final long CHECKOUT_TOKEN_TTL_MS = 30 * 60_000L;
    /** Products and the days of membership they buy (-1: lifetime). */
    public static final Map<String, Integer> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("com.zalreza.solbelia.vip.monthly", 31);
        PRODUCTS.put("com.zalreza.solbelia.vip.yearly", 366);
        PRODUCTS.put("com.zalreza.solbelia.lifetime", -1);
    }

    /** Added to the system clock: lets a test move the server's time (e.g. to the next day). */
    public volatile long clockOffsetMs;
    /** When false, app payment is off: sessions answer with a checkout page instead. */
    public volatile boolean alipayAppEnabled = true;
    /** When false, app payment is turned off between session and order: orders are refused. */
    public volatile boolean alipayAppOrdersEnabled = true;

    /** Every login code sent, in order ("delivered" here instead of by e-mail). */
    public final List<Mail> mailbox = new CopyOnWriteArrayList<>();
    public final List<Event> analytics = new CopyOnWriteArrayList<>();
    public final List<Feedback> feedback = new CopyOnWriteArrayList<>();

    private final SecureRandom random = new SecureRandom();
    // State below is guarded by this.
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Delivery> deliveries = new HashMap<>();
    private final Map<String, CheckoutToken> checkoutTokens = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    /** Codes sent per "address|day". */
    private final Map<String, Integer> codesSent = new HashMap<>();

    /** A login code as "sent" to an address. */
    public static final class Mail {
        public final String email;
        public final String code;
        public final String deliveryId;
        public final boolean delivered;

        Mail(String email, String code, String deliveryId, boolean delivered) {
            this.email = email;
            this.code = code;
            this.deliveryId = deliveryId;
            this.delivered = delivered;
        }
    }

    /** One analytics event as received (the "event" object, as JSON). */
    public static final class Event {
        public final String accountId;
        public final String json;

        Event(String accountId, String json) {
            this.accountId = accountId;
            this.json = json;
        }

        public String name() {
            JsonElement name = parse(json).getAsJsonObject().get("name");
            return name != null && name.isJsonPrimitive() ? name.getAsString() : null;
        }
    }

    public static final class Feedback {
        public final String accountId;
        public final String kind;
        public final String content;
        public final String contact;

        Feedback(String accountId, String kind, String content, String contact) {
            this.accountId = accountId;
            this.kind = kind;
            this.content = content;
            this.contact = contact;
        }
    }

    /** An order; its status is "unpaid" until markPaid. */
    public static final class Order {
        public final String outTradeNo;
        public final String accountId;
        public final String productId;
        public final String mode;
        public volatile String status = "unpaid";

        Order(String outTradeNo, String accountId, String productId, String mode) {
            this.outTradeNo = outTradeNo;
            this.accountId = accountId;
            this.productId = productId;
            this.mode = mode;
        }
    }

    private static final class Account {
        final String id;
        final String generation;
        String passwordSalt;
        String passwordHash;
        int passwordFailures;
        long lockedUntil;
        /** Seconds since the epoch; 0 for none. */
        long vipExpiry;
        boolean lifetime;
        final Map<String, Day> days = new HashMap<>();
        final Map<String, JsonObject> usageAnswers = new HashMap<>();
        final Set<String> rewardIds = new HashSet<>();

        Account(String id, String generation) {
            this.id = id;
            this.generation = generation;
        }

        Day day(String day) {
            Day d = days.get(day);
            if (d == null) {
                d = new Day();
                days.put(day, d);
            }
            return d;
        }
    }

    private static final class Day {
        int used;
        int bonus;
        int rewards;
    }

    private static final class Code {
        final String code;
        final long sentAt;
        int tries;
        boolean used;

        Code(String code, long sentAt) {
            this.code = code;
            this.sentAt = sentAt;
        }
    }

    private static final class Delivery {
        final String email;
        final String status;
        final String error;

        Delivery(String email, String status, String error) {
            this.email = email;
            this.status = status;
            this.error = error;
        }
    }

    private static final class CheckoutToken {
        final String accountId;
        final String productId;
        final long expiresAt;

        CheckoutToken(String accountId, String productId, long expiresAt) {
            this.accountId = accountId;
            this.productId = productId;
            this.expiresAt = expiresAt;
        }
    }

    /** An HTTP answer: status, body and its type. */
    private static final class Reply {
        final int status;
        final String body;
        final String contentType;

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /** Port 0 picks a free port. */
    public AccountServer(int port) throws IOException {
        super(port, "account-server");
        server.createContext("/account/", this::handle);
    }

    // ---- what a test reads and does -------------------------------------------------------

    /** The last login code delivered to {@code email}, or null. */
    public String lastCode(String email) {
        String address = normalizeEmail(email);
        for (int i = mailbox.size() - 1; i >= 0; i--) {
            Mail mail = mailbox.get(i);
            if (mail.email.equals(address) && mail.delivered) return mail.code;
        }
        return null;
    }

    public synchronized boolean hasAccount(String email) {
        return accounts.containsKey(normalizeEmail(email));
    }

    /** Seconds used today by the account, as the server counts them; -1 if there is none. */
    public synchronized int usedSecondsToday(String email) {
        Account account = accounts.get(normalizeEmail(email));
        return account == null ? -1 : account.day(dayAt(now())).used;
    }

    public synchronized int bonusSecondsToday(String email) {
        Account account = accounts.get(normalizeEmail(email));
        return account == null ? -1 : account.day(dayAt(now())).bonus;
    }

    /** Names of the analytics events received, in order. */
    public List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Event event : analytics) names.add(event.name());
        return names;
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    /**
     * The outside world's confirmation that order {@code outTradeNo} was paid: the order turns
     * "paid" and its account gets the product's membership. False for an unknown or paid order.
     */
    public synchronized boolean markPaid(String outTradeNo) {
        Order order = orders.get(outTradeNo);
        if (order == null || !"unpaid".equals(order.status)) return false;
        order.status = "paid";
        Account account = accounts.get(order.accountId);
        if (account != null) {
            int days = PRODUCTS.get(order.productId);
            if (days < 0) {
                account.lifetime = true;
            } else {
                long from = Math.max(now() / 1000L, account.vipExpiry);
                account.vipExpiry = from + days * 86400L;
            }
        }
        log("order " + outTradeNo + " paid (" + order.productId + ")");
        return true;
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String body = readBody(exchange.getRequestBody());
            Reply reply;
            try {
                synchronized (this) {
                    reply = route(method, path, query, auth, body);
                }
            } catch (RuntimeException e) {
                log("error on " + method + " " + path + ": " + e);
                reply = error(500, "server_error");
            }
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> query, String auth,
        String body) {
        boolean post = "POST".equals(method);
        boolean get = "GET".equals(method);
        switch (path) {
            case "/account/send-code":
                return post ? sendCode(body) : error(405, "method_not_allowed");
            case "/account/send-code-status":
                return get ? sendCodeStatus(query.get("deliveryId")) : error(405, "method_not_allowed");
            case "/account/login":
                return post ? login(body) : error(405, "method_not_allowed");
            case "/account/pay/order":
                return post ? payOrder(body) : error(405, "method_not_allowed");
            case "/account/pay/order-status":
                return get ? orderStatus(query.get("o")) : error(405, "method_not_allowed");
            case "/account/pay/checkout":
                return get ? checkoutPage(query.get("o")) : error(405, "method_not_allowed");
            default:
                break;
        }
        Account account = authorized(auth);
        boolean known = path.equals("/account/state") || path.equals("/account/reward")
            || path.equals("/account/usage") || path.equals("/account/analytics")
            || path.equals("/account/feedback") || path.equals("/account/delete")
            || path.equals("/account/pay/session");
        if (!known) return error(404, "not_found");
        if (account == null) return error(401, "unauthorized");
        if (path.equals("/account/state")) {
            return get ? ok(state(account, token(auth))) : error(405, "method_not_allowed");
        }
        if (!post) return error(405, "method_not_allowed");
        switch (path) {
            case "/account/reward":
                return reward(account, token(auth), body);
            case "/account/usage":
                return usage(account, body);
            case "/account/analytics":
                return analytics(account, body);
            case "/account/feedback":
                return feedback(account, body);
            case "/account/delete":
                return delete(account);
            default:
                return paySession(account, body);
        }
    }

    // ---- login codes ----------------------------------------------------------------------

    private Reply sendCode(String body) {
        JsonObject json = parseObject(body);
        if (json == null) return error(400, "bad_request");
        String email = normalizeEmail(string(json, "email"));
        if (!validEmail(email)) return error(400, "bad_email");
        long now = now();
        Code last = codes.get(email);
        if (last != null && now - last.sentAt < CODE_COOLDOWN_MS) return error(429, "cooldown");
        String countKey = email + "|" + dayAt(now);
        int sentToday = codesSent.getOrDefault(countKey, 0);
        if (sentToday >= MAX_CODES_PER_DAY) return error(429, "daily_limit");
        codesSent.put(countKey, sentToday + 1);
        String code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        codes.put(email, new Code(code, now));
        String deliveryId = randomId(32);
        // Addresses in the reserved .invalid domain cannot receive mail.
        boolean delivered = !email.endsWith(".invalid");
        deliveries.put(deliveryId, delivered
            ? new Delivery(email, "delivered", null)
            : new Delivery(email, "failed", "mailbox_not_found"));
        mailbox.add(new Mail(email, code, deliveryId, delivered));
        log(delivered ? "login code for " + email + ": " + code
            : "login code for " + email + " not deliverable");
        JsonObject answer = okObject();
        answer.addProperty("deliveryId", deliveryId);
        return ok(answer);
    }

    private Reply sendCodeStatus(String deliveryId) {
        Delivery delivery = deliveryId == null ? null : deliveries.get(deliveryId);
        if (delivery == null) return error(404, "unknown_delivery");
        JsonObject answer = okObject();
        answer.addProperty("status", delivery.status);
        if (delivery.error != null) answer.addProperty("error", delivery.error);
        return ok(answer);
    }

    /** Null if {@code code} is the valid, unused code last sent to {@code email}. */
    private String checkCode(String email, String code) {
        Code sent = codes.get(email);
        if (sent == null || sent.used || code == null || code.isEmpty()) return "bad_code";
        if (now() - sent.sentAt > CODE_TTL_MS) return "code_expired";
        if (sent.tries >= MAX_CODE_TRIES) return "code_too_many_tries";
        if (!sent.code.equals(code)) {
            sent.tries++;
            return sent.tries >= MAX_CODE_TRIES ? "code_too_many_tries" : "bad_code";
        }
        sent.used = true;
        return null;
    }

    // ---- login and account state ----------------------------------------------------------

    private Reply login(String body) {
        JsonObject json = parseObject(body);
        if (json == null) return error(400, "bad_request");
        String method = string(json, "method");
        if ("google".equals(method) || "apple".equals(method)) {
            // No identity provider can be reached from here to verify the token.
            return error(400, "provider_unavailable");
        }
        if (!"email_code".equals(method) && !"email".equals(method)) {
            return error(400, "bad_request");
        }
        String email = normalizeEmail(string(json, "email"));
        if (!validEmail(email)) return error(400, "bad_email");
        String code = string(json, "code");
        Account account = accounts.get(email);
        if ("email_code".equals(method)) {
            String failure = checkCode(email, code);
            if (failure != null) return error(400, failure);
            if (account == null) account = createAccount(email);
            return ok(state(account, issueToken(account)));
        }
        String password = string(json, "password");
        if (password == null || password.length() < 6) return error(400, "bad_password");
        if (account == null || account.passwordHash == null) {
            // A password is set only together with a code that proves the address.
            if (code == null || code.isEmpty()) return error(400, "need_email_code");
            String failure = checkCode(email, code);
            if (failure != null) return error(400, failure);
            if (account == null) account = createAccount(email);
            setPassword(account, password);
            return ok(state(account, issueToken(account)));
        }
        long now = now();
        if (now < account.lockedUntil) return error(400, "too_many_attempts");
        if (!hash(account.passwordSalt, password).equals(account.passwordHash)) {
            account.passwordFailures++;
            if (account.passwordFailures >= MAX_PASSWORD_FAILURES) {
                account.passwordFailures = 0;
                account.lockedUntil = now + PASSWORD_LOCK_MS;
                return error(400, "too_many_attempts");
            }
            return error(400, "wrong_password");
        }
        account.passwordFailures = 0;
        return ok(state(account, issueToken(account)));
    }

    private Account createAccount(String email) {
        Account account = new Account(email, randomId(16));
        accounts.put(email, account);
        log("account created: " + email + " generation " + account.generation);
        return account;
    }

    private void setPassword(Account account, String password) {
        account.passwordSalt = randomId(16);
        account.passwordHash = hash(account.passwordSalt, password);
    }

    private String issueToken(Account account) {
        String token = randomId(40);
        tokens.put(token, account.id);
        return token;
    }

    private static String token(String auth) {
        if (auth == null) return null;
        String value = auth.trim();
        // The "Bearer " scheme is optional.
        if (value.regionMatches(true, 0, "Bearer ", 0, 7)) value = value.substring(7).trim();
        return value.isEmpty() ? null : value;
    }

    private Account authorized(String auth) {
        String token = token(auth);
        String accountId = token == null ? null : tokens.get(token);
        return accountId == null ? null : accounts.get(accountId);
    }

    /** The full account answer: identity, quota day and clock, today's counts, membership. */
    private JsonObject state(Account account, String token) {
        long now = now();
        String today = dayAt(now);
        Day day = account.day(today);
        JsonObject answer = okObject();
        if (token != null) answer.addProperty("token", token);
        answer.addProperty("accountId", account.id);
        answer.addProperty("accountGeneration", account.generation);
        answer.addProperty("quotaDay", today);
        answer.addProperty("quotaServerNow", now / 1000L);
        answer.addProperty("quotaResetAt", startOfNextDay(now) / 1000L);
        answer.addProperty("usageProtocol", 1);
        answer.addProperty("usedSecondsToday", day.used);
        answer.addProperty("bonusSecondsToday", day.bonus);
        answer.addProperty("freeDailySeconds", FREE_DAILY_SECONDS);
        answer.addProperty("vipExpiry", account.vipExpiry);
        answer.addProperty("lifetime", account.lifetime);
        return answer;
    }

    private Reply reward(Account account, String token, String body) {
        JsonObject json = parseObject(body);
        // The request's one string member is its idempotency id (its name is not checked).
        String rewardId = json == null ? null : onlyMember(json, false);
        if (rewardId == null || rewardId.isEmpty() || rewardId.length() > 100) {
            return error(400, "bad_request");
        }
        if (!account.rewardIds.contains(rewardId)) {
            Day day = account.day(dayAt(now()));
            if (day.rewards >= MAX_REWARDS_PER_DAY) return error(429, "reward_limit");
            day.rewards++;
            day.bonus += REWARD_SECONDS;
            account.rewardIds.add(rewardId);
        }
        return ok(state(account, token));
    }

    /**
     * One usage upload: {requestId, quotaDay, accountGeneration} plus the seconds, the request's
     * one integer member (its name is not checked). Repeating a requestId repeats its answer.
     */
    private Reply usage(Account account, String body) {
        JsonObject json = parseObject(body);
        if (json == null) return error(400, "bad_request");
        String requestId = string(json, "requestId");
        String quotaDay = string(json, "quotaDay");
        String generation = string(json, "accountGeneration");
        String seconds = onlyMember(json, true);
        if (requestId == null || requestId.isEmpty() || seconds == null || !validDay(quotaDay)) {
            return error(400, "bad_request");
        }
        JsonObject earlier = account.usageAnswers.get(requestId);
        if (earlier != null) return ok(earlier);
        if (!account.generation.equals(generation)) {
            JsonObject answer = errorObject("account_generation_mismatch");
            answer.addProperty("accountGeneration", account.generation);
            return new Reply(409, answer.toString(), "application/json; charset=utf-8");
        }
        int value;
        try {
            value = Integer.parseInt(seconds);
        } catch (NumberFormatException e) {
            return error(400, "bad_request");
        }
        String today = dayAt(now());
        if (value <= 0 || value > 86400 || quotaDay.compareTo(today) > 0) {
            return error(400, "bad_request");
        }
        account.day(quotaDay).used += value;
        Day day = account.day(today);
        JsonObject answer = okObject();
        answer.addProperty("usageRequestId", requestId);
        answer.addProperty("requestedSeconds", value);
        answer.addProperty("accountGeneration", account.generation);
        answer.addProperty("quotaDay", today);
        answer.addProperty("usedSecondsToday", day.used);
        answer.addProperty("bonusSecondsToday", day.bonus);
        account.usageAnswers.put(requestId, answer);
        return ok(answer);
    }

    private Reply analytics(Account account, String body) {
        JsonObject json = parseObject(body);
        JsonElement event = json == null ? null : json.get("event");
        if (event == null || !event.isJsonObject()) return error(400, "bad_request");
        analytics.add(new Event(account.id, event.toString()));
        return ok(okObject());
    }

    private Reply feedback(Account account, String body) {
        JsonObject json = parseObject(body);
        String content = json == null ? null : string(json, "content");
        if (content == null || content.trim().isEmpty() || content.length() > 10000) {
            return error(400, "bad_request");
        }
        feedback.add(new Feedback(account.id, string(json, "kind"), content, string(json, "contact")));
        return ok(okObject());
    }

    private Reply delete(Account account) {
        accounts.remove(account.id);
        codes.remove(account.id);
        for (Iterator<Map.Entry<String, String>> it = tokens.entrySet().iterator(); it.hasNext(); ) {
            if (account.id.equals(it.next().getValue())) it.remove();
        }
        log("account deleted: " + account.id);
        return ok(okObject());
    }

    // ---- payment ---------------------------------------------------------------------------

    /**
     * {productId[, mode]}: a checkout token for app payment, or (mode "web", or app payment off)
     * an order with the URL of its checkout page.
     */
    private Reply paySession(Account account, String body) {
        JsonObject json = parseObject(body);
        String productId = json == null ? null : string(json, "productId");
        if (productId == null || !PRODUCTS.containsKey(productId)) return error(400, "bad_product");
        JsonObject answer = okObject();
        if ("web".equals(string(json, "mode")) || !alipayAppEnabled) {
            Order order = createOrder(account.id, productId, "web");
            answer.addProperty("checkoutUrl", url() + "/account/pay/checkout?o=" + order.outTradeNo);
        } else {
            String token = randomId(32);
            checkoutTokens.put(token,
                new CheckoutToken(account.id, productId, now() + CHECKOUT_TOKEN_TTL_MS));
            answer.addProperty("checkoutToken", token);
        }
        return ok(answer);
    }

    /** {productId, channel, mode, checkoutToken}: an unpaid order for the Alipay app. */
    private Reply payOrder(String body) {
        JsonObject json = parseObject(body);
        if (json == null) return error(400, "bad_request");
        if (!alipayAppEnabled || !alipayAppOrdersEnabled) return error(400, "alipay_app_not_enabled");
        CheckoutToken token = checkoutTokens.remove(string(json, "checkoutToken"));
        String productId = string(json, "productId");
        if (token == null || now() > token.expiresAt) return error(400, "bad_checkout_token");
        if (!token.productId.equals(productId)) return error(400, "bad_product");
        Order order = createOrder(token.accountId, productId, "app");
        JsonObject answer = okObject();
        answer.addProperty("outTradeNo", order.outTradeNo);
        answer.addProperty("orderString", "out_trade_no=" + order.outTradeNo
            + "&product_id=" + productId + "&channel=alipay&mode=app&checkout_url="
            + URLEncoder.encode(url() + "/account/pay/checkout?o=" + order.outTradeNo, StandardCharsets.UTF_8));
        return ok(answer);
    }

    private Order createOrder(String accountId, String productId, String mode) {
        String outTradeNo = "SL" + now() + randomDigits(6);
        Order order = new Order(outTradeNo, accountId, productId, mode);
        orders.put(outTradeNo, order);
        log("order " + outTradeNo + " created (" + productId + ", " + mode + ")");
        return order;
    }

    private Reply orderStatus(String outTradeNo) {
        Order order = outTradeNo == null ? null : orders.get(outTradeNo);
        if (order == null) return error(404, "unknown_order");
        JsonObject answer = okObject();
        answer.addProperty("status", order.status);
        return ok(answer);
    }

    /** The checkout page the web checkout opens in the browser. */
    private Reply checkoutPage(String outTradeNo) {
        Order order = outTradeNo == null ? null : orders.get(outTradeNo);
        if (order == null) return new Reply(404, "<html><body>Unknown order</body></html>", "text/html; charset=utf-8");
        return new Reply(200, "<html><body><h1>Order " + order.outTradeNo + "</h1><p>"
            + order.productId + ": " + order.status + "</p></body></html>", "text/html; charset=utf-8");
    }

    // ---- helpers ---------------------------------------------------------------------------

    private long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    private static SimpleDateFormat dayFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(QUOTA_ZONE);
        format.setLenient(false);
        return format;
    }

    public static String dayAt(long ms) {
        return dayFormat().format(ms);
    }

    private static boolean validDay(String day) {
        if (day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        try {
            dayFormat().parse(day);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private static long startOfNextDay(long ms) {
        try {
            long start = dayFormat().parse(dayAt(ms)).getTime();
            // 25 h past the day's start always lands in the next day, also across a DST change.
            return dayFormat().parse(dayAt(start + 25 * 3_600_000L)).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String normalizeEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean validEmail(String email) {
        return email.length() <= 254 && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    }

    private String randomId(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
        StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++) id.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return id.toString();
    }

    private String randomDigits(int length) {
        StringBuilder digits = new StringBuilder(length);
        for (int i = 0; i < length; i++) digits.append(random.nextInt(10));
        return digits.toString();
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A strictly parsed JSON object, or null for anything else (including malformed JSON). */
    private static JsonObject parseObject(String text) {
        JsonElement element = parse(text);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonElement parse(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setLenient(false);
            JsonElement element = new Gson().getAdapter(JsonElement.class).read(reader);
            return reader.peek() == JsonToken.END_DOCUMENT ? element : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
            ? value.getAsString() : null;
    }

    /**
     * The value of the object's only number member ({@code number}) or only string member; null
     * if there is not exactly one.
     */
    private static String onlyMember(JsonObject json, boolean number) {
        String found = null;
        int count = 0;
        for (Map.Entry<String, JsonElement> member : json.entrySet()) {
            JsonElement value = member.getValue();
            if (!value.isJsonPrimitive()) continue;
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (number ? primitive.isNumber() : primitive.isString()) {
                found = primitive.getAsString();
                count++;
            }
        }
        return count == 1 ? found : null;
    }

    private static JsonObject okObject() {
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        return answer;
    }

    private static JsonObject errorObject(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", false);
        answer.addProperty("error", code);
        return answer;
    }

    private static Reply ok(JsonObject answer) {
        return new Reply(200, answer.toString(), "application/json; charset=utf-8");
    }

    private static Reply error(int status, String code) {
        return new Reply(status, errorObject(code).toString(), "application/json; charset=utf-8");
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            if (out.size() > 1_000_000) throw new IOException("request body too large");
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            try {
                query.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException ignored) {
                // A malformed pair is skipped.
            }
        }
        return query;
    }

    private static void log(String message) {
        System.out.println("[account-server] " + message);
    }

    /** Runs the server until killed: {@code java standin.AccountServer [port]}. */
    public static void main(String[] args) throws Exception {
        AccountServer s = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("account server at " + s.url());
        Thread.currentThread().join();
    }
}
