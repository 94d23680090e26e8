/*
 * A RestRessource subtype that adds no fields of its own.
 */
package fr.dallavio.swap.data;

public class Device extends RestRessource {

}
