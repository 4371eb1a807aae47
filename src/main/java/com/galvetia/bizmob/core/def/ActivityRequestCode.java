/*
 * Groups integer codes as public constants with no behavior; all seven values differ, so a
 * comparison against them matches at most one constant.
 */
package com.galvetia.bizmob.core.def;

/**
 * Activity Request Code를 정의한 클래스
 */
public class ActivityRequestCode {
    
    public static final int CAMERA_CAPTURE = 23251;
    public static final int MEDIA_PICK = 23252;
    public static final int NETWORK_SETTING = 23254;
    public static final int FILECHOOSER_RESULTCODE=5173;
	public static final int REQUESTCODE_SIGNATURE = 23256;
	public static final int SHOW_IMAGE_VIEW = 23257;

    public static final int OPEN_FILE = 23258;

}
