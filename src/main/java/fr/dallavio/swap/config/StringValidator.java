/*
 * Validates form text as the user types, and holds the static match rules behind each check. Each
 * factory method returns an anonymous subclass whose validate sets or clears the field's error.
 * Once it is registered as a TextWatcher, afterTextChanged reads the field's full current text and
 * passes it to validate. The static isValid methods return false for null and otherwise need the
 * whole string to match, so they also work outside any watcher. The confirm validator also reads a
 * second field at each check.
 */
package fr.dallavio.swap.config;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * An abstract class for real-time input fields validation.
 * The class has to be instantiate to provide implementation for the {@code #validate(TextView, String)} method.
 */
public abstract class StringValidator implements TextWatcher {
    /**
     * The field whose text is re-read on every change; it is also the view handed to validate.
     */
    private final TextView textView;

    /**
     * One or more Unicode decimal digits: "12" matches, "12b" and "" do not.
     */
    public static final String STREET_NB_PATTERN = "^[\\p{Nd}]+$";
    /**
     * One or more letters, digits, whitespace, plus signs, dots, hyphens, apostrophes or double
     * quotes.
     */
    public static final String STREET_NAME_PATTERN = "^[\\p{L}\\p{Nd}\\s\\+\\.\\-\\'\\\"]+$";

    /**
     * The two lookaheads demand at least one ASCII letter and one digit, and the body allows only
     * those and the listed specials, 6 to 20 in all: "abc123" matches, "abcdef" has no digit, and
     * "abc12" is too short.
     */
    public static final String PASSWORD_PATTERN = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d!$%@#£€*?&]{6,20}$";
    /**
     * Must open with a letter, then any mix of letters, whitespace, hyphens, ampersands or dots:
     * "Saint-Denis" matches, "-Denis" does not.
     */
    public static final String NAME_PATTERN = "^[\\p{L}]+[-&.\\p{L}\\s]*$";
    /**
     * Either "+" and exactly 11 digits, or "0" and exactly 9. The phone validator strips spaces
     * first, so "+33 6 21 00 00 02" becomes "+33621000002" and matches.
     */
    public static final String PHONE_PATTERN = "^((\\+[\\p{Nd}]{11})|(0[\\p{Nd}]{9}))$";
    /**
     * These two constants only feed the password error text; the real bounds are the {6,20}
     * quantifier in PASSWORD_PATTERN, so both must change together.
     */
    public static final int PASSWORD_LENGTH_MIN = 6;
    public static final int PASSWORD_LENGTH_MAX = 20;

    /**
     * Constructor.
     *
     * @param textView the TextView we're validating the value of
     */
    public StringValidator(TextView textView) {
        this.textView = textView;
    }

    /**
     * Method that inheriting class should implement to provide validation logic.
     *
     * @param textView the TextView to update
     * @param msg      the value that we have to validate
     */
    public abstract void validate(TextView textView, String msg);

    /**
     * Left empty: validation waits until afterTextChanged, and final leaves validate as the only
     * hook for subclasses.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Reads the stored view rather than the Editable argument, so validate always sees the
        // field's whole current text.
        String msg = textView.getText().toString();
        validate(textView, msg);
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Null gives false; otherwise the text must fully match Android's email address pattern.
     */
    public static boolean isValidEmailAddress(String emailAddress) {
        boolean isValid = false;
        if (emailAddress != null) {
            isValid = isValidMatch(emailAddress, Patterns.EMAIL_ADDRESS);
        }
        return isValid;
    }

    /**
     * Compiles PASSWORD_PATTERN on each call and needs a full match; null gives false.
     */
    public static boolean isValidPassword(String password) {
        boolean isValid = false;
        if (password != null) {
            // Matched without logging, the value is a secret
            isValid = Pattern.compile(PASSWORD_PATTERN).matcher(password).matches();
        }
        return isValid;
    }

    /**
     * Compiles the pattern string on every call and uses matches(), so the whole value must fit,
     * not just a part of it.
     */
    private static boolean isValidMatch(String value, String pattern) {
        Pattern p = Pattern.compile(pattern);
        boolean bMatch = p.matcher(value).matches();
        // The boolean result is the log tag and the checked value is the message.
        Log.d(Boolean.toString(bMatch), value);
        return bMatch;
    }

    /**
     * Overload for a pattern that is already compiled, used by the email check.
     */
    private static boolean isValidMatch(String emailAddress, Pattern emailMatcher) {
        boolean bMatch = emailMatcher.matcher(emailAddress).matches();
        Log.d(Boolean.toString(bMatch), emailAddress);
        return bMatch;
    }

    /**
     * True only when both are non-null, the password itself passes isValidPassword, and the two
     * are equal; so "abc" confirmed by "abc" still fails.
     */
    public static boolean isValidConfirmedPassword(String confirmedPassword, String password) {
        return confirmedPassword != null &&
                password != null &&
                isValidPassword(password) &&
                confirmedPassword.equals(password);
    }

    public static boolean isValidName(String name) {
        boolean isTrue = false;
        if (name != null) {
            isTrue = isValidMatch(name, NAME_PATTERN);
        }
        return isTrue;
    }

    public static boolean isValidPhone(String phone) {
        boolean isTrue = false;
        if (phone != null) {
            isTrue = isValidMatch(phone, PHONE_PATTERN);
        }
        return isTrue;
    }

    /**
     * Null-guarded wrappers like the two above, each matching its own pattern constant.
     */
    public static boolean isValidStreetNb(String streetNb) {
        boolean isTrue = false;
        if (streetNb != null) {
            isTrue = isValidMatch(streetNb, STREET_NB_PATTERN);
        }
        return isTrue;
    }

    public static boolean isValidStreetName(String streetName) {
        boolean isTrue = false;
        if (streetName != null) {
            isTrue = isValidMatch(streetName, STREET_NAME_PATTERN);
        }
        return isTrue;
    }

    // Static factory methods to return StringValidators with the correct validate() implemented in them
    public static StringValidator getEmailAddressValidator(TextView textView) {
        // The subclass is bound to this view and only runs once it is added as a text listener.
        return new StringValidator(textView) {
            @Override
            public void validate(TextView textView, String msg) {
                if (isValidEmailAddress(msg)) {
                    Log.d("EmailAddressValidator", msg + " ok");
                    // Passing null clears any message left by an earlier failed check.
                    textView.setError(null);
                } else {
                    Log.d("EmailAddressValidator", msg + " NOT ok");
                    textView.setError("Cette adresse e-mail est invalide.");
                }
            }
        };
    }

    public static StringValidator getPasswordValidator(TextView textView) {
        return new StringValidator(textView) {
            @Override
            public void validate(TextView textView, String msg) {
                if (isValidPassword(msg)) {
                    Log.d("PasswordValidator", "ok");
                    textView.setError(null);
                } else {
                    Log.d("PasswordValidator", "NOT ok");
                    // The message is built from the length constants, so it follows them.
                    textView.setError("Doit contenir entre " + PASSWORD_LENGTH_MIN +
                            " et " + PASSWORD_LENGTH_MAX +
                            " caractères (lettres, chiffres et spéciaux : \"!$%@#£€*?&\"), dont au moins un chiffre et une lettre.");
                }
            }
        };
    }

    /**
     * Watches only the confirmation field but reads txtPass afresh each time; editing the password
     * field alone does not rerun this check.
     */
    public static StringValidator getPasswordConfirmValidator(final TextView txtPassConfirm, final TextView txtPass) {
        return new StringValidator(txtPassConfirm) {
            @Override
            public void validate(TextView textView, String msgPassConfirm) {
                String msgPass = txtPass.getText().toString();
                if (isValidConfirmedPassword(msgPassConfirm, msgPass)) {
                    Log.d("PassConfirmValidator: ", "ok");
                    textView.setError(null);
                } else {
                    Log.d("PassConfirmValidator", "NOT ok");
                    textView.setError("Doit correspondre au mot de passe valide renseigné dans le champ précédent.");
                }
            }
        };
    }

    public static StringValidator getNameValidator(TextView txtView, final Boolean required) {
        return new StringValidator(txtView) {
            @Override
            public void validate(TextView textView, String msg) {
                // When the field is optional, blank or whitespace-only text is accepted after
                // trim: "  " passes here but fails NAME_PATTERN when the field is required.
                if (isValidName(msg) || (!required && msg.trim().equals(""))) {
                    Log.i("NameValidator", "ok");
                    textView.setError(null);
                } else {
                    Log.d("NameValidator", "NOT ok");
                    textView.setError("Doit commencer par une lettre. " +
                            "Peut contenir jusqu'à 50 caractères (lettres et spéciaux : \"-.&\").");
                }
            }
        };
    }

    public static StringValidator getPhoneValidator(TextView txtView, final Boolean required) {
        return new StringValidator(txtView) {
            @Override
            public void validate(TextView textView, String msg) {
                msg = msg.replace(" ", ""); // Clear whitespace if any
                // After the spaces are stripped, empty text passes only for an optional field;
                // replace removes plain spaces but no other whitespace.
                if (isValidPhone(msg) || (!required && msg.equals(""))) {
                    Log.i("PhoneValidator", "ok");
                    textView.setError(null);
                } else {
                    Log.d("PhoneValidator", "NOT ok");
                    textView.setError("Formats acceptés : \"01 24 00 00 01\" ou \"+33 6 21 00 00 02\".");
                }
            }
        };
    }

    /**
     * Has no optional case: empty text fails the one-or-more digit pattern, so an empty field
     * shows the error.
     */
    public static StringValidator getStreetNbValidator(TextView txtView) {
        return new StringValidator(txtView) {
            @Override
            public void validate(TextView textView, String msg) {
                if (isValidStreetNb(msg)) {
                    Log.i("StreetNbValidator", "ok");
                    textView.setError(null);
                } else {
                    Log.d("StreetNbValidator", "NOT ok");
                    textView.setError("Doit contenir au moins un chiffre");
                }
            }
        };
    }

    public static StringValidator getStreetNameValidator(TextView txtView) {
        return new StringValidator(txtView) {
            @Override
            public void validate(TextView textView, String msg) {
                // As with the street number, empty text never passes, since the pattern needs at
                // least one character.
                if (isValidStreetName(msg)) {
                    Log.i("StreetNameValidator", "ok");
                    textView.setError(null);
                } else {
                    Log.d("StreetNameValidator", "NOT ok");
                    textView.setError("Doit contenir au moins un caractère " +
                            "(lettres, chiffres, spéciaux : \".-'\"\").");
                }
            }
        };
    }
}
