/*
 * Computes one short hash for each signing certificate of the running package and returns them as
 * strings. A failed package lookup or digest is logged and gives an empty list.
 */
package net.melronex.ordernow.ui.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's signing hashes as the SMS retriever expects them in a verification message: the first
 * 9 bytes of SHA-256 over "package signature", Base64 without padding, 11 characters.
 */
public class DeviceSignatures {

    private final Context context;

    public DeviceSignatures(Context context) {
        this.context = context;
    }

    public ArrayList<String> getSignatures() {
        ArrayList<String> hashes = new ArrayList<>();

        try {
            String packageName = context.getPackageName();
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // A null signatures array yields an empty list rather than an exception.
            for (Signature signature : signatures != null ? signatures : new Signature[0]) {
                // digest() resets the MessageDigest after each call, so one instance serves every
                // signature.
                byte[] hash = digest.digest((packageName + " " + signature.toCharsString()).getBytes(StandardCharsets.UTF_8));
                // 9 bytes are 72 bits, which Base64 writes as 12 characters; substring keeps the
                // first 11.
                String text = Base64.encodeToString(Arrays.copyOfRange(hash, 0, 9), Base64.NO_PADDING | Base64.NO_WRAP);
                hashes.add(text.substring(0, 11));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.e(DeviceSignatures.class.getName(), "Unable to read the app signatures: " + e, e);
        }

        return hashes;
    }
}
