package com.mivanix.tickets.model;

import android.util.Patterns;

/**
 * Checks of what a user types to sign up: a phone number (the register form's identifier in phone mode) or an email.
 */
public class Validator {

    /** A phone number: 10 to 15 digits, with an optional leading "+". */
    public static boolean isValidInput(String input) {
        return input != null && input.trim().matches("\\+?[0-9]{10,15}");
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
