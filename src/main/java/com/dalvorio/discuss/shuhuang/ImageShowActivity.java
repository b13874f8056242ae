/*
 * Full-screen image viewer that loads the "url" extra into a Fresco view and shows the "des" extra
 * beneath it only when that text is non-empty; a tap on the image closes the screen.
 */
package com.dalvorio.discuss.shuhuang;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvorio.discuss.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 看大图：显示 url 的图片和说明 des，点一下关闭
 */
public class ImageShowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_show);
        SimpleDraweeView img = findViewById(R.id.image_show_img);
        img.setImageURI(getIntent().getStringExtra("url"));
        TextView des = findViewById(R.id.image_show_des);
        String text = getIntent().getStringExtra("des");
        des.setText(text);
        // A null or "" description collapses the text view with GONE, so it takes no space.
        des.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the reverse activity transition if one opened this screen, otherwise just
                // finishes.
                finishAfterTransition();
            }
        });
    }
}
