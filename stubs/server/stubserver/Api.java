package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.State.Device;
import stubserver.State.Invitation;
import stubserver.State.User;
import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Reply;

/**
 * Stands for the app's API server, https://data.service.example/api (config.URLs), also reached as
 * https://data.care-app.example/api: accounts and session tokens, devices with their product key,
 * patient, admin and caregivers, invitations (mailed to the outbox), shared contacts, password
 * reset (mailed) and the device's phone number. Answers as the app's requests expect:
 * 401 for a wrong password, token or key, 409 for a taken email address, 404 for an unknown one.
 */
final class Api {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final State state;

    Api(State state) {
        this.state = state;
    }

    Reply handle(Call c) {
        switch (c.method + " " + c.path) {
            case "POST /api/user/login":
                return login(c);
            case "PUT /api/user/ForgotPassword":
                return forgotPassword(c);
            case "POST /api/user/checkUnicity":
                return checkUnicity(c);
            case "GET /api/user":
                return authUser(c);
            case "POST /api/user":
                return addUser(c);
            case "PUT /api/user":
                return updateUser(c);
            case "PUT /api/user/password":
                return changePassword(c);
            case "POST /api/device/check":
                return checkDevice(c);
            case "PUT /api/device/patient":
                return updatePatient(c);
            case "DELETE /api/device/caregiver":
                return deleteCaregiver(c);
            case "POST /api/device/invitation":
                return sendInvitation(c);
            case "POST /api/device/sharedContact":
            case "PUT /api/device/sharedContact":
                return saveSharedContact(c);
            case "POST /api/device/sharedContactDelete":
                return deleteSharedContact(c);
            default:
                if (c.method.equals("GET") && c.path.startsWith("/api/phone/")) {
                    return phone(c.path.substring("/api/phone/".length()));
                }
                throw new Fail(404, "no such path");
        }
    }

    // POST /user/login {user:{emailAddress,password}} -> {sessionToken}
    private Reply login(Call c) {
        JsonObject ju = obj(c.json(), "user");
        User u = state.user(str(ju, "emailAddress"));
        if (u == null || !u.password.equals(str(ju, "password"))) {
            throw new Fail(401, "wrong email address or password");
        }
        String token = UUID.randomUUID().toString();
        state.sessions.put(token, State.lower(u.emailAddress));
        JsonObject o = new JsonObject();
        o.addProperty("sessionToken", token);
        return Reply.json(o);
    }

    // PUT /user/ForgotPassword {emailAddress}: a new password, mailed
    private Reply forgotPassword(Call c) {
        User u = state.user(str(c.json(), "emailAddress"));
        if (u == null) {
            throw new Fail(404, "unknown email address");
        }
        u.password = newPassword();
        state.mail(u.emailAddress, "Your new password",
                "Hello " + u.firstname + ",\n\nYour new password is: " + u.password);
        return ok();
    }

    // POST /user/checkUnicity {emailAddress}
    private Reply checkUnicity(Call c) {
        String email = str(c.json(), "emailAddress");
        if (email == null || email.isBlank()) {
            throw new Fail(400, "no email address");
        }
        if (state.user(email) != null) {
            throw new Fail(409, "email address already used");
        }
        return ok();
    }

    // GET /user -> {user, patient, contacts, sharedContacts} of the user's first device
    private Reply authUser(Call c) {
        User u = sessionUser(c);
        JsonObject o = new JsonObject();
        o.add("user", state.userJson(u));
        JsonArray contacts = new JsonArray();
        JsonArray shared = new JsonArray();
        List<Device> devices = state.devicesOf(u);
        if (!devices.isEmpty()) {
            Device d = devices.get(0);
            o.add("patient", State.patientJson(d));
            for (String email : members(d)) {
                User m = state.user(email);
                if (m != null && m != u) {
                    contacts.add(state.userJson(m));
                }
            }
            for (JsonObject sc : d.sharedContacts) {
                shared.add(sc.deepCopy());
            }
        }
        o.add("contacts", contacts);
        o.add("sharedContacts", shared);
        return Reply.json(o);
    }

