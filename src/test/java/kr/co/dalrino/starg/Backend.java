package kr.co.dalrino.starg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A second user of the backend stand-in for the tests: its own session, plain HTTPS calls. */
public class Backend {

    /**
     * Every joined member has this password, and logIn uses it as well.
     */
    public static final String PASSWORD = "pass1234";

    public final String email;
    /**
     * Holds name=value from the last Set-Cookie. It stays null until a reply sets one, then goes
     * with every call.
     */
    String cookie;

    Backend(String email) {
        this.email = email;
    }

    /** Joins a new member with a photo and logs it in; the e-mail is new on every call, the username (3+ letters or digits) is not. */
    public static Backend join(String username, String gender) throws Exception {
        Backend b = joinWithoutPhoto(username, gender);
        // This call relies on the session cookie from the login in joinWithoutPhoto.
        b.call("member/add.photo", new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        return b;
    }

    /** Joins a new female member with a photo, named `name` and a suffix no other call gives. */
    public static Backend join(String name) throws Exception {
        return join(unique(name), "female");
    }

    /** Joins a new member as join does, less the photo. */
    public static Backend joinWithoutPhoto(String username, String gender) throws Exception {
        Backend b = new Backend(username + "." + UUID.randomUUID().toString().substring(0, 8) + "@test.kr");
        b.call("member/join", null, "email", b.email, "password", PASSWORD, "username", username,
                "birthday", "1995-03-04", "gender", gender, "latitude", "37.5", "longitude", "127.0",
                "place", "서울", "country", "kr");
        // Logs in right after joining so that later calls carry the session cookie.
        b.call("member/login", null, "email", b.email, "password", PASSWORD);
        return b;
    }

    /** The name followed by a suffix that no other call gives. */
    public static String unique(String name) {
        return name + UUID.randomUUID().toString().substring(0, 8);
    }

    /** The member's username (its e-mail up to the first dot). */
    public String username() {
        return email.substring(0, email.indexOf('.'));
    }

    /** The member buys 500 gems (credits) through the store's purchase check. */
    public void buyGems() throws Exception {
        call("etc/verify.purchase", null, "purchase_data", new JSONObject().put("productId", "starg.gem.500")
                .put("orderId", UUID.randomUUID().toString()).toString());
    }

    /** POSTs a multipart form (and a JPEG part "file" when given); fails unless status is ok. */
    public JSONObject call(String page, byte[] file, String... fields) throws Exception {
        String domain = RuntimeEnvironment.getApplication().getString(R.string.server_domain);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + domain + "/api/1/" + page + ".php").openConnection();
        // The boundary is random; a field value that contained it would cut the form short.
        String boundary = "b" + UUID.randomUUID();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Fields come as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2)
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        if (file != null) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Writing the body sends the request, so every header has to be set before this point.
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        // Only one Set-Cookie header is read, and only its part before the first ';'.
        String set = c.getHeaderField("Set-Cookie");
        if (set != null)
            cookie = set.split(";")[0];
        // getInputStream throws on an HTTP error status, so such a reply fails before any JSON is
        // read.
        try (InputStream in = c.getInputStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A missing status counts as a failure too.
            if (!"ok".equals(reply.optString("status")))
                throw new AssertionError(page + ": " + reply);
            return reply;
        }
    }
}
