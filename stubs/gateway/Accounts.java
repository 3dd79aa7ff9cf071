/*
 * Keeps consumers in memory and answers the consumer commands that GatewayServer dispatches to it.
 * The consumers come from the seed's consumers list, and code_validity comes from the seed too,
 * defaulting to 300 seconds. Most commands begin with auth, which finds the consumer by uid and
 * matches the stored password, throwing Fail otherwise. Login and password reset find the consumer
 * by phone with a scan of every consumer instead. Verification codes are kept per uid until
 * submitted. Each code or reset password is printed and kept per phone for lastCode rather than
 * sent as a text. A picture upload needs image with a filename first, then imageUpload chunks
 * whose offsets must match the bytes received so far, at most 5,000,000 in all. The finished
 * picture is written to the server's uploads folder. Addresses are kept per consumer by uid, in
 * insertion order.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server: its consumers (register, phone verification, login, password
 * reset, profile, picture upload) and their delivery addresses. A consumer logs in with phone and
 * password once the phone is verified; every other consumer command checks uid and password.
 */
class Accounts {

    static class Consumer {
        String uid, name, phone, password, imageUrl;
        boolean verified;
        Date lastModified = new Date();
        ByteArrayOutputStream upload;
        String uploadType;
        final LinkedHashMap<String, JSONObject> addresses = new LinkedHashMap<>();
    }

    private static class Code {
        String uid, phone, code;
        long expires;
    }

    private static final String[] ADDRESS_KEYS = {"address", "city", "country", "latitude", "longitude", "name", "notes", "province", "uid", "zip_code"};

    private final GatewayServer server;
    private final int codeValidity;
    private final SecureRandom random = new SecureRandom();
    private final LinkedHashMap<String, Consumer> consumers = new LinkedHashMap<>();
    private final HashMap<String, Code> codes = new HashMap<>();
    private final HashMap<String, String> lastCodes = new HashMap<>();

