/*
 * Manages the push registration token kept in the private "Main" SharedPreferences, with an
 * in-memory cache read through GetToken. GenerateToken runs only when both erp_name and user_id
 * are non-empty; getRegID_onUpdate then compares a candidate, which is the stored token or, if
 * none is stored, a generated fake token starting with "faketoken_", against the stored one. When
 * a replacement is due, the new value is saved and API.OperatorLogout receives the old token if it
 * was non-empty. SaveToken writes a token supplied from elsewhere in the package.
 */
package com.garbenia.onlinechat.core.notif;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.garbenia.onlinechat.core.StrGen;
import com.garbenia.onlinechat.core.notif.struct.StructTokenNewOld;
import com.garbenia.onlinechat.core.query.API;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class PushNotif {

    /**
     * Static, so every instance in the process shares one fake token, created on first use by
     * genFakeToken.
     */
    private static String fakeToken = "";
    private final String fake_token = "faketoken_";
    private String storedToken = "";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private Context context;

    public PushNotif(Context context) {
        this.context = context;
    }

    private boolean isFakeToken(String token) {

        return token.contains(fake_token);
    }

    /**
     * Returns null when no update is needed; for example, with nothing stored the candidate is a
     * fresh fake token and the result pairs it with an empty old token, while on the next call the
     * stored fake token is also the candidate, so the fake-token check returns null.
     */
    private StructTokenNewOld getRegID_onUpdate() {

        String valueNew = genToken();
        String valueOld;

        if (valueNew == null || valueNew.isEmpty()) {
            return null;
        }

        valueOld = GetToken();

        if (valueOld.isEmpty()) {
            return new StructTokenNewOld(valueNew, "");
        } else if (isFakeToken(valueNew)) {
            return null;
        } else if (isFakeToken(valueOld)) {
            return new StructTokenNewOld(valueNew, valueOld);
        } else if (valueNew.equals(valueOld)) {
            return null;
        } else {
            return new StructTokenNewOld(valueNew, valueOld);
        }
    }

    private SharedPreferences getGCMPreferences() {

        return context.getSharedPreferences("Main", Context.MODE_PRIVATE);
    }

    /**
     * Yields an empty string when the preferences are null or hold no token.
     */
    private String getToken() {
        SharedPreferences prefs = getGCMPreferences();
        String registrationId = "";
        if (prefs != null)
            registrationId = prefs.getString(PROPERTY_REG_ID, "");
        return registrationId;
    }

    private int getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The app version code is stored alongside the token; getAppVersion throws a RuntimeException
     * if the package cannot be found.
     */
    private void storeRegistrationId(String regId) {
        SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_ID, regId);
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Encodes each digest byte as two lowercase hex digits after masking to 0..255, so byte -1
     * becomes "ff"; if MD5 is unavailable it returns the current time in milliseconds instead.
     */
    private String md5(String str) {

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = StrGen.G("0", h);
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Hashes up to 49 random characters with codes 32 to 127 plus the current time, and prefixes
     * the hash with the given marker when it is non-empty; callers pass the "faketoken_" field so
     * isFakeToken can recognise the result.
     */
    private String random(String fake_token) {

        Random rand = new Random();
        StringBuilder s = new StringBuilder();
        int n = rand.nextInt(50);
        int i = 0;
        for (; i < n; i++) {
            char y = (char) (rand.nextInt(0x80 - 0x20) + 0x20);
            s.append(y);
        }
        s.append(System.currentTimeMillis());
        if (fake_token == null || fake_token.isEmpty())
            return md5(s.toString());
        else
            return fake_token + md5(s.toString());
    }

    /**
     * The fake token is generated even when a stored token wins, so it exists from the first call
     * on.
     */
    private String genToken() {

        String value = GetToken();
        String fakeTokenSave;
        fakeTokenSave = genFakeToken();

        if (value == null || value.isEmpty())
            value = fakeTokenSave;

        return value;
    }

    private String genFakeToken() {

        if (fakeToken.isEmpty()) {
            fakeToken = random(fake_token);
        }
        return fakeToken;
    }

    /**
     * The cache is refilled from preferences only while it is empty, so a stored empty value is
     * read again on each call.
     */
    public String GetToken() {
        if (storedToken.isEmpty())
            storedToken = getToken();
        return storedToken;
    }

    void SaveToken(String newToken) {
        storeRegistrationId(newToken);
        storedToken = newToken;
    }

    /**
     * Missing ids or no needed update leave everything unchanged and return the current token.
     */
    public String GenerateToken(String erp_name, String user_id) {

        if (erp_name == null || erp_name.isEmpty() || user_id == null || user_id.isEmpty())
            return GetToken();

        StructTokenNewOld structTokenNewOld = getRegID_onUpdate();
        if (structTokenNewOld == null) return GetToken();

        storeRegistrationId(structTokenNewOld.sNew);
        storedToken = structTokenNewOld.sNew;

        if (!structTokenNewOld.sOld.isEmpty())
            API.OperatorLogout(structTokenNewOld.sOld);

        return GetToken();
    }
}
