/*
 * Lets the user pick an image from the gallery or take one with the camera through a bottom popup,
 * checking runtime permissions before launching either. The context must be an Activity, because
 * results go to its onActivityResult under the ApiConstants request codes, and it must be a
 * Refreshable for uploads. Each launch path records in imagePath where the image lives: a file
 * under the external storage root named at construction, or, in startCamera on API 23, the file
 * behind a new MediaStore row. The crop intents ask for the result as a bitmap. savePickedBitmap
 * reads that bitmap from a result's "data" extra, writes it to imagePath and starts an UploadTask.
 */
package com.fennotix.loan.userCenter.photo;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fennotix.loan.R;
import com.fennotix.loan.tool.Logger;
import com.fennotix.loan.userCenter.api.ApiConstants;
import com.fennotix.loan.userCenter.contract.Refreshable;
import com.fennotix.loan.userCenter.util.UploadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoPicker {
    private Context context;
    //图片存放的路径
    public String imagePath = "";
    //照片名字
    public String fileName = "";
    //是否使用相机
    public boolean cameraFlag = false;

    /**
     * In this class both flags are only written, set to false by the popup's album and camera
     * buttons.
     */
    public boolean albumFlag = false;

    public PhotoPicker(Context context) {
        this.context = context;
        fileName = createFileName();
    }

    //判断系统版本
    private void startCamera(int requestCode) {
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // takePhoto only calls this below API 24, so the MediaStore branch runs on API 23 alone.
        // In that branch imagePath becomes the file of the MediaStore row that the camera writes to.
        if (Build.VERSION.SDK_INT < 23) {
            File f = createImageFile();
            if (f != null) {
                Uri uri = Uri.fromFile(f);
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
        } else {
            ContentValues contentValues = new ContentValues();
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Reads the DATA column of the row just inserted to learn its file path. This assumes
            // the insert returned a row.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            cursor.moveToFirst();
            imagePath = cursor.getString(0);
            cursor.close();
        }
        Logger.logInfoTag("--------", imagePath);
        ((Activity) context).startActivityForResult(intentCamera, requestCode);
    }

    /**
     * <p>适用于android 7.0及以上<p/>
     * 启动摄像头
     */
    private void startCameraWithUri(int requestCode) {
        File f = createImageFile();
        Intent intent = new Intent();
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.fennotix.loan.fileProvider", f);
        } else {
            uri = Uri.fromFile(f);
        }
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * 创建相机图像文件
     */
    private File createImageFile() {
        // Places the file at the root of external storage and records its path in imagePath as a
        // side effect.
        File f = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
        imagePath = f.getAbsolutePath();
        return f;
    }

    /**
     * 创建相机图像文件名
     */
    @SuppressLint("SimpleDateFormat")
    private String createFileName() {
        // Second-resolution name: "JPEG_" + 8-digit date + "_" + 6-digit time + ".png".
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "JPEG_" + timeStamp + ".png";
    }

    /**
     * 请求读写权限
     */
    private void requestStoragePermission() {
        //判断是否拥有外部储存读写权限
        if (ActivityCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //没有授权external_write_storage权限，应该申请
            ActivityCompat.requestPermissions(((Activity) context),
                    new String[]{permission.WRITE_EXTERNAL_STORAGE}, ApiConstants.REQUEST_STORAGE_PERMISSION);
        } else {
            //授权了
            openAlbum();
        }
    }

    /**
     * 请求摄像头权限
     */
    private void requestCameraPermissions() {
        //判断是否拥有相机及外部储存读写权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If any one of the three permissions is missing, all three are requested together.
            // Below API 23, permissions are granted at install, so the camera starts directly.
            if (ContextCompat.checkSelfPermission(context,
                    permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                    context, permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                    context, permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(((Activity) context),
                        new String[]{permission.CAMERA, permission.WRITE_EXTERNAL_STORAGE,
                                permission.READ_EXTERNAL_STORAGE}, ApiConstants.REQUEST_CAMERA_PERMISSION);
            } else {
                //授权了
                takePhoto();
            }
        } else {
            takePhoto();
        }
    }

    /**
     * 启动相册选择照片
     */
    public void openAlbum() {
        // Points imagePath at the named file before picking. The picked image itself is not copied
        // here.
        imagePath = createImageFile().getAbsolutePath();
        Logger.logInfoTag("------goAlbum = ", imagePath);
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((Activity) context).startActivityForResult(intent, ApiConstants.REQUEST_PICK_IMAGE);
    }

    /**
     * 相册获取照片 并 缓存到本地
     */
    public void savePickedBitmap(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            // The bitmap comes from the "data" extra, which the crop intents fill because they set
            // return-data.
            Bitmap photo = extras.getParcelable("data");
            File file = new File(imagePath);
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                // PNG is lossless, so Bitmap.compress ignores the quality value 90.
                photo.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (FileNotFoundException e) {
                // On a write failure, the method returns without starting an upload.
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            Logger.logInfoTag("------sentPicToNext = ", imagePath);
            // Runs only when the file was written above.
            new UploadTask((Refreshable) context, imagePath).start();
        }
    }

    /**
     * 通过URI剪裁照片
     */
    public void startPhotoZoom(Uri contentUri) {
        Logger.logInfoTag("--1----startPhotoZoom = ", contentUri.getPath());

        Intent intent = new Intent("com.android.camera.action.CROP");
        //赋予裁剪临时的读写权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Gives the crop app read access to a content Uri such as the FileProvider one.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(contentUri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);
        // The cropped bitmap is returned in the result's extras rather than written to a file.
        // savePickedBitmap depends on this.
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        ((Activity) context).startActivityForResult(intent, ApiConstants.REQUEST_CROP);
    }

    /**
     * 底部弹窗
     */
    public void showPopup(final View parent) {
        View contentView = View.inflate(context, R.layout.popupwindow_camera_need, null);
        //相册选择
        TextView btn_pop_album = (TextView) contentView.findViewById(R.id.btn_pop_album);
        //相机
        TextView btn_pop_camera = (TextView) contentView.findViewById(R.id.btn_pop_camera);
        //取消
        Button btn_pop_cancel = (Button) contentView.findViewById(R.id.btn_pop_cancel);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;

        // Full screen width, one third of the height. For example, 1080×1920 gives a 1080×640
        // popup.
        final PopupWindow popupWindow = new PopupWindow(contentView, width, height / 3);

        popupWindow.setAnimationStyle(R.style.popup_window_anim);
        // Focusable plus outside-touchable lets a touch outside the popup dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        btn_pop_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                albumFlag = false;
                // The permission flow is started before dismissing, so the album or camera may
                // open as the popup closes.
                requestStoragePermission();
                popupWindow.dismiss();
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        });

        btn_pop_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraFlag = false;
                requestCameraPermissions();
                popupWindow.dismiss();
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        });

        btn_pop_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Every dismissal, whether by a button or an outside touch, restores full window opacity,
        // undoing the 0.5 dim applied just before showing.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
                lp.alpha = 1.0f;
                ((Activity) context).getWindow().setAttributes(lp);
            }
        });
        //设置背景半透明
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = 0.5f;
        ((Activity) context).getWindow().setAttributes(lp);

        // Anchored to the bottom of the window, 10 px up.
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 10);
    }

    /**
     * 手动拍照
     */
    public void takePhoto() {
        //根据SDK版本调用不同openCamera方法
        if (Build.VERSION.SDK_INT >= 24) {
            // API 24+ needs the FileProvider path, and older versions use startCamera. Both use
            // the same request code.
            startCameraWithUri(ApiConstants.REQUEST_TAKE_PHOTO);
        } else {
            startCamera(ApiConstants.REQUEST_TAKE_PHOTO);
        }
    }

    /**
     * Android 7.0+ 图片裁切
     */
    public void cropForNougat(Uri contentUri) {
        Logger.logInfoTag("--1----cropForN = ", contentUri.getPath());
        // Same crop request as startPhotoZoom, but without the noFaceDetection extra.
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(contentUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectY", 1);
        intent.putExtra("aspectX", 1);

        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);
        //回传
        intent.putExtra("return-data", true);
        ((Activity) context).startActivityForResult(intent, ApiConstants.REQUEST_CROP);
    }
}
