/*
 * Plain JUnit tests with no Android runtime. They cover error-code lookup, the date helpers of
 * WakeUpRecognizerPreference, and FileViewer's suffix search on a temporary folder.
 */
package cn.gardario.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.gardario.vui.wakeup.WakeUpErrorCode;
import cn.gardario.vui.wakeup.test.FileViewer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Collections;

public class WakeUpRecognizerPreferenceTest {

    /**
     * TemporaryFolder makes a fresh root before each test and deletes it afterwards, so the files
     * made here don't carry over between runs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void errorCodesGetTheirMessages() {
        assertEquals("语音唤醒初始化模型失败", WakeUpErrorCode.getErrorUtil(-1004).getMessage());
        assertEquals(-1008, WakeUpErrorCode.getErrorUtil(-1008).getCode());
        assertEquals("语音唤醒检测到系统无更多的空间", WakeUpErrorCode.getErrorUtil(-1008).getMessage());
        // -42 is not a known code; the test expects the code to be kept and a fallback message to
        // be returned.
        assertEquals(-42, WakeUpErrorCode.getErrorUtil(-42).getCode());
        assertEquals("未知错误", WakeUpErrorCode.getErrorUtil(-42).getMessage());
    }

    @Test
    public void dateHelpers() {
        // 10:00:00 to 11:01:01 the next day is 25 h 1 min 1 s, yet the expected text has 1 in the
        // hour place and no day part.
        assertEquals("1时1分1秒", WakeUpRecognizerPreference.getCompareDate("2026-12-15 10:00:00", "2026-12-16 11:01:01"));
        // An unparsable date is expected to give an empty string rather than throw.
        assertEquals("", WakeUpRecognizerPreference.getCompareDate("yesterday", "2026-12-16 11:01:01"));
        // Only the shape is checked because the value follows the clock: the date, the time with
        // dashes instead of colons, then three more digits.
        assertTrue(WakeUpRecognizerPreference.generateFileName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d \\d{3}"));
        assertTrue(WakeUpRecognizerPreference.getDateStr().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void fileViewerListsBySuffixWithAndWithoutDepth() throws Exception {
        File top = folder.newFile("a.pcm");
        // a.pcm.txt ends in txt, so it must stay out of every listing.
        folder.newFile("a.pcm.txt");
        File deep = new File(folder.newFolder("sub"), "b.pcm");
        assertTrue(deep.createNewFile());
        String root = folder.getRoot().getPath();
        // Without depth only the top file is listed; sub/b.pcm is skipped.
        assertEquals(Collections.singletonList(top.getAbsolutePath()), FileViewer.getListFiles(root, "pcm", false));
        // With depth b.pcm is added, and the folder sub itself is never listed.
        assertEquals(2, FileViewer.getListFiles(root, "pcm", true).size());
        assertTrue(FileViewer.getListFiles(root + "/missing", "pcm", true).isEmpty());
    }
}
