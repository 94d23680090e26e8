/*
 * Checks StringValidator's static rules on sample strings, edge cases included, and its text
 * watcher, which marks an EditText while the text is invalid.
 */
package fr.dallavio.swap.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringValidatorTest {

    @Test
    public void emailAndPasswordRules() {
        assertTrue(StringValidator.isValidEmailAddress("marie.durand@example.fr"));
        assertFalse(StringValidator.isValidEmailAddress("marie.durand"));
        // Null is rejected rather than thrown on.
        assertFalse(StringValidator.isValidEmailAddress(null));

        assertTrue(StringValidator.isValidPassword("abc123"));
        assertFalse(StringValidator.isValidPassword("abcdef"));        // no digit
        assertFalse(StringValidator.isValidPassword("a1"));            // too short
        // Length bounds: six characters with a digit pass, while two characters fail and
        // twenty-one fail.
        assertFalse(StringValidator.isValidPassword("abc123abc123abc123abc")); // 21 characters

        assertTrue(StringValidator.isValidConfirmedPassword("abc123", "abc123"));
        assertFalse(StringValidator.isValidConfirmedPassword("abc124", "abc123"));
        // Equal strings are not enough: both must also pass the password rule, and "abcdef" has no
        // digit.
        assertFalse(StringValidator.isValidConfirmedPassword("abcdef", "abcdef"));
    }

    @Test
    public void nameAndPhoneAndAddressRules() {
        assertTrue(StringValidator.isValidName("Jean-Édouard"));
        // Accented letters and an inner hyphen are allowed; a leading hyphen is not.
        assertFalse(StringValidator.isValidName("-Jean"));

        assertTrue(StringValidator.isValidPhone("0612345678"));
        assertTrue(StringValidator.isValidPhone("+33612345678"));
        // Ten digits starting with 0, or +33 followed by nine digits, pass; nine digits with no
        // prefix fail.
        assertFalse(StringValidator.isValidPhone("612345678"));

        assertTrue(StringValidator.isValidStreetNb("12"));
        assertFalse(StringValidator.isValidStreetNb("12b"));
        assertTrue(StringValidator.isValidStreetName("rue de l'Église"));
        // Apostrophes and accents are allowed in a street name but '#' is not, and a street number
        // must be digits only.
        assertFalse(StringValidator.isValidStreetName("rue #3"));
    }

    @Test
    public void validatorMarksTheFieldAsItIsTyped() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        // The watcher is made for the field it marks and must be added before setText for the
        // typing to trigger it.
        field.addTextChangedListener(StringValidator.getEmailAddressValidator(field));
        field.setText("pas une adresse");
        assertTrue(field.getError() != null);
        field.setText("marie.durand@example.fr");
        assertNull(field.getError());
    }
}
