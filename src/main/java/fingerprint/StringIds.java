/*
 * String resource IDs for the biometric prompt title and subtitle and for the toast shown when
 * none are enrolled.
 */
package fingerprint;

public final class StringIds {
    public static final int promptTitle = R.string.fingerprint_prompt_title;
    public static final int promptSubtitle = R.string.fingerprint_prompt_subtitle;
    public static final int unavailableMessage = R.string.fingerprint_unavailable_message;
}
