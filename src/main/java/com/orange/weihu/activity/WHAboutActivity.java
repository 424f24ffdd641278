/*
 * Screen that shows the app version after a fixed product label and closes when the return button
 * is tapped. It also holds a static helper that copies the app database named weihu, byte for
 * byte, to weihu.db at the root of external storage. The helper logs any failure and does not
 * rethrow it.
 */
package com.orange.weihu.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.orange.weihu.R;
import com.orange.weihu.common.Logger;
import com.orange.weihu.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WHAboutActivity extends UMengActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weihu_about);
        findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.version_text)).setText("Microcall V"
                + CommonUtil.getVersion(this));
    }

    /**
     * If either the source database or the target file cannot be opened, a FileNotFoundException
     * is logged and nothing is copied.
     */
    private static void writeDB(Context context) {
        String TAG = "about";
        Logger.d(TAG, "begin writeDB");
        try {

            File f = context.getDatabasePath("weihu");

            FileInputStream fis = new FileInputStream(f);
            FileOutputStream fos = new FileOutputStream(Environment
                    .getExternalStorageDirectory().getAbsolutePath() + "/weihu.db");
            int readCount = 0;
            byte[] buffer = new byte[512];
            // read returns -1 at end of file, and each pass writes only readCount bytes, so a
            // short last chunk, say 100 of the 512, is written without padding.
            while ((readCount = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, readCount);
            }
            fis.close();
            fos.close();

        } catch (FileNotFoundException e) {
            Logger.e(TAG, "FileNotFoundException e:" + e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Logger.e(TAG, "IOException e:" + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e(TAG, "Exception e:" + e.toString());
            e.printStackTrace();
        }

    }

}
