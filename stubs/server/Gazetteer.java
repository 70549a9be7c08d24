package server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Google Geocoding web service, part of the web API stand-in (Server): answers
 * latlng= with the nearest place and address= with the places whose address holds every word of
 * the text, from the gazetteer /server/gazetteer.json, in the service's JSON form.
 */
class Gazetteer {

    private final List<Map<String, Object>> places;

    @SuppressWarnings("unchecked")
    Gazetteer() {
        try (InputStream in = Gazetteer.class.getResourceAsStream("/server/gazetteer.json")) {
            places = new ObjectMapper().readValue(in, List.class);
        } catch (Exception e) {
            throw new IllegalStateException("gazetteer.json", e);
        }
    }

    Map<String, Object> geocode(Map<String, String> query) {
        List<Map<String, Object>> found = new ArrayList<>();
        if (query.containsKey("latlng")) {
            String[] ll = query.get("latlng").split(",");
            double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
            places.stream().min(Comparator.comparingDouble(p -> distance(p, lat, lng))).ifPresent(found::add);
        } else if (query.containsKey("address")) {
            String text = query.get("address").trim().toLowerCase(Locale.ROOT);
            String[] words = text.isEmpty() ? new String[0] : text.split("[\\s,]+");
            for (Map<String, Object> p : places) {
                String address = ((String) p.get("address")).toLowerCase(Locale.ROOT);
                boolean all = words.length > 0;
                for (String w : words) all &= address.contains(w);
                if (all) found.add(p);
            }
        }
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> p : found) {
            results.add(Map.of("formatted_address", p.get("address"),
                    "geometry", Map.of("location", Map.of("lat", p.get("lat"), "lng", p.get("lng")))));
        }
        return Map.of("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }

    /** Great-circle distance in radians from the place to lat, lng (degrees). */
    private static double distance(Map<String, Object> p, double lat, double lng) {
        double la1 = Math.toRadians(((Number) p.get("lat")).doubleValue()), la2 = Math.toRadians(lat);
        double dLng = Math.toRadians(((Number) p.get("lng")).doubleValue() - lng);
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * Math.asin(Math.sqrt(Math.min(1, h)));
    }
}
