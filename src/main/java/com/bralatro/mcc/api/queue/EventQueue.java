/*
 * Holds pending event reports as an in-memory list of JSON objects, loaded from and saved back to
 * one JSON file in the app's files folder. A sender loads a copy with getInstance, takes a batch
 * from the front as JSON text or as an Avro file, then removes the sent events and calls
 * saveQueue. Until that save, the file is unchanged. Loading and saving share one static lock, so
 * within the process a load never overlaps a save.
 */
package com.bralatro.mcc.api.queue;

import android.content.Context;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The event reports waiting to be sent, kept in the app's files as a JSON array of
 * {@code {"uid": ..., "type": ..., "timestamp": ..., "data": {...}}}.
 */
public class EventQueue {
    public static final String FILE_NAME = "mcc_event_queue.json";
    private static final Object LOCK = new Object();

    /**
     * Kept in file order; both batch methods take from the front.
     */
    private final List<JSONObject> events = new ArrayList<>();

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /** Reads the saved queue back; a missing or unreadable file gives an empty queue. */
    public static EventQueue getInstance(Context context) {
        EventQueue queue = new EventQueue();
        synchronized (LOCK) {
            try {
                JSONArray saved = new JSONArray(new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < saved.length(); i++) {
                    queue.events.add(saved.getJSONObject(i));
                }
            } catch (IOException | JSONException e) {
                // A bad element part way through would otherwise leave the events read so far.
                // Clearing makes any read or parse failure give an empty queue rather than a
                // partial one.
                queue.events.clear();
            }
        }
        return queue;
    }

    public boolean isEmpty() {
        return events.isEmpty();
    }

    public int size() {
        return events.size();
    }

    /** The first max events as one JSON batch, {"events": [...]}. */
    public EventQueueString toJsonEventQueueString(int max) {
        // subList is a view, and max must not be negative; a max above the size just takes
        // everything. The events stay queued until removeUids.
        List<JSONObject> batch = events.subList(0, Math.min(max, events.size()));
        List<String> uids = new ArrayList<>();
        for (JSONObject event : batch) {
            uids.add(event.optString("uid"));
        }
        try {
            return new EventQueueString(new JSONObject().put("events", new JSONArray(batch)), uids);
        } catch (JSONException e) {
            // Rethrown unchecked, so callers need not handle JSONException.
            throw new IllegalStateException(e);
        }
    }

    public void removeUids(Collection<String> uids) {
        // Removes every event whose uid is in uids, including more than one event sharing a sent
        // uid.
        events.removeIf(event -> uids.contains(event.optString("uid")));
    }

    public void saveQueue(Context context) throws IOException {
        synchronized (LOCK) {
            // Writing to a .tmp file first means a failed write leaves the saved queue untouched;
            // only a completed file replaces it by rename.
            File saving = new File(context.getFilesDir(), FILE_NAME + ".tmp");
            Files.write(saving.toPath(), new JSONArray(events).toString().getBytes(StandardCharsets.UTF_8));
            // A false return from renameTo becomes an IOException, so the caller knows the queue
            // was not saved.
            if (!saving.renameTo(file(context))) {
                throw new IOException("Could not save " + FILE_NAME);
            }
        }
    }

    /**
     * The first max events as an Avro data file (schema event_report.avsc); they are taken off this
     * queue, and off the saved one when it is saved next.
     */
    public byte[] toAvroEventsStream(int max) throws IOException {
        Schema schema;
        // The schema is read from a class resource beside EventQueue on every call.
        try (InputStream in = EventQueue.class.getResourceAsStream("event_report.avsc")) {
            schema = new Schema.Parser().parse(in);
        }
        List<JSONObject> batch = events.subList(0, Math.min(max, events.size()));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(schema))) {
            writer.create(schema, stream);
            for (JSONObject event : batch) {
                GenericRecord record = new GenericData.Record(schema);
                record.put("uid", event.optString("uid"));
                record.put("type", event.optString("type"));
                // A missing uid or type becomes "" and a missing timestamp 0. data is written as
                // its JSON text, or as "null" when absent.
                record.put("timestamp", event.optLong("timestamp"));
                record.put("data", String.valueOf(event.opt("data")));
                writer.append(record);
            }
        }
        // Clearing the subList view removes these events from the queue itself. It runs only after
        // the writer has closed without error, so a failed write leaves them queued.
        batch.clear();
        return stream.toByteArray();
    }
}
