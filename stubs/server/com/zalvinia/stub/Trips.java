// The replacement web service's itineraries, round trips, passengers, bags and paired devices (a stand-in; see Service.java).
package com.zalvinia.stub;

import static com.zalvinia.stub.Service.*;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Trips {
    private static final Pattern FLIGHT = Pattern.compile("(?:([A-Z]{2}|[A-Z]\\d|\\d[A-Z])\\s*)?(\\d{1,4})");

    static Map<String, Object> call(Service s, String name, User u) {
        switch (name) {
            case "save_itinerary": return save(s, u);
            case "itinerary_list": return list(s, u);
            case "travel_info": return travelInfo(s, u);
            case "itinerary_confirmation": return confirmation(s, u);
            case "round_trip_detail": return roundTrip(s, u);
            case "round_trip_destination": return destination(s, u);
            case "itinerary/delete": {
                Trip t = trip(s, u, "travel_id");
                if (t == null) return fail("Itinerary not found");
                s.trips.values().removeIf(x -> x == t || x.parent == t.id);
                if (t.parent > 0 && s.children(s.trips.get(t.parent)).isEmpty()) s.trips.remove(t.parent);
                return ok("Itinerary deleted successfully", null);
            }
            case "itinerary/report_issue":
                if (trip(s, u, "itinerary_id") == null) return fail("Itinerary not found");
                s.reports.add(new LinkedHashMap<>(s.p));
                return ok("Thank you. Your report has been sent.", o("report_id", "" + s.reports.size()));
            case "access_token": {
                if (!u.mail) {
                    String token = UUID.randomUUID().toString();
                    s.grants.put(token, u.id);
                    return reply(3, "Allow InWeigh to read your itinerary mails", o("oauth_url", "https://staging.service.example/oauth/" + u.id + "?token=" + token));
                }
                int found = 0;
                for (Trip t : new ArrayList<>(s.mailbox))
                    if (t.email.equalsIgnoreCase(u.email)) {
                        t.user = u.id;
                        s.trips.put(t.id, t);
                        s.mailbox.remove(t);
                        found++;
                    }
                return ok("Fetching itineraries from " + u.email + " has started; " + found + " new found", null);
            }
            case "weigh_bag": return weighBag(s, u);
            case "itinerary/baggage_info": return baggageInfo(s, u);
            case "itinerary/save_baggage": return saveBag(s, u);
            case "itinerary/delete_baggage":
                for (Trip t : s.trips.values())
                    for (Pax x : t.pax)
                        if (t.user == u.id && x.id == s.n("passenger_id") && x.bags.removeIf(b -> b.id == s.n("baggage_id")))
                            return ok("Baggage deleted successfully", null);
                return fail("Baggage not found");
            case "paired_device/add": return addDevice(s, u);
            case "paired_device/list":
                return ok("Success", o("paired_device_list", s.devices.stream().filter(d -> d.user == u.id)
                        .map(d -> o("device_id", "" + d.id, "device_name", d.name, "device_battery_percentage", d.battery,
                                "device_status", d.status, "last_paired", d.lastPaired, "bluetooth_address", d.address)).collect(Collectors.toList())));
            case "paired_device/delete": {
                Device d = device(s, u);
                if (d == null) return fail("Device not found");
                s.devices.remove(d);
                return ok("Device deleted successfully", null);
            }
            case "paired_device/connect": {
                Device d = device(s, u);
                if (d == null) return fail("Device not found");
                if (!s.q("status").matches("[12]")) return fail("Unknown device status");
                if (s.q("status").equals("1")) s.devices.stream().filter(x -> x.user == u.id).forEach(x -> x.status = "2");
                d.status = s.q("status");
                d.lastPaired = now();
                if (s.q("bluetooth_device_id").equals("" + d.id) && !s.q("bluetooth_battery_percentage").isEmpty())
                    d.battery = s.q("bluetooth_battery_percentage");
                return ok(d.status.equals("1") ? "Device connected" : "Device disconnected", null);
            }
            default: return fail("Unknown request: " + name);
        }
    }

    static Trip trip(Service s, User u, String key) {
        Trip t = s.trips.get(s.n(key));
        return t != null && t.user == u.id ? t : null;
    }

    static Pax pax(Trip t, int id) {
        return t == null ? null : t.pax.stream().filter(x -> x.id == id).findFirst().orElse(null);
    }

    static Device device(Service s, User u) {
        return s.devices.stream().filter(d -> d.user == u.id && ("" + d.id).equals(s.q("bluetooth_id"))).findFirst().orElse(null);
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
    }

    static String[] air(Service s, Leg l) {
        return rowBy(s.airlines, 0, l.airline);
    }

    static String flightNo(Service s, Leg l) {
        return air(s, l)[1] + " " + l.no;
    }

    static String code(Service s, int airport) {
        return field(s.airports, airport, 1);
    }

    /** "Mumbai (BOM)" */
    static String label(Service s, int airport) {
        return field(s.airports, airport, 3).split(",")[0] + " (" + code(s, airport) + ")";
    }

    static String route(Service s, List<Leg> legs) {
        StringBuilder b = new StringBuilder(code(s, legs.get(0).from));
        for (Leg l : legs) b.append(" - ").append(code(s, l.to));
        return b.toString();
    }

    static int unit(Service s, User u) {
        return s.q("unit_type").matches("[12]") ? s.n("unit_type") : u.unit;
    }

    static double inUnit(double kg, int unit) {
        return unit == 2 ? kg * LB : kg;
    }

    static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static double num(String v) {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static LocalDate date(String v) {
        for (String f : new String[]{"dd/MM/yyyy", "dd MMM yyyy", "yyyy-MM-dd"})
            try {
                return LocalDate.parse(v.trim(), DateTimeFormatter.ofPattern(f, Locale.ENGLISH));
            } catch (DateTimeParseException ignored) {
            }
        return null;
    }

    static String str(Object m, String key) {
        Object v = ((Map<?, ?>) m).get(key);
        return v == null ? "" : v.toString().trim();
    }

    static Map<String, Object> legInfo(Service s, Leg l) {
        String[] a = air(s, l);
        return o("travel_id", "" + l.id, "flight_no", flightNo(s, l), "journey_date", DATE.format(l.date), "departure_time", l.time,
                "ticket_issue_date", DATE.format(l.issue), "flight_id", a[0], "flight_name", a[2], "travel_from_id", "" + l.from,
                "travel_from", label(s, l.from), "travel_to_id", "" + l.to, "travel_to", label(s, l.to), "pnr", l.pnr,
                "class_id", "" + l.cls, "class_type", field(s.classes, l.cls, 1));
    }

    /** Adds (or, with an id, edits) an itinerary; route_type 3 files it under its round trip (round_trip_id / route_id, or a new one). */
    static Map<String, Object> save(Service s, User u) {
        List<?> route, people;
        try {
            route = (List<?>) ReplacementServer.parse(s.q("route"));
            people = (List<?>) ReplacementServer.parse(s.q("passenger_details"));
        } catch (RuntimeException e) {
            return fail("The itinerary could not be read");
        }
        Trip t = trip(s, u, "id");
        if (!s.q("id").isEmpty() && t == null) return fail("Itinerary not found");
        if (route.isEmpty()) return fail("Add at least one flight");
        if (people.isEmpty()) return fail("Add at least one passenger");
        List<Leg> legs = new ArrayList<>();
        for (Object m : route) {
            Leg l = new Leg();
            Matcher f = FLIGHT.matcher(str(m, "flight_no").toUpperCase(Locale.ROOT));
            if (!f.matches()) return fail("Enter a valid flight number");
            String[] a = f.group(1) != null ? rowBy(s.airlines, 1, f.group(1)) : rowBy(s.airlines, 2, str(m, "flight_name"));
            if (a == null) return fail("Select the airline");
            String[] from = rowBy(s.airports, 0, str(m, "travel_from")), to = rowBy(s.airports, 0, str(m, "travel_to"));
            if (from == null || to == null) return fail("Select the departure and arrival airports");
            if (from[0].equals(to[0])) return fail("The departure and arrival airports must differ");
            l.date = date(str(m, "travel_date"));
            if (l.date == null) return fail("Enter the travel date");
            LocalDate issue = date(str(m, "ticket_issuance_date"));
            l.issue = issue != null ? issue : date(s.q("ticket_issuance_date")) != null ? date(s.q("ticket_issuance_date")) : LocalDate.now();
            l.cls = str(m, "class_id").isEmpty() ? 1 : rowBy(s.classes, 0, str(m, "class_id")) == null ? -1 : Integer.parseInt(str(m, "class_id"));
            if (l.cls < 0) return fail("Select the travel class");
            if (!legs.isEmpty() && (legs.get(legs.size() - 1).to != Integer.parseInt(from[0]) || l.date.isBefore(legs.get(legs.size() - 1).date)))
                return fail("Each flight must leave, on or after its date, from the airport where the previous one lands");
            l.airline = Integer.parseInt(a[0]);
            l.no = f.group(2);
            l.from = Integer.parseInt(from[0]);
            l.to = Integer.parseInt(to[0]);
            l.time = str(m, "travel_time").isEmpty() ? "00:00" : str(m, "travel_time");
            Leg old = t == null ? null : t.legs.stream().filter(x -> ("" + x.id).equals(str(m, "id"))).findFirst().orElse(null);
            l.id = old != null ? old.id : ++s.seq;
            l.pnr = old != null ? old.pnr : "";
            legs.add(l);
        }
        List<Pax> pax = new ArrayList<>();
        for (Object m : people) {
            if (str(m, "passenger_name").isEmpty()) return fail("Enter the name of each passenger");
            Pax x = pax(t, (int) num(str(m, "passenger_id")));
            if (x == null) x = s.pax("", 1);
            x.name = str(m, "passenger_name");
            x.type = rowBy(s.flyers, 0, str(m, "flying_type")) == null ? 1 : Integer.parseInt(str(m, "flying_type"));
            pax.add(x);
        }
        boolean round = s.q("route_type").equals("3");
        String rid = s.q("round_trip_id").isEmpty() ? s.q("route_id") : s.q("round_trip_id");
        Trip parent = rid.isEmpty() ? t == null ? null : s.trips.get(t.parent) : s.trips.get((int) num(rid));
        if (round && !rid.isEmpty() && (parent == null || parent.user != u.id || parent.parent != 0 || !"3".equals(parent.routeType)))
            return fail("Round trip not found");
        if (t == null) {
            t = new Trip();
            t.id = ++s.seq;
            t.user = u.id;
            s.trips.put(t.id, t);
        }
        t.legs = legs;
        t.pax = pax;
        t.confirmed = true;
        String message = s.q("save_type").equals("2") ? "Itinerary confirmed successfully" : "Itinerary added successfully";
        if (!round) {
            t.routeType = legs.size() > 1 ? "2" : "1";
            return ok(message, o("id", "" + t.id));
        }
        if (parent == null) {
            parent = new Trip();
            parent.id = ++s.seq;
            parent.user = u.id;
            parent.routeType = "3";
            s.trips.put(parent.id, parent);
        }
        t.parent = parent.id;
        t.routeType = "3";
        parent.confirmed = s.children(parent).stream().allMatch(c -> c.confirmed);
        Map<String, Object> r = ok(message, o("id", "" + t.id, "round_trip_id", "" + parent.id));
        r.put("round_trip_id", "" + parent.id);
        return r;
    }

    /** module_type 1: imported, not yet confirmed; 2: the user's travels, itinerary_type 1 upcoming, 2 old, 3 all. */
    static Map<String, Object> list(Service s, User u) {
        boolean mine = !s.q("module_type").equals("1");
        String type = s.q("itinerary_type");
        List<Trip> l = s.trips.values().stream().filter(t -> t.user == u.id && t.parent == 0 && !s.legs(t).isEmpty()
                        && (mine ? !t.imported || t.confirmed : t.imported && !t.confirmed)
                        && (!mine || !type.matches("[12]") || s.when(t).equals(type)))
                .sorted(Comparator.comparing(t -> s.legs(t).get(0).date)).collect(Collectors.toList());
        if (type.equals("2")) Collections.reverse(l);
        return s.page(l.stream().map(t -> summary(s, t, mine)).collect(Collectors.toList()), 10);
    }

    static Map<String, Object> summary(Service s, Trip t, boolean mine) {
        List<Leg> l = s.legs(t);
        Leg f = l.get(0), e = l.get(l.size() - 1);
        String[] a = air(s, f);
        Map<String, Object> m = o("id", "" + t.id, "date_display", DATE.format(f.date), "time_display", f.time, "display_route", route(s, l),
                "route_type", t.routeType, "flight_name", a[2], "flight_no", flightNo(s, f), "itinerary_type", s.when(t));
        if (mine) {
            m.put("airline_code", a[1]);
            m.put("travel_from", code(s, f.from));
            m.put("travel_to", code(s, e.to));
            m.put("data_result_set", l.stream().map(x -> o("airline_code", air(s, x)[1], "travel_from", code(s, x.from),
                    "travel_name", flightNo(s, x) + " " + code(s, x.from) + "-" + code(s, x.to))).collect(Collectors.toList()));
        } else if (t.routeType.equals("3")) {
            m.put("is_pending", t.found && s.children(t).stream().allMatch(c -> c.confirmed) ? "0" : "1");
            m.put("is_trip_found", t.found);
            if (!t.found) m.put("routes", t.legs.subList(0, t.legs.size() - 1).stream().map(x -> o("id", "" + x.to, "itinerary_id", "" + x.id,
                    "name", field(s.airports, x.to, 2), "location", field(s.airports, x.to, 3), "code", code(s, x.to))).collect(Collectors.toList()));
        }
        return m;
    }

    static Map<String, Object> travelInfo(Service s, User u) {
        Trip t = trip(s, u, "itinerary_id");
        if (t == null || s.legs(t).isEmpty()) return fail("Itinerary not found");
        List<Leg> l = s.legs(t);
        Leg f = l.get(0), e = l.get(l.size() - 1);
        int unit = unit(s, u);
        return ok("Success", o("id", "" + t.id, "travel_id", "" + t.id, "route_id", t.parent > 0 ? "" + t.parent : "", "currency_code", u.currency,
                "display_info", o("from_name", label(s, f.from), "to_name", label(s, e.to), "airline_name", air(s, f)[2],
                        "flight_number", flightNo(s, f), "travel_date", DATE.format(f.date), "travel_time", f.time, "display_route", route(s, l)),
                "itinerary_info", l.stream().map(x -> legInfo(s, x)).collect(Collectors.toList()),
                "passenger_details", t.pax.stream().map(x -> o("id", "" + x.id, "name", x.name, "status", field(s.flyers, x.type, 1),
                        "class_type", field(s.classes, f.cls, 1), "bags_count", "" + x.bags.size(),
                        "bag_weight", fmt(inUnit(x.bags.stream().mapToDouble(b -> b.kg).sum(), unit)), "unit_type", "" + unit,
                        "fly_type_id", "" + x.type, "class_id", "" + f.cls, "baggages", x.bags.stream().map(b -> o("id", "" + b.id, "no", b.no,
                                "name", b.name, "normal_weight", fmt(inUnit(b.allowanceKg, unit)), "actual_weight", fmt(inUnit(b.kg, unit)),
                                "type", b.weightType, "baggage_type", b.bagType, "is_extra", b.extra, "extra_amount", b.over,
                                "actual_amount", b.actual)).collect(Collectors.toList()))).collect(Collectors.toList())));
    }

    /** What an imported itinerary offers for confirming it: its dates, times, airports, passengers and flights. */
    static Map<String, Object> confirmation(Service s, User u) {
        Trip t = trip(s, u, "itinerary_id");
        if (t == null || s.legs(t).isEmpty()) return fail("Itinerary not found");
        List<Leg> l = s.legs(t);
        Map<Integer, Object> airports = new LinkedHashMap<>();
        for (Leg x : l)
            for (int ap : new int[]{x.from, x.to})
                airports.putIfAbsent(ap, o("id", "" + ap, "code", code(s, ap), "name", field(s.airports, ap, 2), "itinerary_id", "" + x.id,
                        "location", field(s.airports, ap, 3)));
        return ok("Success", o("id", "" + t.id, "route_id", t.parent > 0 ? "" + t.parent : "",
                "flight_info", o("date", distinct(l, x -> DATE.format(x.date)), "time", distinct(l, x -> x.time),
                        "airports", airports.values(), "ticket_issue_date", distinct(l, x -> DATE.format(x.issue))),
                "passenger_details", t.pax.stream().map(x -> o("id", "" + x.id, "name", x.name, "fly_type_id", "" + x.type,
                        "fly_type_name", field(s.flyers, x.type, 1))).collect(Collectors.toList()),
                "itinerary_info", l.stream().map(x -> o("id", "" + x.id, "flight_name", air(s, x)[2], "flight_no", flightNo(s, x),
                        "airline_code", air(s, x)[1], "flight_no_only", x.no, "itinerary_type", s.when(t), "time_display", x.time,
                        "date_display", DATE.format(x.date), "issue_date_display", DATE.format(x.issue), "flight_id", air(s, x)[0],
                        "from_display", label(s, x.from), "to_display", label(s, x.to), "from_id", "" + x.from, "to_id", "" + x.to,
                        "pnr", x.pnr, "class_id", "" + x.cls, "class_type", field(s.classes, x.cls, 1))).collect(Collectors.toList())));
    }

    static Map<String, Object> roundTrip(Service s, User u) {
        Trip t = trip(s, u, "itinerary_id");
        if (t == null) return fail("Itinerary not found");
        if (!t.found) return fail("Choose the final destination of this round trip first");
        List<Trip> kids = s.children(t).isEmpty() ? List.of(t) : s.children(t);
        return ok("Success", kids.stream().map(c -> {
            Leg f = c.legs.get(0), e = c.legs.get(c.legs.size() - 1);
            return o("id", "" + c.id, "is_save", c.confirmed, "flight_name", air(s, f)[2], "flight_no", flightNo(s, f),
                    "date_display", DATE.format(f.date), "time_display", f.time, "display_route", route(s, c.legs),
                    "departure_from", label(s, f.from), "arrival_to", label(s, e.to), "route_type", c.routeType,
                    "is_connecting", c.legs.size() > 1 ? 1 : 0, "itinerary_type", s.when(c),
                    "itinerary_info", c.legs.stream().map(x -> legInfo(s, x)).collect(Collectors.toList()));
        }).collect(Collectors.toList()));
    }

    /** Sets an imported round trip's final destination (a flight's arrival) and splits it into onward and return trips. */
    static Map<String, Object> destination(Service s, User u) {
        Trip t = trip(s, u, "itinerary_id");
        if (t == null || !"3".equals(t.routeType)) return fail("Round trip not found");
        if (t.found) return fail("The final destination of this round trip is already set");
        for (int k = 0; k < t.legs.size() - 1; k++)
            if (("" + t.legs.get(k).id).equals(s.q("destination_itinerary_id")) && (s.q("airport_id").isEmpty() || t.legs.get(k).to == s.n("airport_id"))) {
                s.split(t, k);
                return ok("Final destination saved", null);
            }
        return fail("Choose one of the listed destinations");
    }

    static long count(Pax x, String bagType) {
        return x.bags.stream().filter(b -> bagType.equals(b.bagType)).count();
    }

    static Map<String, Object> weighBag(Service s, User u) {
        List<Object> rows = s.trips.values().stream().filter(t -> t.user == u.id && !t.legs.isEmpty() && (!t.imported || t.confirmed)
                && s.when(t).equals("1")).sorted(Comparator.comparing(t -> t.legs.get(0).date)).map(t -> {
            Leg f = t.legs.get(0);
            Map<String, Object> m = o("travel_id", "" + t.id, "travel_name", route(s, t.legs) + ", " + f.date.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)),
                    "route_type", t.routeType, "info_url", "https://staging.service.example/general_info/" + u.id + "/" + t.id,
                    "travel_from", code(s, f.from), "travel_to", code(s, t.legs.get(t.legs.size() - 1).to), "airline_code", air(s, f)[1],
                    "passenger_details", t.pax.stream().map(x -> o("passenger_id", "" + x.id, "passenger_name", x.name, "bag_count", "" + x.bags.size(),
                            "carryon_bag_count", "" + count(x, "1"), "checkin_bag_count", "" + count(x, "2"))).collect(Collectors.toList()));
            if (t.parent > 0) m.put("route_id", "" + t.parent);
            return (Object) m;
        }).collect(Collectors.toList());
        return rows.isEmpty() ? fail(NOT_FOUND) : ok("Success", rows);
    }

    /** The passenger's allowance for the weigh screen's script, in the asked unit and the user's currency. */
    static Map<String, Object> baggageInfo(Service s, User u) {
        Trip t = trip(s, u, "travel_id");
        Pax x = pax(t, s.n("passenger_id"));
        if (x == null || t.legs.isEmpty()) return fail(NOT_FOUND);
        int unit = unit(s, u), cls = t.legs.get(0).cls;
        double rate = num(rowBy(s.countries, 2, u.currency)[3]);
        Map<String, Object> r = ok("Success", o("currency_code", u.currency, "weight_type", 1, "bag_unit_type", unit, "class_id", "" + cls,
                "class_name", field(s.classes, cls, 1), "allowance", allowance(s, cls, 2, unit), "carryonallowance", allowance(s, cls, 1, unit),
                "excess", s.excess.stream().map(e -> o("id", Integer.parseInt(e[0]), "type", 3,
                        "weight", e[1].equals("-1") ? -1 : (int) Math.round(inUnit(num(e[1]), unit)), "price", fmt(num(e[2]) * rate),
                        "originalCost", fmt(num(e[2]) * rate / (e[1].equals("-1") ? inUnit(1, unit) : 1)), "dimension", e[3])).collect(Collectors.toList()),
                "carryon_count", count(x, "1"), "checkin_count", count(x, "2")));
        r.put("current_date", LocalDate.now().toString());
        return r;
    }

    static List<Object> allowance(Service s, int cls, int kind, int unit) {
        List<Object> l = new ArrayList<>();
        for (String[] a : s.allowances)
            if (a[0].equals("" + cls) && a[1].equals("" + kind))
                for (int i = 1; i <= Integer.parseInt(a[2]); i++)
                    l.add(o("id", cls * 100 + kind * 10 + i, "type", kind, "bag_no", i, "weight", (int) Math.round(inUnit(num(a[3]), unit)),
                            "price", "0.00", "dimension", a[4]));
        return l;
    }

    /** can_save 1 keeps the bag being weighed as the passenger's draft; 2 files it (or edits baggage_id). */
    static Map<String, Object> saveBag(Service s, User u) {
        Pax x = pax(trip(s, u, "travel_id"), s.n("passenger_id"));
        if (x == null) return fail("Passenger not found on this itinerary");
        if (num(s.q("bag_weight")) <= 0) return fail("Weigh the bag first");
        if (!s.q("bag_type").matches("[12]")) return fail("Choose carry-on or check-in");
        Bag b = x.bags.stream().filter(y -> ("" + y.id).equals(s.q("baggage_id"))).findFirst().orElse(null);
        if (!s.q("baggage_id").isEmpty() && b == null) return fail("Baggage not found");
        if (b == null) {
            if (x.draft == null) {
                x.draft = new Bag();
                x.draft.id = ++s.seq;
            }
            b = x.draft;
        }
        int unit = unit(s, u);
        b.kg = num(s.q("bag_weight")) / inUnit(1, unit);
        b.allowanceKg = num(s.q("total_weight")) / inUnit(1, unit);
        b.no = s.q("bag_no").isEmpty() ? "" + (x.bags.size() + 1) : s.q("bag_no");
        b.name = s.q("bag_name").isEmpty() ? "Baggage " + (x.bags.size() + 1) : s.q("bag_name");
        b.weightType = s.q("weight_type");
        b.bagType = s.q("bag_type");
        b.extra = s.q("is_extra").equals("true");
        b.actual = fmt(num(s.q("actual_charges")));
        b.over = fmt(num(s.q("over_weight_charges")));
        if (!s.q("can_save").equals("2")) return ok("Baggage details updated", o("baggage_id", "" + b.id));
        if (!x.bags.contains(b)) x.bags.add(b);
        if (x.draft == b) x.draft = null;
        return ok("Baggage saved successfully", o("baggage_id", "" + b.id));
    }

    static Map<String, Object> addDevice(Service s, User u) {
        String address = s.q("bluetooth_address").toUpperCase(Locale.ROOT);
        if (s.q("bluetooth_device_name").isEmpty()) return fail("Enter the device name");
        if (!s.q("verification_code").equals(s.scales.get(address))) return fail("The verification code does not match this device");
        Device old = s.devices.stream().filter(d -> d.address.equalsIgnoreCase(address)).findFirst().orElse(null);
        if (old != null) return fail(old.user == u.id ? "This device is already added" : "This device is paired with another account");
        s.devices.stream().filter(d -> d.user == u.id).forEach(d -> d.status = "2");
        Device d = new Device();
        d.id = ++s.seq;
        d.user = u.id;
        d.name = s.q("bluetooth_device_name");
        d.address = address;
        d.purchased = s.q("date_purchased");
        d.battery = s.q("percentage");
        d.status = "1";
        d.lastPaired = now();
        s.devices.add(d);
        return ok("Device added successfully", o("bluetooth_id", "" + d.id));
    }

    /** The page behind info_url / general_info: the itinerary's flights and baggage allowance. */
    static Object[] generalInfo(Service s, String user, String id) {
        Trip t = s.trips.get((int) num(id));
        if (t == null || !("" + t.user).equals(user) || t.legs.isEmpty()) return null;
        StringBuilder b = new StringBuilder(route(s, t.legs)).append("<ul>");
        for (Leg l : t.legs)
            b.append("<li>").append(air(s, l)[2]).append(' ').append(flightNo(s, l)).append(", ").append(DATE.format(l.date))
                    .append(' ').append(l.time).append(", ").append(field(s.classes, l.cls, 1)).append("</li>");
        b.append("</ul>");
        for (String[] a : s.allowances)
            if (a[0].equals("" + t.legs.get(0).cls))
                b.append("<p>").append(a[1].equals("1") ? "Carry-on: " : "Check-in: ").append(a[2]).append(" x ").append(a[3])
                        .append(" kg, ").append(a[4]).append("</p>");
        return Service.html("Baggage information", b.toString(), "");
    }
}
