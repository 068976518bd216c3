/*
 * Stand-in for the SDK maker's servers, which can't be had here: remote settings, collection,
 * registration and time, on one port of this machine. Not part of the app.
 *
 *   java -cp CLASSPATH stubs/StandInServer.java SETTINGS_FILE PORT
 *
 * CLASSPATH is the project's (Avro and Jackson read the collected batches).
 * /settings  answers the settings request (POST, or GET in big-data mode) with the settings in
 *            SETTINGS_FILE (a properties file, read at each request); forbidden=true answers 403.
 * /collect   takes the posted batches, JSON or an Avro data file, and prints their events' uids.
 * /register  ?device=ID[&msisdn=N]: a check with an MSISDN registers the device; answers whether
 *            the device is registered, "true" or "false".
 * /time      answers this machine's clock in milliseconds.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    private static final Map<String, String> registeredDevices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        String settingsFile = args[0];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.createContext("/settings", exchange -> {
            Properties settings = new Properties();
            try (Reader in = new FileReader(settingsFile, StandardCharsets.UTF_8)) {
                settings.load(in);
            }
            exchange.getRequestBody().readAllBytes();
            if (Boolean.parseBoolean(settings.getProperty("forbidden"))) {
                System.out.println("settings: " + exchange.getRequestMethod() + " answered 403");
                answer(exchange, 403, "Forbidden");
                return;
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n");
            settings.remove("forbidden");
            for (String name : settings.stringPropertyNames()) {
                xml.append("  <setting name=\"").append(escape(name)).append("\">")
                        .append(escape(settings.getProperty(name))).append("</setting>\n");
            }
            System.out.println("settings: " + exchange.getRequestMethod() + " answered " + settings.size() + " settings");
            answer(exchange, 200, xml.append("</settings>\n").toString());
        });
        server.createContext("/collect", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            List<String> uids = new ArrayList<>();
            String format;
            if (body.length > 3 && body[0] == 'O' && body[1] == 'b' && body[2] == 'j' && body[3] == 1) {
                format = "Avro";
                try (DataFileStream<GenericRecord> records =
                             new DataFileStream<>(new ByteArrayInputStream(body), new GenericDatumReader<>())) {
                    for (GenericRecord record : records) {
                        uids.add(String.valueOf(record.get("uid")));
                    }
                }
            } else {
                format = "JSON";
                for (JsonNode event : new ObjectMapper().readTree(body).path("events")) {
                    uids.add(event.path("uid").asText());
                }
            }
            System.out.println("collection: " + format + " batch of " + uids.size() + " events: " + uids);
            answer(exchange, 200, "received " + uids.size());
        });
        server.createContext("/register", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String device = query.get("device");
            if (device != null && query.get("msisdn") != null && !query.get("msisdn").isEmpty()) {
                registeredDevices.put(device, query.get("msisdn"));
            }
            boolean registered = device != null && registeredDevices.containsKey(device);
            System.out.println("registration: device " + device + " registered: " + registered);
            answer(exchange, 200, String.valueOf(registered));
        });
        server.createContext("/time", exchange -> answer(exchange, 200, String.valueOf(System.currentTimeMillis())));
        server.start();
        System.out.println("stand-in servers on http://localhost:" + args[1] + " with settings from " + settingsFile);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
