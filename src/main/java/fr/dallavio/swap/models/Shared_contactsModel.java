/*
 * A UserModel with no members added. Validation and comparison are inherited.
 */
package fr.dallavio.swap.models;

public class Shared_contactsModel extends UserModel {
}
