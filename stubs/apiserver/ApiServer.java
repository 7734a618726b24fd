/*
 * Stand-in for the app's web API server (it cannot be had; see README): a small in-memory HTTP
 * server on 127.0.0.1 with the endpoints DataService and LikersActivity call. It starts from the
 * seed data in seed.json (challenges, places, some users and dishes) and does the real work on its
 * own store: accounts and sessions, follows, likes, favorites, comments, posted dishes and their
 * images, notifications. JSON keys are the app's bean field names; dates are epoch seconds.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    /** A filter that may read JSON. */
    private interface Check<T> {
        boolean test(T value) throws JSONException;
    }

    /** An answer: status and JSON text. */
    private static class Reply extends RuntimeException {
        final int status;
        final String body;

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body.toString();
        }
    }

    private final HttpServer server;
    private final String base;

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> places = new LinkedHashMap<>();
    private final Map<String, JSONObject> dishes = new LinkedHashMap<>();
    private final List<JSONObject> challenges = new ArrayList<>();
    private final Map<String, List<JSONObject>> comments = new HashMap<>();
    private final Map<String, List<JSONObject>> notifications = new HashMap<>();
    private final Map<String, Set<String>> following = new HashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, Set<String>> favoriteDishes = new HashMap<>();
    private final Map<String, Set<String>> favoritePlaces = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> registrations = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private long nextId = 1000;

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        reset();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Drops everything that was done and loads the seed data again. */
    public synchronized void reset() {
        for (Map<?, ?> map : Arrays.asList(users, places, dishes, comments, notifications, following, likes,
                favoriteDishes, favoritePlaces, sessions, registrations, images)) {
            map.clear();
        }
        challenges.clear();
        try (InputStream in = ApiServer.class.getResourceAsStream("/apiserver/seed.json");
             InputStream png = ApiServer.class.getResourceAsStream("/apiserver/placeholder.png")) {
            images.put("placeholder", png.readAllBytes());
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            long now = System.currentTimeMillis() / 1000;
            for (JSONObject user : objects(seed.getJSONArray("users"))) {
                user.put("image", base + "/images/placeholder");
                users.put(user.getString("id"), user);
            }
            for (JSONObject place : objects(seed.getJSONArray("places"))) {
                places.put(place.getString("id"), place);
            }
            for (JSONObject dish : objects(seed.getJSONArray("dishes"))) {
                dish.put("date", now - dish.getLong("age"));
                dish.put("imageHD", base + "/images/placeholder");
                dish.put("imageLD", base + "/images/placeholder");
                dishes.put(dish.getString("id"), dish);
            }
            for (JSONObject challenge : objects(seed.getJSONArray("challenges"))) {
                challenge.put("dateEnd", String.valueOf(now + challenge.getLong("endsIn")));
                challenge.put("image", base + "/images/placeholder");
                challenges.add(challenge);
            }
            JSONObject follows = seed.getJSONObject("follows");
            for (String follower : keys(follows)) {
                JSONArray followed = follows.getJSONArray(follower);
                for (int i = 0; i < followed.length(); i++) {
                    set(following, follower).add(followed.getString(i));
                }
            }
            JSONObject liked = seed.getJSONObject("likes");
            for (String dishId : keys(liked)) {
                JSONArray userIds = liked.getJSONArray(dishId);
                for (int i = 0; i < userIds.length(); i++) {
                    set(likes, dishId).add(userIds.getString(i));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Could not load the seed data", e);
        }
    }

    /** The GCM registration id the user's device sent, or null. */
    public synchronized String getRegistrationId(String userId) {
        return registrations.get(userId);
    }

    /** Makes every session token invalid, as when sessions time out on the server. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        byte[] image = null;
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/images/")) {
                synchronized (this) {
                    image = images.get(path.substring("/images/".length()));
                }
                reply = image == null ? new Reply(404, "{}") : null;
            } else {
                reply = route(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()),
                        body(exchange), exchange.getRequestHeaders().getFirst("X-Session-Token"));
            }
        } catch (Reply r) {
            reply = r;
        } catch (RuntimeException | JSONException e) {
            reply = new Reply(500, JSONObject.quote(String.valueOf(e)));
        }
        byte[] bytes = image != null ? image : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", image != null ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(image != null ? 200 : reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Reply route(String method, String path, Map<String, String> query, Map<String, String> form, String token) throws JSONException {
        String[] p = path.replaceAll("/+$", "").split("/");
        String viewer = token == null ? null : sessions.get(token);
        String route = method + " " + String.join("/", Arrays.copyOfRange(p, 1, p.length))
                .replaceAll("^(users|dishes|places|challenges)/(?!me$|me/|search$|top$)[^/]+", "$1/{id}")
                .replaceAll(method.equals("GET") ? "^$" : "/(friends|liked/dishes|favorites/dishes|places)/[^/]+$", "/$1/{id}");
        String id = p.length > 2 ? p[2] : null;
        String last = p[p.length - 1];
        if (route.startsWith(method + " users/me") && !route.equals("POST users/me") && viewer == null) {
            throw new Reply(401, new JSONObject().put("message", "Session invalide"));
        }
        switch (route) {
            case "POST users": return createAccount(form);
            case "POST users/me": return query.containsKey("token") ? facebookLogin(query.get("token")) : login(form);
            case "PUT users/me": return editProfile(viewer, form);
            case "PUT users/me/register/android":
                registrations.put(viewer, form.get("registrationId"));
                return ok(new JSONObject());
            case "GET users/{id}": return ok(user(user(id), viewer));
            case "GET users/{id}/dishes": return page(dishList(d -> d.getString("userId").equals(id), false), query, viewer);
            case "GET users/{id}/following": return page(userList(set(following, id)), query, viewer);
            case "GET users/{id}/followers": return page(userList(followersOf(id)), query, viewer);
            case "GET users/{id}/favorites/dishes": return page(idList(set(favoriteDishes, id), dishes), query, viewer);
            case "GET users/{id}/favorites/places": return page(idList(set(favoritePlaces, id), places), query, viewer);
            case "GET users/search": return page(userList(matching(users.keySet(), u -> contains(
                    users.get(u).optString("displayname") + " " + users.get(u).optString("firstname") + " " + users.get(u).optString("lastname"), query.get("query")))), query, viewer);
            case "GET users/me/activity": return page(dishList(d -> set(following, viewer).contains(d.getString("userId")), false), query, viewer);
            case "GET users/me/notifications": return page(reversed(list(notifications, viewer)), query, viewer);
            case "GET users/me/friends/facebook": return page(userList(matching(users.keySet(),
                    u -> !u.equals(viewer) && users.get(u).has("facebookToken"))), query, viewer);
            case "GET users/me/friends/contacts": return page(userList(matching(users.keySet(),
                    u -> !u.equals(viewer) && Arrays.asList(query.getOrDefault("emails", "").split(";")).contains(users.get(u).optString("email")))), query, viewer);
            case "GET users/me/friends/suggest": return page(userList(matching(users.keySet(),
                    u -> !u.equals(viewer) && !set(following, viewer).contains(u))), query, viewer);
            case "PUT users/me/friends/{id}":
                user(last);
                if (set(following, viewer).add(last)) {
                    notify(last, viewer, "s'est abonné à vos plats");
                }
                return ok(new JSONObject());
            case "DELETE users/me/friends/{id}":
                set(following, viewer).remove(last);
                return ok(new JSONObject());
            case "POST users/me/liked/dishes": return like(viewer, form.get("id"), true);
            case "DELETE users/me/liked/dishes/{id}": return like(viewer, last, false);
            case "POST users/me/favorites/dishes":
                if (set(favoriteDishes, viewer).add(dish(form.get("id")).getString("id"))) {
                    notify(dishes.get(form.get("id")).getString("userId"), viewer, "a ajouté votre plat « " + dishes.get(form.get("id")).getString("name") + " » à ses favoris");
                }
                return ok(new JSONObject());
            case "DELETE users/me/favorites/dishes/{id}":
                set(favoriteDishes, viewer).remove(last);
                return ok(new JSONObject());
            case "POST users/me/places":
                set(favoritePlaces, viewer).add(place(form.get("id")).getString("id"));
                return ok(new JSONObject());
            case "DELETE users/me/places/{id}":
                set(favoritePlaces, viewer).remove(last);
                return ok(new JSONObject());
            case "GET dishes/search": return page(dishList(d -> contains(d.getString("name") + " " + d.optString("review"),
                    query.get("query")) && placeType(d, query), false), query, viewer);
            case "GET dishes/top": return page(dishList(d -> placeType(d, query), true), query, viewer);
            case "GET recipes/search": return page(dishList(d -> "homemade".equals(d.optString("placeType"))
                    && contains(d.getString("name") + " " + d.optString("review"), query.get("query")), false), query, viewer);
            case "POST dishes": return postDish(requireViewer(viewer), form);
            case "GET dishes/{id}": return ok(dish(dish(id), viewer));
            case "DELETE dishes/{id}":
                if (!dish(id).getString("userId").equals(requireViewer(viewer))) {
                    throw new Reply(403, new JSONObject().put("message", "Ce plat ne vous appartient pas"));
                }
                dishes.remove(id);
                return ok(new JSONObject());
            case "GET dishes/{id}/comments":
                dish(id);
                return page(list(comments, id), query, viewer);
            case "POST dishes/{id}/comments": return comment(requireViewer(viewer), id, form.get("comment"));
            case "GET dishes/{id}/likers": {
                JSONArray likers = new JSONArray();
                for (String userId : set(likes, dish(id).getString("id"))) {
                    likers.put(new JSONObject().put("displayname", displayName(users.get(userId))).put("picture_url", users.get(userId).getString("image")));
                }
                return ok(likers);
            }
            case "GET places/{id}": return ok(place(place(id), viewer));
            case "GET places/{id}/dishes": return page(dishList(d -> id.equals(d.optString("placeId")), false), query, viewer);
            case "GET places/search": return placeSearch(query, viewer);
            case "GET challenges": return page(new ArrayList<>(challenges), query, viewer);
            case "GET challenges/{id}/dishes": {
                JSONObject challenge = null;
                for (JSONObject each : challenges) {
                    challenge = each.getString("id").equals(id) ? each : challenge;
                }
                if (challenge == null) {
                    throw new Reply(404, new JSONObject().put("message", "Défi inconnu"));
                }
                String tag = "#" + challenge.getString("tag");
                return page(dishList(d -> contains(d.optString("review"), tag), false), query, viewer);
            }
            default:
                throw new Reply(404, new JSONObject().put("message", "Unknown endpoint " + route));
        }
    }

    // --- users and sessions ---

    private Reply createAccount(Map<String, String> form) throws JSONException {
        JSONObject errors = new JSONObject();
        String email = form.getOrDefault("email", "").trim();
        if (form.getOrDefault("firstname", "").trim().isEmpty()) {
            errors.put("firstname", new JSONArray().put("Le prénom est obligatoire"));
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", new JSONArray().put("L'adresse e-mail n'est pas valide"));
        } else if (findUser(email) != null) {
            errors.put("email", new JSONArray().put("Cette adresse e-mail est déjà utilisée"));
        }
        if (form.getOrDefault("password", "").length() < 6) {
            errors.put("password", new JSONArray().put("Le mot de passe doit faire au moins 6 caractères"));
        }
        if (errors.length() > 0) {
            throw new Reply(400, new JSONObject().put("errors", errors));
        }
        JSONObject user = new JSONObject().put("id", newId()).put("email", email).put("password", form.get("password"))
                .put("firstname", form.get("firstname").trim()).put("lastname", form.getOrDefault("lastname", "").trim())
                .put("city", form.getOrDefault("city", "")).put("sex", Integer.parseInt(form.getOrDefault("sex", "0")))
                .put("image", base + "/images/placeholder");
        users.put(user.getString("id"), user);
        return session(user);
    }

    private Reply login(Map<String, String> form) throws JSONException {
        JSONObject user = findUser(form.getOrDefault("username", ""));
        if (user == null || !user.optString("password").equals(form.get("password"))) {
            throw new Reply(401, new JSONObject().put("message", "Identifiant ou mot de passe incorrect"));
        }
        return session(user);
    }

    private Reply facebookLogin(String facebookToken) throws JSONException {
        for (JSONObject user : users.values()) {
            if (facebookToken.equals(user.optString("facebookToken"))) {
                return session(user);
            }
        }
        JSONObject user = new JSONObject().put("id", newId()).put("facebookToken", facebookToken)
                .put("firstname", "Facebook").put("lastname", "").put("image", base + "/images/placeholder");
        users.put(user.getString("id"), user);
        return session(user);
    }

    private Reply session(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.getString("id"));
        long now = System.currentTimeMillis() / 1000;
        return ok(user(user, user.getString("id")).put("sessionToken", token).put("serverTime", now).put("sessionExpirationTime", now + 86400));
    }

    private Reply editProfile(String viewer, Map<String, String> form) throws JSONException {
        JSONObject user = users.get(viewer);
        for (String field : new String[]{"displayname", "firstname", "lastname", "phone", "bio"}) {
            if (form.containsKey(field)) {
                user.put(field, form.get(field));
            }
        }
        if (form.containsKey("sex")) {
            user.put("sex", Integer.parseInt(form.get("sex")));
        }
        JSONObject json = user(user, viewer);
        if (user.optString("phone").isEmpty()) {
            json.remove("phone");
        }
        return ok(json);
    }

    private JSONObject findUser(String login) throws JSONException {
        for (JSONObject user : users.values()) {
            if (login.equalsIgnoreCase(user.optString("email")) || login.equalsIgnoreCase(user.optString("displayname"))) {
                return user;
            }
        }
        return null;
    }

    private Set<String> followersOf(String id) throws JSONException {
        return matching(users.keySet(), u -> set(following, u).contains(id));
    }

    private JSONObject user(JSONObject user, String viewer) throws JSONException {
        String id = user.getString("id");
        JSONObject json = new JSONObject();
        for (String field : new String[]{"id", "displayname", "firstname", "lastname", "image", "bio", "phone", "sex"}) {
            if (user.has(field)) {
                json.put(field, user.get(field));
            }
        }
        return json.put("countFollowers", followersOf(id).size()).put("countFollowing", set(following, id).size())
                .put("countFavoriteDishes", set(favoriteDishes, id).size()).put("countFavoritePlaces", set(favoritePlaces, id).size())
                .put("isFriend", viewer != null && set(following, viewer).contains(id));
    }

    private static String displayName(JSONObject user) throws JSONException {
        String name = user.optString("displayname");
        return name.isEmpty() ? (user.optString("firstname") + " " + user.optString("lastname")).trim() : name;
    }

    // --- dishes, comments and places ---

    private Reply like(String viewer, String dishId, boolean like) throws JSONException {
        JSONObject dish = dish(dishId);
        if (like && set(likes, dishId).add(viewer)) {
            notify(dish.getString("userId"), viewer, "aime votre plat « " + dish.getString("name") + " »");
        } else if (!like) {
            set(likes, dishId).remove(viewer);
        }
        return ok(new JSONObject());
    }

    private Reply comment(String viewer, String dishId, String text) throws JSONException {
        JSONObject dish = dish(dishId);
        if (text == null || text.trim().isEmpty()) {
            throw new Reply(400, new JSONObject().put("message", "Le commentaire est vide"));
        }
        JSONObject comment = new JSONObject().put("id", newId()).put("text", text.trim())
                .put("date", System.currentTimeMillis() / 1000).put("userId", viewer);
        Set<String> others = new LinkedHashSet<>();
        for (JSONObject each : list(comments, dishId)) {
            others.add(each.getString("userId"));
        }
        others.remove(viewer);
        others.remove(dish.getString("userId"));
        list(comments, dishId).add(comment);
        notify(dish.getString("userId"), viewer, "a commenté votre plat « " + dish.getString("name") + " »");
        for (String other : others) {
            notify(other, viewer, "a aussi commenté le plat « " + dish.getString("name") + " »");
        }
        return ok(json(comment, viewer));
    }

    private Reply postDish(String viewer, Map<String, String> form) throws JSONException {
        String placeId = form.get("place_id");
        if ("new".equals(form.get("place_source"))) {
            JSONObject place = new JSONObject().put("id", newId()).put("name", form.get("place_title"))
                    .put("phone", form.getOrDefault("place_phone", "")).put("address", form.getOrDefault("place_address", ""))
                    .put("city", form.getOrDefault("place_city", "")).put("country", form.getOrDefault("place_state", ""));
            places.put(place.getString("id"), place);
            placeId = place.getString("id");
        }
        String id = newId();
        JSONObject dish = new JSONObject().put("id", id).put("userId", viewer).put("name", form.getOrDefault("name", ""))
                .put("review", form.getOrDefault("review", "")).put("placeType", form.getOrDefault("placeType", "homemade"))
                .put("date", System.currentTimeMillis() / 1000);
        for (String field : new String[]{"price", "rate", "prepTime", "difficulty"}) {
            dish.put(field, Integer.parseInt(form.getOrDefault(field, "0").isEmpty() ? "0" : form.getOrDefault(field, "0")));
        }
        if (placeId != null && places.containsKey(placeId)) {
            dish.put("placeId", placeId);
        }
        if (form.containsKey("image")) {
            images.put(id, Base64.getDecoder().decode(form.get("image")));
            dish.put("imageHD", base + "/images/" + id).put("imageLD", base + "/images/" + id);
        }
        dishes.put(id, dish);
        return ok(dish(dish, viewer));
    }

    private Reply placeSearch(Map<String, String> query, String viewer) throws JSONException {
        double lat = Double.parseDouble(query.getOrDefault("lat", "0"));
        double lon = Double.parseDouble(query.getOrDefault("lon", "0"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : places.values()) {
            if (contains(place.optString("name") + " " + place.optString("city"), query.get("query"))) {
                JSONObject json = place(place, viewer).put("distanceInKm", distanceInKm(lat, lon, place.optDouble("lat", lat), place.optDouble("lon", lon)));
                JSONArray placeDishes = new JSONArray();
                for (JSONObject dish : dishList(d -> place.getString("id").equals(d.optString("placeId")), true)) {
                    placeDishes.put(dish(dish, viewer));
                }
                found.add(placeDishes.length() == 0 ? json : json.put("dishes", placeDishes));
            }
        }
        if (lat != 0 || lon != 0) {
            found.sort(Comparator.comparingDouble(p -> p.optDouble("distanceInKm")));
        }
        return page(found, query, null);
    }

    private static double distanceInKm(double lat1, double lon1, double lat2, double lon2) throws JSONException {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private List<JSONObject> dishList(Check<JSONObject> filter, boolean byLikes) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject dish : dishes.values()) {
            if (filter.test(dish)) {
                found.add(dish);
            }
        }
        found.sort(byLikes ? Comparator.comparingInt((JSONObject d) -> -set(likes, d.optString("id")).size())
                : Comparator.comparingLong((JSONObject d) -> -d.optLong("date")));
        return found;
    }

    private JSONObject dish(JSONObject dish, String viewer) throws JSONException {
        String id = dish.getString("id");
        JSONObject json = new JSONObject();
        for (String field : new String[]{"id", "name", "review", "placeType", "price", "prepTime", "rate", "difficulty", "currency", "date", "imageHD", "imageLD"}) {
            if (dish.has(field)) {
                json.put(field, dish.get(field));
            }
        }
        json.put("user", user(users.get(dish.getString("userId")), viewer));
        if (dish.has("placeId")) {
            json.put("place", place(places.get(dish.getString("placeId")), viewer));
        }
        return json.put("nbLikes", set(likes, id).size()).put("nbComments", list(comments, id).size())
                .put("isLike", set(likes, id).contains(viewer)).put("isFavorite", viewer != null && set(favoriteDishes, viewer).contains(id));
    }

    private JSONObject place(JSONObject place, String viewer) throws JSONException {
        JSONObject json = new JSONObject(place.toString());
        json.remove("lat");
        json.remove("lon");
        return json.put("countDishes", dishList(d -> place.getString("id").equals(d.optString("placeId")), false).size())
                .put("isFavorite", viewer != null && set(favoritePlaces, viewer).contains(place.getString("id")));
    }

    private JSONObject json(JSONObject object, String viewer) throws JSONException {
        if (users.containsKey(object.optString("id")) && object.has("firstname")) {
            return user(object, viewer);
        }
        if (dishes.containsKey(object.optString("id")) && object.has("userId")) {
            return dish(object, viewer);
        }
        if (places.containsKey(object.optString("id"))) {
            return place(object, viewer);
        }
        if (object.has("userId")) {
            JSONObject copy = new JSONObject(object.toString());
            copy.remove("userId");
            return copy.put("user", user(users.get(object.getString("userId")), viewer));
        }
        return object;
    }

    private void notify(String userId, String fromId, String text) throws JSONException {
        if (!userId.equals(fromId)) {
            list(notifications, userId).add(new JSONObject().put("id", newId()).put("text", text)
                    .put("date", System.currentTimeMillis() / 1000).put("read", false).put("userId", fromId));
        }
    }

    // --- helpers ---

    private Reply page(List<JSONObject> all, Map<String, String> query, String viewer) throws JSONException {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "30"));
        JSONArray array = new JSONArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            array.put(json(all.get(i), viewer));
        }
        return ok(array);
    }

    private List<JSONObject> userList(Set<String> ids) {
        return idList(ids, users);
    }

    private static List<JSONObject> idList(Set<String> ids, Map<String, JSONObject> from) {
        List<JSONObject> found = new ArrayList<>();
        for (String id : ids) {
            if (from.containsKey(id)) {
                found.add(from.get(id));
            }
        }
        return found;
    }

    private static Set<String> matching(Set<String> ids, Check<String> filter) throws JSONException {
        Set<String> found = new LinkedHashSet<>();
        for (String id : ids) {
            if (filter.test(id)) {
                found.add(id);
            }
        }
        return found;
    }

    private static boolean contains(String text, String query) {
        return query == null || text.toLowerCase().contains(query.trim().toLowerCase());
    }

    private static boolean placeType(JSONObject dish, Map<String, String> query) throws JSONException {
        String type = query.get("placeTypes[]");
        return type == null || type.isEmpty() || type.equals(dish.optString("placeType"));
    }

    private static List<JSONObject> reversed(List<JSONObject> list) {
        List<JSONObject> copy = new ArrayList<>(list);
        java.util.Collections.reverse(copy);
        return copy;
    }

    private JSONObject user(String id) throws JSONException {
        return found(users, id, "Utilisateur inconnu");
    }

    private JSONObject dish(String id) throws JSONException {
        return found(dishes, id, "Plat inconnu");
    }

    private JSONObject place(String id) throws JSONException {
        return found(places, id, "Lieu inconnu");
    }

    private static JSONObject found(Map<String, JSONObject> map, String id, String message) throws JSONException {
        if (id == null || !map.containsKey(id)) {
            throw new Reply(404, new JSONObject().put("message", message));
        }
        return map.get(id);
    }

    private static String requireViewer(String viewer) throws JSONException {
        if (viewer == null) {
            throw new Reply(401, new JSONObject().put("message", "Session invalide"));
        }
        return viewer;
    }

    private static Set<String> set(Map<String, Set<String>> map, String key) {
        return map.computeIfAbsent(String.valueOf(key), k -> new LinkedHashSet<>());
    }

    private static List<JSONObject> list(Map<String, List<JSONObject>> map, String key) {
        return map.computeIfAbsent(String.valueOf(key), k -> new ArrayList<>());
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<String> keys(JSONObject object) throws JSONException {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static Map<String, String> query(String raw) throws JSONException {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static Map<String, String> body(HttpExchange exchange) throws JSONException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        String text = out.toString(StandardCharsets.UTF_8.name()).trim();
        if (!text.startsWith("{")) {
            return query(text);
        }
        Map<String, String> map = new HashMap<>();
        JSONObject json = new JSONObject(text);
        for (String key : keys(json)) {
            map.put(key, json.get(key).toString());
        }
        return map;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** Runs the server alone, on the given port (default 18089), until the process is stopped. */
    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
        server.start();
        System.out.println("API stand-in listening on http://127.0.0.1:" + server.getPort());
    }
}
