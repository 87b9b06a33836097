/*
 * Backs the profile screen: loads and shows the user's account, nickname and head image, logs out,
 * and runs the head-image flow through a PhotoPicker. Album picks are copied into the picker's
 * imagePath, camera results go straight on, and both then pass through sendImageUri, which builds
 * a Uri for that file and starts the picker's crop; the crop result is handed back to the picker.
 * The detached flag, set by detach, makes the picker methods do nothing and keeps server replies
 * off the views. Both server requests are signed over the session token, the app secret and a
 * timestamp.
 */
package com.fennotix.loan.userCenter.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.fennotix.loan.R;
import com.fennotix.loan.tool.Logger;
import com.fennotix.loan.userCenter.api.ApiCallback;
import com.fennotix.loan.userCenter.api.ApiClient;
import com.fennotix.loan.userCenter.api.ApiConstants;
import com.fennotix.loan.userCenter.api.ResponseParser;
import com.fennotix.loan.userCenter.contract.MyInfoView;
import com.fennotix.loan.userCenter.util.AccountStore;
import com.fennotix.loan.userCenter.util.SignUtil;
import com.fennotix.loan.userCenter.model.ApiResult;
import com.fennotix.loan.userCenter.model.UserInfo;
import com.fennotix.loan.userCenter.photo.PhotoPicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MyInfoModel implements MyInfoView {
    private Context context;
    private String tag = "MyInfoModel";

    /**
     * Guards onLogout so only one logout request is in flight; both callbacks clear it.
     */
    private boolean logoutInProgress = false;
    private PhotoPicker imageHelper = null;
    /**
     * Set by detach and never cleared; once set, the picker setters and actions do nothing and the
     * getters report true.
     */
    private boolean detached = false;



    public MyInfoModel(Context context) {
        this.context = context;
        // The picker is created once here and never replaced.
        imageHelper = new PhotoPicker(this.context);
    }

    /**
     * Copies fromFile to toFile, then starts the crop on the picker's image. It returns without
     * copying or cropping when the source is missing, not a regular file or unreadable; missing
     * parent folders of the target are created first.
     */
    private void copyFile(File fromFile, File toFile, Boolean rewrite) {

        if (!fromFile.exists()) {
            return;
        }
        if (!fromFile.isFile()) {
            return;
        }
        if (!fromFile.canRead()) {
            return;
        }
        if (!toFile.getParentFile().exists()) {
            toFile.getParentFile().mkdirs();
        }
        // With rewrite false an existing target is not deleted, but FileOutputStream truncates and
        // overwrites it anyway.
        if (toFile.exists() && rewrite) {
            toFile.delete();
        }

        try {
            FileInputStream fosfrom = new FileInputStream(fromFile);
            FileOutputStream fosto = new FileOutputStream(toFile);

            byte bt[] = new byte[1024];
            int c;
            // read returns -1 at end of stream, which ends the loop; a 2500-byte file goes through
            // as 1024, 1024 and 452 bytes.
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            fosfrom.close();
            fosto.close();
            // The crop starts only after both streams are closed, so it sees the whole file; an
            // exception during the copy skips it.
            sendImageUri();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the Uri form by API level: a FileProvider content Uri from Android N (API 24), a plain
     * file Uri below that. M and above crop with cropForNougat, older versions with
     * startPhotoZoom.
     */
    private void sendImageUri() {
        Uri contentUri = null;
        Logger.logInfoTag("-------------0", imageHelper.imagePath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File myFile = new File(imageHelper.imagePath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws.
                contentUri = FileProvider.getUriForFile(context, "com.fennotix.loan.fileProvider", myFile);
            } else {
                contentUri = Uri.fromFile(myFile);
            }
            imageHelper.cropForNougat(contentUri);

        } else {
            contentUri = Uri.fromFile(new File(imageHelper.imagePath));
            imageHelper.startPhotoZoom(contentUri);
        }
    }

    @Override
    public void onLogout() {
        // A second tap while a logout is pending is ignored.
        if (logoutInProgress) {
            return;
        }
        logoutInProgress = true;

        String time = SignUtil.timeStamp();
        Map<String, String> args = new HashMap<>();
        args.put("TYPE", "Login/logout?");
        args.put("keyword", ApiConstants.sessionToken);
        args.put("timeStr", time);
        args.put("sign", SignUtil.sign(ApiConstants.sessionToken, ApiConstants.appSecret, time));

        ApiClient.post((Activity) context, args, new ApiCallback() {
            @Override
            public void onError(int code, String msg) {
                // Clearing the flag on error lets the user try again.
                logoutInProgress = false;
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                logoutInProgress = false;

                    ApiResult result = ResponseParser.parseResult(response);
                    if (!TextUtils.equals(result.getCode(), "0")) {
                        Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
                    } else {
                        // Only code "0" clears the token, both in ApiConstants and in the stored
                        // "session" value that checkLogin reads.
                        ApiConstants.sessionToken = null;
                        AccountStore.putValue((Activity) context, "session", null);
                    }
            }
        });
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent returnData) {
        // The camera and crop branches go on only with RESULT_OK. A null result stops the pick branch.
        if (reqCode == ApiConstants.REQUEST_PICK_IMAGE && returnData != null) {

            Uri selectedImage = returnData.getData();
            // The MediaStore DATA column holds the picked image's file path on the device.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            assert selectedImage != null;
            Cursor cursor = context.getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            assert cursor != null;
            // Only the first row is read, since the Uri names one image.
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imagePath = cursor.getString(columnIndex);
            // The picked image is copied into imagePath, so the crop always works on the picker's
            // own file. An image with no file path, such as one kept online, is not copied.
            if (imagePath != null) {
                copyFile(new File(imagePath), new File(imageHelper.imagePath), true);
            }
            cursor.close();
        } else if (reqCode == ApiConstants.REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // A camera shot goes straight to the crop using the picker's imagePath, with no copy.
            sendImageUri();
        } else if (reqCode == ApiConstants.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // The crop result is passed on as it came.
            imageHelper.savePickedBitmap(returnData);
        }
    }

    /**
     * Fetches the profile from the server; on code "0" the handler reads the static UserInfo
     * fields after parseUserInfo has run.
     */
    @Override
    public void showUserInfo(final TextView accountV, final TextView nickNameV, final ImageView headImgV) {

        String time = SignUtil.timeStamp();
        Map<String, String> args = new HashMap<>();
        args.put("TYPE", "user/userInfo?");
        args.put("keyword", ApiConstants.sessionToken);
        args.put("timeStr", time);
        args.put("sign", SignUtil.sign(ApiConstants.sessionToken, ApiConstants.appSecret, time));

        ApiClient.post((Activity) context, args, new ApiCallback() {
            @Override
            public void onError(int code, String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                    ApiResult result = ResponseParser.parseUserInfo(response);
                    if (!TextUtils.equals(result.getCode(), "0")) {
                        Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
                    } else {
                        // After detach the reply is still parsed but no view is touched.
                        if (!detached) {
                            // An empty or null value shows the R.string.none text instead.
                            accountV.setText(TextUtils.isEmpty(UserInfo.account) ? context.getString(R.string.none) : UserInfo.account);
                            nickNameV.setText(TextUtils.isEmpty(UserInfo.nickName) ? context.getString(R.string.none) : UserInfo.nickName);
                            // An empty URL skips Picasso and leaves whatever the ImageView already
                            // shows; a failed load shows head_default.
                            if (!TextUtils.isEmpty(UserInfo.headImgUrl)) {
                                Picasso.with(context).load(UserInfo.headImgUrl).error(R.mipmap.head_default).into(headImgV);
                            }
                        }
                    }
            }
        });
    }

    @Override
    public void setCropEnabled(boolean enabled) {
        // The value goes to the picker's cameraFlag and is dropped while detached.
        if (imageHelper != null && !detached) {
            imageHelper.cameraFlag = enabled;
        }
    }

    @Override
    public void detach() {
        this.detached = true;
    }

    @Override
    public void setCompressEnabled(boolean enabled) {
        // The value goes to the picker's albumFlag and is dropped while detached.
        if (imageHelper != null && !detached) {
            imageHelper.albumFlag = enabled;
        }
    }

    @Override
    public void pickPhoto() {
        if (imageHelper != null && !detached)
        imageHelper.openAlbum();
    }

    @Override
    public void takePhoto() {
        if (imageHelper != null && !detached)
        imageHelper.takePhoto();
    }

    @Override
    public boolean isCropEnabled() {
        // Reports true while detached, whatever the picker's flag holds.
        return (imageHelper != null && !detached) ? imageHelper.cameraFlag : true;
    }

    @Override
    public boolean isCompressEnabled() {
        return (imageHelper != null && !detached) ? imageHelper.albumFlag : true;
    }

    public MyInfoView asListener() {
        return this;
    }

    @Override
    public void onHeadImgClick(View v) {
        if (imageHelper != null && !detached)
        imageHelper.showPopup(v);
    }
}
