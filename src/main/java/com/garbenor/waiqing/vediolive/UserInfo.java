/*
 * Serializable user record holding phone and name, whose JSON id key is given as "uid,id" in the
 * annotation.
 */
package com.garbenor.waiqing.vediolive;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonImplementation;

@JsonImplementation(idJsonKey="uid,id")
public class UserInfo extends IDObject{

	public UserInfo(String classId) {
		super(classId);
	}

	private static final long serialVersionUID = 1L;
	
	public String phone;
	public String name;
}
