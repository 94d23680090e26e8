package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stands for the servers' data: accounts and sessions, devices (key, firmware info, patient, admin,
 * caregivers, shared contacts, invitations, tracker positions), push registrations, Wi-Fi records,
 * the mail outbox and the geocoder's gazetteer. Held in memory, loaded from the seed file
 * (system property stubserver.seed, default stubs/seed.json) and changed by the requests.
 */
final class State {

    static final class User {
        String _id;
        String emailAddress;
        String password;
        String firstname;
        String lastname;
        String mobilePhoneNumber;
        String landlinePhoneNumber;
        String relationship;
        JsonObject address;
    }

    static final class Invitation {
        String key;
        String guestEmailAddress;
    }

    /** A tracker's record: Data is 24 hex characters; the seed gives minutesAgo, UnixStamp is set at load. */
    static final class Position {
        String Data;
        long minutesAgo;
        long UnixStamp;
    }

    static final class Device {
        String serialNumber;
        String key;
        /** The firmware's "S:x.y.z H:x.y.z" text, sent as the patient's info. */
        String info;
        /** The admin's email address, null while the device is not registered. */
        String admin;
        List<String> caregivers = new ArrayList<>();
        JsonObject patient;
        List<JsonObject> sharedContacts = new ArrayList<>();
        List<Invitation> invitations = new ArrayList<>();
        List<Position> positions = new ArrayList<>();
    }

    static final class Place {
        String address;
        double lat;
        double lng;
    }

    private static final class Seed {
        List<User> users = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
    }

    static final Gson GSON = new Gson();

    /** Keyed by lower-case email address. */
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    /** Session token to email address. */
    final Map<String, String> sessions = new HashMap<>();
    /** Push registration id to its fields (service, name, email, deviceType). */
    final Map<String, Map<String, String>> pushRegistrations = new LinkedHashMap<>();
    /** Wi-Fi MAC address to its fields (MacAddress, lat, lng, sig, name, service). */
    final Map<String, Map<String, String>> wifi = new LinkedHashMap<>();
    final List<Place> gazetteer = new ArrayList<>();
    final Path outbox;
    private int mailCount;

    private State(Path outbox) {
        this.outbox = outbox;
    }

    /** Loads the files named by the system properties (paths relative to the working directory). */
    static State load() throws IOException {
        State s = new State(Paths.get(System.getProperty("stubserver.outbox", "target/outbox")));
        Path seedFile = Paths.get(System.getProperty("stubserver.seed", "stubs/seed.json"));
        Path gazetteerFile = Paths.get(System.getProperty("stubserver.gazetteer", "stubs/gazetteer.json"));
        long now = System.currentTimeMillis() / 1000;
        try (Reader r = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            Seed seed = GSON.fromJson(r, Seed.class);
            for (User u : seed.users) {
                s.users.put(lower(u.emailAddress), u);
            }
            for (Device d : seed.devices) {
                for (Position p : d.positions) {
                    p.UnixStamp = now - p.minutesAgo * 60;
                }
                d.positions.sort(Comparator.comparingLong((Position p) -> p.UnixStamp).reversed());
                s.devices.put(d.serialNumber, d);
            }
        }
        try (Reader r = Files.newBufferedReader(gazetteerFile, StandardCharsets.UTF_8)) {
            for (JsonElement e : GSON.fromJson(r, JsonObject.class).getAsJsonArray("places")) {
                s.gazetteer.add(GSON.fromJson(e, Place.class));
            }
        }
        Files.createDirectories(s.outbox);
        return s;
    }

    static String lower(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    User user(String email) {
        return users.get(lower(email));
    }

    /** The devices the user is admin or caregiver of. */
    List<Device> devicesOf(User u) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (isMember(d, u)) {
                list.add(d);
            }
        }
        return list;
    }

    static boolean isAdmin(Device d, User u) {
        return lower(u.emailAddress).equals(lower(d.admin));
    }

    static boolean isMember(Device d, User u) {
        if (isAdmin(d, u)) {
            return true;
        }
        for (String c : d.caregivers) {
            if (lower(c).equals(lower(u.emailAddress))) {
                return true;
            }
        }
        return false;
    }

    /** The user as UserModel JSON, without the password, with its devices. */
    JsonObject userJson(User u) {
        JsonObject o = GSON.toJsonTree(u).getAsJsonObject();
        o.remove("password");
        JsonArray list = new JsonArray();
        for (Device d : devicesOf(u)) {
            JsonObject ud = new JsonObject();
            ud.addProperty("serialNumber", d.serialNumber);
            ud.addProperty("admin", isAdmin(d, u));
            list.add(ud);
        }
        o.add("devices", list);
        return o;
    }

    /** The device's patient as PatientModel JSON, with the device's info text. */
    static JsonObject patientJson(Device d) {
        JsonObject o = d.patient == null ? new JsonObject() : d.patient.deepCopy();
        o.addProperty("info", d.info == null ? "" : d.info);
        return o;
    }

    /** Fills a user's missing text fields with "" (the app reads them without null checks). */
    static void fillUser(User u) {
        u._id = u._id == null ? newId() : u._id;
        u.firstname = u.firstname == null ? "" : u.firstname;
        u.lastname = u.lastname == null ? "" : u.lastname;
        u.mobilePhoneNumber = u.mobilePhoneNumber == null ? "" : u.mobilePhoneNumber;
        u.landlinePhoneNumber = u.landlinePhoneNumber == null ? "" : u.landlinePhoneNumber;
        u.relationship = u.relationship == null ? "" : u.relationship;
        u.address = u.address == null ? new JsonObject() : u.address;
    }

    /** Writes a message the server would mail, as a text file in the outbox folder. */
    void mail(String to, String subject, String body) {
        // In UTC, so that the names sort by time whatever the machine's zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String stamp = utc.format(new Date());
        String name = stamp + "-" + String.format(Locale.ROOT, "%03d", ++mailCount) + "-"
                + to.replaceAll("[^A-Za-z0-9@._-]", "_") + ".txt";
        String text = "To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n";
        try {
            Files.createDirectories(outbox);
            Files.write(outbox.resolve(name), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("outbox: " + e, e);
        }
    }
}
