/*
 * Describes an SDK error as a name, a numeric code and a message, optionally tied to a Type
 * constant and to an underlying Throwable. Each Type constant carries a fixed code and a localized
 * message read from Android string resources. When the cause is a RhinoException, setReason parses
 * its message text to pull out an error name, a cleaned message and the script file and line,
 * replacing what the constructor set. toException wraps the error in a WebcomException, which
 * takes its stack trace from that cause.
 */
package com.orange.webcom.sdk;

import com.orange.webcom.sdk.internal.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.RhinoException;

public class WebcomError {

    private static final String TAG = "WebcomError";
    /**
     * Set only by setReason; WebcomException reads it to borrow its stack trace and cause.
     */
    protected Throwable reason;
    private String name;
    /**
     * Stays -1 unless a Type or an explicit code is given; the Throwable constructor gets -999
     * from UNKNOWN_ERROR.
     */
    private int code = -1;
    private String message;
    /**
     * Set only through WebcomError(Type), which WebcomError(Throwable) delegates to; null for the
     * other constructors.
     */
    private Type type;
    /**
     * fileName and lineNumber are filled only when a Rhino cause message ends in the (file#line)
     * form; otherwise they stay null and 0.
     */
    protected String fileName;
    protected int lineNumber;


    public enum Type {
        AUTHENTICATION_PROVIDER_DISABLED(-12, R.string.WEBCOM_AUTHENTICATION_PROVIDER_DISABLED),
        DATA_STALE(-1, R.string.WEBCOM_DATA_STALE),
        DENIED_BY_USER(-19, R.string.WEBCOM_DENIED_BY_USER),
        DISCONNECTED(-4, R.string.WEBCOM_DISCONNECTED),
        EMAIL_TAKEN(-18, R.string.WEBCOM_EMAIL_TAKEN),
        EXPIRED_TOKEN(-6, R.string.WEBCOM_EXPIRED_TOKEN),
        INVALID_AUTH_ARGUMENTS(-21, R.string.WEBCOM_INVALID_AUTH_ARGUMENTS),
        INVALID_CONFIGURATION(-13, R.string.WEBCOM_INVALID_CONFIGURATION),
        INVALID_CREDENTIALS(-20, R.string.WEBCOM_INVALID_CREDENTIALS),
        INVALID_EMAIL(-15, R.string.WEBCOM_INVALID_EMAIL),
        INVALID_PASSWORD(-16, R.string.WEBCOM_INVALID_PASSWORD),
        INVALID_PROVIDER(-14, R.string.WEBCOM_INVALID_PROVIDER),
        INVALID_TOKEN(-7, R.string.WEBCOM_INVALID_TOKEN),
        INVALID_USER(-7, R.string.WEBCOM_INVALID_USER),
        INVALID_URL(-2, R.string.WEBCOM_INVALID_URL),
        LIMITS_EXCEEDED(-23, R.string.WEBCOM_LIMITS_EXCEEDED),
        MAX_RETRIES(-8, R.string.WEBCOM_MAX_RETRIES),
        NETWORK_ERROR(-24, R.string.WEBCOM_NETWORK_ERROR),
        OPERATION_FAILED(-2, R.string.WEBCOM_OPERATION_FAILED),
        OVERRIDDEN_BY_SET(-9, R.string.WEBCOM_OVERRIDDEN_BY_SET),
        PERMISSION_DENIED(-3, R.string.WEBCOM_PERMISSION_DENIED),
        PREEMPTED(-5, R.string.WEBCOM_PREEMPTED),
        PROVIDER_ERROR(-22, R.string.WEBCOM_PROVIDER_ERROR),
        UNAVAILABLE(-10, R.string.WEBCOM_UNAVAILABLE),
        UNKNOWN_ERROR(-999, R.string.WEBCOM_UNKNOWN_ERROR),
        UNVERIFIED_ACCOUNT(-17, R.string.WEBCOM_UNVERIFIED_ACCOUNT),
        USER_CODE_EXCEPTION(-11, R.string.WEBCOM_USER_CODE_EXCEPTION),
        USER_DOES_NOT_EXIST(-17, R.string.WEBCOM_USER_DOES_NOT_EXIST),
        WRITE_CANCELED(-17, R.string.WEBCOM_WRITE_CANCELED);

