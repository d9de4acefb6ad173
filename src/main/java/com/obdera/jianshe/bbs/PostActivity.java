/*
 * Builds and sends a forum post with an optional picture. The submit button checks title and body
 * lengths, then uploadImageTask either posts the text at once or, when path names an image file,
 * starts a time-sync task with the shared handler. The handler's SYNTIME branch signs a request
 * and starts the image upload, and its IMAGESUCCESS branch wraps the returned URL in an img tag,
 * appends it to the body and posts. Picking, shooting or editing a picture all end by setting path
 * and showing a scaled preview, while delPic clears it.
 */
package com.obdera.jianshe.bbs;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.jianshe.bbs.Task.SynchTimeTask;
import com.obdera.jianshe.bbs.Task.UploadContentTask;
import com.obdera.jianshe.bbs.Task.UploadImageTask;
import com.obdera.jianshe.bbs.common.Config;
import com.obdera.jianshe.bbs.common.Constant;
import com.obdera.lib.crypto.MD5;
import com.obdera.lib.util.DateUtil;
import com.obdera.lib.util.NetUtil;
import com.obdera.lib.view.MyDialog;
import com.obdera.lib.view.MyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 发帖
 */
public class PostActivity extends BaseAct {
    private EditText title;
    private EditText content;
    private Button submit;
    private Button choice;
    /**
     * Holds this activity so listeners and the handler can use it as a Context.
     */
    private PostActivity context;
    private ModelApplication model;
    private Button choise_plate;
    private TextView titleText;
    private Button backButton;
    /**
     * Stays -1 when the starting intent has no "forumid" extra, until a board is picked.
     */
    private int forumId; // 选择板块id
    private String forumTitle; // 选择版块title
    private ProgressDialog pd;
    /**
     * Both tasks are created fresh for each upload.
     */
    private UploadContentTask uploadContentTask;
    private UploadImageTask uploadImageTask;
    private ImageView mPhoto;// 显示图片的ImageView
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int POST_IMAGE = 10;
    private static final int CHOISE_PLATE = 9;

    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_CHOICE = 8;
    private static final int PICK_FROM_PHOTOKU = 3;
    /**
     * Message codes for the handler, a separate set from the request codes above, so the shared
     * value 3 does not clash.
     */
    private static final int IMAGESUCCESS = 3;
    private static final int IMAGEERROR = 4;
    private static final int SYNTIME = 5;

