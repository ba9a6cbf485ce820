// Stand-in for the tournament platform's server-side rules (see ApiServer): accounts, balances,
// tournaments and their slots, results, wallet, withdrawals, promo codes, check-ins and ad
// rewards, all in memory. Replies are shaped {success, message, data} as the app reads them.
package apistub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Platform {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<String> GIFT_CARDS = Set.of("AMAZON", "GOOGLE_PLAY", "FLIPKART", "STEAM");

    private final JSONObject seed;
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> tournaments = new ArrayList<>();
    private final List<JSONObject> joins = new ArrayList<>();
    private final List<JSONObject> results = new ArrayList<>();
    private final List<JSONObject> transactions = new ArrayList<>();
    private final List<JSONObject> withdrawals = new ArrayList<>();
    private final List<JSONObject> redemptions = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> tickets = new ArrayList<>();
    private final JSONObject settings;
    /** What check_update reports as the newest app version. */
    public final JSONObject update;

    public Platform(JSONObject seed) throws JSONException {
        this.seed = seed;
        LocalDateTime now = LocalDateTime.now();
        for (JSONObject u : list(seed.getJSONArray("users"))) {
            u.put("created_at", now.minusDays(u.optInt("created_at_days_ago")).format(STAMP));
            users.add(u);
        }
        tournaments.addAll(list(seed.getJSONArray("tournaments")));
        joins.addAll(list(seed.getJSONArray("joins")));
        for (JSONObject r : list(seed.getJSONArray("results"))) {
            r.put("date", LocalDate.now().minusDays(r.optInt("days_ago")).toString());
            results.add(r);
        }
        settings = new JSONObject(seed.getJSONObject("settings").toString());
        update = new JSONObject(seed.getJSONObject("update").toString());
    }

    static JSONObject fail(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(String message, Object data) throws JSONException {
        return new JSONObject().put("success", true).put("message", message).put("data", data == null ? JSONObject.NULL : data);
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(new JSONObject(array.getJSONObject(i).toString()));
        return out;
    }

    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /** Answers one endpoint (its file name without .php), or null when there is no such endpoint. */
    JSONObject call(String endpoint, JSONObject req) throws JSONException {
        switch (endpoint) {
            case "login": return login(req);
            case "register": return register(req);
            case "verify_session": return withUser(req, this::profile);
            case "get_profile": return withUser(req, this::profile);
            case "get_profile_full": return withUser(req, this::profileFull);
            case "update_profile": return withUser(req, u -> updateProfile(u, req));
            case "get_sliders": return ok("OK", new JSONArray(seed.getJSONArray("sliders").toString()));
            case "get_announcements": return ok("OK", new JSONArray(seed.getJSONArray("announcements").toString()));
            case "get_categories": return ok("OK", new JSONArray(seed.getJSONArray("categories").toString()));
            case "get_app_details": return ok("OK", seed.getJSONObject("app_details"));
            case "get_social_links": return ok("OK", seed.getJSONObject("social"));
            case "get_support_settings": return ok("OK", seed.getJSONObject("support"));
            case "get_settings": return ok("OK", settings);
            case "check_update": return ok("OK", update);
            case "get_static_page": return staticPage(req.optString("slug"));
            case "get_tournaments": return withUser(req, u -> tournaments(u, req));
            case "get_tournament_details": return withUser(req, u -> tournamentDetails(u, req));
            case "get_match_slots": return withUser(req, u -> matchSlots(u, req));
            case "join_tournament": return withUser(req, u -> join(u, req));
            case "get_match_room": return withUser(req, u -> matchRoom(u, req));
            case "get_match_results": return withUser(req, u -> matchResults(req));
            case "get_match_history": return withUser(req, this::matchHistory);
            case "get_leaderboard": return withUser(req, u -> leaderboard(u, req.optString("type", "all")));
            case "get_wallet_data": return withUser(req, this::walletData);
            case "create_deposit_order": return withUser(req, u -> createOrder(u, req));
            case "confirm_deposit": return withUser(req, u -> confirmDeposit(u, req));
            case "request_withdrawal": return withUser(req, u -> requestWithdrawal(u, req));
            case "get_withdrawal_history": return withUser(req, this::withdrawalHistory);
            case "get_ad_status": return withUser(req, this::adStatus);
            case "watch_ad_reward": return withUser(req, this::watchAd);
            case "redeem_promo_code": return withUser(req, u -> redeem(u, req));
            case "get_promo_history": return withUser(req, this::promoHistory);
            case "get_checkin_status": return withUser(req, this::checkinStatus);
            case "claim_checkin_reward": return withUser(req, this::claimCheckin);
            case "submit_support_ticket": return submitTicket(req);
            default: return null;
        }
    }

    private interface UserCall {
        JSONObject run(JSONObject user) throws JSONException;
    }

    /** Every user call carries user_id and remember_token; a mismatch ends the session. */
    private JSONObject withUser(JSONObject req, UserCall call) throws JSONException {
        JSONObject user = userById(req.optInt("user_id", -1));
        String token = req.optString("remember_token", "");
        if (user == null || token.isEmpty() || !token.equals(user.optString("remember_token"))) {
            return fail("Session expired. Please login again.");
        }
        return call.run(user);
    }

    private JSONObject userById(int id) {
        for (JSONObject u : users) if (u.optInt("id") == id) return u;
        return null;
    }

    private JSONObject tournament(int id) {
        for (JSONObject t : tournaments) if (t.optInt("id") == id) return t;
        return null;
    }

    private String now() {
        return LocalDateTime.now().format(STAMP);
    }

    // ---- accounts ----

    /** Starts a new session for the user; the token is what the app sends back as remember_token. */
    public String issueToken(int userId) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        userById(userId).put("remember_token", token);
        return token;
    }

    private JSONObject account(JSONObject u) throws JSONException {
        return new JSONObject()
                .put("id", u.getInt("id")).put("username", u.getString("username"))
                .put("full_name", u.getString("full_name")).put("email", u.getString("email"))
                .put("remember_token", u.optString("remember_token"))
                .put("wallet_balance", u.getDouble("wallet_balance")).put("diamonds", u.getDouble("diamonds"))
                .put("is_blocked", u.optInt("is_blocked")).put("block_reason", u.optString("block_reason"));
    }

    private JSONObject login(JSONObject req) throws JSONException {
        String uid = req.optString("uid");
        for (JSONObject u : users) {
            if (u.getString("uid").equals(uid)) {
                issueToken(u.getInt("id"));
                return ok("Login successful", account(u));
            }
        }
        return fail("No account found for this login. Please register first.");
    }

    private JSONObject register(JSONObject req) throws JSONException {
        String uid = req.optString("uid"), email = req.optString("email").trim().toLowerCase();
        String username = req.optString("username").trim(), fullName = req.optString("full_name").trim();
        if (uid.isEmpty() || email.isEmpty() || fullName.isEmpty() || !username.matches("[A-Za-z0-9_]{3,20}")) {
            return fail("Please fill in every field correctly");
        }
        for (JSONObject u : users) {
            if (u.getString("uid").equals(uid)) return fail("This account is already registered");
            if (u.getString("email").equalsIgnoreCase(email)) return fail("This email is already registered");
            if (u.getString("username").equalsIgnoreCase(username)) return fail("This username is already taken");
        }
        int id = users.stream().mapToInt(u -> u.optInt("id")).max().orElse(0) + 1;
        JSONObject user = new JSONObject()
                .put("id", id).put("uid", uid).put("username", username).put("full_name", fullName)
                .put("email", email).put("phone", "").put("wallet_balance", 0).put("diamonds", 0)
                .put("is_blocked", 0).put("block_reason", "").put("created_at", now());
        users.add(user);
        issueToken(id);
        return ok("Registration successful", account(user));
    }

    private JSONObject profile(JSONObject u) throws JSONException {
        return ok("OK", account(u));
    }

    private JSONObject profileFull(JSONObject u) throws JSONException {
        int id = u.getInt("id");
        Set<Integer> played = new LinkedHashSet<>();
        for (JSONObject j : joins) if (j.getInt("user_id") == id) played.add(j.getInt("tournament_id"));
        int wins = 0;
        double earnings = 0;
        for (JSONObject r : results) {
            if (r.getInt("user_id") != id) continue;
            if (r.getInt("rank") == 1) wins++;
            earnings += r.getDouble("winnings");
        }
        return ok("OK", account(u).put("phone", u.optString("phone")).put("played_count", played.size())
                .put("wins_count", wins).put("total_earnings", round2(earnings)).put("member_since", u.getString("created_at")));
    }

    private JSONObject updateProfile(JSONObject u, JSONObject req) throws JSONException {
        String fullName = req.optString("full_name").trim(), phone = req.optString("phone").trim();
        if (fullName.length() < 2) return fail("Enter a valid name");
        if (!phone.isEmpty() && !phone.matches("[0-9]{10}")) return fail("Enter a valid 10-digit phone number");
        u.put("full_name", fullName).put("phone", phone);
        return ok("Profile updated successfully", account(u));
    }

    // ---- pages ----

    private JSONObject staticPage(String slug) throws JSONException {
        JSONObject page = seed.getJSONObject("pages").optJSONObject(slug);
        return page == null ? fail("Page not found") : ok("OK", page);
    }

    String htmlPage(String slug) throws JSONException {
        JSONObject page = seed.getJSONObject("pages").optJSONObject(slug);
        if (page == null) return "<html><body><h1>Page not found</h1></body></html>";
        return "<html><body><h1>" + page.getString("title") + "</h1>" + page.getString("content") + "</body></html>";
    }

    // ---- tournaments ----

    private static int teamSize(JSONObject t) {
        String type = t.optString("match_type").toLowerCase();
        return type.contains("squad") ? 4 : type.contains("duo") ? 2 : 1;
    }

    private List<JSONObject> joinsOf(int tournamentId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject j : joins) if (j.getInt("tournament_id") == tournamentId) out.add(j);
        return out;
    }

    private int slotsHeld(int tournamentId, int userId) throws JSONException {
        int n = 0;
        for (JSONObject j : joinsOf(tournamentId)) if (j.getInt("user_id") == userId) n++;
        return n;
    }

    private JSONObject card(JSONObject t) throws JSONException {
        JSONObject c = new JSONObject();
        for (String k : new String[]{"id", "title", "status", "match_type", "map_name", "version", "match_time", "poster_url",
                "entry_fee", "prize_pool", "per_kill", "max_participants"}) {
            c.put(k, t.get(k));
        }
        return c.put("joined_count", joinsOf(t.getInt("id")).size());
    }

    private JSONObject tournaments(JSONObject u, JSONObject req) throws JSONException {
        String status = req.optString("status"), category = req.optString("game_category");
        boolean onlyJoined = "1".equals(req.optString("only_joined"));
        JSONArray out = new JSONArray();
        for (JSONObject t : tournaments) {
            if (!t.getString("status").equals(status)) continue;
            if (!category.isEmpty() && !t.getString("game_category").equals(category)) continue;
            if (onlyJoined && slotsHeld(t.getInt("id"), u.getInt("id")) == 0) continue;
            out.put(card(t));
        }
        return ok("OK", out);
    }

    private JSONObject tournamentDetails(JSONObject u, JSONObject req) throws JSONException {
        JSONObject t = tournament(req.optInt("tournament_id"));
        if (t == null) return fail("Tournament not found");
        return ok("OK", card(t).put("is_joined", slotsHeld(t.getInt("id"), u.getInt("id")))
                .put("rules_content", t.optString("rules_content")).put("prize_breakdown", t.getJSONArray("prize_breakdown")));
    }

    private JSONObject matchSlots(JSONObject u, JSONObject req) throws JSONException {
        JSONObject t = tournament(req.optInt("tournament_id"));
        if (t == null) return fail("Tournament not found");
        int size = teamSize(t), id = t.getInt("id");
        List<JSONObject> taken = joinsOf(id);
        JSONArray occupied = new JSONArray();
        for (JSONObject j : taken) occupied.put(new JSONObject().put("team_no", j.getInt("team_no")).put("slot_number", j.getInt("slot_number")));
        int used = slotsHeld(id, u.getInt("id"));
        boolean open = "upcoming".equals(t.getString("status")) && taken.size() < t.getInt("max_participants");
        return ok("OK", new JSONObject().put("match_type", t.getString("match_type")).put("team_size", size)
                .put("total_teams", t.getInt("max_participants") / size).put("occupied", occupied)
                .put("user_slots_used", used).put("user_max_slots", size).put("user_can_join_more", open && used < size));
    }

    private JSONObject join(JSONObject u, JSONObject req) throws JSONException {
        JSONObject t = tournament(req.optInt("tournament_id"));
        if (t == null) return fail("Tournament not found");
        if (!"upcoming".equals(t.getString("status"))) return fail("Joining is closed for this match");
        int size = teamSize(t), id = t.getInt("id"), userId = u.getInt("id");
        int teamNo = req.optInt("team_no"), slot = req.optInt("slot_number");
        String name = req.optString("in_game_name").trim();
        if (name.isEmpty()) return fail("Enter your in-game name");
        if (teamNo < 1 || teamNo > t.getInt("max_participants") / size || slot < 1 || slot > size) return fail("Invalid slot");
        for (JSONObject j : joinsOf(id)) {
            if (j.getInt("team_no") == teamNo && j.getInt("slot_number") == slot) return fail("This slot was just taken. Please pick another one.");
        }
        if (slotsHeld(id, userId) >= size) return fail("You have reached the slot limit for this match");
        double fee = t.getDouble("entry_fee"), diamonds = u.getDouble("diamonds"), wallet = u.getDouble("wallet_balance");
        if (diamonds + wallet < fee) return fail("Insufficient balance. Add cash to join this match.");
        double fromDiamonds = Math.min(diamonds, fee), fromWallet = round2(fee - fromDiamonds);
        u.put("diamonds", round2(diamonds - fromDiamonds)).put("wallet_balance", round2(wallet - fromWallet));
        if (fromDiamonds > 0) record(userId, "debit", "diamond", fromDiamonds, "Joined " + t.getString("title"));
        if (fromWallet > 0) record(userId, "debit", "wallet", fromWallet, "Joined " + t.getString("title"));
        joins.add(new JSONObject().put("tournament_id", id).put("user_id", userId).put("team_no", teamNo)
                .put("slot_number", slot).put("in_game_name", name));
        return ok("Joined successfully", new JSONObject().put("new_wallet_balance", u.getDouble("wallet_balance"))
                .put("new_diamonds_balance", u.getDouble("diamonds")));
    }

    private JSONObject matchRoom(JSONObject u, JSONObject req) throws JSONException {
        JSONObject t = tournament(req.optInt("tournament_id"));
        if (t == null) return fail("Tournament not found");
        int size = teamSize(t), userId = u.getInt("id");
        boolean joined = slotsHeld(t.getInt("id"), userId) > 0;
        JSONArray players = new JSONArray(), mine = new JSONArray();
        Set<Integer> myTeams = new LinkedHashSet<>();
        List<JSONObject> list = joinsOf(t.getInt("id"));
        list.sort(Comparator.comparingInt((JSONObject j) -> j.optInt("team_no")).thenComparingInt(j -> j.optInt("slot_number")));
        for (JSONObject j : list) {
            JSONObject p = userById(j.getInt("user_id"));
            players.put(new JSONObject().put("user_id", j.getInt("user_id")).put("in_game_name", j.getString("in_game_name"))
                    .put("username", p.getString("username")).put("team_no", j.getInt("team_no"))
                    .put("slot_number", (j.getInt("team_no") - 1) * size + j.getInt("slot_number")));
            if (j.getInt("user_id") == userId) myTeams.add(j.getInt("team_no"));
        }
        for (int team : myTeams) mine.put(team);
        return ok("OK", new JSONObject().put("title", t.getString("title")).put("map_name", t.getString("map_name"))
                .put("match_time", t.getString("match_time")).put("match_type", t.getString("match_type").toUpperCase())
                .put("team_size", size).put("current_user_id", userId).put("max_participants", t.getInt("max_participants"))
                .put("room_id", joined ? t.optString("room_id") : "").put("room_password", joined ? t.optString("room_password") : "")
                .put("players", players).put("my_team_numbers", mine));
    }

    private JSONObject matchResults(JSONObject req) throws JSONException {
        JSONObject t = tournament(req.optInt("tournament_id"));
        if (t == null) return fail("Tournament not found");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : results) if (r.getInt("tournament_id") == t.getInt("id")) rows.add(r);
        rows.sort(Comparator.comparingInt(r -> r.optInt("rank")));
        JSONArray out = new JSONArray();
        for (JSONObject r : rows) {
            String ign = "";
            for (JSONObject j : joinsOf(t.getInt("id"))) if (j.getInt("user_id") == r.getInt("user_id")) ign = j.getString("in_game_name");
            out.put(new JSONObject().put("rank", r.getInt("rank")).put("username", userById(r.getInt("user_id")).getString("username"))
                    .put("in_game_name", ign).put("kills", r.getInt("kills")).put("winnings", r.getDouble("winnings")));
        }
        return ok("OK", new JSONObject().put("title", t.getString("title")).put("results", out));
    }

    private JSONObject matchHistory(JSONObject u) throws JSONException {
        int userId = u.getInt("id");
        Set<Integer> ids = new LinkedHashSet<>();
        for (JSONObject j : joins) if (j.getInt("user_id") == userId) ids.add(j.getInt("tournament_id"));
        JSONArray out = new JSONArray();
        for (int id : ids) {
            JSONObject t = tournament(id);
            double reward = 0;
            int kills = 0;
            for (JSONObject r : results) {
                if (r.getInt("tournament_id") == id && r.getInt("user_id") == userId) {
                    reward = r.getDouble("winnings");
                    kills = r.getInt("kills");
                }
            }
            out.put(card(t).put("reward_amount", reward).put("kills", kills).put("is_winner", reward > 0));
        }
        return ok("OK", out);
    }

    private JSONObject leaderboard(JSONObject u, String type) throws JSONException {
        LocalDate today = LocalDate.now(), start;
        switch (type) {
            case "today": start = today; break;
            case "weekly": start = today.minusDays(6); break;
            case "monthly": start = today.withDayOfMonth(1); break;
            default: type = "all"; start = LocalDate.of(2000, 1, 1);
        }
        Map<Integer, double[]> totals = new LinkedHashMap<>(); // user -> {earnings, wins}
        for (JSONObject r : results) {
            if (LocalDate.parse(r.getString("date")).isBefore(start)) continue;
            double[] t = totals.computeIfAbsent(r.getInt("user_id"), k -> new double[2]);
            t[0] += r.getDouble("winnings");
            if (r.getInt("rank") == 1) t[1]++;
        }
        List<Map.Entry<Integer, double[]>> ranked = new ArrayList<>(totals.entrySet());
        ranked.sort((a, b) -> a.getValue()[0] != b.getValue()[0] ? Double.compare(b.getValue()[0], a.getValue()[0])
                : Double.compare(b.getValue()[1], a.getValue()[1]));
        JSONArray board = new JSONArray();
        JSONObject me = null;
        for (int i = 0; i < ranked.size(); i++) {
            int id = ranked.get(i).getKey();
            JSONObject row = new JSONObject().put("rank", i + 1).put("username", userById(id).getString("username"))
                    .put("total_earnings", round2(ranked.get(i).getValue()[0])).put("wins_count", (int) ranked.get(i).getValue()[1])
                    .put("is_current_user", id == u.getInt("id"));
            board.put(row);
            if (id == u.getInt("id")) me = new JSONObject(row.toString()).put("is_ranked", true);
        }
        if (me == null) {
            me = new JSONObject().put("rank", ranked.size() + 1).put("username", u.getString("username"))
                    .put("total_earnings", 0).put("wins_count", 0).put("is_current_user", true).put("is_ranked", false);
        }
        LocalDate first = today;
        for (JSONObject r : results) if (LocalDate.parse(r.getString("date")).isBefore(first)) first = LocalDate.parse(r.getString("date"));
        return ok("OK", new JSONObject().put("type", type).put("start_date", ("all".equals(type) ? first : start).toString())
                .put("end_date", today.toString()).put("leaderboard", board).put("current_user", me));
    }

    // ---- wallet ----

    private void record(int userId, String type, String currency, double amount, String description) throws JSONException {
        transactions.add(new JSONObject().put("user_id", userId).put("type", type).put("currency", currency)
                .put("amount", round2(amount)).put("status", "completed").put("description", description).put("created_at", now()));
    }

    /** The user's rows of a record list, newest first, at most limit of them. */
    private static JSONArray newestOf(List<JSONObject> rows, JSONObject u, int limit) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = rows.size() - 1; i >= 0 && out.length() < limit; i--) {
            if (rows.get(i).getInt("user_id") == u.getInt("id")) out.put(rows.get(i));
        }
        return out;
    }

    private JSONObject walletData(JSONObject u) throws JSONException {
        return ok("OK", new JSONObject().put("wallet_balance", u.getDouble("wallet_balance"))
                .put("diamonds", u.getDouble("diamonds")).put("recent_activity", newestOf(transactions, u, 20)));
    }

    private JSONObject createOrder(JSONObject u, JSONObject req) throws JSONException {
        double amount = req.optDouble("amount", 0);
        double min = settings.getDouble("min_deposit_amount"), max = settings.getDouble("max_deposit_amount");
        if (!(amount >= min && amount <= max)) {
            return fail("Amount must be between " + (int) min + " and " + (int) max);
        }
        String orderId = "ORD" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        orders.add(new JSONObject().put("order_id", orderId).put("user_id", u.getInt("id")).put("amount", round2(amount)).put("status", "pending"));
        String upi = "upi://pay?pa=snbattlezone@upi&pn=SN%20Battle%20Zone&am=" + round2(amount) + "&tn=" + orderId + "&cu=INR";
        return ok("Order created", new JSONObject().put("order_id", orderId).put("upi_intent", upi));
    }

    private JSONObject confirmDeposit(JSONObject u, JSONObject req) throws JSONException {
        JSONObject order = null;
        for (JSONObject o : orders) {
            if (o.getString("order_id").equals(req.optString("order_id")) && o.getInt("user_id") == u.getInt("id")) order = o;
        }
        if (order == null) return fail("Order not found");
        if ("completed".equals(order.getString("status"))) return fail("This order has already been credited");
        if (!PaymentCheck.isPaid(order.getString("order_id"))) {
            return fail("Payment not received yet. If you have paid, please wait a minute and try again.");
        }
        double amount = order.getDouble("amount");
        order.put("status", "completed");
        u.put("wallet_balance", round2(u.getDouble("wallet_balance") + amount));
        record(u.getInt("id"), "credit", "wallet", amount, "Added cash (" + order.getString("order_id") + ")");
        return ok("₹" + amount + " added to your wallet", new JSONObject().put("new_wallet_balance", u.getDouble("wallet_balance")));
    }

    private JSONObject requestWithdrawal(JSONObject u, JSONObject req) throws JSONException {
        String card = req.optString("gift_card_type");
        double amount = req.optDouble("wallet_amount", 0);
        if (!GIFT_CARDS.contains(card)) return fail("Choose a gift card");
        if (amount < settings.getDouble("min_withdraw_amount")) return fail("Minimum withdrawal is " + settings.getDouble("min_withdraw_amount"));
        if (amount > settings.getDouble("max_withdraw_amount")) return fail("Maximum withdrawal is " + settings.getDouble("max_withdraw_amount"));
        if (amount > u.getDouble("wallet_balance")) return fail("Insufficient wallet balance");
        u.put("wallet_balance", round2(u.getDouble("wallet_balance") - amount));
        withdrawals.add(new JSONObject().put("id", withdrawals.size() + 1).put("user_id", u.getInt("id")).put("amount", round2(amount))
                .put("gift_card_type", card).put("status", "pending").put("gift_card_code", "").put("gift_card_pin", "").put("created_at", now()));
        record(u.getInt("id"), "debit", "wallet", amount, "Gift card request");
        return ok("Withdrawal request submitted. Your gift card arrives within 24 hours.",
                new JSONObject().put("new_wallet_balance", u.getDouble("wallet_balance")));
    }

    private JSONObject withdrawalHistory(JSONObject u) throws JSONException {
        return ok("OK", newestOf(withdrawals, u, Integer.MAX_VALUE));
    }

    // ---- rewards ----

    private int adsToday(JSONObject u) {
        return LocalDate.now().toString().equals(u.optString("ads_date")) ? u.optInt("ads_today") : 0;
    }

    private JSONObject adStatus(JSONObject u) throws JSONException {
        int limit = settings.getInt("ad_daily_limit"), watched = adsToday(u);
        return ok("OK", new JSONObject().put("diamond_reward", settings.getDouble("ad_diamond_reward"))
                .put("daily_limit", limit).put("watched_today", watched).put("can_watch", watched < limit));
    }

    private JSONObject watchAd(JSONObject u) throws JSONException {
        int limit = settings.getInt("ad_daily_limit"), watched = adsToday(u);
        if (watched >= limit) return fail("Daily ad limit reached. Come back tomorrow!");
        double reward = settings.getDouble("ad_diamond_reward");
        u.put("ads_date", LocalDate.now().toString()).put("ads_today", watched + 1);
        u.put("diamonds", round2(u.getDouble("diamonds") + reward));
        record(u.getInt("id"), "credit", "diamond", reward, "Ad reward");
        return ok("You earned " + reward + " diamonds!", new JSONObject().put("new_diamonds_balance", u.getDouble("diamonds"))
                .put("watched_today", watched + 1).put("daily_limit", limit).put("remaining_today", limit - watched - 1));
    }

    private JSONObject redeem(JSONObject u, JSONObject req) throws JSONException {
        String code = req.optString("code").trim().toUpperCase();
        JSONObject promo = null;
        for (JSONObject p : list(seed.getJSONArray("promo_codes"))) if (p.getString("code").equals(code)) promo = p;
        if (promo == null) return fail("Invalid promo code");
        for (JSONObject r : redemptions) {
            if (r.getInt("user_id") == u.getInt("id") && r.getString("code").equals(code)) return fail("You have already used this code");
        }
        double value = promo.getDouble("diamond_value");
        u.put("diamonds", round2(u.getDouble("diamonds") + value));
        redemptions.add(new JSONObject().put("user_id", u.getInt("id")).put("code", code).put("diamond_value", value).put("used_at", now()));
        record(u.getInt("id"), "credit", "diamond", value, "Promo code " + code);
        return ok("Code redeemed! " + value + " diamonds added", new JSONObject().put("new_diamonds_balance", u.getDouble("diamonds")));
    }

    private JSONObject promoHistory(JSONObject u) throws JSONException {
        return ok("OK", newestOf(redemptions, u, Integer.MAX_VALUE));
    }

    /** The streak that still counts today: it breaks when yesterday was missed. */
    private int liveStreak(JSONObject u) {
        String last = u.optString("last_checkin");
        LocalDate today = LocalDate.now();
        if (last.equals(today.toString()) || last.equals(today.minusDays(1).toString())) return u.optInt("streak");
        return 0;
    }

    private JSONObject checkinStatus(JSONObject u) throws JSONException {
        JSONArray rewards = seed.getJSONArray("checkin_rewards");
        boolean claimed = LocalDate.now().toString().equals(u.optString("last_checkin"));
        int streak = liveStreak(u);
        int todayDay = claimed ? (streak - 1) % rewards.length() + 1 : streak % rewards.length() + 1;
        JSONArray days = new JSONArray();
        for (int d = 1; d <= rewards.length(); d++) {
            days.put(new JSONObject().put("day_number", d).put("diamond_reward", rewards.getDouble(d - 1))
                    .put("is_claimed", claimed ? d <= todayDay : d < todayDay).put("is_today", d == todayDay));
        }
        return ok("OK", new JSONObject().put("already_claimed_today", claimed).put("current_streak", streak).put("rewards", days));
    }

    private JSONObject claimCheckin(JSONObject u) throws JSONException {
        if (LocalDate.now().toString().equals(u.optString("last_checkin"))) return fail("Already claimed today. Come back tomorrow!");
        JSONArray rewards = seed.getJSONArray("checkin_rewards");
        int streak = liveStreak(u) + 1;
        double reward = rewards.getDouble((streak - 1) % rewards.length());
        u.put("streak", streak).put("last_checkin", LocalDate.now().toString());
        u.put("diamonds", round2(u.getDouble("diamonds") + reward));
        record(u.getInt("id"), "credit", "diamond", reward, "Daily check-in day " + streak);
        return ok("Day " + streak + " claimed! +" + reward + " diamonds", new JSONObject().put("new_diamonds_balance", u.getDouble("diamonds")));
    }

    private JSONObject submitTicket(JSONObject req) throws JSONException {
        String name = req.optString("full_name").trim(), contact = req.optString("contact").trim(), message = req.optString("message").trim();
        if (name.isEmpty() || contact.isEmpty() || message.isEmpty()) return fail("Please fill in all fields");
        tickets.add(new JSONObject().put("full_name", name).put("contact", contact)
                .put("project_type", req.optString("project_type", "Other")).put("message", message).put("created_at", now()));
        return ok("Ticket #" + tickets.size() + " submitted. We'll get back to you soon.", null);
    }

    /** The support tickets received so far. */
    public List<JSONObject> tickets() {
        return tickets;
    }
}
