/*
 * User or department record, keyed in JSON by "uid" or "id". It links to a parent through mParent
 * so a full path name can be built, and it keeps its picture URL in avatar. Identity combines the
 * id with the department flag.
 */
package com.garbenor.videolive;

import android.text.TextUtils;

import com.garbenor.core.PicUrlObject;
import com.garbenor.utils.JsonImplementation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonImplementation(idJsonKey="uid,id")
public class BaseUser extends PicUrlObject{
	
	private static final long serialVersionUID = 1L;

	public String name;
	public String dept_name;
	public String duty_name;
	public String avatar;
	public BaseUser mParent;
	private boolean is_dept;
	
	public int getNum(){
		return 0;
	}
	
	public BaseUser(String id){
		super(id);
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public String superGetName(){
		return super.getName();
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o != null && this.getClass().isInstance(o)) {
			BaseUser user = (BaseUser) o;
			// A user and a department with the same id are not equal, since the department flag
			// must match too.
			return getId().equals(user.getId()) && isDept()==user.isDept();
		}
		return false;
	}

	@Override
	public int hashCode() {
		int prime = 29;
		int result = super.hashCode();
		// The department flag is folded into super's hash, so hashing follows the same two parts
		// as equals.
		result = result * prime + Boolean.valueOf(isDept()).hashCode();
		return result;
	}

	@Override
	public void setPicUrl(String url) {
		this.avatar=url;
	}

	@Override
	public String getPicUrl() {
		return avatar;
	}
	
	/**
	 * Builds the path root first: a user "A" under "B" under "C" yields "C-B-A". The own name is
	 * skipped when the direct parent has the same id, so such a parent named "D" with no parent of
	 * its own gives "D".
	 */
	public String getLevelName() {
		List<String> list = new ArrayList<String>();
		BaseUser parent = mParent;
		if(parent == null || !parent.getId().equals(getId())){
			list.add(getName());
		}
		while (null != parent) {
			list.add(parent.getName());
			parent = parent.mParent;
		}
		StringBuffer buffer = new StringBuffer();
		Collections.reverse(list);
		for (String str : list) {
			buffer.append(str);
			buffer.append("-");
		}
		// Cuts the separator appended after the last name.
		if (buffer.length() > 0) {
			return buffer.substring(0, buffer.length() - 1);
		} else {
			return buffer.toString();
		}
	}
	
	
	/**
	 * Joins department and duty, for example "Sales-Lead". With one side empty only the other is
	 * returned, and with no duty the department value is returned as is, even if it is empty or
	 * null.
	 */
	public String getInfo() {
		if(TextUtils.isEmpty(duty_name))
			return dept_name;
		else if(TextUtils.isEmpty(dept_name)){
			return duty_name;
		}
		return dept_name+"-"+duty_name;
	}
	
	public boolean isDept() {
		return is_dept;
	}
	
	public void setIsDept(boolean is_dept){
		this.is_dept = is_dept;
	}
}
