// The replacement web service's work (a stand-in): users, sessions, profiles and paired devices, and (in Trips.java)
// itineraries, passengers and bags live in memory, seeded from the TSV files in stubs/data. Every reply is
// {"success","message","data"} shaped as data/WebServiceClient, service/WebServiceHandler and service/ItineraryWebService read it.
package com.zalvinia.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Service {
    static final String NO_RECORDS = "No records found", NO_MATCHES = "No matches found", NOT_FOUND = "Result not found";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    static final class Upload {
        final String name, mime;
        final byte[] data;

        Upload(String name, String mime, byte[] data) {
            this.name = name; this.mime = mime; this.data = data;
        }
    }

    static final class User {
        int id, country, state, city, unit;
        String name, email, password, phone, gender, currency, pic = "", lastLogin = "";
        boolean mail;

        User(String... r) {
            id = i(r[0]); name = r[1]; email = r[2]; password = r[3]; phone = r[4]; country = i(r[5]); state = i(r[6]);
            city = i(r[7]); gender = r[8]; unit = i(r[9]); currency = r[10]; mail = r[11].equals("1");
        }
    }

    static final class Device {
        int id, user;
        String name, address, purchased, battery, status, lastPaired;

        Device(int id, int user, String name, String address, String purchased, String battery, String status, String lastPaired) {
            this.id = id; this.user = user; this.name = name; this.address = address; this.purchased = purchased;
            this.battery = battery; this.status = status; this.lastPaired = lastPaired;
        }
    }

    /** An itinerary. A round trip is a parent (route type 3) whose onward and return trips are children (parent set). */
    static final class Trip {
        int id, user, parent;
        String routeType, email;
        boolean imported, confirmed = true, found = true;
        List<Leg> legs = new ArrayList<>();
        List<Pax> pax = new ArrayList<>();

        Trip(int id, int user, String routeType) {
            this.id = id; this.user = user; this.routeType = routeType;
        }
    }

    static final class Leg {
        int id, airline, from, to, cls = 1;
        String no, time = "00:00", pnr = "";
        LocalDate date, issue;
    }

    static final class Pax {
        int id;
        String name, type;
        List<Bag> bags = new ArrayList<>();
        Bag draft;

        Pax(int id, String name, String type) {
            this.id = id; this.name = name; this.type = type;
        }
    }

    static final class Bag {
        int id;
        String no, name, bagType, actual, over;
        double kg, allowanceKg;
        boolean extra;
    }

    final List<String[]> countries, states, cities, airports, airlines, classes, flyers, allowances, excess;
    final Map<String, String> scales = new HashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>(), grants = new HashMap<>();
    final List<Device> devices = new ArrayList<>();
    final Map<Integer, Trip> trips = new LinkedHashMap<>();
    final List<Trip> mailbox = new ArrayList<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final List<Map<String, String>> reports = new ArrayList<>();
    int seq = 1000;
    Map<String, String> p;

    Service(Path dir) throws IOException {
        countries = tsv(dir, "countries");
        states = tsv(dir, "states");
        cities = tsv(dir, "cities");
        airports = tsv(dir, "airports");
        airlines = tsv(dir, "airlines");
        classes = tsv(dir, "classes");
        flyers = tsv(dir, "flyer_types");
        allowances = tsv(dir, "allowances");
        excess = tsv(dir, "excess");
        for (String[] r : tsv(dir, "scales")) scales.put(r[0].toUpperCase(), r[1]);
        for (String[] r : tsv(dir, "users")) users.put(i(r[0]), new User(r));
        for (String[] r : tsv(dir, "devices")) devices.add(new Device(++seq, i(r[0]), r[1], r[2], r[3], r[4], r[5], ""));
        Map<String, Trip> groups = new LinkedHashMap<>();
        for (String[] r : tsv(dir, "itineraries")) {
            Trip t = groups.computeIfAbsent(r[2], g -> {
                Trip n = new Trip(++seq, 0, r[3]);
                n.email = r[0];
                n.imported = r[1].equals("mail");
                n.confirmed = !n.imported;
                n.found = !(n.imported && r[3].equals("3"));
                for (String s : r[12].split(";")) n.pax.add(new Pax(++seq, s.split(":")[0], s.split(":")[1]));
                return n;
            });
            Leg l = new Leg();
            l.id = ++seq;
            l.airline = i(rowBy(airlines, 1, r[4])[0]);
            l.no = r[5];
            l.from = i(rowBy(airports, 1, r[6])[0]);
            l.to = i(rowBy(airports, 1, r[7])[0]);
            l.date = LocalDate.now().plusDays(i(r[8]));
            l.issue = LocalDate.now().plusDays(Math.min(0, i(r[8])) - 30);
            l.time = r[9];
            l.pnr = r[10];
            l.cls = i(r[11]);
            t.legs.add(l);
        }
        for (Trip t : groups.values()) {
            if (t.imported) {
                mailbox.add(t);
                continue;
            }
            t.user = users.values().stream().filter(u -> u.email.equals(t.email)).findFirst().get().id;
            trips.put(t.id, t);
            if (t.routeType.equals("3")) split(t, t.legs.size() / 2 - 1);
        }
    }

    static List<String[]> tsv(Path dir, String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name + ".tsv"), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split("\t"));
        return rows;
    }

    static int i(String s) {
        return Integer.parseInt(s);
    }

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static <T> List<Object> map(Collection<T> c, Function<T, Object> f) {
        return c.stream().map(f).collect(Collectors.toList());
    }

    static <T> List<T> where(Collection<T> c, Predicate<T> f) {
        return c.stream().filter(f).collect(Collectors.toList());
    }

    static Map<String, Object> reply(int success, String message, Object data) {
        return o("success", success, "message", message, "data", data == null ? o() : data);
    }

    static Map<String, Object> ok(String message, Object data) {
        return reply(1, message, data);
    }

    static Map<String, Object> fail(String message) {
        return reply(0, message, null);
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
    }

    /** A request value, "" when absent. */
    String q(String key) {
        String v = p.get(key);
        return v == null || v.equals("null") ? "" : v.trim();
    }

    int n(String key) {
        try {
            return i(q(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String[] rowBy(List<String[]> rows, int col, Object value) {
        for (String[] r : rows) if (r[col].equalsIgnoreCase(String.valueOf(value))) return r;
        return null;
    }

    /** A passenger type's name: a flyer type's, or an airline's frequent-flyer programme's ("airline id-tier", as itinerary/frequent_flyer lists them); "" if none. */
    String flyer(String type) {
        String[] p = type.split("-"), a = p.length == 2 ? rowBy(airlines, 0, p[0]) : null;
        if (a == null || a.length < 4) return field(flyers, type, 1);
        String[] tiers = a[3].split(";");
        int tier = (int) Trips.num(p[1]);
        return tier >= 1 && tier <= tiers.length ? tiers[tier - 1] : "";
    }

    static String field(List<String[]> rows, Object id, int col) {
        String[] r = rowBy(rows, 0, id);
        return r == null ? "" : r[col];
    }

    /** One page (page_no, from 1); past the end a failure the list screens take as the end of the list. */
    Map<String, Object> page(List<?> all, int size) {
        int from = (Math.max(1, n("page_no")) - 1) * size;
        if (from >= all.size()) return fail(q("request_query").isEmpty() ? NO_RECORDS : NO_MATCHES);
        return ok("Success", all.subList(from, Math.min(all.size(), from + size)));
    }

    boolean matches(String... texts) {
        for (String t : texts) if (t.toLowerCase().contains(q("request_query").toLowerCase())) return true;
        return false;
    }

    synchronized Map<String, Object> call(String name, Map<String, String> params, Upload file) {
        p = params;
        User u = null;
        if (!Arrays.asList("login", "register", "forgot_password", "location_details").contains(name)) {
            u = users.get(sessions.get(q("oauth_token")));
            if (u == null || (n("user_id") > 0 && n("user_id") != u.id)) return reply(2, "Your session has expired. Please log in again.", null);
        }
        switch (name) {
            case "login": return login();
            case "register": return register();
            case "forgot_password":
                User f = byEmail(email());
                return f == null ? fail("No account is registered with this email id") : ok("A link to reset your password has been sent to " + f.email, null);
            case "location_details": return locations();
            case "show_profile": return ok("Success", profile(u));
            case "update_profile": return updateProfile(u, file);
            case "change_password": return changePassword(u);
            case "user_suggestion":
                if (q("category").equals("1") && q("value").matches("[12]")) u.unit = n("value");
                else if (q("category").equals("2") && rowBy(countries, 2, q("value")) != null) u.currency = q("value").toUpperCase();
                else return fail("This setting can not be changed to " + q("value"));
                return ok("Settings updated", null);
            case "itinerary_details":
                return ok("Success", o("classes", map(classes, r -> o("class_id", r[0], "class_name", r[1])), "flyer", map(flyers, r -> o("fly_id", r[0], "fly_name", r[1]))));
            case "airport_list":
                return page(map(where(airports, r -> matches(r[1], r[2], r[3])), r -> o("id", r[0], "name", r[2], "location", r[3], "code", r[1])), 20);
            case "airline_list":
                return page(map(where(airlines, r -> matches(r[1], r[2])), r -> o("id", r[0], "name", r[2], "code", r[1])), 20);
            case "itinerary/frequent_flyer":
                String[] a = rowBy(airlines, 1, q("airline_code").replaceAll("[\\s\\d]+$", ""));
                List<String> tiers = a == null || a.length < 4 ? Collections.emptyList() : Arrays.asList(a[3].split(";"));
                return ok("Success", o("frequent_flyers", map(tiers, t -> o("id", a[0] + "-" + (tiers.indexOf(t) + 1), "name", t))));
            case "paired_device/list":
                return ok("Success", o("paired_device_list", map(mine(u), d -> o("device_id", "" + d.id, "device_name", d.name,
                        "device_battery_percentage", d.battery, "device_status", d.status, "last_paired", d.lastPaired, "bluetooth_address", d.address,
                        "current_device", d.status))));
            case "paired_device/add": return addDevice(u);
            case "paired_device/delete":
            case "paired_device/connect": return device(u, name.endsWith("delete"));
            default: return Trips.call(this, name, u);
        }
    }

    String email() {
        return q("email_id").isEmpty() ? q("email") : q("email_id");
    }

    User byEmail(String email) {
        return users.values().stream().filter(x -> x.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    Map<String, Object> login() {
        User u = byEmail(email());
        if (u == null || !u.password.equals(q("password"))) return fail("Invalid email id or password");
        String token = UUID.randomUUID().toString(), last = u.lastLogin;
        sessions.put(token, u.id);
        u.lastLogin = now();
        Device d = mine(u).stream().filter(x -> x.status.equals("1")).findFirst().orElse(null);
        return ok("Login successful", o("user_id", "" + u.id, "email_id", u.email, "user_pic", u.pic, "last_login", last, "oauth_token", token,
                "name", u.name, "bluetooth_id", d == null ? "" : "" + d.id, "bluetooth_address", d == null ? "" : d.address,
                "bluetooth_percentage", d == null ? "" : d.battery, "unit_type", u.unit, "currency_code", u.currency,
                "user_acceptance_mail_id", u.mail ? u.email : ""));
    }

    /** Checks the person fields (keys name, phone, country, state, city); null when they are fine. */
    String checkPerson() {
        if (q("name").isEmpty()) return "Enter your name";
        if (!q("phone").matches("\\+?\\d{6,14}")) return "Enter a valid mobile number";
        if (rowBy(countries, 0, q("country")) == null) return "Select your country";
        if (!q("state").isEmpty() && !field(states, q("state"), 1).equals(q("country"))) return "Select a state of the chosen country";
        if (!q("city").isEmpty() && !field(cities, q("city"), 1).equals(q("state"))) return "Select a city of the chosen state";
        return null;
    }

    void setPerson(User u) {
        u.name = q("name");
        u.phone = q("phone");
        u.country = n("country");
        u.state = Math.max(0, n("state"));
        u.city = Math.max(0, n("city"));
    }

    Map<String, Object> register() {
        String bad = checkPerson();
        if (!email().matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) bad = "Enter a valid email id";
        else if (byEmail(email()) != null) bad = "This email id is already registered";
        else if (!q("password").matches("[A-Za-z0-9]{6,12}")) bad = "The password must have 6 to 12 letters or digits";
        if (bad != null) return fail(bad);
        int id = users.size() + 1;
        users.put(id, new User("" + id, q("name"), email(), q("password"), q("phone"), q("country"), "0", "0", "1", "1", field(countries, q("country"), 2), "0"));
        setPerson(users.get(id));
        return ok("Registration successful. Please log in with your email id and password.", null);
    }

    /** Countries; with country_id its states; with state_id its cities. Each with its country's currency_code if show_currency. */
    Map<String, Object> locations() {
        String country = q("country_id"), state = q("state_id");
        List<String[]> rows = !state.isEmpty() ? where(cities, r -> r[1].equals(state)) : !country.isEmpty() ? where(states, r -> r[1].equals(country)) : countries;
        int col = rows == countries ? 1 : 2;
        return page(map(where(rows, r -> matches(r[col], rows == countries ? r[2] : r[col])), r -> {
            Map<String, Object> m = o("id", r[0], "name", r[col]);
            if (q("show_currency").equals("true"))
                m.put("currency_code", field(countries, !state.isEmpty() ? field(states, r[1], 1) : !country.isEmpty() ? r[1] : r[0], 2));
            return m;
        }), 20);
    }

    Map<String, Object> profile(User u) {
        return o("name", u.name, "phone", u.phone, "email-id", u.email, "country_name", field(countries, u.country, 1),
                "state_name", field(states, u.state, 2), "city_name", field(cities, u.city, 2), "user_pic", u.pic, "country_id", "" + u.country,
                "state_id", u.state > 0 ? "" + u.state : "", "city_id", u.city > 0 ? "" + u.city : "", "gender", u.gender,
                "paired_device_list", map(mine(u), d -> o("id", "" + d.id, "name", d.name, "last_paired", d.lastPaired,
                        "battery_percentage", d.battery, "status", d.status, "bluetooth_address", d.address, "current_device", d.status)));
    }

    /** Form or multipart; a user_pic part is kept and served back at the URL the profile then gives. */
    Map<String, Object> updateProfile(User u, Upload file) {
        String bad = checkPerson();
        if (!q("gender").matches("[12]")) bad = "Select your gender";
        if (file != null && !file.mime.matches("image/(jpeg|jpg|png)") && !file.name.toLowerCase().matches(".*\\.(jpe?g|png)"))
            bad = "The profile picture must be a JPEG or PNG image";
        if (bad != null) return fail(bad);
        setPerson(u);
        u.gender = q("gender");
        if (file != null) {
            String key = "user_" + u.id + "_" + (++seq) + (file.name.toLowerCase().endsWith(".png") ? ".png" : ".jpg");
            uploads.put(key, file);
            u.pic = "https://staging.api.example/uploads/" + key;
        }
        return ok("Profile updated successfully", o("user_pic", u.pic));
    }

    Map<String, Object> changePassword(User u) {
        if (!u.password.equals(q("old_password"))) return fail("The old password is not correct");
        if (!q("new_password").matches("[A-Za-z0-9]{6,12}")) return fail("The password must have 6 to 12 letters or digits");
        if (q("new_password").equals(u.password)) return fail("The new password must differ from the old one");
        u.password = q("new_password");
        sessions.values().removeIf(id -> id == u.id);
        return ok("Password changed successfully. Please log in again.", null);
    }

    List<Device> mine(User u) {
        return where(devices, d -> d.user == u.id);
    }

    /** Only scales and tags listed in scales.tsv, with their verification code; the new one becomes the connected one. */
    Map<String, Object> addDevice(User u) {
        String address = q("bluetooth_address").toUpperCase();
        if (q("bluetooth_device_name").isEmpty()) return fail("Enter the device name");
        if (!q("verification_code").equals(scales.get(address))) return fail("The verification code does not match this device");
        Device old = devices.stream().filter(d -> d.address.equalsIgnoreCase(address)).findFirst().orElse(null);
        if (old != null) return fail(old.user == u.id ? "This device is already added" : "This device is paired with another account");
        mine(u).forEach(d -> d.status = "2");
        Device d = new Device(++seq, u.id, q("bluetooth_device_name"), address, q("date_purchased"), q("percentage"), "1", now());
        devices.add(d);
        return ok("Device added successfully", o("bluetooth_id", "" + d.id));
    }

    /** delete, or connect with status 1 (this one connected, the others not) or 2. */
    Map<String, Object> device(User u, boolean delete) {
        Device d = mine(u).stream().filter(x -> ("" + x.id).equals(q("bluetooth_id"))).findFirst().orElse(null);
        if (d == null) return fail("Device not found");
        if (delete) {
            devices.remove(d);
            return ok("Device deleted successfully", null);
        }
        if (!q("status").matches("[12]")) return fail("Unknown device status");
        if (q("status").equals("1")) mine(u).forEach(x -> x.status = "2");
        d.status = q("status");
        d.lastPaired = now();
        if (q("bluetooth_device_id").equals("" + d.id) && !q("bluetooth_battery_percentage").isEmpty()) d.battery = q("bluetooth_battery_percentage");
        return ok(d.status.equals("1") ? "Device connected" : "Device disconnected", null);
    }

    /** GET pages: uploaded pictures, the mail-access grant, general info and the static pages the app opens. */
    synchronized Object[] get(String path, Map<String, String> params) {
        p = params;
        String[] s = path.split("/");
        if (path.startsWith("/uploads/") && uploads.containsKey(s[2])) return new Object[]{uploads.get(s[2]).mime, uploads.get(s[2]).data};
        if (path.startsWith("/oauth/")) {
            // The stand-in for the mail provider's grant page: Allow, Deny or Add manually, each answered to the app's page bridge.
            User u = users.get(grants.get(q("token")));
            if (u == null) return html("Mail access", "This link has expired.", "");
            String link = "/oauth/" + u.id + "?token=" + q("token") + "&answer=";
            if (q("answer").isEmpty()) return html("Mail access", "Allow InWeigh to read the itinerary mails of " + u.email + "?",
                    "<p><a href=\"" + link + "allow\">Allow</a> <a href=\"" + link + "deny\">Deny</a> <a href=\"" + link + "manual\">Add manually</a></p>");
            Map<String, Object> answer = q("answer").equals("allow") ? o("success", "1", "message", "Mail access granted for " + u.email, "email", u.email)
                    : q("answer").equals("manual") ? o("success", "1", "message", "Add Manually") : o("success", "0", "message", "Mail access was not granted");
            if (q("answer").equals("allow")) {
                grants.remove(q("token"));
                u.mail = true;
            }
            String status = ReplacementServer.json(answer);
            return html("Mail access", String.valueOf(answer.get("message")),
                    "<script>if(window.JSInterface)JSInterface.sendStatus('" + status.replace("'", "\\'") + "');</script>");
        }
        if (path.startsWith("/general_info/") && s.length > 3) return Trips.generalInfo(this, s[2], s[3]);
        List<String> pages = Arrays.asList("/terms-conditions", "Terms and conditions", "/privacy-policy", "Privacy policy", "/contact-us", "Contact us",
                "/about", "About InWeigh", "/", "InWeigh");
        int k = pages.indexOf(path);
        return k < 0 ? null : html(pages.get(k + 1), pages.get(k + 1) + " of the InWeigh replacement web service.", "");
    }

    static Object[] html(String title, String body, String extra) {
        return new Object[]{"text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + body + "</p>" + extra + "</body></html>").getBytes(StandardCharsets.UTF_8)};
    }

    /** Splits a round trip's flights after index k into its onward and return trips. */
    void split(Trip t, int k) {
        for (List<Leg> part : Arrays.asList(t.legs.subList(0, k + 1), t.legs.subList(k + 1, t.legs.size()))) {
            Trip c = new Trip(++seq, t.user, "3");
            c.parent = t.id;
            c.imported = t.imported;
            c.confirmed = !t.imported;
            c.legs = new ArrayList<>(part);
            for (Pax x : t.pax) c.pax.add(new Pax(++seq, x.name, x.type));
            trips.put(c.id, c);
        }
        t.legs = new ArrayList<>();
        t.found = true;
    }

    List<Trip> children(Trip t) {
        return where(trips.values(), c -> c.parent == t.id);
    }

    List<Leg> legs(Trip t) {
        List<Leg> all = new ArrayList<>(t.legs);
        for (Trip c : children(t)) all.addAll(c.legs);
        return all;
    }

    /** "1" upcoming (its last flight is today or later), "2" old. */
    String when(Trip t) {
        List<Leg> l = legs(t);
        return l.isEmpty() || !l.get(l.size() - 1).date.isBefore(LocalDate.now()) ? "1" : "2";
    }

    static Set<String> distinct(List<Leg> legs, Function<Leg, String> f) {
        return legs.stream().map(f).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
