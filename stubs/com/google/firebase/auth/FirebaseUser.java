/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here
 * serves: the signed-in user. Its uid is made from the credential's provider and token, so a sign-in
 * with the same token gives the same user. Its name, email and photo are the "name", "email" and
 * "picture" claims of the token where it is a JWT, as a Google ID token is; an opaque token has none.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {

    private final String uid;
    private final String providerId;
    private final JSONObject claims;

    FirebaseUser(AuthCredential credential) {
        providerId = credential.providerId;
        String token = credential.token == null ? "" : credential.token;
        uid = UUID.nameUUIDFromBytes((providerId + ":" + token).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        JSONObject payload = new JSONObject();
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException | JSONException e) {
                payload = new JSONObject();
            }
        }
        claims = payload;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return claims.optString("name", null);
    }

    public String getEmail() {
        return claims.optString("email", null);
    }

    public Uri getPhotoUrl() {
        String picture = claims.optString("picture", null);
        return picture == null ? null : Uri.parse(picture);
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(() -> providerId);
    }
}
