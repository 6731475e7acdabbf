package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Random;

/**
 * Wall accounts: a profile by nickname, saving a nickname (which makes a guest user on the
 * first save), login, forgotten passwords, and verification (register an e-mail and password,
 * then activate with the code mailed). The users themselves are the wall's ("wall"."users"); their
 * logins, the words refused in nicknames and the mails sent are under "accounts" in seed.json.
 * A login: uid, email, pass, status (pending_linked until the mailed code activates it, then
 * verified), code (while pending) and token (new at each login or activation). A new user's uid
 * follows "lastuid".
 */
class AccountPages {

    static void register(StubServer s) {
        s.page("mobile_json_wall_nicknameinfo.aspx", r -> profile(s, r));
        s.page("mobile_json_saveuser.aspx", r -> saveUser(s, r));
        s.page("mobile_json_app_user_authenticate.aspx", r -> login(s, r));
        s.page("mobile_json_app_user_forgotpass.aspx", r -> forgot(s, r));
        s.page("mobile_json_app_user_register.aspx", r -> registerAccount(s, r));
        s.page("mobile_json_app_user_activate.aspx", r -> activate(s, r));
    }

    static JSONObject accounts(StubServer s) throws Exception {
        return s.data.getJSONObject("accounts");
    }

    /** The wall user of that uid whose username is uname, or null. */
    static JSONObject user(StubServer s, String uid, String uname) throws Exception {
        JSONObject user = WallPages.user(s, uid);
        return !uid.isEmpty() && user.getString("uid").equals(uid) && user.getString("uname").equals(uname) ? user : null;
    }

    /** A new wall user with no posts, as a guest. */
    static JSONObject newUser(StubServer s, String nickname) throws Exception {
        JSONObject accounts = accounts(s);
        int uid = accounts.getInt("lastuid") + 1;
        accounts.put("lastuid", uid);
        JSONObject user = new JSONObject().put("uid", String.valueOf(uid)).put("uname", "fan" + uid).put("nname", nickname)
                .put("since", LocalDate.now(ZoneOffset.UTC).toString()).put("rep", "-1").put("stars", "0").put("starclr", "#FFC107")
                .put("verified", "0").put("vericlr", "#2196F3")
                .put("archive", new JSONObject().put("posts", 0).put("replies", 0).put("likes", 0));
        WallPages.wall(s).getJSONArray("users").put(user);
        return user;
    }

    /** The login of that uid, or of that e-mail or username, or null. */
    static JSONObject login(StubServer s, String uid, String mailOrName) throws Exception {
        JSONArray logins = accounts(s).getJSONArray("logins");
        for (int i = 0; i < logins.length(); i++) {
            JSONObject l = logins.getJSONObject(i);
            if (l.getString("uid").equals(uid) || l.getString("email").equalsIgnoreCase(mailOrName)
                    || WallPages.user(s, l.getString("uid")).getString("uname").equalsIgnoreCase(mailOrName)) {
                return l;
            }
        }
        return null;
    }

    static String token() {
        return Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
    }

