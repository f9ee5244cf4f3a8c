// The replacement web service's itineraries, round trips, passengers and bags (a stand-in; see Service.java).
package com.zalvinia.stub;

import static com.zalvinia.stub.Service.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Trips {
    private static final Pattern FLIGHT = Pattern.compile("(?:([A-Z]{2}|[A-Z]\\d|\\d[A-Z])\\s*)?(\\d{1,4})");
    static final double LB = 2.20462262;

    static Map<String, Object> call(Service s, String name, User u) {
        switch (name) {
            case "save_itinerary": return save(s, u);
            case "itinerary_list": return list(s, u);
            case "travel_info": return travelInfo(s, u);
            case "itinerary_confirmation": return confirmation(s, u);
            case "round_trip_detail": return roundTrip(s, u);
            case "round_trip_destination": {
                Trip t = trip(s, u, "itinerary_id");
                if (t == null || !"3".equals(t.routeType) || t.found) return fail("Round trip not found, or its destination is already set");
                for (int k = 0; k < t.legs.size() - 1; k++)
                    if (("" + t.legs.get(k).id).equals(s.q("destination_itinerary_id")) && (s.q("airport_id").isEmpty() || t.legs.get(k).to == s.n("airport_id"))) {
                        s.split(t, k);
                        return ok("Final destination saved", null);
                    }
                return fail("Choose one of the listed destinations");
            }
            case "itinerary/delete": {
                Trip t = trip(s, u, "travel_id");
                if (t == null) return fail("Itinerary not found");
                s.trips.values().removeIf(x -> x == t || x.parent == t.id);
                if (t.parent > 0 && s.children(s.trips.get(t.parent)).isEmpty()) s.trips.remove(t.parent);
                return ok("Itinerary deleted successfully", null);
            }
            case "itinerary/report_issue":
                if (trip(s, u, "itinerary_id") == null) return fail("Itinerary not found");
                if (s.q("issue_description").isEmpty()) return fail("Describe the issue");
                s.reports.add(new LinkedHashMap<>(s.p));
                return ok("Thank you. Your report has been sent.", o("report_id", "" + s.reports.size()));
            case "access_token": {
                // Without mail access: code 3 and the page that grants it. With it: the user's itinerary mails are imported.
                if (!u.mail) {
                    String token = UUID.randomUUID().toString();
                    s.grants.put(token, u.id);
                    return reply(3, "Allow InWeigh to read your itinerary mails", o("oauth_url", "https://staging.service.example/oauth/" + u.id + "?token=" + token));
                }
                List<Trip> found = where(s.mailbox, t -> t.email.equalsIgnoreCase(u.email));
                s.mailbox.removeAll(found);
                for (Trip t : found) {
                    t.user = u.id;
                    s.trips.put(t.id, t);
                }
                return ok("Fetching itineraries from " + u.email + " has started; " + found.size() + " new found", null);
            }
            case "weigh_bag": return weighBag(s, u);
            case "itinerary/baggage_info": return baggageInfo(s, u);
            case "itinerary/save_baggage": return saveBag(s, u);
            case "itinerary/delete_baggage":
                for (Trip t : s.trips.values())
                    for (Pax x : t.pax)
                        if (t.user == u.id && t.id == s.n("travel_id") && x.id == s.n("passenger_id") && x.bags.removeIf(b -> b.id == s.n("baggage_id")))
                            return ok("Baggage deleted successfully", null);
                return fail("Baggage not found");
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

    /** The request's unit_type (1 kg, 2 lb), else the user's. */
    static double unit(Service s, User u) {
        return (s.q("unit_type").matches("[12]") ? s.n("unit_type") : u.unit) == 2 ? LB : 1;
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
        return o("travel_id", "" + l.id, "flight_no", flightNo(s, l), "journey_date", DATE.format(l.date), "departure_time", l.time,
                "ticket_issue_date", DATE.format(l.issue), "flight_id", "" + l.airline, "flight_name", air(s, l)[2], "travel_from_id", "" + l.from,
                "travel_from", label(s, l.from), "travel_to_id", "" + l.to, "travel_to", label(s, l.to), "pnr", l.pnr, "class_id", "" + l.cls,
                "class_type", field(s.classes, l.cls, 1));
    }

    /** Adds, or with id edits or confirms, an itinerary; route_type 3 files it under its round trip (round_trip_id or route_id, else a new one). */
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
        if (route.isEmpty() || people.isEmpty()) return fail("Add at least one flight and one passenger");
        List<Leg> legs = new ArrayList<>();
        for (Object m : route) {
            Leg l = new Leg(), last = legs.isEmpty() ? null : legs.get(legs.size() - 1);
            Matcher f = FLIGHT.matcher(str(m, "flight_no").toUpperCase());
            if (!f.matches()) return fail("Enter a valid flight number");
            String[] a = f.group(1) != null ? rowBy(s.airlines, 1, f.group(1)) : rowBy(s.airlines, 2, str(m, "flight_name"));
            String[] from = rowBy(s.airports, 0, str(m, "travel_from")), to = rowBy(s.airports, 0, str(m, "travel_to"));
            String cls = str(m, "class_id").isEmpty() ? "1" : str(m, "class_id");
            l.date = date(str(m, "travel_date"));
            LocalDate issue = date(str(m, "ticket_issuance_date")), issued = date(s.q("ticket_issuance_date"));
            if (a == null) return fail("Select the airline");
            if (from == null || to == null || from == to) return fail("Select two different airports for each flight");
            if (l.date == null) return fail("Enter the travel date");
            if (rowBy(s.classes, 0, cls) == null) return fail("Select the travel class");
            if (last != null && (last.to != i(from[0]) || l.date.isBefore(last.date)))
                return fail("Each flight must leave, on or after its date, from the airport where the previous one lands");
            Leg old = t == null ? null : t.legs.stream().filter(x -> ("" + x.id).equals(str(m, "id"))).findFirst().orElse(null);
            l.id = old != null ? old.id : ++s.seq;
            l.pnr = old != null ? old.pnr : "";
            l.airline = i(a[0]);
            l.no = f.group(2);
            l.from = i(from[0]);
            l.to = i(to[0]);
            l.cls = i(cls);
            l.issue = issue != null ? issue : issued != null ? issued : LocalDate.now();
            l.time = str(m, "travel_time").isEmpty() ? "00:00" : str(m, "travel_time");
            legs.add(l);
        }
        List<Pax> pax = new ArrayList<>();
        for (Object m : people) {
            if (str(m, "passenger_name").isEmpty()) return fail("Enter the name of each passenger");
            Pax x = pax(t, (int) num(str(m, "passenger_id")));
            if (x == null) x = new Pax(++s.seq, "", "1");
            x.name = str(m, "passenger_name");
            x.type = s.flyer(str(m, "flying_type")).isEmpty() ? "1" : str(m, "flying_type");
            pax.add(x);
        }
        boolean round = s.q("route_type").equals("3");
        String rid = s.q("round_trip_id").isEmpty() ? s.q("route_id") : s.q("round_trip_id");
        Trip parent = rid.isEmpty() ? t == null ? null : s.trips.get(t.parent) : s.trips.get((int) num(rid));
        if (round && !rid.isEmpty() && (parent == null || parent.user != u.id || parent.parent != 0 || !"3".equals(parent.routeType)))
            return fail("Round trip not found");
        if (t == null) s.trips.put(++s.seq, t = new Trip(s.seq, u.id, "1"));
        t.legs = legs;
        t.pax = pax;
        t.confirmed = true;
        t.routeType = round ? "3" : legs.size() > 1 ? "2" : "1";
        String message = s.q("save_type").equals("2") ? "Itinerary confirmed successfully" : "Itinerary added successfully";
        if (!round) return ok(message, o("id", "" + t.id));
        if (parent == null) s.trips.put(++s.seq, parent = new Trip(s.seq, u.id, "3"));
        t.parent = parent.id;
        parent.confirmed = s.children(parent).stream().allMatch(c -> c.confirmed);
        Map<String, Object> r = ok(message, o("id", "" + t.id, "round_trip_id", "" + parent.id));
        r.put("round_trip_id", "" + parent.id);
        return r;
    }

    /** module_type 1: imported, not yet confirmed; 2: the user's travels, itinerary_type 1 upcoming, 2 old, 3 all. */
    static Map<String, Object> list(Service s, User u) {
        boolean mine = !s.q("module_type").equals("1");
        String type = s.q("itinerary_type");
        List<Trip> l = where(s.trips.values(), t -> t.user == u.id && t.parent == 0 && !s.legs(t).isEmpty()
                && (mine ? !t.imported || t.confirmed : t.imported && !t.confirmed) && (!mine || !type.matches("[12]") || s.when(t).equals(type)));
        l.sort(Comparator.comparing(t -> s.legs(t).get(0).date));
        if (type.equals("2")) Collections.reverse(l);
        return s.page(map(l, t -> summary(s, t, mine)), 10);
    }

    static Map<String, Object> summary(Service s, Trip t, boolean mine) {
        List<Leg> l = s.legs(t);
        Leg f = l.get(0);
        Map<String, Object> m = o("id", "" + t.id, "date_display", DATE.format(f.date), "time_display", f.time, "display_route", route(s, l),
                "route_type", t.routeType, "flight_name", air(s, f)[2], "flight_no", flightNo(s, f), "itinerary_type", s.when(t));
        if (mine) {
            m.put("airline_code", air(s, f)[1]);
            m.put("travel_from", code(s, f.from));
            m.put("travel_to", code(s, l.get(l.size() - 1).to));
            m.put("data_result_set", map(l, x -> o("airline_code", air(s, x)[1], "travel_from", code(s, x.from),
                    "travel_name", flightNo(s, x) + " " + code(s, x.from) + "-" + code(s, x.to))));
        } else if (t.routeType.equals("3")) {
            m.put("is_pending", t.found && s.children(t).stream().allMatch(c -> c.confirmed) ? "0" : "1");
            m.put("is_trip_found", t.found);
            // Not found yet: the arrivals the user may pick as the final destination (round_trip_destination).
            if (!t.found) m.put("routes", map(t.legs.subList(0, t.legs.size() - 1), x -> o("id", "" + x.to, "itinerary_id", "" + x.id,
                    "name", field(s.airports, x.to, 2), "location", field(s.airports, x.to, 3), "code", code(s, x.to))));
        }
        return m;
    }

    static Map<String, Object> travelInfo(Service s, User u) {
        Trip t = trip(s, u, "itinerary_id");
        if (t == null || s.legs(t).isEmpty()) return fail("Itinerary not found");
        List<Leg> l = s.legs(t);
        Leg f = l.get(0);
        double unit = unit(s, u);
        return ok("Success", o("id", "" + t.id, "travel_id", "" + t.id, "route_id", t.parent > 0 ? "" + t.parent : "", "currency_code", u.currency,
                "display_info", o("from_name", label(s, f.from), "to_name", label(s, l.get(l.size() - 1).to), "airline_name", air(s, f)[2],
                        "flight_number", flightNo(s, f), "travel_date", DATE.format(f.date), "travel_time", f.time, "display_route", route(s, l)),
                "itinerary_info", map(l, x -> legInfo(s, x)),
                "passenger_details", map(t.pax, x -> o("id", "" + x.id, "name", x.name, "status", s.flyer(x.type),
                        "class_type", field(s.classes, f.cls, 1), "bags_count", "" + x.bags.size(),
                        "bag_weight", fmt(unit * x.bags.stream().mapToDouble(b -> b.kg).sum()), "unit_type", unit > 1 ? "2" : "1",
                        "fly_type_id", "" + x.type, "class_id", "" + f.cls, "baggages", map(x.bags, b -> o("id", "" + b.id, "no", b.no,
                                "name", b.name, "normal_weight", b.allowanceKg > 0 ? "" + Math.round(unit * b.allowanceKg) : "-1", "actual_weight", fmt(unit * b.kg), "type", b.bagType.equals("1") ? "Carry On" : "Check In",
                                "baggage_type", b.bagType, "is_extra", b.extra, "extra_amount", b.over, "actual_amount", b.actual))))));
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
                "flight_info", o("date", distinct(l, x -> DATE.format(x.date)), "time", distinct(l, x -> x.time), "airports", airports.values(),
                        "ticket_issue_date", distinct(l, x -> DATE.format(x.issue))),
                "passenger_details", map(t.pax, x -> o("id", "" + x.id, "name", x.name, "fly_type_id", "" + x.type, "fly_type_name", s.flyer(x.type))),
                "itinerary_info", map(l, x -> o("id", "" + x.id, "flight_name", air(s, x)[2], "flight_no", flightNo(s, x), "airline_code", air(s, x)[1],
                        "flight_no_only", x.no, "itinerary_type", s.when(t), "time_display", x.time, "date_display", DATE.format(x.date),
                        "issue_date_display", DATE.format(x.issue), "flight_id", "" + x.airline, "from_display", label(s, x.from), "to_display", label(s, x.to),
                        "from_id", "" + x.from, "to_id", "" + x.to, "pnr", x.pnr, "class_id", "" + x.cls, "class_type", field(s.classes, x.cls, 1)))));
    }

    static Map<String, Object> roundTrip(Service s, User u) {
        Trip t = trip(s, u, "itinerary_id");
        if (t == null) return fail("Itinerary not found");
        if (!t.found) return fail("Choose the final destination of this round trip first");
        return ok("Success", map(s.children(t).isEmpty() ? Collections.singletonList(t) : s.children(t), c -> {
            Leg f = c.legs.get(0), e = c.legs.get(c.legs.size() - 1);
            return o("id", "" + c.id, "is_save", c.confirmed, "flight_name", air(s, f)[2], "flight_no", flightNo(s, f), "date_display", DATE.format(f.date),
                    "time_display", f.time, "display_route", route(s, c.legs), "departure_from", label(s, f.from), "arrival_to", label(s, e.to),
                    "route_type", c.routeType, "is_connecting", c.legs.size() > 1 ? 1 : 0, "itinerary_type", s.when(c), "itinerary_info", map(c.legs, x -> legInfo(s, x)));
        }));
    }

    static long count(Pax x, String bagType) {
        return x.bags.stream().filter(b -> bagType.equals(b.bagType)).count();
    }

    /** The user's upcoming trips with their passengers and bag counts; info_url is the general info page. */
    static Map<String, Object> weighBag(Service s, User u) {
        List<Trip> trips = where(s.trips.values(), t -> t.user == u.id && !t.legs.isEmpty() && t.confirmed && s.when(t).equals("1"));
        trips.sort(Comparator.comparing(t -> t.legs.get(0).date));
        List<Object> rows = map(trips, t -> {
            Leg f = t.legs.get(0);
            Map<String, Object> m = o("travel_id", "" + t.id, "travel_name", route(s, t.legs) + ", " + f.date.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)),
                    "route_type", t.routeType, "info_url", "https://staging.service.example/general_info/" + u.id + "/" + t.id, "travel_from", code(s, f.from),
                    "travel_to", code(s, t.legs.get(t.legs.size() - 1).to), "airline_code", air(s, f)[1], "passenger_details", map(t.pax, x -> o("passenger_id", "" + x.id,
                            "passenger_name", x.name, "bag_count", "" + x.bags.size(), "carryon_bag_count", "" + count(x, "1"), "checkin_bag_count", "" + count(x, "2"))));
            if (t.parent > 0) m.put("route_id", "" + t.parent);
            return m;
        });
        return rows.isEmpty() ? fail(NOT_FOUND) : ok("Success", rows);
    }

    /** The passenger's allowance (by the first flight's class) for the weigh screen's script, in the asked unit and the user's currency. */
    static Map<String, Object> baggageInfo(Service s, User u) {
        Trip t = trip(s, u, "travel_id");
        Pax x = pax(t, s.n("passenger_id"));
        if (x == null || t.legs.isEmpty()) return fail(NOT_FOUND);
        double unit = unit(s, u), rate = num(rowBy(s.countries, 2, u.currency)[3]);
        int cls = t.legs.get(0).cls;
        List<Object> carryOn = new ArrayList<>(), checkIn = new ArrayList<>();
        for (String[] a : s.allowances)
            for (int k = 1; a[0].equals("" + cls) && k <= i(a[2]); k++)
                (a[1].equals("1") ? carryOn : checkIn).add(o("id", cls * 100 + i(a[1]) * 10 + k, "type", i(a[1]), "bag_no", k,
                        "weight", (int) Math.round(unit * num(a[3])), "price", "0.00", "dimension", a[4]));
        Map<String, Object> r = ok("Success", o("currency_code", u.currency, "weight_type", 1, "bag_unit_type", unit > 1 ? 2 : 1, "class_id", "" + cls,
                "class_name", field(s.classes, cls, 1), "allowance", checkIn, "carryonallowance", carryOn, "excess", map(s.excess, e -> o("id", i(e[0]), "type", 3, "bag_type", i(e[1]),
                        "min_weight", Math.round(unit * num(e[2])), "max_weight", e[3].equals("-1") ? -1 : Math.round(unit * num(e[3])),
                        "price", fmt(num(e[4]) * rate / (e[5].equals("1") ? unit : 1)), "per_unit", i(e[5]), "dimension", e[6])),
                "carryon_count", count(x, "1"), "checkin_count", count(x, "2")));
        r.put("current_date", LocalDate.now().toString());
        return r;
    }

    /** can_save 1 keeps the bag being weighed as the passenger's draft; 2 files it (or edits baggage_id). */
    static Map<String, Object> saveBag(Service s, User u) {
        Pax x = pax(trip(s, u, "travel_id"), s.n("passenger_id"));
        if (x == null) return fail("Passenger not found on this itinerary");
        if (num(s.q("bag_weight")) <= 0) return fail("Weigh the bag first");
        if (!s.q("bag_type").matches("[12]")) return fail("Choose carry-on or check-in");
        Bag b = x.bags.stream().filter(y -> ("" + y.id).equals(s.q("baggage_id"))).findFirst().orElse(null);
        if (!s.q("baggage_id").isEmpty() && b == null) return fail("Baggage not found");
        if (b == null && x.draft == null) (x.draft = new Bag()).id = ++s.seq;
        if (b == null) b = x.draft;
        double unit = unit(s, u);
        b.kg = num(s.q("bag_weight")) / unit;
        b.allowanceKg = num(s.q("total_weight")) / unit;
        b.no = s.q("bag_no").isEmpty() ? "" + (x.bags.size() + 1) : s.q("bag_no");
        b.name = s.q("bag_name").isEmpty() ? "Baggage " + (x.bags.size() + 1) : s.q("bag_name");
        b.bagType = s.q("bag_type");
        b.extra = s.q("is_extra").equals("true");
        b.actual = fmt(num(s.q("actual_charges")));
        b.over = fmt(num(s.q("over_weight_charges")));
        if (!s.q("can_save").equals("2")) return ok("Baggage details updated", o("baggage_id", "" + b.id));
        if (!x.bags.contains(b)) x.bags.add(b);
        if (x.draft == b) x.draft = null;
        return ok("Baggage saved successfully", o("baggage_id", "" + b.id));
    }

    /** The page behind info_url (general_info/<user>/<trip>): the trip's flights and baggage allowance. */
    static Object[] generalInfo(Service s, String user, String id) {
        Trip t = s.trips.get((int) num(id));
        List<Leg> legs = t == null ? null : s.legs(t);
        if (t == null || !("" + t.user).equals(user) || legs.isEmpty()) return null;
        StringBuilder b = new StringBuilder(route(s, legs)).append("</p><ul>");
        for (Leg l : legs)
            b.append("<li>").append(air(s, l)[2]).append(' ').append(flightNo(s, l)).append(", ").append(DATE.format(l.date)).append(' ')
                    .append(l.time).append(", ").append(field(s.classes, l.cls, 1)).append("</li>");
        b.append("</ul><p>");
        for (String[] a : s.allowances)
            if (a[0].equals("" + legs.get(0).cls))
                b.append(a[1].equals("1") ? "Carry-on: " : " Check-in: ").append(a[2]).append(" x ").append(a[3]).append(" kg, ").append(a[4]).append('.');
        return html("Baggage information", b.toString(), "");
    }
}