    Accounts(GatewayServer server, JSONObject seed) throws JSONException {
        this.server = server;
        codeValidity = seed.optInt("code_validity", 300);
        JSONArray list = seed.getJSONArray("consumers");

        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            Consumer consumer = new Consumer();
            consumer.uid = json.getString("uid");
            consumer.name = json.getString("name");
            consumer.phone = json.getString("phone");
            consumer.password = json.getString("password");
            consumer.verified = json.optBoolean("verified");
            consumers.put(consumer.uid, consumer);
        }
    }

    String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    Consumer get(String uid) {
        return consumers.get(uid);
    }

    /**
     * The consumer named by the two fields, or a Fail when they are missing or do not match.
     */
    Consumer auth(Request request, String uidKey, String passwordKey) {
        Consumer consumer = consumers.get(request.need(uidKey));

        if (consumer == null || !consumer.password.equals(request.need(passwordKey))) {
            throw new Fail("Wrong user or password. Please log in again.");
        }

        return consumer;
    }

    /**
     * As auth, but null when no uid is given.
     */
    Consumer optionalAuth(Request request, String uidKey, String passwordKey) {
        return request.get(uidKey) == null ? null : auth(request, uidKey, passwordKey);
    }

    JSONObject toJson(Consumer consumer) throws JSONException {
        JSONObject json = new JSONObject().put("uid", consumer.uid).put("name", consumer.name).put("phone", consumer.phone);
        json.put("image_url", consumer.imageUrl).put("last_modified", GatewayServer.format(consumer.lastModified));
        json.put("is_employed", server.venues.isEmployed(consumer.uid));
        server.venues.putShift(json, consumer.uid);
        return json;
    }

    Object register(Request request) throws JSONException {
        String phone = request.need("phone");

        if (findByPhone(phone) != null) {
            throw new Fail("This phone number is already registered.");
        }

        Consumer consumer = new Consumer();
        consumer.uid = server.nextId("C");
        consumer.name = request.need("name");
        consumer.phone = phone;
        consumer.password = request.need("password");
        consumers.put(consumer.uid, consumer);
        return new JSONObject().put("consumer", toJson(consumer));
    }

    Object requestCode(Request request) throws JSONException {
        Consumer consumer = auth(request, "uid", "password");
        Code code = new Code();
        code.uid = consumer.uid;
        code.phone = request.get("phone") != null ? request.get("phone") : consumer.phone;
        code.code = String.format("%05d", random.nextInt(100000));
        code.expires = System.currentTimeMillis() + codeValidity * 1000L;
        codes.put(consumer.uid, code);
        send(code.phone, "verification code for " + code.phone + ": " + code.code, code.code);
        return new JSONObject().put("code_validity", codeValidity);
    }

    Object submitCode(Request request) {
        Consumer consumer = auth(request, "uid", "password");
        Code code = codes.get(consumer.uid);

        if (code == null || !code.code.equals(request.need("code")) || request.get("phone") != null && !request.get("phone").equals(code.phone)) {
            throw new Fail("Wrong verification code.");
        }

        codes.remove(consumer.uid);

        if (code.expires < System.currentTimeMillis()) {
            throw new Fail("The verification code has expired. Please ask for a new one.");
        }

        if (!code.phone.equals(consumer.phone) && findByPhone(code.phone) != null) {
            throw new Fail("This phone number is already registered.");
        }

        consumer.phone = code.phone;
        consumer.verified = true;
        consumer.lastModified = new Date();
        return true;
    }

    Object login(Request request) throws JSONException {
        Consumer consumer = findByPhone(request.need("username"));

        if (consumer == null || !consumer.password.equals(request.need("password"))) {
            throw new Fail("Wrong phone number or password.");
        }

        JSONObject json = toJson(consumer);

        if (!consumer.verified) {
            json.put("phone_verification_required", true);
        } else if (request.get("sid") != null) {
            json.put("can_write_review", server.orders.canWriteReview(request.get("sid"), request.get("did"), consumer.uid));
        }

        return json;
    }

    Object resetPassword(Request request) {
        Consumer consumer = findByPhone(request.need("email"));

        if (consumer == null) {
            throw new Fail("No account has this phone number.");
        }

        consumer.password = Long.toString(100000000L + random.nextInt(900000000), 36);
        send(consumer.phone, "new password for " + consumer.phone + ": " + consumer.password, consumer.password);
        return true;
    }

    Object changeName(Request request) {
        Consumer consumer = auth(request, "uid", "password");
        consumer.name = request.need("name");
        consumer.lastModified = new Date();
        return true;
    }

    Object changePhone(Request request) {
        Consumer consumer = auth(request, "uid", "password");
        String phone = request.need("value");
        Consumer other = findByPhone(phone);

        if (other != null && other != consumer) {
            throw new Fail("This phone number is already registered.");
        }

        consumer.verified = consumer.verified && phone.equals(consumer.phone);
        consumer.phone = phone;
        consumer.lastModified = new Date();
        return true;
    }

    Object changePassword(Request request) {
        Consumer consumer = auth(request, "uid", "password");

        if (!consumer.password.equals(request.need("old_password"))) {
            throw new Fail("The old password is wrong.");
        }

        consumer.password = request.need("new_password");
        consumer.lastModified = new Date();
        return true;
    }

    /**
     * With a filename, expects the picture's chunks; without, deletes the picture.
     */
    Object image(Request request) {
        Consumer consumer = auth(request, "uid", "password");
        String filename = request.get("filename");

        if (filename == null) {
            deleteImage(consumer);
            consumer.lastModified = new Date();
        } else {
            consumer.upload = new ByteArrayOutputStream();
            consumer.uploadType = filename.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
        }

        return true;
    }

    /**
     * Takes one Base64 chunk at offset; after the last one (offset + length = size) the picture is
     * saved and the result is its URL.
     */
    Object imageUpload(Request request) throws JSONException {
        Consumer consumer = auth(request, "uid", "password");
        long size = (long) request.number("size", -1);

        if (consumer.upload == null) {
            throw new Fail("No picture upload was started.");
        }

        if ((long) request.number("offset", -1) != consumer.upload.size() || size <= 0 || size > 5000000) {
            consumer.upload = null;
            throw new Fail("The picture upload went wrong. Please try again.");
        }

        try {
            consumer.upload.write(Base64.getMimeDecoder().decode(request.need("data")));
        } catch (IllegalArgumentException | IOException e) {
            consumer.upload = null;
            throw new Fail("Malformed data.");
        }

        if (consumer.upload.size() < size) {
            return true;
        }

        byte[] data = consumer.upload.toByteArray();
        consumer.upload = null;

        if (data.length != size) {
            throw new Fail("The picture upload went wrong. Please try again.");
        }

        deleteImage(consumer);
        String name = server.nextId(consumer.uid + "-") + consumer.uploadType;

        try {
            Files.write(new File(server.uploads, name).toPath(), data);
        } catch (IOException e) {
            throw new Fail("The picture could not be saved.");
        }

        consumer.imageUrl = "/uploads/" + name;
        consumer.lastModified = new Date();
        return request.base + consumer.imageUrl;
    }

    Object logout(Request request) {
        auth(request, "uid", "password");
        return true;
    }

    Object saveAddress(Request request) throws JSONException {
        Consumer consumer = auth(request, "uid", "password");
        JSONObject data = request.json("data");
        JSONObject address = new JSONObject();

        for (String key : ADDRESS_KEYS) {
            address.put(key, data.opt(key));
        }

        for (String key : new String[]{"address", "zip_code", "city", "country"}) {
            if (address.optString(key).trim().isEmpty()) {
                throw new Fail("Please fill in street, zip code, city and country.");
            }
        }

        String uid = address.optString("uid");

        if (uid.isEmpty()) {
            address.put("uid", server.nextId("A"));
        } else if (!consumer.addresses.containsKey(uid)) {
            throw new Fail("Unknown address.");
        }

        consumer.addresses.put(address.getString("uid"), address);
        return new JSONObject().put("consumer_address", address);
    }

    Object addresses(Request request) throws JSONException {
        Consumer consumer = auth(request, "uid", "password");
        return new JSONObject().put("consumer_address", new JSONArray(new ArrayList<>(consumer.addresses.values())));
    }

    Object deleteAddress(Request request) {
        Consumer consumer = auth(request, "uid", "password");

        if (consumer.addresses.remove(request.need("aid")) == null) {
            throw new Fail("Unknown address.");
        }

        return true;
    }

    private Consumer findByPhone(String phone) {
        for (Consumer consumer : consumers.values()) {
            if (consumer.phone.equals(phone)) {
                return consumer;
            }
        }

        return null;
    }

    /**
     * "Sends" a text to a phone: no SMS can go out here, so it is printed and kept for lastCode.
     */
    private void send(String phone, String message, String code) {
        System.out.println(message);
        lastCodes.put(phone, code);
    }

    private void deleteImage(Consumer consumer) {
        if (consumer.imageUrl != null) {
            new File(server.uploads, consumer.imageUrl.substring(consumer.imageUrl.lastIndexOf('/') + 1)).delete();
            consumer.imageUrl = null;
        }
    }
}
