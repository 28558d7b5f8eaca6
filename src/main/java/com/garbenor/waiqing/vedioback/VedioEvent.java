/*
 * Declares the event codes of the video-back module, each allocated at class initialisation by
 * pre-incrementing the CODE_INC counter inherited from EventCode. The actual numbers therefore
 * depend on how many codes were taken from the counter before this class loaded. The codes are
 * distinct from one another but are not fixed values, so they should be compared only through
 * these names.
 */
package com.garbenor.waiqing.vedioback;

import com.garbenor.core.EventCode;

public class VedioEvent extends EventCode{
	
	/**
	 * Declaration order fixes the relative values: each constant is one more than the one above.
	 * If CODE_INC was 100 before loading, this is 101 and ACTION_AVCONTEXTSTOPED is 102.
	 */
	public final static int ACTION_AVCONTEXTSTARTEDRESULT = ++CODE_INC;
	public final static int ACTION_AVCONTEXTSTOPED = ++CODE_INC;
	public final static int ACTION_VEDIOBACK_SURFACECREATED = ++CODE_INC;
	public final static int ACTION_CAMERA_OPEN_IN_LIVE = ++CODE_INC;
	public final static int ACTION_CAMERA_CLOSE_IN_LIVE = ++CODE_INC;
	public final static int TYPE_MEMBER_CHANGE_IN = ++CODE_INC;
	public final static int TYPE_MEMBER_CHANGE_OUT = ++CODE_INC;
	//LiveRoom
	public final static int ACTION_ENTERROOMCOMPLETE = ++CODE_INC;
	public final static int ACTION_QUITEROOMCOMPLETE = ++CODE_INC;
	public final static int ACTION_ROOMDISCONNECT = ++CODE_INC;
	public final static int ACTION_READYQUITVEDIOBACK = ++CODE_INC;
	public final static int ACTION_HOST_LEAVE = ++CODE_INC;
	public final static int ACTION_RECEIVETEXT = ++CODE_INC;
	public static final int ACTION_AVIMCMD_PRAISE = ++CODE_INC;
	public final static int ACTION_AVIMCMD_ENTERLIVE = ++CODE_INC;
	public final static int ACTION_AVIMCMD_LEAVELIVE = ++CODE_INC;
	public final static int ACTION_AVIMCMD_HOSTLEAVE = ++CODE_INC;
	public final static int ACTION_AVIMCMD_HOSTBACK = ++CODE_INC;
	public final static int ACTION_AVIMCMD_MICCHANGE = ++CODE_INC;
	public final static int ACTION_CAMERAOPENED = ++CODE_INC;
	public final static int ACTION_MEDIAMUXERSTARTED = ++CODE_INC;
	
	/**
	 * Login outcome event; LoginHelper pushes it with true, false, or {false, code}.
	 */
	public final static int ACTION_HttpLogin = ++CODE_INC;
	
	//videoback
	public final static int ACTION_VIDEOBACKSUCCESS = ++CODE_INC;
	public final static int ACTION_VIDEOBACKSIZECHANG = ++CODE_INC;
	public final static int ACTION_STOPRECORD = ++CODE_INC;
	public final static int ACTION_STARTRECORD = ++CODE_INC;
	public final static int ACTION_STARTPANGLNLIVE = ++CODE_INC;
	public final static int ACTION_SAVETOSTORE = ++CODE_INC;
	public final static int ACTION_TAKEPHOTO = ++CODE_INC;
	public final static int ACTION_RECORDINGSTART = ++CODE_INC;
	public final static int ACTION_RECORDINGSTOP = ++CODE_INC;
	public final static int ACTION_STORAGENOENOUGH = ++CODE_INC;
	public final static int ACTION_STORAGENRESTORE = ++CODE_INC;
	
	//qav
	public final static int ACTION_STATE_LOGIN = ++CODE_INC;
	public final static int ACTION_STATE_INIT = ++CODE_INC;
	public final static int ACTION_STATE_INIT_2 = ++CODE_INC;
	public final static int ACTION_STATE_INIT_3 = ++CODE_INC;
	public final static int ACTION_STATE_OPEN = ++CODE_INC;
	public final static int ACTION_USER_CHANGE = ++CODE_INC;
	public final static int ACTION_USER_LOGOUT = ++CODE_INC;
	
	/**
	 * Inserting a constant anywhere above shifts the value of every constant below it.
	 */
	public final static int ACTION_CLOSE = ++CODE_INC;

	

}
