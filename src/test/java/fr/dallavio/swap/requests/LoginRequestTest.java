/*
 * Sends a login request for a seeded account and checks the single outcome it produces. The
 * request reports through two listeners, which fill the response or error field. The private login
 * helper builds the user model and sends the request, then runs the app until one of the two
 * fields is set. Each test then checks that one field stayed null and the other holds the expected
 * answer.
 */
package fr.dallavio.swap.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.dallavio.swap.AppRun;
import fr.dallavio.swap.models.UserModel;

/**
 * LoginRequest against the stub server (started by stubserver.StubServerListener, seeded from
 * stubs/seed.json).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRequestTest {

    /**
     * Set only by the response listener; it stays null when the request fails, which the
     * wrong-password test asserts.
     */
    private JSONObject response;
    private VolleyError error;

    /**
     * The right email and password must bring back a non-empty session token and no error.
     */
    @Test
    public void seededAccountGetsSessionToken() throws Exception {
        login("marie.martin@example.org", "marie2024");
        assertNull(error);
        assertNotNull(response);
        assertFalse(response.getString("sessionToken").isEmpty());
    }

    @Test
    public void wrongPasswordGets401() throws Exception {
        login("marie.martin@example.org", "wrong2024");
        assertNull(response);
        // The error's text is the assertion message, so a failure shows which error came back
        // instead of a bare false.
        assertTrue(String.valueOf(error), error instanceof AuthFailureError);
        // Volley attaches the network response to the error, and that response carries the HTTP
        // status code.
        assertEquals(401, error.networkResponse.statusCode);
    }

    private void login(String email, String password) {
        UserModel user = new UserModel();
        user.setEmailAddress(email);
        user.setPassword(password);
        new LoginRequest(RuntimeEnvironment.getApplication())
                .addParams(user)
                .addResponseListener(r -> response = r)
                .addErrorListener(e -> error = e)
                .send();
        // The answer arrives asynchronously, so without this wait the assertions would run before
        // either listener fired; the condition stops the wait as soon as either field is set.
        AppRun.until(() -> response != null || error != null, 10);
    }
}
