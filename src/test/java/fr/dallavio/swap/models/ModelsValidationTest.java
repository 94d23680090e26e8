/*
 * Builds a valid user and patient, each on its own copy of one address, and checks isFieldsValid
 * after single field changes, then isFieldsEqual between models built separately with the same
 * values.
 */
package fr.dallavio.swap.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsValidationTest {

    /**
     * A fresh instance on each call, so changing one model's address never changes another's.
     */
    private static AddressModel address() {
        AddressModel address = new AddressModel();
        address.setStreetNb("12");
        address.setStreetName("rue des Lilas");
        address.setPostalCode("75012");
        address.setCity("Paris");
        return address;
    }

    private static UserModel user() {
        UserModel user = new UserModel();
        user.setFirstname("Marie");
        user.setLastname("Durand");
        // The mobile number is written with spaces and still passes the model check.
        user.setMobilePhoneNumber("06 12 34 56 78");
        user.setLandlinePhoneNumber("");
        user.setRelationship("Fille");
        user.setAddress(address());
        return user;
    }

    private static PatientModel patient() {
        PatientModel patient = new PatientModel();
        patient.setFirstname("Paul");
        patient.setLastname("Durand");
        patient.setMobilePhoneNumber("0698765432");
        patient.setLandlinePhoneNumber("");
        patient.setAddress(address());
        // getDoctor() is called on a new patient without one being set, so a doctor is there from
        // the start; both fields blank stand for no doctor.
        patient.getDoctor().setName("");
        patient.getDoctor().setPhoneNumber("");
        return patient;
    }

    @Test
    public void userFieldsValidWithOptionalLandlineEmptyOrUnset() {
        assertTrue(user().isFieldsValid());
        UserModel noLandline = user();
        noLandline.setLandlinePhoneNumber(null);
        // A null landline passes just as an empty one does.
        assertTrue(noLandline.isFieldsValid());

        UserModel badLandline = user();
        badLandline.setLandlinePhoneNumber("01 23");
        // A partial landline, "01 23", is rejected.
        assertFalse(badLandline.isFieldsValid());

        UserModel badPostalCode = user();
        // The letter O in place of a zero makes the postal code invalid.
        badPostalCode.getAddress().setPostalCode("75O12");
        assertFalse(badPostalCode.isFieldsValid());
    }

    @Test
    public void patientDoctorIsOptionalButCheckedWhenGiven() {
        assertTrue(patient().isFieldsValid());

        PatientModel badDoctor = patient();
        badDoctor.getDoctor().setName("Dr Martin");
        // Once a doctor name is given, the phone is checked, and "12" fails.
        badDoctor.getDoctor().setPhoneNumber("12");
        assertFalse(badDoctor.isFieldsValid());
    }

    @Test
    public void fieldsEqualComparesTextAndAddress() {
        // Separate instances with equal values count as equal, so the fields, address included,
        // are compared by value.
        assertTrue(user().isFieldsEqual(user()));
        UserModel moved = user();
        moved.getAddress().setCity("Lyon");
        assertFalse(user().isFieldsEqual(moved));

        assertTrue(patient().isFieldsEqual(patient()));
        PatientModel otherDoctor = patient();
        otherDoctor.getDoctor().setPhoneNumber("0145454545");
        // The doctor's phone also counts in patient equality.
        assertFalse(patient().isFieldsEqual(otherDoctor));
    }
}
