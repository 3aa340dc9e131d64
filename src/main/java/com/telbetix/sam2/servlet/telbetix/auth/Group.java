/*
 * Serializable group whose name the login module passes on as a group principal.
 */
package com.telbetix.sam2.servlet.telbetix.auth;

import java.io.Serializable;

public interface Group extends Serializable {

	String getName();

}
