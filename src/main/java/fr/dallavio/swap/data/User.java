/*
 * A RestRessource with email, name, token, picture version and devices.
 */
package fr.dallavio.swap.data;

import java.util.ArrayList;

public class User extends RestRessource {

	public String email;
	public String name;
	public String TAG;
	int pic_ver;
	String token;
	private ArrayList<Device> devices;

}
