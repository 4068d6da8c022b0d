/*
 * Sends account requests as form POSTs through WPAPI, with the parsed JSON or a translated error
 * coming back through WPAPICallback. Registration and password recovery each take two steps. Email
 * is used as the username throughout. Only updatePassword sends the session token.
 */
package com.zennora.ezplug.network;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class WPUser {
    /**
     * Stores nothing itself; WPAPI.attemptRelogin calls this and reads the new session token from
     * the "token" field of the success JSON.
     */
    public static void login(String user, String password, WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("username", user).add("password", password).build();
        WPAPI.post("/user_login", formBody, callback);
    }

    /**
     * Create an account
     */
    public static void createAccount(String email, WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("username", email).add("email", email).build();
        WPAPI.post("/user_register1", formBody, callback);
    }

    /**
     * Verify an account - Verify by entering UUID and verification code
     */
    public static void verifyEmail(String email, String password, String uuid, String verificationCode, WPAPICallback callback) {
        // The second registration step repeats the email as username and adds the uuid, the chosen
        // password and the verification code.
        RequestBody formBody = new FormBody.Builder().add("username", email).add("email", email).add("uuid", uuid).add("password", password).add("code", verificationCode).build();
        WPAPI.post("/user_register2", formBody, callback);
    }

    public static void updatePassword(String email, String oldPassword, String newPassword, WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("username", email).add("old_password", oldPassword).add("new_password", newPassword).build();
        WPAPI.post("/user_change_pass", formBody, callback);
    }

    public static void forgotPasswordOne(String email, WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("email", email).add("username", email).build();
        WPAPI.post("/user_forget_pass1", formBody, callback);
    }

    /**
     * The parameter order (password, code, uuid) differs from verifyEmail (password, uuid, code),
     * so swapped arguments still compile.
     */
    public static void forgotPasswordTwo(String email, String password, String code, String uuid, WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("username", email).add("password", password).add("email", email).add("code", code).add("uuid", uuid).build();
        WPAPI.post("/user_forget_pass2", formBody, callback);
    }
}
