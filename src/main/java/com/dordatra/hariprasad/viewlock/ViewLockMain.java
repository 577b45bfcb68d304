/*
 * Runs the single screen of an image viewer that locks the device when it is left. On first run it
 * shows the terms, and then it wires three buttons. One drops device admin rights, and one asks
 * for storage permission or opens a multi-select picker whose result onActivityResult decodes into
 * the shared ImageList. The third switches to either a timed slideshow or a swipeable pager and
 * clears choosingImages, after which onPause locks the screen and ends the process.
 */
package com.dordatra.hariprasad.viewlock;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ViewLockMain extends AppCompatActivity {

    private Button pickImage;
    private Button removeAdmin;
    private Button proceed;
    private TextView textView;
    /**
     * Lives as long as the activity and is handed to the pager adapter; each successful pick swaps
     * the list inside it.
     */
    private final ImageList bitmaps = new ImageList();
    private CheckBox checkBox;
    private Intent intent;
    /**
     * Stays true until Proceed shows images; onPause reads it to decide whether leaving should
     * lock the device.
     */
    private boolean choosingImages = true;
    private boolean flag_slide_show = false;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is inflated, so the screen is drawn without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        alertTerms();
        setContentView(R.layout.activity_view_lock_main);
        removeAdmin = findViewById(R.id.adminRemove);
        removeAdmin.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               ComponentName adminComponentName = new ComponentName(context, AdminReceiver.class);
               DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(DEVICE_POLICY_SERVICE);
               // Rights are removed only when this app's receiver is an active admin; otherwise
               // the user is just told that none were granted.
               if (devicePolicyManager != null && devicePolicyManager.isAdminActive(adminComponentName)) {
                   devicePolicyManager.removeActiveAdmin(adminComponentName);
                   Toast.makeText(getApplicationContext(), "Admin rights for locking the screen disabled :) ", Toast.LENGTH_SHORT).show();
               } else {
                   Toast.makeText(getApplicationContext(), "You haven't given admin rights to lock the screen yet! ", Toast.LENGTH_SHORT).show();
               }
           }
        });
        textView = findViewById(R.id.textView);
        pickImage = findViewById(R.id.selectImage);
        pickImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When permission is missing, this click only requests it with code 100; the
                // picker opens on a later click once it is granted.
                if(ActivityCompat.checkSelfPermission(ViewLockMain.this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(ViewLockMain.this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},100);
                }else {
                    // Asks any content picker for images and allows several at once; request code
                    // 1 is the code onActivityResult accepts.
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);
                }
            }
        });

        checkBox = findViewById(R.id.checkBox);

        proceed = findViewById(R.id.proceed);
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // With nothing picked yet the switch is refused and the picker screen stays.
               if(bitmaps.getBitmaps().size()==0){
                   Toast.makeText(getApplicationContext(),"Please select atleast one image to proceed! ",Toast.LENGTH_SHORT).show();
               }else{
                   // The check box chooses a timed slideshow; left unchecked, it gives a pager the
                   // user swipes through.
                   if(checkBox.isChecked()){
                       // Cleared before the new layout, so any pause from here on locks the
                       // screen.
                       choosingImages=false;
                       setContentView(R.layout.activity_view_slideshow);
                       final ImageView slideShowImageView = findViewById(R.id.slideShowImageView);
                       // The timing runs off the UI thread, so sleeping doesn't freeze the screen;
                       // each bitmap is posted back because views may only change on the UI
                       // thread.
                       Thread thread = new Thread(new Runnable() {
                           @Override
                           public void run() {
                               for(final Bitmap bitmap : bitmaps.getBitmaps()){
                                   runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           slideShowImageView.setImageBitmap(bitmap);
                                       }
                                   });
                                   try {
                                       // Each image stays 2000 ms. With three images they appear
                                       // at about 0, 2 and 4 seconds, and the lock follows at
                                       // about 6 seconds.
                                       Thread.sleep(2000);
                                   } catch (InterruptedException e) {
                                       // An interrupt only cuts the current wait short; the loop
                                       // moves on to the next image.
                                       e.printStackTrace();
                                   }
                               }
                               // With choosingImages already false, this locks the screen and ends
                               // the app once the last image has shown. It runs on the UI thread,
                               // where lock() can toast and ask for admin rights.
                               runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       onPause();
                                   }
                               });
                           }
                       });
                       thread.start();

                   }else{
                       choosingImages =false;
                       setContentView(R.layout.activity_view_image);
                       final ViewPager pager = findViewById(R.id.viewPager);
                       // The context constructor is used because instantiateItem needs a context
                       // to build views; the list is set before setAdapter, since the pager calls
                       // getCount.
                       ImageAdapter imageAdapter = new ImageAdapter(context);
                       imageAdapter.setBitmaps(bitmaps);
                       pager.setAdapter(imageAdapter);
                   }
               }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Other request codes and cancelled picks leave the selection alone, but the count below
        // is still refreshed.
        if(requestCode==1 && resultCode==RESULT_OK){
            Uri uri;
            InputStream inputStream;
            List<Bitmap> pickedBitmaps = new ArrayList<Bitmap>();
            // Several picked items arrive as ClipData, while a single pick may arrive only through
            // getData, so both paths are read.
            ClipData clipData = data.getClipData();
            if(clipData!=null){
                for(int i=0;i<clipData.getItemCount();i++){
                    uri = clipData.getItemAt(i).getUri();
                    try {
                        inputStream = getContentResolver().openInputStream(uri);
                        // A stream that fails to open is logged and skipped, so the list can end
                        // up shorter than the number of items picked.
                        pickedBitmaps.add(BitmapFactory.decodeStream(inputStream));
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }else {
                uri = data.getData();
                try {
                    inputStream = getContentResolver().openInputStream(uri);
                    pickedBitmaps.add(BitmapFactory.decodeStream(inputStream));
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Replaces the earlier selection instead of adding to it, so each pick starts over.
            bitmaps.setBitmaps(pickedBitmaps);
        }
        // Runs for every result, so after a cancelled pick it still shows the size of the earlier
        // selection.
        textView.setText("Number of selected images : "+bitmaps.getBitmaps().size());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    // Once images are being shown, leaving the activity locks the screen and exits.
    @Override
    protected void onPause(){
        if(!choosingImages){
            // Locking comes first because System.exit ends the process and nothing after it runs.
            lock();
            finish();
            System.exit(0);
        }
        super.onPause();
    }

    private void lock(){
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // The lock runs only while the screen is on; a pause caused by the screen turning off
        // skips it and still exits.
        boolean isScreenOn = powerManager.isScreenOn();
        if (isScreenOn) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            try {
                // lockNow throws SecurityException when this app is not an active admin; the catch
                // then opens the system screen for granting admin rights.
                devicePolicyManager.lockNow();
            } catch (SecurityException ex) {
                Toast.makeText(this, "Must enable device administrator", Toast.LENGTH_LONG).show();
                ComponentName compName = new ComponentName(this, AdminReceiver.class);
                Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
                startActivity(i);
            }
        }
    }

    public void alertTerms(){
        SharedPreferences  settings = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        // A missing key counts as a first run. Only Accept writes false, so after Decline ends the
        // process the terms appear again on the next launch.
        boolean isFirstRun = settings.getBoolean("isFirstRun", true);
        if(isFirstRun){
            ViewLockTermsAndCondition viewLockTermsAndCondition = new ViewLockTermsAndCondition();
            new AlertDialog.Builder(this)
                    .setTitle(" T&C ")
                    .setMessage(viewLockTermsAndCondition.termsAndCondition())
                    .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            System.exit(0);
                        }
                    }).setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Writes to the same file and key the check above reads, so later launches
                    // skip the dialog.
                    getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isFirstRun", false).apply();
                }
            }).show();

        }
    }

}
