/*
 * Shows a captured photo with a comment field and lets the user reject it, keep it and take
 * another, or keep it and send the batch. The image bytes arrive in the launching intent's "data"
 * extra and are decoded off the main thread before display. Each button stores the comment text in
 * the WebClient batch and finishes with one of three result codes for the caller to act on.
 */
package com.teldetor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

public class CaptureActivity extends Activity implements View.OnClickListener {    
        
    /**
     * The codes start at 1, so they do not clash with Activity.RESULT_OK (-1) or RESULT_CANCELED
     * (0).
     */
    public static final int RESULT_REJECT = 1;
    public static final int RESULT_TAKE_ANOTHER_PHOTO = 2;
    public static final int RESULT_SEND_BATCH = 3;
    
    private ImageView mPhotoView;
    private byte[] mImageData;
    private EditText mCommentsText;
    /**
     * Static, so the comment typed on one capture prefills the next capture screen in the same
     * process; it is cleared only when the batch is sent.
     */
    private static String sLastComments;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        
        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);        
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
        Button btn = (Button)findViewById(R.id.reject);
        btn.setOnClickListener(this);
        btn = (Button)findViewById(R.id.take_another_photo);
        btn.setOnClickListener(this);
        Button btnSend = (Button) findViewById(R.id.send_batch);
        btnSend.setOnClickListener(this);
        // In this case only the button text changes; clicking it still returns RESULT_SEND_BATCH.
        if (WebClient.sInstance.isOfflineUseWhiteboard() && !VisioClient.sInstance.canCall()) {
            btnSend.setText(R.string.finish);
        }
        mPhotoView = (ImageView) findViewById(R.id.photo);
        mCommentsText = (EditText)findViewById(R.id.comments);
        if (sLastComments != null && !sLastComments.isEmpty()) {
            mCommentsText.setText(sLastComments);
        }
        
        Intent intent = getIntent();
        mImageData = intent.getByteArrayExtra("data");
        // Decoding a full photo can be slow, so it runs in the background and the photo appears
        // when onPostExecute runs on the main thread.
        new DecodeImageTask().execute();
    }
    
    private class DecodeImageTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) { 
            Bitmap bitmap = null;
            // Null when the intent carried no extra; decodeByteArray also returns null for data it
            // cannot decode, and onPostExecute then sets nothing.
            if (mImageData==null) return null;                
            BitmapFactory.Options options = new BitmapFactory.Options();                
            bitmap = BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length, options);                
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result!=null) {
                mPhotoView.setImageBitmap(result);
            }
        }        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {    
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {        
        final int id = v.getId();
        // The comment is saved and added to the batch on every button, reject included; only send
        // and take-another add the photo.
        sLastComments = mCommentsText.getText().toString();
        WebClient.sInstance.addCommentsToCurrentBatch(sLastComments);
        if (id == R.id.send_batch) {
            WebClient.sInstance.addPhotoToCurrentBatch(mImageData);
            // Cleared after sending, so the next batch starts with an empty comment field.
            sLastComments = null;
            setResult(RESULT_SEND_BATCH);
        }
        else if (id == R.id.take_another_photo) {
            WebClient.sInstance.addPhotoToCurrentBatch(mImageData);
            setResult(RESULT_TAKE_ANOTHER_PHOTO);
        }
        else {
            setResult(RESULT_REJECT);
        }
        finish();
    }
}
