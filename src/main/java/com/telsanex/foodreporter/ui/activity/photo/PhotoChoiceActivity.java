/*
 * Lets the user take a photo or pick one from the gallery, crops it square with uCrop, and opens
 * PostActivity with the cropped file's URI. Camera and gallery results come back in
 * onActivityResult, go to doCrop, and the crop result returns through the same method under
 * REQUEST_CROP. mImageCaptureUri carries the image from the first result into doCrop and is kept
 * in the saved instance state. The drafts and close actions open DraftActivity or finish with a
 * fade.
 */
package com.telsanex.foodreporter.ui.activity.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsanex.android.ui.activity.BaseActivity;
import com.telsanex.android.ui.view.floating.FloatingActionButton;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.ui.activity.DraftActivity;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class PhotoChoiceActivity extends BaseActivity
{
    /**
     * Request codes for startActivityForResult. REQUEST_CROP and RESULT_CROP_ERROR reuse uCrop's
     * own values, so crop results match the same switch.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 3;
    private static final int REQUEST_CROP = UCrop.REQUEST_CROP;
    private static final int RESULT_CROP_ERROR = UCrop.RESULT_ERROR;
    @InjectView(R.id.floatingGetDrafts)
    FloatingActionButton btnDraft;

    /**
     * Image to crop: set by getTempFile before a camera or gallery request, then replaced by the
     * gallery's returned URI.
     */
    private Uri mImageCaptureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before btnDraft is used below, since it fills that field.
        ButterKnife.inject(this);
        // Fades in on entry; finish fades out to match.
        overridePendingTransition(R.anim.fade_in, 0);
        // The camera may write its shot while this activity is destroyed and recreated.
        if (savedInstanceState != null) {
            mImageCaptureUri = savedInstanceState.getParcelable("imageCaptureUri");
        }

        ((FloatingActionButton) findViewById(R.id.floatingClose)).setDrawable(getResources().getDrawable(R.drawable.ic_action_remove_big_dark));
        ((FloatingActionButton) findViewById(R.id.floatingTakePicture)).setDrawable(getResources().getDrawable(R.drawable.ic_action_camera));
        ((FloatingActionButton) findViewById(R.id.floatingGetExisting)).setDrawable(getResources().getDrawable(R.drawable.ic_action_picture));
        btnDraft.setDrawable(getResources().getDrawable(R.drawable.ic_action_draft));
    }

    @Override
    protected String getPageName() {
        return getString(R.string.tag_page_add_dish_choice_origin);
    }


    private Uri getTempFile()
    {
        // The current time in milliseconds makes the file name differ on each request, e.g.
        // "Image_<millis>.jpg" in external storage.
        String imagePath = "Image_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        // Also stores the URI in the field, so the camera result can be cropped without reading it
        // back from the intent.
        mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), imagePath));
        return mImageCaptureUri;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate so the capture path outlives recreation while the camera is open.
        outState.putParcelable("imageCaptureUri", mImageCaptureUri);
    }

    @Override
    public int getLayoutId() {
        return R.layout.photo_choice_activity;
    }

    @Override
    public void finish() {
        super.finish();
        // Clears the injected btnDraft after finishing.
        ButterKnife.reset(this);
        overridePendingTransition(0, R.anim.fade_out);
    }

    public void pick(View v)
    {
        Intent pick = new Intent();
        // A temp file is set for the gallery too, but a gallery result replaces it with
        // intent.getData().
        pick.putExtra(MediaStore.EXTRA_OUTPUT, getTempFile());
        pick.setAction(Intent.ACTION_PICK);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_FROM_FILE);
    }

    public void shot(View v)
    {
        Intent getImageFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        getImageFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempFile());
        getImageFromCameraIntent.putExtra("return-data", true);
        startActivityForResult(getImageFromCameraIntent, PICK_FROM_CAMERA);
    }

    public void drafts(View v)
    {
        startActivity(new Intent(this, DraftActivity.class));
    }

    public void close(View v)
    {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Other results, such as a cancel, are ignored.
        if(resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case PICK_FROM_CAMERA:
                    doCrop();
                    break;

                case PICK_FROM_FILE:
                    // The gallery returns its own URI for the chosen image, which becomes the crop
                    // source.
                    mImageCaptureUri = intent.getData();
                    doCrop();
                    break;

                case REQUEST_CROP:
                    // uCrop's output URI, read by its extra key, is handed to PostActivity as the
                    // "source" string.
                    final Uri resultUri = intent.getParcelableExtra("com.yalantis.ucrop.OutputUri");
                    Intent newPost = new Intent(this, PostActivity.class);
                    newPost.putExtra("source", resultUri.toString());
                    // A challenge entry passes on its challengeId and challengeTag.
                    if (getIntent().getExtras() != null) { newPost.putExtras(getIntent().getExtras()); }
                    startActivity(newPost);
                break;
            }

        }
        else if (resultCode == RESULT_CROP_ERROR)
        {
            // uCrop puts the failure under this key as a Serializable Throwable; only its message
            // is logged.
            final Throwable cropError = (Throwable) intent.getSerializableExtra("com.yalantis.ucrop.Error");
            logDebug("Error while cropping : " + cropError.getMessage());
        }

    }

    private void doCrop()
    {
        // Fixed name in the cache directory, so each crop overwrites the previous output.
        final Uri uri = Uri.fromFile(new File(getCacheDir(), "sampleCrop.jpg"));
        // mImageCaptureUri is the camera temp file or the gallery URI, depending on which request
        // led here.
        final UCrop crop = UCrop.of(mImageCaptureUri, uri);
        // square crop, at most 1024x1024
        crop.getIntent(this).putExtra("com.yalantis.ucrop.AspectRatioSet", true);
        crop.getIntent(this).putExtra("com.yalantis.ucrop.AspectRatioX", 1f);
        crop.getIntent(this).putExtra("com.yalantis.ucrop.AspectRatioY", 1f);
        crop.getIntent(this).putExtra("com.yalantis.ucrop.MaxSizeSet", true);
        crop.getIntent(this).putExtra("com.yalantis.ucrop.MaxSizeX", 1024);
        crop.getIntent(this).putExtra("com.yalantis.ucrop.MaxSizeY", 1024);
        crop.getIntent(this).setClass(this, UCropActivity.class);
        // The crop result comes back to onActivityResult with REQUEST_CROP.
        startActivityForResult(crop.getIntent(this), REQUEST_CROP);
    }
}
