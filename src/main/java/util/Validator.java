/*
 * Delegates to StringUtils, so a whitespace-only string still counts as valid.
 */
package util;

public class Validator {
    /**
     * @return <code>true</code> when value is neither null nor empty.
     */
    public static boolean isValid(String value) {
        return !StringUtils.isNullOrEmpty(value);
    }
}
