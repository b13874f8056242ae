/*
 * Reads the JSON string saved under the key "test_json", with an empty-string default, parses it
 * into a list of EditorContent, and renders that list in a ContentShowView.
 */
package com.dalvorio.discuss.shuhuang.test;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dalvorio.baseapplication.been.seekbook.EditorContent;
import com.dalvorio.discuss.R;
import com.dalvorio.discuss.editor.ContentShowView;
import com.dalvorio.discuss.tools.JsonTools;
import com.dalvorio.discuss.tools.StringTools;
import com.dalvorio.discuss.tools.Tools;

import java.util.List;

@Route(path = "/discuss/TestShowActivity")
public class TestShowActivity extends Activity {
    private ContentShowView contentShowView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_show);
        contentShowView = (ContentShowView) findViewById(R.id.content_show_view);
        String json = Tools.getInformain("test_json", "", this);
        // When nothing is stored, the view is left without a list and no parsing is attempted.
        if (StringTools.isNotEmpty(json)) {
            List<EditorContent> data = JsonTools.toArray(json);
            contentShowView.setList(data);
        }
    }
}
