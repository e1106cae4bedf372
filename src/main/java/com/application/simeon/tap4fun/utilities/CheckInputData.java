package com.application.simeon.tap4fun.utilities;

import android.content.Context;
import android.widget.EditText;

import com.application.simeon.tap4fun.R;

/**
 * Class CheckInputData - this class manages checking the input from sign in and sign up
 */
public class CheckInputData {

    /**
     * Method checkUsername checks the username input on sign up
     *
     * @param context    this is the context
     * @param username   this is the username of the account
     * @param usernameET this is the username edit text
     * @return boolean   - returns true or false depending on username validity
     */
    public static boolean checkUsername(Context context, String username, EditText usernameET) {
        return checkEmptyString(context, username, usernameET) &&
                checkStringLength(username, context.getResources().getString(R.string.username_must_have_at_least), usernameET, 3) &&
                checkStringWithRegex(username, "^[A-Za-z0-9_]+$", context.getResources().getString(R.string.username_can_only_contain), usernameET);
    }

    /**
     * Method checkEmail checks the email input on sign up
     *
     * @param context this is the context
     * @param email   this is the email of the account
     * @param emailET this is the email edit text
     * @return boolean   - returns true or false depending on email validity
     */
    public static boolean checkEmail(Context context, String email, EditText emailET) {
        return checkEmptyString(context, email, emailET) &&
                checkStringWithRegex(email, "^[A-Za-z0-9_.-]+@[a-z.]+$", context.getResources().getString(R.string.email_is_invalid), emailET);
    }

    /**
     * Method checkPassword checks the passwords input on sign up
     *
     * @param context        this is the context
     * @param password       this is the password of the account
     * @param passwordET     this is the password edit text
     * @param passwordAgain  this is the repeat password of the account
     * @param passwordAgainET this is the repeat password edit text
     * @return boolean   - returns true or false depending on passwords validity
     */
    public static boolean checkPassword(Context context, String password, EditText passwordET, String passwordAgain, EditText passwordAgainET) {
        return checkEmptyString(context, password, passwordET) &&
                checkEmptyString(context, passwordAgain, passwordAgainET) &&
                checkStringWithRegex(password, "^[A-Za-z0-9_-]+$", context.getResources().getString(R.string.password_can_only_contain), passwordET) &&
                checkStringLength(password, context.getResources().getString(R.string.password_must_have_at_least), passwordET, 5) &&
                checkStringWithRegex(passwordAgain, "^" + password + "$", context.getResources().getString(R.string.passwords_must_be_equal), passwordAgainET);
    }

    /**
     * Method checkEmptyString checks if a string is empty
     *
     * @param context       this is the context
     * @param data          this is the string to be checked
     * @param editTextData  this is the edit text
     * @return boolean      - returns true or false depending on EditText String
     */
    private static boolean checkEmptyString(Context context, String data, EditText editTextData) {
        if (data.equals("")) {
            editTextData.setError(context.getResources().getString(R.string.field_cannot_be_blank));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Method checkStringWithRegex checks the string against the given regex
     *
     * @param data          this is the string to be checked
     * @param regex         this is the string with which data is compared
     * @param error         this is the error message if data is wrong
     * @param editTextData  this is the edit text
     * @return boolean      - returns true or false depending on EditText String
     */
    private static boolean checkStringWithRegex(String data, String regex, String error, EditText editTextData) {
        if (!data.matches(regex)) {
            editTextData.setError(error);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Method checkStringLength checks the string length
     *
     * @param data          this is the string to be checked
     * @param error         this is the error message if data is wrong
     * @param editTextData  this is the edit text
     * @param length        this is the length with which data is compared
     * @return boolean      - returns true or false depending on EditText String's length
     */
    private static boolean checkStringLength(String data, String error, EditText editTextData, int length) {
        if (data.length() <= length) {
            editTextData.setError(error);
            return false;
        } else {
            return true;
        }
    }
}
