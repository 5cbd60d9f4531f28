package com.belrovan.cube.paletteApi;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.belrovan.cube.host.PaletteApiServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test fixture: the Palette API stand-in server in-process, PaletteApi pointed at it, its emails
 * kept for reading codes, and a listener that waits on the main looper for its answer.
 */
public final class StandInApi {

    public final PaletteApiServer server;
    private final ByteArrayOutputStream _mail = new ByteArrayOutputStream();

    public StandInApi() throws Exception {
        server = new PaletteApiServer(0, new PrintStream(_mail, true, "UTF-8"));
        server.start();
        System.setProperty(PaletteApiRequest.BASE_URL_PROPERTY, "http://localhost:" + server.port() + "/");
        // PaletteApi keeps the first context for good; each test has its own application
        Field instance = PaletteApi.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public PaletteApi api() {
        return PaletteApi.get(RuntimeEnvironment.getApplication());
    }

    public void stop() {
        server.stop();
    }

    /** The last code mailed to the address. */
    public String lastCode(String email) throws Exception {
        Matcher m = Pattern.compile("To " + Pattern.quote(email) + ": .* code is (\\d+)").matcher(_mail.toString("UTF-8"));
        String code = null;
        while (m.find())
            code = m.group(1);
        return code;
    }

    /** Signs up and verifies with the mailed code. */
    public void verified(String email, String password) throws Exception {
        assertNull(call(l -> api().signUp(email, password, "Test User", l)).error);
        String code = lastCode(email);
        assertNull(call(l -> api().verifyEmail(email, code, l)).error);
    }

    /** Signs up, verifies with the mailed code and signs in. */
    public void signedIn(String email, String password) throws Exception {
        verified(email, password);
        assertNull(call(l -> api().signIn(email, password, l)).error);
    }

    /** Runs the main looper, its clock moving on, until done or 10 s have passed for real. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    /** Makes the call with a Result and waits on the main looper for its one answer. */
    public static Result call(Consumer<Result> call) {
        Result result = new Result();
        call.accept(result);
        idleUntil(() -> result._done);
        return result;
    }

    /** One answer of a PaletteApi call, whatever its value type. */
    @SuppressWarnings("rawtypes")
    public static final class Result implements PaletteApi.OnCompleteListener {
        private Object _value;
        public PaletteApiError error;
        private boolean _done;

        @SuppressWarnings("unchecked")
        public <T> T value() {
            return (T) _value;
        }

        @Override
        public void onSuccess(Object value) {
            _value = value;
            _done = true;
        }

        @Override
        public void onFailure(PaletteApiError error) {
            this.error = error;
            _done = true;
        }
    }
}
