/*
 * Base class for tests that run the app on Robolectric with the SDK pointed at a fresh TestServer
 * per test. The constructor runs before a subclass's field initializers, so those fields already
 * see the server's URLs and the "true" registration answer. Helpers seed the queue file, register
 * the device, and write settings as strings.
 */
package com.pelviza.portal.mobdev.android;

import android.content.SharedPreferences;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** The app on Robolectric with the SDK's servers at a local TestServer, which answers registration checks "true". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public abstract class SdkTest {
    protected final ReactHarness rn = new ReactHarness();
    protected final TestServer server = new TestServer();
    /**
     * Both the tests and pointSdkAt read and write this same preferences store.
     */
    protected final SharedPreferences prefs = MccServiceSettings.preferences(rn.app);

    protected SdkTest() throws Exception {
        rn.pointSdkAt(server.url());
        // Any registration check made against this server succeeds.
        server.answers.put("/register", "true");
    }

    @After
    public void closeServer() {
        server.close();
    }

    /** Puts count event reports, uids e0, e1, ..., in the SDK's saved queue. */
    protected void queue(int count) throws Exception {
        JSONArray queue = new JSONArray();
        // For example, queue(2) writes uids e0 and e1 with timestamps 0 and 1 and data {"n":0} and
        // {"n":1}.
        for (int i = 0; i < count; i++) {
            queue.put(new JSONObject().put("uid", "e" + i).put("type", "call").put("timestamp", i)
                    .put("data", new JSONObject().put("n", i)));
        }
        Files.write(new File(rn.app.getFilesDir(), EventQueue.FILE_NAME).toPath(), queue.toString().getBytes());
    }

    /** Registers the device with the server, then forgets that request. */
    protected void register() throws Exception {
        RegistrationManager.getInstance(rn.app).performRegistrationCheck(rn.app);
        // Clearing the requests afterwards means assertions count only what the test itself
        // causes.
        server.requests.clear();
    }

    protected void set(String setting, String value) {
        prefs.edit().putString(setting, value).commit();
    }
}
