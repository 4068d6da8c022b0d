/*
 * Turns error strings returned by the server into messages for the user. The API_ constants are
 * the exact server texts and the CLI_ constants are the texts shown for them. Any text that does
 * not match is shown as the general message.
 */
package com.zennora.ezplug.network;

public class WPErrorText {
    /**
     * These must match the server's wording character for character, because convert compares them
     * exactly.
     */
    public static final String API_INVALID_REQUEST = "Invalid Request.";
    public static final String API_LOGIN_USERNAME_ERROR = "The username does not exist.";
    public static final String API_LOGIN_PASSWORD_ERROR = "The password is error.";
    public static final String API_REGISTER_EMAIL_ERROR = "The username has exist.";
    public static final String API_REGISTER_EMAIL_SEND_ERROR = "Fail to send verification code.";
    public static final String API_REGISTER_EMAIL_INVALID = "email is wrong!";
    public static final String API_REGISTER_CODE_INCORRECT = "The verification code does not exist.";

    public static final String CLI_INVALID_REQUEST = "Invalid request.";
    public static final String CLI_LOGIN_USERNAME_ERROR = "The username does not exist.";
    public static final String CLI_LOGIN_PASSWORD_ERROR = "The password is incorrect.";
    public static final String CLI_REGISTER_EMAIL_ERROR = "Th username already exists.";
    public static final String CLI_REGISTER_EMAIL_SEND_ERROR = "We couldn't send you a verification code. Please verify the email is valid.";
    public static final String CLI_REGISTER_EMAIL_INVALID = "The email is invalid.";
    public static final String CLI_REGISTER_CODE_INCORRECT = "The verification code is incorrect.";

    /**
     * Fallback for any server text that no case matches.
     */
    public static final String CLI_GENERAL = "An unspecified error occurred. Please try again later.";
    /**
     * Convert error message from the server into an error message which the client can easily read and understand.
     */
    public static String convert(String errorText) {
        // A String switch is exact and case-sensitive, and a null errorText throws
        // NullPointerException. "Invalid request." with a lowercase r, or the "Unauthorized Token"
        // status that WPAPI checks, therefore falls through to CLI_GENERAL.
        switch (errorText) {
            case API_INVALID_REQUEST:
                return CLI_INVALID_REQUEST;
            case API_LOGIN_USERNAME_ERROR:
                return CLI_LOGIN_USERNAME_ERROR;
            case API_LOGIN_PASSWORD_ERROR:
                return CLI_LOGIN_PASSWORD_ERROR;
            case API_REGISTER_EMAIL_ERROR:
                return CLI_REGISTER_EMAIL_ERROR;
            case API_REGISTER_EMAIL_SEND_ERROR:
                return CLI_REGISTER_EMAIL_SEND_ERROR;
            case API_REGISTER_EMAIL_INVALID:
                return CLI_REGISTER_EMAIL_INVALID;
            case API_REGISTER_CODE_INCORRECT:
                return CLI_REGISTER_CODE_INCORRECT;
            default:
                return CLI_GENERAL;
        }
    }
}