    // POST /user {user, device:{serialNumber,key,patient}} (the device's admin)
    //         or {user, serialNumber, invitationKey} (a caregiver)
    private Reply addUser(Call c) {
        JsonObject body = c.json();
        JsonObject ju = obj(body, "user");
        String email = str(ju, "emailAddress");
        String password = str(ju, "password");
        if (email == null || email.isBlank() || password == null || password.isEmpty()) {
            throw new Fail(400, "email address and password needed");
        }
        JsonObject jd = obj(body, "device");
        Device d;
        Invitation inv = null;
        if (jd != null) {
            d = state.devices.get(str(jd, "serialNumber"));
            if (d == null || !d.key.equals(str(jd, "key"))) {
                throw new Fail(401, "wrong serial number or product key");
            }
        } else {
            d = state.devices.get(str(body, "serialNumber"));
            inv = d == null ? null : invitation(d, str(body, "invitationKey"));
            if (inv == null) {
                throw new Fail(401, "wrong serial number or invitation key");
            }
        }
        if (state.user(email) != null) {
            throw new Fail(409, "email address already used");
        }
        User u = State.GSON.fromJson(ju, User.class);
        u._id = null;
        u.emailAddress = email.trim();
        State.fillUser(u);
        state.users.put(State.lower(email), u);
        if (jd != null) {
            if (d.admin != null) {
                d.caregivers.add(d.admin);
            }
            d.admin = u.emailAddress;
            JsonObject p = obj(jd, "patient");
            if (p != null) {
                d.patient = p.deepCopy();
                d.patient.remove("info");
            }
        } else {
            d.caregivers.add(u.emailAddress);
            d.invitations.remove(inv);
        }
        return ok();
    }

    // PUT /user {user} -> {updatedUser}; the email address and password stay
    private Reply updateUser(Call c) {
        User u = sessionUser(c);
        JsonObject ju = obj(c.json(), "user");
        String v;
        if ((v = str(ju, "firstname")) != null) u.firstname = v;
        if ((v = str(ju, "lastname")) != null) u.lastname = v;
        if ((v = str(ju, "mobilePhoneNumber")) != null) u.mobilePhoneNumber = v;
        if ((v = str(ju, "landlinePhoneNumber")) != null) u.landlinePhoneNumber = v;
        if ((v = str(ju, "relationship")) != null) u.relationship = v;
        if (obj(ju, "address") != null) u.address = obj(ju, "address").deepCopy();
        JsonObject o = new JsonObject();
        o.add("updatedUser", state.userJson(u));
        return Reply.json(o);
    }

    // PUT /user/password {user:{emailAddress,password}, newPassword}: the credentials, no session
    private Reply changePassword(Call c) {
        JsonObject body = c.json();
        User u = state.user(str(obj(body, "user"), "emailAddress"));
        if (u == null || !u.password.equals(str(obj(body, "user"), "password"))) {
            throw new Fail(401, "wrong email address or current password");
        }
        String newPassword = str(body, "newPassword");
        if (newPassword == null || newPassword.isEmpty()) {
            throw new Fail(400, "no new password");
        }
        u.password = newPassword;
        return ok();
    }

    // POST /device/check {device:{serialNumber,key}} -> {}
    //                 or {device:{serialNumber}, invitationKey, emailAddress} -> {invitation:{guestEmailAddress}}
    private Reply checkDevice(Call c) {
        JsonObject body = c.json();
        JsonObject jd = obj(body, "device");
        Device d = state.devices.get(str(jd, "serialNumber"));
        if (body.has("invitationKey")) {
            Invitation inv = d == null ? null : invitation(d, str(body, "invitationKey"));
            if (inv == null) {
                throw new Fail(401, "wrong serial number or invitation key");
            }
            JsonObject invitation = new JsonObject();
            invitation.addProperty("guestEmailAddress", inv.guestEmailAddress);
            JsonObject o = new JsonObject();
            o.add("invitation", invitation);
            return Reply.json(o);
        }
        if (d == null || !d.key.equals(str(jd, "key"))) {
            throw new Fail(401, "wrong serial number or product key");
        }
        return ok();
    }

    // PUT /device/patient?serialNumber= {patient} -> {updatedPatient}
    private Reply updatePatient(Call c) {
        Device d = memberDevice(sessionUser(c), c.query.get("serialNumber"));
        JsonObject p = obj(c.json(), "patient");
        if (p == null) {
            throw new Fail(400, "no patient");
        }
        d.patient = p.deepCopy();
        d.patient.remove("info");
        JsonObject o = new JsonObject();
        o.add("updatedPatient", State.patientJson(d));
        return Reply.json(o);
    }

    // DELETE /device/caregiver?serialNumber=&emailAddress= (the admin only)
    private Reply deleteCaregiver(Call c) {
        User u = sessionUser(c);
        Device d = memberDevice(u, c.query.get("serialNumber"));
        if (!State.isAdmin(d, u)) {
            throw new Fail(403, "only the device's admin removes a caregiver");
        }
        String email = State.lower(c.query.get("emailAddress"));
        if (!d.caregivers.removeIf(e -> State.lower(e).equals(email))) {
            throw new Fail(404, "not a caregiver of this device");
        }
        return ok();
    }