    /** The profile of the user with that nickname: counts, likes given and taken, reputation and badges. */
    static String profile(StubServer s, StubServer.Request r) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray users = WallPages.wall(s).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (r.get("nickname").isEmpty() || !u.getString("nname").equals(r.get("nickname"))) continue;
            String uid = u.getString("uid");
            JSONObject archive = u.getJSONObject("archive");
            int posts = archive.getInt("posts"), replies = archive.getInt("replies"), likesIn = archive.getInt("likes"), dislikesIn = 0;
            JSONArray all = WallPages.wall(s).getJSONArray("posts");
            for (int j = 0; j < all.length(); j++) {
                JSONObject p = all.getJSONObject(j);
                if (p.getString("uid").equals(uid)) {
                    posts++;
                    likesIn += WallPages.count(s, p.getString("id"), "1");
                    dislikesIn += WallPages.count(s, p.getString("id"), "2");
                }
                JSONArray sub = p.getJSONArray("sub");
                for (int k = 0; k < sub.length(); k++) {
                    if (!sub.getJSONObject(k).getString("uid").equals(uid)) continue;
                    replies++;
                    likesIn += WallPages.count(s, sub.getJSONObject(k).getString("subid"), "1");
                    dislikesIn += WallPages.count(s, sub.getJSONObject(k).getString("subid"), "2");
                }
            }
            int likesOut = 0, dislikesOut = 0;
            JSONArray votes = WallPages.wall(s).getJSONArray("votes");
            for (int j = 0; j < votes.length(); j++) {
                JSONObject v = votes.getJSONObject(j);
                if (!v.getString("uid").equals(uid)) continue;
                if (v.getString("v").equals("1")) likesOut++;
                else dislikesOut++;
            }
            LocalDate since = LocalDate.parse(u.getString("since"));
            double years = Math.floor(ChronoUnit.MONTHS.between(since, LocalDate.now(ZoneOffset.UTC)) / 6.0) / 2;
            double rep = u.getString("rep").equals("-1") ? 0 : Double.parseDouble(u.getString("rep"));
            // Privileges: verified users edit their posts; a reputation of 4.5 or more sees the words its posts lose.
            String badges = "0|" + u.getString("stars") + "|" + years + "|" + posts / 1000 + "|" + likesIn / 1000 + "|"
                    + u.getString("verified") + "|" + (rep >= 4.5 ? "1" : "0");
            out.put(new JSONObject().put("tnickname", u.getString("nname")).put("tposts", String.valueOf(posts))
                    .put("treplies", String.valueOf(replies)).put("msince", "Member since " + since.getYear())
                    .put("tlikesin", String.valueOf(likesIn)).put("tdislikesin", String.valueOf(dislikesIn))
                    .put("tlikesout", String.valueOf(likesOut)).put("tdislikesout", String.valueOf(dislikesOut))
                    .put("myrepscore", rep == 0 ? "" : Math.round(rep * 20) + "%").put("myrep", u.getString("rep"))
                    .put("mybadges", badges).put("verified", u.getString("verified")));
        }
        return new JSONObject().put("wallnickname", out).toString();
    }

    /**
     * A nickname of two letters or digits at least, free of refused words and not another user's.
     * A device with no user yet gets a new one: nickname_ok|uid|uname|new.
     */
    static String saveUser(StubServer s, StubServer.Request r) throws Exception {
        String nickname = r.get("nickname").trim();
        if (nickname.length() < 2 || !nickname.chars().allMatch(Character::isLetterOrDigit)) {
            return "Use at least 2 letters or digits";
        }
        JSONArray words = accounts(s).getJSONArray("badwords");
        for (int i = 0; i < words.length(); i++) {
            if (nickname.toLowerCase(Locale.ROOT).contains(words.getString(i))) return "bad_words";
        }
        JSONArray users = WallPages.wall(s).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("nname").equalsIgnoreCase(nickname) && !u.getString("uid").equals(r.get("uid"))) {
                return "Nickname already in use";
            }
        }
        JSONObject user = user(s, r.get("uid"), r.get("uname"));
        if (user == null) {
            user = newUser(s, nickname);
            return "nickname_ok|" + user.getString("uid") + "|" + user.getString("uname") + "|new";
        }
        user.put("nname", nickname);
        return "nickname_ok|" + user.getString("uid") + "|" + user.getString("uname") + "| ";
    }

    /** E-mail or username and the password registered: login_ok|uid|uname|nickname|token, with a new token. */
    static String login(StubServer s, StubServer.Request r) throws Exception {
        JSONObject login = login(s, "", r.get("umail"));
        if (login == null || !login.getString("pass").equals(r.get("upass"))) {
            return "Wrong e-mail, username or password";
        }
        if (!login.getString("status").equals("verified")) {
            return "Your account is not activated yet: enter the code that we e-mailed you";
        }
        login.put("token", token());
        JSONObject user = WallPages.user(s, login.getString("uid"));
        String nickname = user.getString("nname").isEmpty() ? "{nil}" : user.getString("nname");
        return "login_ok|" + user.getString("uid") + "|" + user.getString("uname") + "|" + nickname + "|" + login.getString("token");
    }

    static String forgot(StubServer s, StubServer.Request r) throws Exception {
        JSONObject login = login(s, "", r.get("umail"));
        if (login == null) {
            return "We found no account with that e-mail or username";
        }
        accounts(s).getJSONArray("mails").put(new JSONObject().put("to", login.getString("email")).put("about", "password"));
        return "forgot_ok";
    }

    /**
     * Links an e-mail and a password to the device's user (a new user if it has none) and mails an
     * activation code: register_ok|uid|uname. The account stays pending_linked until activated.
     */
    static String registerAccount(StubServer s, StubServer.Request r) throws Exception {
        String email = r.get("umail").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "Please enter a valid e-mail";
        }
        if (r.get("upass").length() < 6) {
            return "Please choose a password of at least 6 characters";
        }
        JSONObject user = user(s, r.get("uid"), r.get("uname"));
        JSONObject taken = login(s, "", email);
        if (taken != null && (user == null || !taken.getString("uid").equals(user.getString("uid")))) {
            return "This e-mail is already registered";
        }
        if (user == null) {
            user = newUser(s, r.get("nickname"));
        }
        JSONObject login = login(s, user.getString("uid"), "");
        if (login == null) {
            login = new JSONObject().put("uid", user.getString("uid"));
            accounts(s).getJSONArray("logins").put(login);
        }
        String code = String.format("%06d", new Random().nextInt(1000000));
        login.put("email", email).put("pass", r.get("upass")).put("status", "pending_linked").put("code", code).put("token", "");
        accounts(s).getJSONArray("mails").put(new JSONObject().put("to", email).put("about", "activation").put("code", code));
        return "register_ok|" + user.getString("uid") + "|" + user.getString("uname");
    }

    /** The code mailed to the user's account: activate_ok|uid|uname|nickname|token, verified and logged in. */
    static String activate(StubServer s, StubServer.Request r) throws Exception {
        JSONObject user = user(s, r.get("uid"), r.get("uname"));
        JSONObject login = user == null ? null : login(s, user.getString("uid"), "");
        if (login == null || !login.getString("status").equals("pending_linked")) {
            return "There is no verification waiting for this account";
        }
        if (!login.getString("code").equals(r.get("code").trim())) {
            return "Wrong activation code";
        }
        login.put("status", "verified").put("code", "").put("token", token());
        user.put("verified", "1");
        String nickname = user.getString("nname").isEmpty() ? "{nil}" : user.getString("nname");
        return "activate_ok|" + user.getString("uid") + "|" + user.getString("uname") + "|" + nickname + "|" + login.getString("token");
    }
}
