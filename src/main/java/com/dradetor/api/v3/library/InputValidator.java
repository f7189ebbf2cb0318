/*
 * Checks user input strings against fixed regular expressions. The username and password patterns
 * are compiled once per instance, while the static mobile and email checks compile a new Pattern
 * on every call. Each method uses matches(), so the whole string must fit the pattern.
 */
package com.dradetor.api.v3.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {
    /**
     * Six to twenty ASCII letters, digits or underscores; any other character, such as a dot or a
     * space, fails the check.
     */
    private static final String USERNAME_PATTERN = "^[a-zA-Z0-9_]{6,20}$";
	private static final String PASSWORD_PATTERN = "^[a-zA-Z0-9_@#$%]{6,20}$";  // password pattern
    /**
     * An optional leading zero, then 1, then 3, 5 or 8, then nine digits: 13812345678 passes with
     * 11 digits, or with 12 when the zero is added.
     */
    private static final String MOBILE_PATTERN = "^0{0,1}1[358][0-9]{9}$"; // mobile pattern

    private final Pattern usrPattern = Pattern.compile(InputValidator.USERNAME_PATTERN);
    private final Pattern pwdPattern = Pattern.compile(InputValidator.PASSWORD_PATTERN);

    public InputValidator()
    {
    }

    public boolean validateUserName(String name)
    {
        Matcher matcher = this.usrPattern.matcher(name);
        return matcher.matches();
    }

    public boolean validatePassword(String password)
    {
        Matcher matcher = this.pwdPattern.matcher(password);
        return matcher.matches();
    }

    public static boolean validateMobile(String mobile) {
        Pattern mobilePattern = Pattern.compile(InputValidator.MOBILE_PATTERN);
        Matcher matcher = mobilePattern.matcher(mobile);
        return matcher.matches();
    }


    public static boolean validateEmail(String name) {
        Pattern pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
        Matcher mc = pattern.matcher(name);
        return mc.matches();
    }
}