        protected int code;
        protected String message;

        /**
         * Every constant resolves its text here when the enum class is first initialized, so
         * Config.getContext() must already return a usable context by then; the text is not read
         * again later.
         */
        Type(int code, int resourceId) {
            this.code = code;
            message = Config.getContext().getResources().getString(resourceId);
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

    }

    public WebcomError(Type type) {
        this.type = type;
        this.name = type.name();
        this.code = type.code;
        this.message = type.message;
    }

    public WebcomError(String name, String message) {
        this.name = name;
        this.message = message;
    }

    public WebcomError(String name, int code, String message) {
        this.name = name;
        this.code = code;
        this.message = message;
    }

    public WebcomError(String name, String message, Throwable cause) {
        this.name = name;
        this.message = message;
        setReason(cause);
    }

    /**
     * Starts from UNKNOWN_ERROR (code -999) and lets setReason replace name and message with
     * details parsed from a Rhino cause; type and code stay UNKNOWN_ERROR's.
     */
    public WebcomError(Throwable cause) {
        this(Type.UNKNOWN_ERROR);
        setReason(cause);
    }

    private void setReason(Throwable cause) {
        reason = cause;
        if (reason instanceof RhinoException) {
            // The whole message must end in "(file#line)" with a lowercase file name; for "Error:
            // PERMISSION DENIED: not allowed (main.js#42)" group 1 is the text before the
            // parenthesis, group 2 is "main.js" and group 3 is "42".
            Pattern pattern = Pattern.compile("(.*)\\(([a-z\\-_0-9]+(?:.js)?)#([0-9]+)\\)$");
            Matcher matcher = pattern.matcher(cause.getMessage());
            if (matcher.matches()) {
                try {
                    String message = matcher.group(1);
                    // One part becomes the message; two parts give a name like "Foo bar" to
                    // "FOO_BAR" plus a message; an empty group 1 still splits into one empty part,
                    // giving an empty message.
                    List<String> messageParts = Arrays.asList(message.split(":"));
                    if (messageParts.size() == 1) {
                        this.message = message.trim();
                    } else if (messageParts.size() == 2) {
                        this.name = messageParts.get(0).trim().toUpperCase(Locale.ROOT).replaceAll("\\s", "_");
                        this.message = messageParts.get(1).trim();
                    } else if (messageParts.size() > 2) {
                        int start = 1;
                        // For the example above the parts are "Error", " PERMISSION DENIED" and "
                        // not allowed ", so name becomes PERMISSION_DENIED and the message is "not
                        // allowed"; without a leading "Error" part, parts from the second on are
                        // rejoined with ": ".
                        if (messageParts.get(0).matches("^Error\\s?$")) {
                            name = messageParts.get(1).trim().toUpperCase(Locale.ROOT).replaceAll("\\s", "_");
                            start = 2;
                        }
                        StringBuilder msgBuilder = new StringBuilder();
                        for (String part : messageParts.subList(start, messageParts.size())) {
                            if (msgBuilder.length() > 0) {
                                msgBuilder.append(": ");
                            }
                            msgBuilder.append(part.trim());
                        }
                        this.message = msgBuilder.toString();
                    }
                    this.fileName = matcher.group(2);
                    this.lineNumber = Integer.parseInt(matcher.group(3));
                } catch (IllegalStateException ignored) {
                }
            }
        }
        // Runs for every cause and reads cause.getMessage(), so the cause passed in must not be
        // null.
        Log.d(TAG, "%s\n+++++++++++++++++++++++++++++++++++++++\n" +
                        "name: %s\n" +
                        "message: %s\n" +
                        "fileName: %s\n" +
                        "fileNumber: %d",
                cause.getMessage(),
                name,
                message,
                fileName,
                lineNumber);
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public WebcomException toException() {
        return new WebcomException(this);
    }

}
