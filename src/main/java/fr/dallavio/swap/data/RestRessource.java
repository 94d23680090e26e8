/*
 * Base type for REST resources: a string id plus an optional parent resource.
 */
package fr.dallavio.swap.data;

public class RestRessource {

	private String ressource_name;
	public RestRessource parent;
	public String id;
}