    /**
     * File the camera app is asked to write into; it must survive until the CROP_FROM_CAMERA
     * result arrives.
     */
    private Uri mImageCaptureUri;
    /**
     * Local JPEG attached to the post; null or empty means a text-only post.
     */
    private String path;
    /**
     * Created in updateUI and shared with the upload tasks, so it must exist before any submit.
     */
    private Handler handler;
    private ImageView delPic;
    private Button photoGraph;
    /**
     * Request parameters for the text post, rebuilt on each upload.
     */
    private Map<String, String> map;
    /**
     * Byte length of the file at path, read just before the image upload.
     */
    private long size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera's file outlives a recreation of this screen while the camera is open.
        if (savedInstanceState != null) {
            mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
        }
        setContentView(R.layout.plate_post);
        // init must run before findViews, which shows the forumTitle that init reads from the
        // intent.
        init();
        findViews();
        setListeners();
        updateUI();
    }

    /**
     * 初始化数据
     */
    private void init() {
        context = PostActivity.this;
        model = (ModelApplication) getApplicationContext();
        forumId = getIntent().getIntExtra("forumid", -1);
        forumTitle = getIntent().getStringExtra("forumtitle");

    }

    @SuppressLint("HandlerLeak")
    private void updateUI() {
        // Runs on the main thread, so each branch can touch the dialog and show toasts.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case IMAGEERROR:// 图片上传失败
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        String errorMsg = (String) msg.obj;
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG)
                                .show();
                        break;
                    case IMAGESUCCESS:// 上传图片成功
                        String url = (String) msg.obj;
                        // 用<img src=""/>包裹图片内容，发帖
                        if (url.contains("http")) {
                            String bitUrl = "<img src=\"" + url
                                    + "\" border=\"0\" alt=\"\" />";
                            initMap(bitUrl);
                            // The same loading dialog is handed on so the text post can close it
                            // when done.
                            uploadContentTask = new UploadContentTask(
                                    PostActivity.this, pd);
                            uploadContentTask.execute(map);
                        } else {
                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                            }
                            Toast.makeText(context, "上传信息错误", Toast.LENGTH_LONG)
                                    .show();
                        }
                        break;
                    case SYNTIME:// 同步时间
                        String syn_time;
                        if (msg.obj != null) {
                            syn_time = (String) msg.obj;
                        } else {
                            // Falls back to the device clock when the sync gave no time.
                            syn_time = DateUtil.getString(new Date());
                        }
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("origin", "FAQ");
                        map.put("time", syn_time);
                        // The secure code is the middle 16 hex characters of the MD5 of a fixed
                        // prefix joined with the same time string sent as "time".
                        String secureText = "1813FAQ" + syn_time;
                        String securecode = md5(secureText, 16);
                        map.put("securecode", securecode);
                        File file = new File(path);
                        if (file.exists()) {
                            size = file.length();
                        }
                        // Limit is 5 × 1024 × 1024 = 5,242,880 bytes; larger files stop here and
                        // close the dialog.
                        if (size < 5 * 1024 * 1024) {
                            System.out.println("开始上传");
                            String uid = model.getUid();
                            // Gets this handler so its result comes back as IMAGESUCCESS or
                            // IMAGEERROR.
                            uploadImageTask = new UploadImageTask(
                                    PostActivity.this.handler,
                                    path, uid);
                            uploadImageTask.execute(map);
                        } else {
                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                            }
                            Toast.makeText(context, "图片过大，请换张图片",
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

    }

    /**
     * 处理上传数据
     * 
     * @param result
     *            图片内容：Img脚本
     */
    private void initMap(String result) {
        // Same fields as the text-only post, except the body has the img markup appended and null
        // values are left out.
        map = new HashMap<String, String>();
        String applytime = Config.getDate(new Date());
        // The key is the MD5 of the configured key joined with applytime, so both must be sent
        // together.
        String key = MD5.getMD5(Config.getPkey() + applytime);
        putData("SID", model.getSid());
        putData("act", "createtopic");
        putData("siteid", String.valueOf(4));
        putData("uid", model.getUid());
        putData("ssouid", model.getName() + Config.getLoginDomain());
        putData("forumid", String.valueOf(forumId));
        putData("content", content.getText().toString() + result);
        putData("subject", title.getText().toString());
        putData("key", key);
        putData("applytime", applytime);
    }

    private void putData(String key, String value) {
        // Keeps null values out of the map.
        if (value != null && value != "") {
            map.put(key, value);
        }
    }

    private void findViews() {

        mPhoto = (ImageView) findViewById(R.id.bbs_post_photo);
        mPhoto.setVisibility(View.GONE);
        titleText = (TextView) findViewById(R.id.titleTextView);
        titleText.setText(forumTitle);
        title = (EditText) findViewById(R.id.bbs_post_title);
        content = (EditText) findViewById(R.id.bbs_post_content);
        submit = (Button) findViewById(R.id.bbs_post_sumbit);
        choice = (Button) findViewById(R.id.bbs_post_choice);
        backButton = (Button) findViewById(R.id.backButton);
        choise_plate = (Button) findViewById(R.id.choise_plate);
        delPic = (ImageView) findViewById(R.id.delPic);
        delPic.setVisibility(View.GONE);
        photoGraph = (Button) findViewById(R.id.bbs_post_photograph);
    }

    private void setListeners() {
        // 删除图片
        delPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing path is what makes the next submit post text only.
                path = null;
                mPhoto.setImageBitmap(null);
                mPhoto.setClickable(true);
                mPhoto.setVisibility(View.GONE);
                delPic.setVisibility(View.GONE);
                mImageCaptureUri = null;
            }
        });
        // 照片缩略图
        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // DrawActivity gets the current file and returns a new path, handled under
                // POST_IMAGE.
                Intent intent = new Intent(PostActivity.this,
                        DrawActivity.class);
                intent.putExtra("path", path);
                startActivityForResult(intent, POST_IMAGE);
            }
        });

        choise_plate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostActivity.this,
                        ChoiesPlateAct.class);
                startActivityForResult(intent, CHOISE_PLATE);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }

        });

        choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Any app that offers image content can answer; the result comes back as a content
                // URI under PICK_FROM_CHOICE.
                startActivityForResult(intent, PICK_FROM_CHOICE);

            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rules use trimmed lengths: title 1 to 20 characters, body 6 to 300; the first
                // broken rule shows its message and stops.
                int title_count = title.getText().toString().trim().length();
                int content_count = content.getText().toString().trim()
                        .length();
                if (title_count == 0) {
                    MyToast.show(context, R.string.bbs_Post_input_title);
                } else if (title_count > 20) {
                    MyToast.show(context, R.string.bbs_Post_many_title);
                } else if (content_count == 0) {
                    MyToast.show(context, R.string.bbs_Post_input_content);
                } else if (content_count < 6) {
                    MyToast.show(context, R.string.bbs_backup_input_content_min);
                } else if (content_count > 300) {
                    MyToast.show(context, R.string.bbs_Post_many_content);
                } else {
                    uploadImageTask();
                }
            }
        });
        photoGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doTakePhotoAction();
            }
        });
    }

    private void uploadImageTask() {
        if (model.getLogin()) {
            if (NetUtil.detectAvailable(context)) {
                // Closes any earlier dialog before making a new one, so only one stays on screen.
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                pd = MyDialog.createLoadingDialog(context, "正在上传帖子");
                // Not cancelable, so the user cannot leave the dialog while an upload runs.
                pd.setCancelable(false);
                pd.show();
                if (path == null || path.equals("")) {
                    // Built inline rather than by initMap, so here null values are stored as they
                    // are.
                    map = new HashMap<String, String>();
                    String applytime = Config.getDate(new Date());
                    String key = MD5.getMD5(Config.getPkey() + applytime);
                    map.put("SID", model.getSid());
                    map.put("act", "createtopic");
                    map.put("siteid", String.valueOf(4));
                    map.put("uid", model.getUid());
                    map.put("ssouid", model.getName() + Config.getLoginDomain());
                    map.put("forumid", String.valueOf(forumId));
                    map.put("content", content.getText().toString());
                    map.put("subject", title.getText().toString());
                    map.put("key", key);
                    map.put("applytime", applytime);
                    uploadContentTask = new UploadContentTask(PostActivity.this,
                            pd);
                    uploadContentTask.execute(map);
                } else {
                    // 先同步网络时间，再上传图片
                    SynchTimeTask synchTimeTask = new SynchTimeTask(handler);
                    synchTimeTask.execute();
                }
            } else {
                Toast.makeText(context, "无网络，请检查网络", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "用户没有登录，请登录", Toast.LENGTH_LONG).show();
            // Opens the login screen; this screen stays below it, so the text is kept.
            Intent intent = new Intent(PostActivity.this, LoginAct.class);
            startActivity(intent);
        }
    }

    /**
     * Returns lowercase hex, two digits per byte; num 16 gives the middle 16 characters, any other
     * num the full 32.
     */
    private String md5(String plainText, int num) {
        StringBuffer buf = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // Uses the platform's default charset to turn the text into bytes.
            md.update(plainText.getBytes());
            byte b[] = md.digest();

            int i;

            for (int offset = 0; offset < b.length; offset++) {
                // Java bytes are signed, so -1 becomes 255 and prints as "ff"; values under 16 get
                // a leading zero, e.g. 5 becomes "05".
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");

                buf.append(Integer.toHexString(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (num == 16) {
            // 16位MD5
            return buf.toString().substring(8, 24);
        } else {
            // 32位MD5
            return buf.toString();
        }
    }

    /**
     * 启动系统相机照相
     */
    private void doTakePhotoAction() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name takes the current milliseconds so each shot gets a new file in external
        // storage.
        mImageCaptureUri = Uri
                .fromFile(new File(Environment.getExternalStorageDirectory(),
                        "tmp_contact_" + String.valueOf(System.currentTimeMillis())
                                + ".jpg"));
        // With EXTRA_OUTPUT the camera writes the full image into this file, which the
        // CROP_FROM_CAMERA branch reads.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        try {
            intent.putExtra("return-data", true);
            // The camera result arrives under CROP_FROM_CAMERA, not PICK_FROM_CAMERA.
            startActivityForResult(intent, CROP_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            // Thrown when no app on the device handles the capture intent.
            MyToast.show(context, "照相机开启失败");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored in every case.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_CAMERA:// 照相取图片
                    // Asks a crop app for a 120 × 80 output and comes back under CROP_FROM_CAMERA.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(mImageCaptureUri, "image/*");

                    intent.putExtra("crop", "true");
                    intent.putExtra("outputX", 120);
                    intent.putExtra("outputY", 80);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("scale", true);
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, CROP_FROM_CAMERA);
                    break;
                case CROP_FROM_CAMERA:// 剪切图片返回
                    try {
                        ContentResolver c = getContentResolver();
                        // Copies and shrinks the camera file into path, so the temporary camera
                        // file can be deleted after.
                        onNewFile(mImageCaptureUri, c);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    File file = new File(mImageCaptureUri.getPath());
                    if (file.isFile()) {
                        file.delete();
                    }
                    break;
                case PICK_FROM_CHOICE:// 从图库里选择图片
                    try {
                        Uri uri = data.getData();
                        if (uri != null) {
                            ContentResolver cr = getContentResolver();
                            onNewFile(uri, cr);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CHOISE_PLATE:// 子板块
                    // The board screen returns its id under "forum_id", a different key from the
                    // starting intent's "forumid".
                    forumId = data.getExtras().getInt("forum_id");
                    forumTitle = data.getExtras().getString("forumtitle");
                    titleText.setText(forumTitle);
                    break;
                case POST_IMAGE:
                    // 裁剪界面返回，按高度缩放后显示图片
                    path = data.getExtras().getString("path");
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        int newWidth = 413;
                        int newHeight = 180;
                        float scaleHeight = ((float) newHeight) / height;
                        float scaleWidth = ((float) newWidth) / width;
                        System.out.println("scaleHeight:::" + scaleHeight);
                        System.out.println("scaleWidth:::" + scaleWidth);

                        Matrix matrix = new Matrix();

                        // Both axes use the height factor, so the preview is 180 pixels high and
                        // keeps its shape; a 600 × 360 image becomes 300 × 180.
                        matrix.postScale(scaleHeight, scaleHeight);
                        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                width, height, matrix, true);

                        mPhoto.setVisibility(View.VISIBLE);
                        delPic.setVisibility(View.VISIBLE);
                        mPhoto.setImageBitmap(resizedBitmap);
                    } else {
                        MyToast.showLong(PostActivity.this, "图片剪切异常");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes a JPEG copy of the picture at uri to a new file under Constant.IMG_PATH, stores it in
     * path and shows a 180-pixel-high preview.
     */
    private void onNewFile(Uri uri, ContentResolver cr) {

        // Naming by current milliseconds gives each picked picture its own file.
        path = Constant.IMG_PATH + String.valueOf(System.currentTimeMillis())
                + ".jpg";
        File f = new File(this.path);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Bitmap bmp;
        try (OutputStream out = new FileOutputStream(f)) {
            // 获取屏幕尺寸
            int dh = getWindowManager().getDefaultDisplay().getHeight();
            int dw = getWindowManager().getDefaultDisplay().getWidth();

            // 按照图片尺寸与当前屏幕的比例进行缩放，防止出现OOM
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            // This pass reads only the size into outWidth and outHeight without decoding pixels.
            bmpFactoryOptions.inJustDecodeBounds = true;
            // The stream is opened again below because this pass has already read it.
            try (InputStream in = cr.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bmpFactoryOptions);
            }
            int heightRatio = (int) Math.ceil(
                    bmpFactoryOptions.outHeight / (float) dh);
            int widthRatio = (int) Math.ceil(
                    bmpFactoryOptions.outWidth / (float) dw);

            // Shrinks only when the image is larger than the screen on both sides, by the larger
            // ratio: 3000 × 4000 on a 1080 × 1920 screen gives ratios 3 and 3, so 3; 800 × 3000
            // gives width ratio 1, so no shrink.
            if (heightRatio > 1 && widthRatio > 1) {
                if (heightRatio > widthRatio) {
                    bmpFactoryOptions.inSampleSize = heightRatio;
                } else {
                    bmpFactoryOptions.inSampleSize = widthRatio;
                }
            } else {
                bmpFactoryOptions.inSampleSize = 1;
            }
            bmpFactoryOptions.inJustDecodeBounds = false;
            try (InputStream in = cr.openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(in, null, bmpFactoryOptions);
            }

            // The file gets the subsampled bitmap at quality 60, not the preview size below.
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);

            int width = bmp.getWidth();
            int height = bmp.getHeight();

            int newWidth = 413;
            int newHeight = 180;
            float scaleHeight = ((float) newHeight) / height;
            float scaleWidth = ((float) newWidth) / width;

            Matrix matrix = new Matrix();

            // As in POST_IMAGE, the height factor is used on both axes to keep the shape.
            matrix.postScale(scaleHeight, scaleHeight);
            Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width,
                    height, matrix, true);
            if (resizedBitmap != null) {
                mPhoto.setVisibility(View.VISIBLE);
                delPic.setVisibility(View.VISIBLE);
                mPhoto.setImageBitmap(resizedBitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The file at path is empty or missing, so the next submit posts text only.
            path = null;
        }
    }

    /**
     * Only passes every key to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

}
