package com.drarania.android;

import android.os.Environment;

import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogsTest extends HostTest {

	static String logsFile() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), Constant.SF_LOG_FILE_NAME);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void fullBufferReachesLogsFileThroughAppListener() throws Exception {
		for (int i = 0; i < Constant.SF_LOG_WRITE_TO_FILE_SIZE; i++) {
			SFLog.i("LogsTest", "line " + i);
		}
		// the buffer held the start's lines too, so the batch written is full before the last line
		assertTrue(host.waitFor(() -> logsFile().contains("LogsTest: line 0\n"), 5000));
		assertTrue(logsFile().contains(Constant.SF_BEGIN_SESSION_KEY + " : 1"));
		SFLog.initLogBuffer(app);
		assertTrue(!SFLog.getLogStr().contains("line 0\n") && SFLog.getLogStr().contains("line 99"));
	}

	@Test
	public void startKeepsOnlyNewestSessions() throws Exception {
		String[] sessions = { "A", "B", "C", "D" };
		StringBuilder four = new StringBuilder("header\n");
		for (String s : sessions) {
			four.append(Constant.SF_BEGIN_SESSION_KEY).append(" : ").append(s).append("\nwork of ").append(s).append('\n');
		}
		DataManager.getInstance().writeLogsToFile(four.toString(), false);
		DataManager.getInstance().updateLogsFile(app);
		String kept = logsFile();
		assertTrue(kept.startsWith(Constant.SF_BEGIN_SESSION_KEY + " : B\n"));
		assertTrue(!kept.contains("work of A") && kept.contains("work of D"));

		DataManager.getInstance().updateLogsFile(app);
		assertEquals(kept, logsFile());
	}
}
