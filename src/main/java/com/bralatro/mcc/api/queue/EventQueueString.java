/*
 * Pairs a batch's JSON with the uids inside it, so that after a post the sender can remove exactly
 * those events from the queue.
 */
package com.bralatro.mcc.api.queue;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A batch of queued events as the JSON text that is posted, with the uids it holds.
 */
public class EventQueueString {
    private final JSONObject batch;
    private final List<String> uids;

    EventQueueString(JSONObject batch, List<String> uids) {
        this.batch = batch;
        this.uids = uids;
    }

    public int size() {
        // Counts the uids, one per event in the batch.
        return uids.size();
    }

    public String getString() {
        return batch.toString();
    }

    public List<String> getUids() {
        return uids;
    }

    /** The batch indented, for reading. */
    @Override
    public String toString() {
        try {
            return batch.toString(2);
        } catch (JSONException e) {
            return getString();
        }
    }
}
