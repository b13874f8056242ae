package com.dalvorio.baseapplication;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DensityUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void blockListFileSurvivesSaveAndLoad() {
        DensityUtil.xml_files_folder = tmp.getRoot().getPath();
        String f = DensityUtil.xml_files_folder + "/block_sites.txt";
        assertTrue(DensityUtil.text2StringList(DensityUtil.getFileText(f)).isEmpty());
        ArrayList<String> sites = new ArrayList<String>(Arrays.asList("www.a.com", "b.net"));
        DensityUtil.saveFileText(f, DensityUtil.stringList2Text(sites));
        assertEquals(sites, DensityUtil.text2StringList(DensityUtil.getFileText(f)));
    }
}
