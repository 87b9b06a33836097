package com.fennotix.loan.userCenter.api;

public class ApiConstants {
    /**
     * The logged-in session, loaded from AccountStore by LoginModel.checkLogin.
     */
    public static String sessionToken;
    /**
     * Shared with the backend: every sign ends with it and the time.
     */
    public static String appSecret = "fennotix-loan";

    public static final int REQUEST_PICK_IMAGE = 1;
    public static final int REQUEST_TAKE_PHOTO = 2;
    public static final int REQUEST_CROP = 3;
    public static final int REQUEST_STORAGE_PERMISSION = 4;
    public static final int REQUEST_CAMERA_PERMISSION = 5;
}
