/*
 * Drives SessionManager's web API calls through RetryableCallback against the stub cloud server
 * and checks the retry rules by counting the requests the server received. Each call's first
 * outcome is captured through into and awaited by running the main looper, so retries made on
 * other threads or on later looper turns are still seen. signIn must come before calls that need a
 * token.
 */
package com.telberia.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.telberia.cloud.model.SignInRequest;
import com.telberia.cloud.model.SignInResponse;
import com.telberia.cloud.model.error.ErrorResponse;
import com.telberia.cloud.webAPIWrapper.helper.SessionManager;
import com.telberia.cloud.webAPIWrapper.utils.ConnectionStatus;
import com.telberia.cloud.webAPIWrapper.utils.NetworkChecker;
import com.telberia.cloud.webAPIWrapper.utils.RetryableCallback;
import com.telberia.cloud.webAPIWrapper.webAPI.RequestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class WebApiTest extends CloudServerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SessionManager session = SessionManager.getManager();

    /** Keeps the first outcome: the response body or the HTTP code, or the connection status. */
    private static <T> RequestListener<T> into(AtomicReference<Object> outcome) {
        return new RequestListener<T>() {
            @Override
            public void onResponse(T response, int responseCode) {
                // A Void call has no body, so a success is recorded as its HTTP code, e.g. 200.
                outcome.compareAndSet(null, response != null ? response : responseCode);
            }

            @Override
            public void onError(ErrorResponse response, int responseCode) {
                // An error keeps only its code; the ErrorResponse is dropped.
                outcome.compareAndSet(null, responseCode);
            }

            @Override
            public void onFailure(ConnectionStatus status) {
                outcome.compareAndSet(null, status);
            }
        };
    }

    private Object call(Call<Void> call) throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The empty braces make an anonymous subclass of RetryableCallback, which is given the
        // call it may send again.
        call.enqueue(new RetryableCallback<Void>(context, call, into(outcome)) {
        });
        idleUntil(() -> outcome.get() != null);
        return outcome.get();
    }

    private String signIn() throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        session.signIn(new SignInRequest("rider@example.com", "secret"), into(outcome));
        idleUntil(() -> outcome.get() != null);
        // If sign-in fails, the outcome is an Integer or a ConnectionStatus and this cast throws,
        // failing the test.
        return ((SignInResponse) outcome.get()).getToken();
    }

    @Test
    public void probesTheConfiguredHost() throws Exception {
        AtomicReference<Boolean> online = new AtomicReference<>();
        // The callback receives whether the host the cloud settings point at answered; the test
        // expects true.
        NetworkChecker.hasInternetConnection(online::set);
        idleUntil(() -> online.get() != null);
        assertTrue(online.get());
    }

    @Test
    public void signsInAgainWhenTheTokenIsRefusedAndRetries() throws Exception {
        int since = server.getRequests().size();
        String token = signIn();
        assertEquals(200, call(session.getSessionWebAPI().signOut()));

        // The ended session's token is refused as invalid: the token is refreshed and the call retried.
        assertEquals(200, call(session.getWebAPI().checkDeviceAuthorization("d1")));
        // The last request is the retried call, so its bearer must differ from the token the first
        // sign-in returned.
        String auth = server.getRequests().get(server.getRequests().size() - 1).headers.getFirst("Authorization");
        assertTrue(auth.startsWith("Bearer "));
        assertNotEquals("Bearer " + token, auth);
        // Counted from since: the explicit sign-in plus the automatic one, both sent with the same
        // stored credentials, make 2.
        assertEquals(2, server.getRequests().stream().skip(since).filter(r -> r.path.equals("/auth/signin")
                && r.body.equals("{\"email\":\"rider@example.com\",\"password\":\"secret\"}")).count());
    }

    @Test
    public void retriesServerErrorsButNotClientErrors() throws Exception {
        signIn();
        int since = server.getRequests().size();
        // One 503 and then success: the failed attempt and its retry add 2 requests, and the
        // outcome is 200.
        server.failNext(1, 503);
        assertEquals(200, call(session.getWebAPI().checkDeviceAuthorization("d1")));
        assertEquals(since + 2, server.getRequests().size());

        // A 404 is not retried: one more request, since + 3 in all, and the code comes back
        // through onError.
        server.failNext(1, 404);
        assertEquals(404, call(session.getWebAPI().checkDeviceAuthorization("d1")));
        assertEquals(since + 3, server.getRequests().size());
    }

    @Test
    public void aServerErrorOnTheMainThreadIsRetriedWithoutBlockingIt() throws Exception {
        signIn();
        Call<Void> call = session.getWebAPI().checkDeviceAuthorization("d1");
        AtomicReference<Object> outcome = new AtomicReference<>();
        long start = System.currentTimeMillis();
        // onResponse is called directly on the test thread with a 503 and an empty body, as if the
        // first attempt had failed.
        new RetryableCallback<Void>(context, call, into(outcome)) {
        }.onResponse(call, Response.error(503, ResponseBody.create(null, "")));
        // Without its own thread, the first retry's wait of 3 s would block the caller.
        assertTrue(System.currentTimeMillis() - start < 3000);
        idleUntil(() -> outcome.get() != null);
        assertEquals(200, outcome.get());
    }

    @Test
    public void aClientErrorWhoseBodyIsNotJsonIsReported() {
        Call<Void> call = session.getWebAPI().checkDeviceAuthorization("d1");
        AtomicReference<Object> outcome = new AtomicReference<>();
        new RetryableCallback<Void>(context, call, into(outcome)) {
        }.onResponse(call, Response.error(404, ResponseBody.create(MediaType.get("text/html"), "<html>Not found</html>")));
        // No wait is needed here: a client error is reported inside onResponse, before it returns.
        assertEquals(404, outcome.get());
    }
}