    // POST /device/invitation?serialNumber=&emailAddress= (the admin only): the key is mailed
    private Reply sendInvitation(Call c) {
        User u = sessionUser(c);
        Device d = memberDevice(u, c.query.get("serialNumber"));
        if (!State.isAdmin(d, u)) {
            throw new Fail(403, "only the device's admin invites");
        }
        String email = c.query.get("emailAddress");
        if (email == null || email.isBlank()) {
            throw new Fail(400, "no email address");
        }
        Invitation inv = new Invitation();
        inv.key = "INV-" + (10000 + RANDOM.nextInt(90000));
        inv.guestEmailAddress = email.trim();
        d.invitations.add(inv);
        String patient = d.patient == null ? "" : str(d.patient, "firstname") + " " + str(d.patient, "lastname");
        state.mail(inv.guestEmailAddress, "Invitation",
                u.firstname + " " + u.lastname + " invites you to follow " + patient + ".\n"
                        + "Register in the app with:\nSerial number: " + d.serialNumber
                        + "\nInvitation key: " + inv.key);
        return ok();
    }

    // POST (new) or PUT (with _id) /device/sharedContact {serialNumber, sharedContact} -> {sharedContact}
    private Reply saveSharedContact(Call c) {
        JsonObject body = c.json();
        Device d = memberDevice(sessionUser(c), str(body, "serialNumber"));
        JsonObject in = obj(body, "sharedContact");
        if (in == null) {
            throw new Fail(400, "no shared contact");
        }
        JsonObject sc;
        if (c.method.equals("POST")) {
            sc = new JsonObject();
            sc.addProperty("_id", State.newId());
            for (String k : new String[] {"firstname", "lastname", "mobilePhoneNumber", "landlinePhoneNumber", "relationship"}) {
                sc.addProperty(k, "");
            }
            d.sharedContacts.add(sc);
        } else {
            sc = sharedContact(d, str(in, "_id"));
        }
        for (String k : new String[] {"firstname", "lastname", "mobilePhoneNumber", "landlinePhoneNumber", "relationship"}) {
            if (str(in, k) != null) {
                sc.addProperty(k, str(in, k));
            }
        }
        JsonObject o = new JsonObject();
        o.add("sharedContact", sc.deepCopy());
        return Reply.json(o);
    }

    // POST /device/sharedContactDelete {serialNumber, sharedContact:{_id}}
    private Reply deleteSharedContact(Call c) {
        JsonObject body = c.json();
        Device d = memberDevice(sessionUser(c), str(body, "serialNumber"));
        d.sharedContacts.remove(sharedContact(d, str(obj(body, "sharedContact"), "_id")));
        return ok();
    }

    // GET /phone/{serialNumber} -> {"phoneNumber":"..."} (the patient's mobile phone)
    private Reply phone(String serialNumber) {
        Device d = state.devices.get(serialNumber);
        if (d == null || d.patient == null) {
            throw new Fail(404, "unknown device");
        }
        JsonObject o = new JsonObject();
        o.addProperty("phoneNumber", str(d.patient, "mobilePhoneNumber"));
        return Reply.json(o);
    }

    private User sessionUser(Call c) {
        String token = c.header("Authorization");
        String email = token == null ? null : state.sessions.get(token.trim());
        User u = email == null ? null : state.user(email);
        if (u == null) {
            throw new Fail(401, "unknown session token");
        }
        return u;
    }

    private Device memberDevice(User u, String serialNumber) {
        Device d = serialNumber == null ? null : state.devices.get(serialNumber);
        if (d == null) {
            throw new Fail(404, "unknown device");
        }
        if (!State.isMember(d, u)) {
            throw new Fail(403, "not a user of this device");
        }
        return d;
    }

    private static List<String> members(Device d) {
        List<String> list = new ArrayList<>();
        if (d.admin != null) {
            list.add(d.admin);
        }
        list.addAll(d.caregivers);
        return list;
    }

    private static Invitation invitation(Device d, String key) {
        for (Invitation inv : d.invitations) {
            if (inv.key.equals(key)) {
                return inv;
            }
        }
        return null;
    }

    private static JsonObject sharedContact(Device d, String id) {
        for (JsonObject sc : d.sharedContacts) {
            if (sc.get("_id").getAsString().equals(id)) {
                return sc;
            }
        }
        throw new Fail(404, "unknown shared contact");
    }

    private static String newPassword() {
        String letters = "abcdefghjkmnpqrstuvwxyz";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            b.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return b.append(1000 + RANDOM.nextInt(9000)).toString();
    }

    static Reply ok() {
        return Reply.json(new JsonObject());
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }
}
