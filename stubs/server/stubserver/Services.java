package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stubserver.State.Device;
import stubserver.State.Place;
import stubserver.State.Position;
import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Reply;

/**
 * Stands for the other servers the app calls: the trackers' position stores
 * (https://tracker.example/data/getjson.php, https://data.tracker.example/api/position/number),
 * the push registration services (https://tracker-service.example/gcm_server_php,
 * https://data.tracker-service.example/api/fcm, https://data.care-app.example/api/fcm), the Wi-Fi
 * position stores (https://data.tracker-service.example/api/wifi, https://data.webportal.example/api/wifi),
 * Google's geocoder (https://maps.google.com/maps/api/geocode/json, from the gazetteer) and the web
 * portal's page (https://app.webportal.example/).
 */
final class Services {

    /** Words of an address that tell nothing about the place. */
    private static final Set<String> STREET_WORDS = new HashSet<>(Arrays.asList(
            "rue", "avenue", "boulevard", "place", "chemin", "impasse", "allee", "cours", "quai", "route", "des", "les"));

    private final State state;

    Services(State state) {
        this.state = state;
    }

    Reply handle(Call c) {
        switch (c.method + " " + c.host + c.path) {
            case "GET tracker.example/data/getjson.php":
            case "GET data.tracker.example/api/position/number":
                return positions(c);
            case "POST tracker-service.example/gcm_server_php/register.php":
            case "POST data.tracker-service.example/api/fcm/register":
            case "POST data.care-app.example/api/fcm/register":
                return register(c);
            case "POST tracker-service.example/gcm_server_php/unregister.php":
            case "POST data.tracker-service.example/api/fcm/unregister":
            case "POST data.care-app.example/api/fcm/unregister":
                state.pushRegistrations.remove(c.form().get("RegId"));
                return Api.ok();
            case "PUT data.tracker-service.example/api/wifi":
            case "POST data.webportal.example/api/wifi":
                return wifi(c);
            case "GET maps.google.com/maps/api/geocode/json":
                // Only the address parameter is read, so the key, language, region and any other
                // parameter the Geocoding API honours are ignored. A missing address gives
                // ZERO_RESULTS here, where Google answers INVALID_REQUEST.
                return geocode(c.query.getOrDefault("address", ""));
            case "GET app.webportal.example/":
                return new Reply(200, "text/html; charset=utf-8",
                        "<!DOCTYPE html><html><head><title>Web portal</title></head><body><h1>Web portal</h1></body></html>");
            default:
                throw new Fail(404, "no such path");
        }
    }

    // ?device=&num= -> [{Data, UnixStamp}], newest first, at most num
    private Reply positions(Call c) {
        Device d = state.devices.get(c.query.get("device"));
        int num;
        try {
            num = Integer.parseInt(c.query.getOrDefault("num", String.valueOf(Integer.MAX_VALUE)));
        } catch (NumberFormatException e) {
            throw new Fail(400, "num is not a number");
        }
        JsonArray list = new JsonArray();
        List<Position> positions = d == null ? List.of() : d.positions;
        for (int i = 0; i < positions.size() && i < num; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("Data", positions.get(i).Data);
            o.addProperty("UnixStamp", positions.get(i).UnixStamp);
            list.add(o);
        }
        return Reply.json(list);
    }

    // form name, email, regId, deviceType
    private Reply register(Call c) {
        Map<String, String> form = c.form();
        String regId = form.get("regId");
        if (regId == null || regId.isEmpty()) {
            throw new Fail(400, "no regId");
        }
        Map<String, String> reg = new LinkedHashMap<>(form);
        reg.put("service", c.host + c.path);
        state.pushRegistrations.put(regId, reg);
        return Api.ok();
    }

    // form MacAddress, lat, lng, sig, name: inserted or updated
    private Reply wifi(Call c) {
        Map<String, String> form = c.form();
        String mac = form.get("MacAddress");
        if (mac == null || mac.isEmpty()) {
            throw new Fail(400, "no MacAddress");
        }
        Map<String, String> rec = new LinkedHashMap<>(form);
        rec.put("service", c.host + c.path);
        state.wifi.put(mac.toLowerCase(Locale.ROOT), rec);
        return Api.ok();
    }

    // The gazetteer's place sharing most words with the address; on a tie, the one of fewest words.
    private Reply geocode(String address) {
        Set<String> words = words(address);
        Place best = null;
        int bestScore = 0;
        int bestSize = 0;
        for (Place p : state.gazetteer) {
            Set<String> placeWords = words(p.address);
            int score = 0;
            for (String w : words) {
                if (placeWords.contains(w)) {
                    score++;
                }
            }
            if (score > bestScore || (score > 0 && score == bestScore && placeWords.size() < bestSize)) {
                best = p;
                bestScore = score;
                bestSize = placeWords.size();
            }
        }
        // Google's results carry address_components, place_id, types and more, and may list
        // several matches. This stub gives at most one result, with just formatted_address and
        // geometry.location, picked from the local gazetteer by shared words rather than by
        // geocoding.
        JsonArray results = new JsonArray();
        if (best != null) {
            JsonObject location = new JsonObject();
            location.addProperty("lat", best.lat);
            location.addProperty("lng", best.lng);
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", best.address);
            result.add("geometry", geometry);
            results.add(result);
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        o.addProperty("status", best == null ? "ZERO_RESULTS" : "OK");
        return Reply.json(o);
    }

    /** Lower-case words without accents, of 3 letters or more, or 5-digit postal codes. */
    private static Set<String> words(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        Set<String> set = new HashSet<>();
        for (String w : plain.split("[^\\p{L}\\p{Nd}]+")) {
            boolean number = w.matches("\\d+");
            if ((number && w.length() == 5) || (!number && w.length() >= 3 && !STREET_WORDS.contains(w))) {
                set.add(w);
            }
        }
        return set;
    }
}
