/*
 * Tests user registration and attribute storage against the local server. registrations parses the
 * /user posts the server recorded. serve writes settings files into a temporary folder and
 * restarts the server on the same port. pollSteps reads event types from the SDK's poll log
 * database. Each test sets state through OpenBack and often crosses restartProcess to prove the
 * state was stored. It then inspects what reached the server or the database.
 */
package com.belrefen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrefen.OpenBack;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.SdkServer;

public class UserTest extends SdkTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The list comes from the server's copy of its received posts, so index 0 is the first
     * registration of the test; bodies are decoded with the platform default charset.
     */
    private List<JsonObject> registrations() {
        return server.getReceived().stream().filter(r -> r.path.equals("/user"))
                .map(r -> JsonParser.parseString(new String(r.body)).getAsJsonObject()).toList();
    }

    /** Serves the given settings files instead of stubs/data. */
    private void serve(String... namesAndJson) throws Exception {
        // Arguments come as name/content pairs, and an odd count makes namesAndJson[i + 1] throw.
        // Single quotes become double quotes, so the written values cannot contain a literal
        // single quote.
        for (int i = 0; i < namesAndJson.length; i += 2) {
            Files.writeString(new File(folder.getRoot(), namesAndJson[i]).toPath(), namesAndJson[i + 1].replace('\'', '"'));
        }
        // The old server must release port 18089 before the new one can bind it.
        server.stop();
        server = new SdkServer(18089, folder.getRoot());
        server.start();
    }

    private List<String> pollSteps() {
        List<String> steps = new ArrayList<>();
        // The SDK's own database is opened read-only, so the check cannot change the log it reads.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("openback_polls.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT log FROM poll_logs", null)) {
            while (cursor.moveToNext()) {
                // Only the EventType field of each row's JSON is kept, for example
                // USER_REGISTER_FAIL_404.
                steps.add(JsonParser.parseString(cursor.getString(0)).getAsJsonObject().get("EventType").getAsString());
            }
        } finally {
            // Closing in finally releases the database even when a row is not valid JSON.
            db.close();
        }
        return steps;
    }

    @Test
    public void complianceFlagsAreStoredAndRegistered() throws Exception {
        OpenBack.initialize(app);
        OpenBack.setCOPPACompliant(true);
        OpenBack.setHIPAACompliant(true);
        OpenBack.setGDPRForgetUser(true);
        // The flags are set before the restart, so the assertions below pass only if they were
        // stored and read back.
        restartProcess();
        startSdk();
        assertTrue(OpenBack.isCOPPACompliant());
        assertTrue(OpenBack.isHIPAACompliant());
        assertTrue(OpenBack.isGDPRForgetUserEnabled());
        JsonObject registration = registrations().get(0);
        assertTrue(registration.get("CoppaCompliant").getAsBoolean());
        assertTrue(registration.get("HipaaCompliant").getAsBoolean());
        assertTrue(registration.get("GdprForgetMe").getAsBoolean());
    }

    @Test
    public void attributesFollowTheirTypes() throws Exception {
        OpenBack.initialize(app);
        OpenBack.setAttribute(OpenBack.USER_FIRST_NAME, "Ana");
        OpenBack.setAttribute("score", 2.5);
        OpenBack.setAttribute("points", 7L);
        Map<String, Object> more = new HashMap<>();
        more.put(OpenBack.USER_AGE, 30);
        more.put(OpenBack.USER_CITY, "Lima");
        OpenBack.setAttributes(more);
        // Setting null removes the city that setAttributes added just above.
        OpenBack.setAttribute(OpenBack.USER_CITY, null);

        assertEquals("Ana", OpenBack.getAttributeAsString(OpenBack.USER_FIRST_NAME));
        assertEquals(2.5, OpenBack.getAttributeAsDouble("score"), 0);
        assertEquals(7L, OpenBack.getAttributeAsLong("points"));
        assertEquals(30, OpenBack.getAttribute(OpenBack.USER_AGE));
        // Age was stored as an int, and the long getter gives 0 instead of converting it.
        assertEquals(0L, OpenBack.getAttributeAsLong(OpenBack.USER_AGE));
        // The string getter does not turn the number 7 into text; it gives null.
        assertNull(OpenBack.getAttributeAsString("points"));
        assertNull(OpenBack.getAttribute(OpenBack.USER_CITY));
        // getAllAttributes reports every number as a double, so 7L comes back as 7.0 and 30 as
        // 30.0, while getAttribute above still returns the int 30.
        assertEquals(Map.of("firstName", "Ana", "score", 2.5, "points", 7.0, "age", 30.0), OpenBack.getAllAttributes());

        restartProcess();
        OpenBack.initialize(app);
        // After the restart the values are read from storage, and points is still readable as a
        // long.
        assertEquals("Ana", OpenBack.getAttributeAsString(OpenBack.USER_FIRST_NAME));
        assertEquals(7L, OpenBack.getAttributeAsLong("points"));
        assertEquals(2.5, OpenBack.getAttributeAsDouble("score"), 0);
        OpenBack.removeAllAttributes();
        // The emptiness check comes after another restart, so removeAllAttributes must clear
        // storage as well as memory.
        restartProcess();
        OpenBack.initialize(app);
        assertTrue(OpenBack.getAllAttributes().isEmpty());
    }

    @Test
    public void startRegistersTheUserWithItsPushToken() throws Exception {
        // This time is taken before start, so it is a lower bound for the UserRegistration value
        // of the second registration.
        long before = System.currentTimeMillis();
        startSdk();
        String token = AppComponents.getUserManager().getPushToken();
        JsonObject first = registrations().get(0);
        assertEquals("MUCHOTACO", first.get("AppCode").getAsString());
        assertEquals(AppComponents.getUserManager().getUsername(), first.get("Username").getAsString());
        assertEquals(token, first.get("PushId").getAsString());
        // The first registration sends 1 here, not a time.
        assertEquals(1, first.get("UserRegistration").getAsLong());

        // A new process keeps the token and sends the time of the first success.
        restartProcess();
        OpenBack.initialize(app);
        assertEquals(token, AppComponents.getUserManager().getPushToken());
        startSdk();
        // Index 1 is used because the same server instance recorded posts from both runs.
        JsonObject second = registrations().get(1);
        assertEquals(token, second.get("PushId").getAsString());
        // Only a lower bound is checked, since the exact time of the first success is not exposed.
        assertTrue(second.get("UserRegistration").getAsLong() >= before);
    }

    @Test
    public void aRefusedRegistrationIsLoggedWithItsCode() throws Exception {
        // SdkCreateUserUrl points at a path the local server answers with 404 for POST, so
        // registration fails with that code.
        serve("muchotaco.json", "{'SdkAppCode':'MUCHOTACO','SdkMessageList':[],'SdkPollDataLevel':50,"
                + "'SdkCreateUserUrl':'http://127.0.0.1:18089/no-such-path'}");
        startSdk();
        List<String> steps = pollSteps();
        // The step list serves as the failure message, so a failing run shows what was logged.
        assertTrue(steps.toString(), steps.contains("USER_REGISTER_FAIL_404"));
        assertFalse(steps.contains("USER_REGISTER_SUCCESS"));
    }

}
