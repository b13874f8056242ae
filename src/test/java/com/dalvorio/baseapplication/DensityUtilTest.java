/*
 * Exercises DensityUtil's static helpers against the Robolectric application. One test round-trips
 * a list of sites through a text file. The other compares the online app version with the
 * manifest's versionCode and reads the signature flag. The @Before puts the application into
 * AppConfig first, because DensityUtil is used only after that in the app.
 */
package com.dalvorio.baseapplication;

import static org.junit.Assert.*;

import com.brirator.aaa.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DensityUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void appIsThere() {
        // as the app does: AppConfig has the application before DensityUtil is first used
        AppConfig.applicationContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void blockListFileSurvivesSaveAndLoad() {
        // Pointing the folder at the rule's temporary directory gives each run a file that does
        // not exist yet. So the first read must parse to an empty list, not fail.
        DensityUtil.xml_files_folder = tmp.getRoot().getPath();
        String f = DensityUtil.xml_files_folder + "/block_sites.txt";
        assertTrue(DensityUtil.text2StringList(DensityUtil.getFileText(f)).isEmpty());
        ArrayList<String> sites = new ArrayList<String>(Arrays.asList("www.a.com", "b.net"));
        // stringList2Text and text2StringList are inverses here: two entries written and read back
        // give an equal list in the same order.
        DensityUtil.saveFileText(f, DensityUtil.stringList2Text(sites));
        assertEquals(sites, DensityUtil.text2StringList(DensityUtil.getFileText(f)));
    }

    @Test
    public void versionAndSignatureComeFromThePackage() {
        // a build without the app's own certificate keeps the signature check failed
        assertTrue(DensityUtil.signatureFailed);
        // isOldAppVersion compares onlineAppVersion with the installed versionCode of 1. With 2
        // against 1 it is old; with 1 against 1 it is not, so an equal version counts as current.
        DensityUtil.onlineAppVersion = 2; // the manifest's versionCode is 1
        assertTrue(DensityUtil.isOldAppVersion());
        DensityUtil.onlineAppVersion = 1;
        assertFalse(DensityUtil.isOldAppVersion());
    }
}
