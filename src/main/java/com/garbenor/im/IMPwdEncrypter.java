/*
 * Listener contract that maps an IM password string to the string returned as its encrypted form.
 */
package com.garbenor.im;

import com.garbenor.core.module.AppBaseListener;

public interface IMPwdEncrypter extends AppBaseListener{

	public String onEncryptIMPwd(String pwd);
}
