package com.telbetix.sam2.servlet.telbetix.auth;

import java.io.Serializable;
import java.util.Set;

/**
 * Encapsulate an authenticated Telbetix User 
 */
public interface User extends Serializable {
	
	/**
	 * Access the name of the user
	 */
	String getName();
	
	/**
	 * Access the groups this user belongs to
	 */
	Set<Group> getGroups();
	
}
