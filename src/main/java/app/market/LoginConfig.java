/*
 * Holds the login request code and the two permission names asked for at login.
 */
package app.market;

import java.util.Arrays;
import java.util.List;

public class LoginConfig {
    public static final Integer REQUEST_CODE = 15;
    public static final List<String> LOGIN_PERMISSIONS = Arrays.asList("public_profile", "email");
}
