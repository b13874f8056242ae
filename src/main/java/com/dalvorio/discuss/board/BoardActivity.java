/*
 * Shows one notice from BoardControler.boardBeans, chosen by the "id" intent extra, and renders
 * its HTML content with clickable links. The screen closes without showing anything when no notice
 * has that id or when its content has only line breaks. In night mode the background and both text
 * colours change. The ok button records the id through BoardControler.saveId and then closes the
 * screen.
 */
package com.dalvorio.discuss.board;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalvorio.baseapplication.been.BoardBean;
import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.main.BoardControler;
import com.dalvorio.discuss.DiscussHelper;

public class BoardActivity extends Activity {
    TextView title, content, ok;
    BoardBean boardBean;
    boolean finished;
    String test = "<b>百度</b><a href=\"http://www.baidu.com/\">百度</a><p>反对点</p>";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board);
        int boardId = getIntent().getIntExtra("id", -1);
        if (boardId == -1)
            finish();
        // If several notices share the id, the last match wins, because the loop does not stop at
        // the first one.
        for (BoardBean boardBean : BoardControler.boardBeans) {
            if (boardBean.getId() == boardId) {
                this.boardBean = boardBean;
            }
        }
        if (boardBean == null) {
            finish();
            return;
        }
        title = findViewById(R.id.title);
        content = findViewById(R.id.content);
        ok = findViewById(R.id.ok);
        if (DiscussHelper.night) {
            findViewById(R.id.base).setBackgroundResource(R.drawable.book_creat_back_night);
            title.setTextColor(Color.WHITE);
            content.setTextColor(Color.WHITE);
        }

        // strip trailing line breaks left by the HTML conversion
        CharSequence cs = Html.fromHtml(boardBean.getBoardContent());
        while (cs.length() > 0 && cs.charAt(cs.length() - 1) == '\n'){
             cs = cs.subSequence(0, cs.length() - 1);
        }
        DensityUtil.log("弹窗通知: " + cs);
        // Content made only of line breaks is empty at this point, so the screen closes and the id
        // is not saved.
        if (cs.length() == 0) {
            finish();
            return;
        }
        content.setText(cs);

        // LinkMovementMethod makes the anchor spans from Html.fromHtml react to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finished stops a second tap that arrives before the screen closes from saving
                // the id again.
                if (!finished)
                    BoardControler.saveId(boardBean.getId());
                finished = true;
                finish();
            }
        });
    }

    /**
     * The back key does nothing, so the ok button is the only way out, and that button is the path
     * that saves the id.
     */
    @Override
    public void onBackPressed() {
    }
}
