package com.evlelia.port.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Asks the release endpoint for the newest release and keeps its record for the offer. The endpoint is a
 * setting: the System property "port.updates.url", else the spec's app.updateUrl. It answers with one JSON
 * release record: versionCode, versionName, apkUrl, size, notes, page and signer (the SHA-256 of the
 * signing certificate, hex).
 */
final class Updates {
    private static final String STORE = "updates";
    private static final long INTERVAL_MS = 24L * 60 * 60 * 1000;
    private static final int TIMEOUT_MS = 15000;
    /** A release record is small; a larger answer is not one. */
    private static final int LIMIT = 1 << 20;

    private Updates() {
    }

    /** One release as the endpoint describes it. */
    static final class Info {
        final long versionCode;
        final String versionName;
        /** The package's download address; empty when the release has none. */
        final String apkUrl;
        /** The package's size in bytes; 0 when unknown. */
        final long size;
        /** Release notes in Markdown. */
        final String notes;
        /** The release's web page; empty when there is none. */
        final String page;
        /** SHA-256 of the release's signing certificate in hex; empty when unknown. */
        final String signer;

        private Info(JSONObject record) throws JSONException {
            versionCode = record.getLong("versionCode");
            versionName = record.optString("versionName", Long.toString(versionCode));
            apkUrl = record.optString("apkUrl", "");
            size = record.optLong("size", 0);
            notes = record.optString("notes", "");
            page = record.optString("page", "");
            signer = record.optString("signer", "");
        }
    }

    /**
     * Fetches the newest release record and keeps it. The time is kept even when the check fails, so an
     * unreachable server is not asked again at every start.
     */
    static Info check(Context c) throws IOException {
        State.put(c, STORE, "checked", Long.toString(System.currentTimeMillis()));
        String address = System.getProperty("port.updates.url", "");
        if (address.isEmpty()) {
            JSONObject app = Spec.get(c).json.optJSONObject("app");
            address = app == null ? "" : app.optString("updateUrl", "");
        }
        if (address.isEmpty()) {
            throw new IOException(Texts.t(c, 54));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        String text;
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(Texts.fmt(c, 55, code));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int length; (length = in.read(buffer)) > 0; ) {
                    if (bytes.size() + length > LIMIT) {
                        throw new IOException(Texts.t(c, 57));
                    }
                    bytes.write(buffer, 0, length);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
        Info info;
        try {
            info = new Info(new JSONObject(text));
        } catch (JSONException malformed) {
            throw new IOException(Texts.t(c, 57), malformed);
        }
        State.put(c, STORE, "offer", text);
        return info;
    }

    /** An automatic check is due once a day; a clock set back counts as due. */
    static boolean due(Context c) {
        if (!automatic(c)) {
            return false;
        }
        long checked;
        try {
            checked = Long.parseLong(State.get(c, STORE, "checked", "0"));
        } catch (NumberFormatException malformed) {
            checked = 0;
        }
        long now = System.currentTimeMillis();
        return now - checked >= INTERVAL_MS || checked > now;
    }

    /** The kept release when it is newer than this build and not skipped; null otherwise. */
    static Info available(Context c) {
        String text = State.get(c, STORE, "offer", "");
        if (text.isEmpty()) {
            return null;
        }
        Info info;
        try {
            info = new Info(new JSONObject(text));
        } catch (JSONException malformed) {
            return null;
        }
        PackageInfo installed = installed(c, 0);
        long code = installed == null ? 0 : installed.getLongVersionCode();
        String skipped = State.get(c, STORE, "skipped", "");
        return info.versionCode > code && !skipped.equals(Long.toString(info.versionCode)) ? info : null;
    }

    static String installedName(Context c) {
        PackageInfo installed = installed(c, 0);
        return installed == null || installed.versionName == null ? "" : installed.versionName;
    }

    /**
     * Whether the release is signed like this app. Without a signer on either side there is nothing to
     * warn about.
     */
    static boolean sameSigner(Context c, Info offer) {
        PackageInfo installed = installed(c, PackageManager.GET_SIGNING_CERTIFICATES);
        SigningInfo signing = installed == null ? null : installed.signingInfo;
        if (offer.signer.isEmpty() || signing == null || signing.getApkContentsSigners() == null) {
            return true;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signing.getApkContentsSigners()) {
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest(signature.toByteArray())) {
                    hex.append(String.format(Locale.ROOT, "%02x", b));
                }
                if (hex.toString().equalsIgnoreCase(offer.signer.replace(":", ""))) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException never) {
            return true;
        }
        return false;
    }

    static void skip(Context c, long versionCode) {
        State.put(c, STORE, "skipped", Long.toString(versionCode));
    }

    /** The toggle is on until the user turns it off. */
    static boolean automatic(Context c) {
        return "1".equals(State.get(c, "choices", "updates.auto", "1"));
    }

    private static PackageInfo installed(Context c, int flags) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException unknown) {
            return null;
        }
    }
}
